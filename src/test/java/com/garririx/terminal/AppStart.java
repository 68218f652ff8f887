/*
 * Runs the whole app for real, with no shadowed engine state, and reports the result on standard
 * output instead of asserting anything.
 */
package com.garririx.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * README's start command: opens the app under Robolectric as Android would, lets the main looper
 * run while the health poll works, and prints what the WebView then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // 260 rounds of 500 ms outlast the poll's 240 attempts.
    for (int round = 0; round < 260 && !activity.engineReady && EngineBundle.startError == null; round++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      // idleFor only advances Robolectric's virtual clock, so a short real sleep gives the
      // engine's own threads time to make progress between rounds.
      Thread.sleep(50);
    }
    // A last idle runs any result that was posted after the loop stopped.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowWebView webView = shadowOf(activity.webView);
    // Until the engine is ready the WebView holds inline HTML loaded with loadDataWithBaseURL, so
    // the placeholder or error text is printed from there.
    if (!activity.engineReady) {
      System.out.println("WebView shows: " + webView.getLastLoadDataWithBaseURL().data);
      return;
    }
    System.out.println("WebView shows: " + webView.getLastLoadedUrl());
    // Once ready, the root page is fetched straight from the local server on port 47830 to show
    // what it serves.
    try (InputStream page = new URL("http://127.0.0.1:47830/").openStream()) {
      System.out.println(new String(page.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
