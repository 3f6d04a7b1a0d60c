/*
 * Starts MainActivity under Robolectric with the pieces it needs and gives tests a way to drive
 * the bridge and read the results. start resets the shared lists, installs the decoders and
 * launches the activity. call and listen post bridge messages and find their answers among the
 * recorded scripts by callbackId, while idle and play advance the loopers. All state is static, so
 * start must run before the helpers that reach the activity.
 */
package com.cydafen.hd;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The part of the Android host that Robolectric lacks, shared by the start ({@link AppStart}) and
 * the tests: the WebView's package and service-worker controller, a WebView that keeps every script
 * the bridge evaluates (both shadows are named in robolectric.properties), a display that hands the
 * video view its surface, and the device's H.264 decoders.
 */
public final class Host {
  /**
   * Decoder names used both to register the codecs and to choose which of them fail.
   */
  public static final String HARDWARE = "hw.avc";
  public static final String SOFTWARE = "sw.avc";
  /** Every script the bridge evaluated in the WebView, in order. */
  public static final List<String> scripts = new ArrayList<>();
  /** The decoders configured so far, by name, in order. */
  public static final List<String> configured = new ArrayList<>();
  /**
   * Set by start; every helper that reaches the bridge reads the activity from it.
   */
  public static ActivityController<MainActivity> activity;
  /**
   * Gives each call a callbackId not used before, so its answer can be told apart from earlier
   * scripts.
   */
  private static int callbackId;

  private Host() {}

  /** Starts MainActivity on a device whose decoders named in {@code failing} fail when used. */
  public static MainActivity start(String... failing) {
    // Cleared first because the lists are static and would otherwise keep entries from an earlier
    // start.
    scripts.clear();
    configured.clear();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // Hardware is registered before software, so the device lists hw.avc first.
    addDecoder(HARDWARE, false, Arrays.asList(failing).contains(HARDWARE));
    addDecoder(SOFTWARE, true, Arrays.asList(failing).contains(SOFTWARE));
    // setup takes the activity through create, start, resume and visible.
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    ((ViewGroup) webView().getParent()).setOnHierarchyChangeListener(
      new ViewGroup.OnHierarchyChangeListener() {
        // One texture serves every video view, since only the presence of a surface matters here.
        private final SurfaceTexture texture = new SurfaceTexture(0);

        // As the display does: a TextureView gets its surface once it is laid out, after this call.
        @Override
        public void onChildViewAdded(View parent, View child) {
          if (child instanceof TextureView) {
            // Posting defers the callback until the main looper runs, after the code that added
            // the view has returned; idle or play then delivers it.
            new Handler(getMainLooper()).post(() -> ((TextureView) child).getSurfaceTextureListener()
              .onSurfaceTextureAvailable(texture, 1, 1));
          }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
          // Mirrors the surface going away with the view, so the player's output surface is
          // reported destroyed.
          if (child instanceof TextureView) {
            ((TextureView) child).getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
          }
        }
      });
    // Runs the work the launch queued on both loopers before the activity is returned.
    idle();
    return activity.get();
  }

