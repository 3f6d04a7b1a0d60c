package com.cydafen.hd;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.ixletro.plugin.capacitor.capacitorvideoplayer.VideoDecoderPrefs;

import java.util.ArrayList;

/**
 * Plays an HLS stream with ExoPlayer into a TextureView placed behind the
 * (transparent) WebView at the rect the page asks for.
 *
 * Every call runs on the UI thread. The TextureView creates its Surface
 * asynchronously, so the player is bound to it in onSurfaceTextureAvailable
 * and unbound in onSurfaceTextureDestroyed.
 */
@CapacitorPlugin(name = "EmbeddedExoPlayer")
public class EmbeddedExoPlayerPlugin extends Plugin {

  private ExoPlayer player;
  private HlsMediaSource.Factory sourceFactory;

  private TextureView videoView;
  private Surface surface;
  private String currentUrl;
  // Remembered rather than read from the player so a rebuilt player gets the
  // same volume.
  private boolean muted;
  private boolean softwareDecoder = false;

  /**
   * Starts HLS playback of the given url, creating the video view and the
   * player on first use and placing the view at the call's rect.
   */
  @PluginMethod
  public void play(PluginCall call) {
    String url = call.getString("url");
    if (url == null) {
      call.reject("url is required");
      return;
    }
    getActivity().runOnUiThread(() -> {
      // ensurePlayer must run before load, which uses both player and sourceFactory.
      ensurePlayer(call);
      load(url);
      call.resolve();
    });
  }

  private void load(String url) {
    // Fallback state is per URL: a channel that needed software decoding must
    // not leave every later channel software-decoded.
    if (softwareDecoder && !url.equals(currentUrl)) {
      softwareDecoder = false;
      player.release();
      createPlayer();
    }
    currentUrl = url;
    MediaItem item = new MediaItem.Builder()
      .setUri(Uri.parse(url))
      .setMimeType(MimeTypes.APPLICATION_M3U8)
      .build();
    player.setMediaSource(sourceFactory.createMediaSource(item));
    // Without a Surface yet, onSurfaceTextureAvailable starts playback.
    if (surface != null) startPlayback();
  }

