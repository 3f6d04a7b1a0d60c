/*
 * Tests the EmbeddedExoPlayer plugin end to end through the bridge. Each test starts MainActivity
 * through Host, serves an HLS fixture from a local HTTP server and calls plugin methods as the
 * page does. It then checks the video view placed behind the WebView, the player, the events the
 * page receives and the decoders configured. Playback runs in real time through Host.play, so the
 * waits decide how far a stream has got before the checks.
 */
package com.cydafen.hd;

import static com.cydafen.hd.Host.HARDWARE;
import static com.cydafen.hd.Host.SOFTWARE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.TextureView;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedExoPlayerPluginTest {
  /**
   * Bound to a fresh loopback port before each test and stopped after it, so tests never share a
   * server.
   */
  private HttpServer server;
  /**
   * The fixture's playlist on that server; other tests derive their urls from it by replacing
   * parts of it.
   */
  private String url;

  /** Serves the HLS fixture of src/test/resources/hls. */
  @Before
  public void serve() throws IOException {
    // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Request paths map onto the hls resource folder, so /stream.m3u8 reads /hls/stream.m3u8; a
      // path with no resource makes in null and the handler throws before responding.
      String path = "/hls" + exchange.getRequestURI().getPath();
      try (InputStream in = getClass().getResourceAsStream(path)) {
        respond(exchange, in.readAllBytes());
      }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.m3u8";
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private static void respond(HttpExchange exchange, byte[] body) throws IOException {
    // The body length is given up front, so the response carries a fixed Content-Length.
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /**
   * Places the video at 10,20 with a size of 160x90, the rect the first test checks with
   * assertRect.
   */
  private String play(String url) {
    return Host.call("play",
      "{\"url\":\"" + url + "\",\"x\":10,\"y\":20,\"width\":160,\"height\":90}");
  }

  @Test
  public void playShowsTheStreamBehindTheWebViewWithAFreshDecoderPerFormat() throws Exception {
    Host.start();
    Host.listen("playing");
    // Before any play there is no player, so getVideoInfo answers with empty data, and play
    // without a url is rejected without adding a view.
    assertTrue(Host.call("getVideoInfo", "{}").contains("\"data\":{}"));
    assertTrue(Host.call("play", "{}").contains("\"error\":{\"message\":\"url is required\"}"));
    assertNull(Host.videoView());

    // Made white first so the later assertion proves that play turned the WebView transparent to
    // show the video behind it.
    Host.webView().setBackgroundColor(Color.WHITE);
    assertTrue(play(url).contains("\"success\":true"));
    TextureView view = Host.videoView();
    // Index 0 in the WebView's parent draws the video view underneath the WebView.
    assertEquals(0, ((ViewGroup) Host.webView().getParent()).indexOfChild(view));
    assertRect(view, 10, 20, 160, 90);
    assertEquals(Color.TRANSPARENT, shadowOf(Host.webView()).getBackgroundColor());
    // Half a second is enough for the first playing event, and the count shows it reaches the page
    // only once.
    Host.play(500);
    assertEquals(1, Host.events("playing"));
    Host.play(2500);
    String info = Host.call("getVideoInfo", "{}");
    // A non-zero frame count shows frames were decoded; the message includes the info text so a
    // failure shows it.
    assertTrue(info, info.contains("\"height\":90") && !info.contains("\"frames\":0"));
    // The fixture's two segments differ in format; a reused decoder would be configured once.
    assertEquals(List.of(HARDWARE, HARDWARE), Host.configured);
  }

  @Test
  public void setRectScalesColoursAndClips() {
    Host.start();
    // setRect without a player still answers success but creates no view.
    assertTrue(Host.call("setRect", "{\"width\":100}").contains("\"success\":true"));
    assertNull(Host.videoView());
    play(url);
    ViewGroup parent = (ViewGroup) Host.webView().getParent();
    // The WebView is 320 px wide: a 160 px viewport doubles the rect.
    Host.call("setRect", "{\"x\":10,\"y\":20,\"width\":160,\"height\":90,\"viewportWidth\":160,"
      + "\"background\":\"#ff0000\"}");
    // Worked: each value is doubled, so 10,20,160,90 becomes 20,40,320,180.
    assertRect(Host.videoView(), 20, 40, 320, 180);
    // The background colour goes on the WebView's parent, around the video.
    assertEquals(Color.RED, ((ColorDrawable) parent.getBackground()).getColor());
    assertFalse(Host.videoView().getClipToOutline());
    // Without a viewport width the display density (1 here) scales it.
    Host.call("setRect", "{\"x\":10,\"y\":20,\"width\":160,\"height\":90,\"radius\":8,"
      + "\"background\":\"not a colour\"}");
    assertRect(Host.videoView(), 10, 20, 160, 90);
    // An unparsable colour leaves the previous red in place rather than failing the call.
    assertEquals(Color.RED, ((ColorDrawable) parent.getBackground()).getColor());
    // A radius turns on outline clipping, which the first setRect without one left off.
    assertTrue(Host.videoView().getClipToOutline());
  }

  /**
   * Compares position and layout size exactly; the zero delta demands pixel-exact floats.
   */
  private static void assertRect(TextureView view, float x, float y, int width, int height) {
    assertEquals(x, view.getX(), 0);
    assertEquals(y, view.getY(), 0);
    assertEquals(width, view.getLayoutParams().width);
    assertEquals(height, view.getLayoutParams().height);
  }

  @Test
  public void mutedIsKeptForLaterPlayers() {
    Host.start();
    // Muting before any player exists is kept and applied to the player that play builds later.
    Host.call("setMuted", "{\"muted\":true}");
    play(url);
    assertEquals(0f, Host.player().getVolume(), 0);
    // setMuted without a muted option unmutes, giving volume 1.
    Host.call("setMuted", "{}");
    assertEquals(1f, Host.player().getVolume(), 0);
  }

  @Test
  public void destroyRemovesViewAndPlayerUntilTheNextPlay() {
    Host.start();
    play(url);
    // Kept so the test can prove that the next play builds a new player instead of reusing this
    // one.
    ExoPlayer first = Host.player();
    Host.call("destroy", "{}");
    assertNull(Host.videoView());
    assertNull(Host.player());
    assertTrue(Host.call("getVideoInfo", "{}").contains("\"data\":{}"));
    play(url);
    assertNotNull(Host.videoView());
    assertNotSame(first, Host.player());
  }

  @Test
  public void activityLifecycleStopsRestartsAndReleasesThePlayer() throws Exception {
    Host.start();
    play(url);
    Host.play(500);
    ExoPlayer player = Host.player();
    // Pausing the activity leaves the player idle; resume prepares it again with playWhenReady
    // still set.
    Host.activity.pause();
    assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    Host.activity.resume();
    assertTrue(player.getPlaybackState() != Player.STATE_IDLE && player.getPlayWhenReady());
    // Destroy, reached through pause and stop, releases the player and removes the view.
    Host.activity.pause().stop().destroy();
    assertNull(Host.player());
    assertNull(Host.videoView());
  }

  @Test
  public void fallingBehindTheLiveWindowJumpsToTheLiveEdge() throws Exception {
    // A live playlist whose window has moved on by its first refresh.
    int[] loads = {0};
    // The first load starts at media sequence 0 and every later one at 10, so after a refresh the
    // player's position lies before the window; the test expects playback to go on with no error
    // event.
    server.createContext("/live.m3u8", exchange -> respond(exchange, ("#EXTM3U\n"
      + "#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + (loads[0]++ == 0 ? 0 : 10) + "\n"
      + "#EXTINF:1.0,\nseg0.ts\n#EXTINF:1.0,\nseg0.ts\n").getBytes()));
    Host.start();
    Host.listen("error");
    play(url.replace("stream", "live"));
    Host.play(3000);
    assertEquals(0, Host.events("error"));
    // More than one load shows the playlist was refreshed, and a non-idle state shows playback
    // continued.
    assertTrue(loads[0] > 1 && Host.player().getPlaybackState() != Player.STATE_IDLE);
  }

  @Test
  public void unreachableStreamSendsTheErrorCodeName() throws Exception {
    Host.start();
    Host.listen("error");
    // Stopping the server before play makes every request fail to connect.
    server.stop(0);
    play(url);
    // Eight seconds leaves room for the loader's retries before the error reaches the page,
    // exactly once.
    Host.play(8000);
    assertEquals(1, Host.events("error"));
    assertTrue(errorEventSays("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"));
  }

  @Test
  public void failingHardwareDecoderFallsBackToSoftwareForThatUrlOnly() throws Exception {
    // Only the hardware decoder fails; the software one works.
    Host.start(HARDWARE);
    Host.listen("playing");
    Host.listen("error");
    play(url);
    Host.play(3000);
    // ExoPlayer tries a failing decoder twice before it reports the failure.
    assertEquals(List.of(HARDWARE, SOFTWARE), decodersTried());
    assertEquals(1, Host.events("playing"));
    // Cleared so that the second play's decoder choices are seen on their own.
    Host.configured.clear();
    // A different url, here only by its query, starts again with hardware, since the fallback
    // holds for the failing url only.
    play(url + "?channel=2");
    Host.play(1000);
    assertEquals(List.of(HARDWARE, SOFTWARE), decodersTried());
    assertEquals(0, Host.events("error"));
  }

  /**
   * distinct keeps first-seen order, so hw, hw, sw becomes hw, sw.
   */
  private static List<String> decodersTried() {
    return Host.configured.stream().distinct().collect(Collectors.toList());
  }

  @Test
  public void secondDecoderFailureSendsTheError() throws Exception {
    // With both decoders failing there is nothing left to fall back to.
    Host.start(HARDWARE, SOFTWARE);
    Host.listen("error");
    play(url);
    Host.play(1000);
    assertEquals(List.of(HARDWARE, SOFTWARE), decodersTried());
    assertEquals(1, Host.events("error"));
    assertTrue(errorEventSays("ERROR_CODE_DECODER_INIT_FAILED"));
  }

  /**
   * Error events carry the ExoPlayer error code name as their message, matched here inside the
   * recorded script.
   */
  private static boolean errorEventSays(String code) {
    return Host.answers("error").anyMatch(s -> s.contains("\"message\":\"" + code + "\""));
  }
}