  /**
   * Adds an H.264 decoder to the device that passes its input through; a failing one throws when
   * it is configured, as a broken device decoder does.
   */
  public static void addDecoder(String name, boolean softwareOnly, boolean failing) {
    // Lists the codec with AVC capabilities up to 1920x1080, hardware-accelerated exactly when not
    // software-only, and with no profile levels or colour formats.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
      .setName(name)
      .setIsSoftwareOnly(softwareOnly)
      .setIsHardwareAccelerated(!softwareOnly)
      .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
        .setProfileLevels(new CodecProfileLevel[0])
        .setColorFormats(new int[0])
        .build())
      .build());
    // Input and output buffers are 1 << 16 = 65536 bytes each.
    ShadowMediaCodec.addDecoder(name, new CodecConfig(1 << 16, 1 << 16, new CodecConfig.Codec() {
      @Override
      public void process(ByteBuffer in, ByteBuffer out) {
        // Copies input to output unchanged, so nothing is really decoded.
        out.put(in);
      }

      @Override
      public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // The name is logged before the throw, so a failing decoder still shows in configured;
        // that is how tests see it was tried.
        configured.add(name);
        if (failing) throw new IllegalStateException(name + " failed to configure");
      }
    }));
    // ExoPlayer caches decoder lists, so the cache is cleared for the new codec to be found.
    MediaCodecUtil.clearDecoderInfoCache();
  }

  public static WebView webView() {
    return activity.get().getBridge().getWebView();
  }

  /** Posts a message to the bridge as the page's JS does, and runs what it starts. */
  public static void post(String json) {
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(json);
    // Runs the work the message queued, so its answer is already in scripts when post returns.
    idle();
  }

  /**
   * Calls a method of the player plugin as the page does and returns the bridge's answer, or null
   * when there is none yet.
   */
  public static String call(String method, String options) {
    // Worked: the third call in a run gets the id c3.
    String id = "c" + ++callbackId;
    post(id, method, options);
    // The first recorded script naming this id is the answer.
    return answers(id).findFirst().orElse(null);
  }

  /** Listens to a player event as the page does; each event's script names it as callbackId. */
  public static void listen(String event) {
    // The event name serves as the callbackId, so answers and events find its scripts by that
    // name.
    post(event, "addListener", "{\"eventName\":\"" + event + "\"}");
  }

  private static void post(String callbackId, String method, String options) {
    // options is inserted as it stands, so it must be the text of a JSON object.
    post("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\","
      + "\"pluginId\":\"EmbeddedExoPlayer\",\"methodName\":\"" + method + "\",\"options\":" + options
      + "}");
  }

  /** How many times the event has reached the page. */
  public static long events(String event) {
    return answers(event).count();
  }

  /** The scripts that answer the call or carry the event named by callbackId. */
  static Stream<String> answers(String callbackId) {
    // The closing quote is part of the pattern, so c1 does not match a script for c10.
    return scripts.stream().filter(s -> s.contains("\"callbackId\":\"" + callbackId + "\""));
  }

  /** Runs what is due on the plugins' and the main looper. */
  public static void idle() {
    // The bridge's plugin thread is read by reflection; its looper is null until the thread runs,
    // hence the check.
    HandlerThread plugins = ReflectionHelpers.getField(activity.get().getBridge(), "handlerThread");
    // Two rounds, because work on one looper can post to the other; anything queued after that
    // waits for the next idle.
    for (int i = 0; i < 2; i++) {
      if (plugins.getLooper() != null) shadowOf(plugins.getLooper()).idle();
      shadowOf(getMainLooper()).idle();
    }
  }

  /** Lets that much time of real playback pass. */
  public static void play(long ms) throws InterruptedException {
    // Each step sleeps 10 ms of real time for work on other threads and advances the main looper's
    // clock by the same 10 ms; 500 ms makes 50 steps.
    for (long t = 0; t < ms; t += 10) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
      idle();
    }
  }

  /** The player's video view, wherever it is in the WebView's parent. */
  public static TextureView videoView() {
    // Looks among the WebView's siblings and returns the first TextureView, or null when there is
    // none.
    ViewGroup parent = (ViewGroup) webView().getParent();
    for (int i = 0; i < parent.getChildCount(); i++) {
      if (parent.getChildAt(i) instanceof TextureView) return (TextureView) parent.getChildAt(i);
    }
    return null;
  }

  public static ExoPlayer player() {
    // Reads the plugin's private player field.
    return ReflectionHelpers.getField(
      activity.get().getBridge().getPlugin("EmbeddedExoPlayer").getInstance(), "player");
  }

  /**
   * The WebView that keeps every script it is given, not only the last, and its initial scale, and
   * takes the frame that its parent lays it out at, as a real one does.
   */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * The WebView this shadow stands in for.
     */
    @RealObject private WebView realWebView;
    /**
     * Recorded instead of applied, so tests can check the value MainActivity set.
     */
    public int initialScale;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
      // Calls View's own setFrame past any shadow, so the WebView takes the bounds its parent lays
      // out; setRect's viewport scaling relies on that width.
      return reflector(ViewFrame.class, realWebView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void setInitialScale(int scale) {
      initialScale = scale;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Recorded before the shadow handles it, so scripts keeps every script in call order.
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  @ForType(View.class)
  interface ViewFrame {
    @Direct
    boolean setFrame(int left, int top, int right, int bottom);
  }

  /** The service-worker controller, which Robolectric's WebView lacks; it does nothing. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Returns no service-worker settings and ignores any client it is given.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
