/*
 * Replays a file of scripted inputs against a started MainActivity and prints what the page would
 * receive, so an input sequence can be checked by eye rather than asserted. Each line picks one
 * action by the key it carries; then the loopers run and any new bridge scripts are printed. After
 * a play or setRect message it also prints the video view's frame, and after setMuted the volume.
 */
package com.cydafen.hd;

import android.view.KeyEvent;
import android.view.TextureView;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the Android host here (see README.md):
 * {@code mvn -q test -Dtest=AppStart -Dcalls=FILE [-Dfailing=hw.avc,sw.avc]}. It launches
 * MainActivity and drives it as the page and the device would, one JSON line of FILE at a time:
 * a bridge message as the page's JS posts it, {@code {"key": 84, "repeat": 1}}, {@code
 * {"searchRequested": true}}, {@code {"activity": "pause"}} (or "resume", "destroy") and {@code
 * {"wait": 2000}}. It prints every script the bridge evaluates in the WebView, the video view after
 * play and setRect, and the player's volume after setMuted. The decoders named in -Dfailing fail
 * when used. The normal test run does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /**
   * Index into Host.scripts of the first script not yet printed, so each script is printed exactly
   * once across calls to print.
   */
  private int printed;

  @Test
  public void run() throws Exception {
    // An unset -Dfailing splits to a single empty name that matches neither decoder, so every
    // decoder works.
    MainActivity activity = Host.start(System.getProperty("failing", "").split(","));
    print();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      JSONObject in = new JSONObject(line);
      // Keys are checked in this order, so a line holding both "type" and "key" is only posted as
      // a bridge message.
      if (in.has("type")) {
        Host.post(line);
      } else if (in.has("key")) {
        activity.dispatchKeyEvent(
          new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, in.getInt("key"), in.optInt("repeat")));
      } else if (in.has("searchRequested")) {
        activity.onSearchRequested();
      } else if (in.has("activity")) {
        // Calls the controller method named by the value with no arguments; an unknown name throws
        // NoSuchMethodException and ends the run.
        Host.activity.getClass().getMethod(in.getString("activity")).invoke(Host.activity);
      } else if (in.has("wait")) {
        Host.play(in.getLong("wait"));
      }
      // Runs the work the action queued before printing, so the scripts it caused appear right
      // after it.
      Host.idle();
      print();
      // optString gives "" for lines that are not bridge messages, which match neither branch
      // below.
      String method = in.optString("methodName");
      TextureView view = Host.videoView();
      if ((method.equals("play") || method.equals("setRect")) && view != null) {
        ViewGroup.LayoutParams size = view.getLayoutParams();
        System.out.println("video view: x " + view.getX() + ", y " + view.getY() + ", " + size.width
          + "x" + size.height + ", index " + ((ViewGroup) view.getParent()).indexOfChild(view));
      } else if (method.equals("setMuted") && Host.player() != null) {
        System.out.println("volume: " + Host.player().getVolume());
      }
    }
  }

  private void print() {
    while (printed < Host.scripts.size()) System.out.println(Host.scripts.get(printed++));
  }
}
