/*
 * Checks MainActivity after Host.start: that it is the launcher activity, that it registers both
 * plugins and how it configures its WebView. It also checks that the search key reaches the page
 * as a tvsearchkey event once per press. Search events are counted among the scripts the bridge
 * evaluated.
 */
package com.cydafen.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The exact script the bridge evaluates for a search, matched whole with equals.
   */
  private static final String SEARCH_EVENT =
    "window.Capacitor.triggerEvent(\"tvsearchkey\", \"window\")";

  @Test
  public void startRegistersPluginsAndSetsUpWebView() {
    MainActivity activity = Host.start();
    assertEquals(MainActivity.class.getName(), activity.getPackageManager()
      .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
    assertNotNull(activity.getBridge().getPlugin("EmbeddedExoPlayer"));
    assertNotNull(activity.getBridge().getPlugin("VoiceSearch"));
    WebView webView = Host.webView();
    WebSettings settings = webView.getSettings();
    assertTrue(settings.getUseWideViewPort());
    assertTrue(settings.getLoadWithOverviewMode());
    assertEquals(100, settings.getTextZoom());
    assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());
    // Read from the recording shadow, which keeps the scale instead of applying it.
    assertEquals(100, ((Host.RecordingWebView) shadowOf(webView)).initialScale);
    assertEquals(0, webView.getPaddingLeft() + webView.getPaddingTop() + webView.getPaddingRight()
      + webView.getPaddingBottom());
    assertEquals(View.SCROLLBARS_OUTSIDE_OVERLAY, webView.getScrollBarStyle());
  }

  @Test
  public void searchKeySendsTvSearchKeyOncePerPress() {
    MainActivity activity = Host.start();
    // A repeat count of 0 is a fresh press: the key is consumed and one event is sent.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, key(KeyEvent.KEYCODE_SEARCH, 0)));
    Host.idle();
    assertEquals(1, searchEvents());
    // A repeat count of 1 is a held key: it is still consumed but sends nothing, and another key
    // is not consumed.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, key(KeyEvent.KEYCODE_SEARCH, 1)));
    assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.KEYCODE_A, 0)));
    Host.idle();
    assertEquals(1, searchEvents());
    // The system's search request sends the event too, making two.
    assertTrue(activity.onSearchRequested());
    Host.idle();
    assertEquals(2, searchEvents());
  }

  /**
   * A key-down with the given repeat count; both event times are left at 0.
   */
  private static KeyEvent key(int code, int repeat) {
    return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat);
  }

  private static long searchEvents() {
    return Host.scripts.stream().filter(SEARCH_EVENT::equals).count();
  }
}
