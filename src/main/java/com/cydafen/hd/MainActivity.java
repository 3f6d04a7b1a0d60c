package com.cydafen.hd;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The app's own plugins are registered before super.onCreate creates the
    // bridge.
    registerPlugin(EmbeddedExoPlayerPlugin.class);
    registerPlugin(VoiceSearchPlugin.class);
    super.onCreate(savedInstanceState);
    // Only failures while fetching the WebView are caught here. The posted block runs later,
    // outside this try.
    try {
      WebView webView = getBridge().getWebView();
      // Configure WebView after it's created
      webView.post(() -> {
        WebSettings settings = webView.getSettings();

        // Wide viewport, overview mode and unscaled text
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);

        // Hardware layer
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Force zoom to 100%
        webView.setInitialScale(100);
        webView.setPadding(0, 0, 0, 0);

        // Scrollbars overlay the content at the view's edge
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
      });
    } catch (Exception e) {
      System.err.println("Error configuring WebView: " + e.getMessage());
    }
  }

  /**
   * The hardware search key is forwarded to the page as a "tvsearchkey"
   * window event. The onSearchRequested override below does the same when
   * the platform turns the key into a search request.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      // Only the first press of a held key fires the event.
      if (event.getRepeatCount() == 0) {
        getBridge().triggerWindowJSEvent("tvsearchkey");
      }
      // Every search key event, repeats included, is consumed, so the default key handling never
      // receives it.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onSearchRequested() {
    // Returning true marks the request as handled, so no platform search UI is started.
    getBridge().triggerWindowJSEvent("tvsearchkey");
    return true;
  }
}