  /**
   * Moves the video view to an element's bounds (CSS pixels), with an
   * optional background colour and corner radius.
   */
  @PluginMethod
  public void setRect(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (videoView != null) {
        applyRect(call);
      }
      call.resolve();
    });
  }

  /**
   * Mutes or unmutes the player; the setting also applies to players created
   * later.
   */
  @PluginMethod
  public void setMuted(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // A missing "muted" value counts as false.
      muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
      if (player != null) player.setVolume(muted ? 0f : 1f);
      call.resolve();
    });
  }

  /**
   * Returns the video height, the rendered frame count and the current
   * elapsed realtime; empty when there is no player.
   */
  @PluginMethod
  public void getVideoInfo(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      JSObject out = new JSObject();
      if (player != null) {
        DecoderCounters counters = player.getVideoDecoderCounters();
        // The counters are written on the playback thread. ensureUpdated makes their latest values
        // visible here before they are read.
        if (counters != null) counters.ensureUpdated();
        out.put("height", player.getVideoSize().height);
        out.put("frames", counters == null ? 0 : counters.renderedOutputBufferCount);
        out.put("time", android.os.SystemClock.elapsedRealtime());
      }
      call.resolve(out);
    });
  }

  /**
   * Releases the player and removes its TextureView. The next play creates
   * both again.
   */
  @PluginMethod
  public void destroy(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      release();
      call.resolve();
    });
  }

  private void startPlayback() {
    player.prepare();
    player.play();
  }

  private void ensurePlayer(PluginCall rect) {
    if (videoView == null) createVideoView();
    applyRect(rect);
    if (player == null) createPlayer();
  }

  private void createVideoView() {
    WebView webView = bridge.getWebView();
    ViewGroup parent = (ViewGroup) webView.getParent();
    // The video view sits behind the WebView, so the WebView must be
    // transparent for it to show through.
    webView.setBackgroundColor(Color.TRANSPARENT);
    videoView = new TextureView(getContext());
    videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        // The Surface is kept even when there is no player yet, so createPlayer can bind it later.
        surface = new Surface(st);
        if (player == null) return;
        player.setVideoSurface(surface);
        // Playback starts only if load() already set a media item. Otherwise load() starts it once
        // a URL arrives.
        if (player.getCurrentMediaItem() != null) startPlayback();
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {}

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        if (player != null) player.clearVideoSurface();
        if (surface != null) surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture st) {}
    });
    // Index 0 puts the view first in the parent, so it draws behind the WebView. The 1x1 size
    // lasts only until applyRect runs right after this.
    parent.addView(videoView, 0, new ViewGroup.LayoutParams(1, 1));
  }

  private void createPlayer() {
    // Connection attempts give up after 8 s and reads after 15 s.
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
      .setAllowCrossProtocolRedirects(true)
      .setConnectTimeoutMs(8000)
      .setReadTimeoutMs(15000);
    // FLAG_ALLOW_NON_IDR_KEYFRAMES lets TS keyframes that are not IDR frames count as sync points.
    // The second argument exposes CEA-608 captions even when the playlist does not declare them.
    sourceFactory = new HlsMediaSource.Factory(http)
      .setExtractorFactory(new DefaultHlsExtractorFactory(
        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true));
    // Small buffers: min 2 s, max 15 s, 1 s to start playback and 2 s to
    // resume after a rebuffer.
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
      .setBufferDurationsMs(2000, 15000, 1000, 2000)
      .build();
    player = new ExoPlayer.Builder(getContext(), new FreshDecoderRenderersFactory(
      getContext(), softwareDecoder))
      .setLoadControl(loadControl)
      .build();
    // The Surface may already exist from an earlier player. In that case it is bound here, because
    // onSurfaceTextureAvailable will not fire again.
    if (surface != null) player.setVideoSurface(surface);
    player.setVolume(muted ? 0f : 1f);
    player.addListener(new Player.Listener() {
      @Override
      public void onIsPlayingChanged(boolean isPlaying) {
        // Only the switch to playing is reported. Pauses, stops and buffering send no event.
        if (isPlaying) notifyListeners("playing", new JSObject());
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
          // Jump back to the live edge instead of surfacing an error.
          player.seekToDefaultPosition();
          player.prepare();
          return;
        }

        // On a decoder failure, retry the same URL once with software
        // decoders tried first.
        boolean hardwareDecoderError = error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
          || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED;
        // softwareDecoder limits this to one retry per URL. A second decoder failure after the
        // rebuild falls through to the "error" event.
        if (hardwareDecoderError && !softwareDecoder && currentUrl != null) {
          // The flag is set before createPlayer, so the new player gets the software-first
          // selector. Because currentUrl is unchanged, load() will not reset it.
          softwareDecoder = true;
          // The rebuild runs as a later main-thread message, not inside this callback. If destroy
          // has nulled the player by then, the rebuild is skipped.
          new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (player == null) return;
            player.release();
            player = null;
            createPlayer();
            load(currentUrl);
          });
          return;
        }

        JSObject out = new JSObject();
        out.put("message", error.getErrorCodeName());
        notifyListeners("error", out);
      }
    });
  }

  private void applyRect(PluginCall call) {
    WebView webView = bridge.getWebView();
    // The rect is in the page's CSS pixels. It is scaled by the WebView's
    // width over the page's viewport width, or by the display density when
    // the page gives no viewport width.
    try {
      ((ViewGroup) webView.getParent())
        .setBackgroundColor(Color.parseColor(call.getString("background", "#07090e")));
    } catch (IllegalArgumentException ignored) {
    }
    float viewportWidth = call.getFloat("viewportWidth", 0f);
    // Example: viewportWidth 960 and a WebView 1920 px wide give scale 2, so x 100 lands at 200
    // px. Without a viewport width, a density of 2.0 gives the same scale.
    float scale = viewportWidth > 0
      ? webView.getWidth() / viewportWidth
      : getContext().getResources().getDisplayMetrics().density;
    int width = Math.round(call.getFloat("width", 0f) * scale);
    int height = Math.round(call.getFloat("height", 0f) * scale);
    ViewGroup.LayoutParams params = videoView.getLayoutParams();
    // Layout params are only reassigned when the rounded size actually changes, which avoids a new
    // layout pass on repeated calls.
    if (params.width != width || params.height != height) {
      params.width = width;
      params.height = height;
      videoView.setLayoutParams(params);
    }
    videoView.setX(webView.getX() + call.getFloat("x", 0f) * scale);
    videoView.setY(webView.getY() + call.getFloat("y", 0f) * scale);
    // Rounded corners by clipping to an outline.
    float radius = call.getFloat("radius", 0f) * scale;
    // The radius is fixed for this call. The outline reads the view's current size each time it is
    // built.
    videoView.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
      }
    });
    videoView.setClipToOutline(radius > 0);
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    if (videoView != null) {
      ((ViewGroup) videoView.getParent()).removeView(videoView);
      videoView = null;
    }
  }

  @Override
  protected void handleOnPause() {
    // stop() drops the loaded media and buffers. Resume needs prepare() again, which startPlayback
    // does.
    if (player != null) {
      player.stop();
    }
  }

  @Override
  protected void handleOnResume() {
    // Without a Surface, onSurfaceTextureAvailable restarts playback instead.
    if (player != null && surface != null) {
      startPlayback();
    }
  }

  @Override
  protected void handleOnDestroy() {
    release();
  }

  /**
   * Only one MediaCodec video renderer is built, so no extension video renderers are added
   * whatever extensionRendererMode asks for.
   */
  private static class FreshDecoderRenderersFactory extends DefaultRenderersFactory {
    FreshDecoderRenderersFactory(Context context, boolean softwarePriority) {
      super(context);
      setMediaCodecSelector(VideoDecoderPrefs.selector(softwarePriority));
    }

    @Override
    protected void buildVideoRenderers(
      Context context,
      int extensionRendererMode,
      MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback,
      android.os.Handler eventHandler,
      VideoRendererEventListener eventListener,
      long allowedVideoJoiningTimeMs,
      ArrayList<Renderer> out
    ) {
      out.add(new MediaCodecVideoRenderer(
        context,
        getCodecAdapterFactory(),
        mediaCodecSelector,
        allowedVideoJoiningTimeMs,
        enableDecoderFallback,
        eventHandler,
        eventListener,
        MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY
      ) {
        @Override
        protected DecoderReuseEvaluation canReuseCodec(
          MediaCodecInfo codecInfo, Format oldFormat, Format newFormat
        ) {
          // Never reuse a decoder: every format change gets a fresh codec.
          return new DecoderReuseEvaluation(
            codecInfo.name, oldFormat, newFormat, DecoderReuseEvaluation.REUSE_RESULT_NO,
            DecoderReuseEvaluation.DISCARD_REASON_APP_OVERRIDE
          );
        }
      });
    }
  }
}
