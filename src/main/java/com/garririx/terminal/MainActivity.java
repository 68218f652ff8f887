package com.garririx.terminal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The single activity: hosts the AFEC UI in a full-screen WebView pointed at
 * the local server. Also starts the engine (idempotently) so that opening the
 * app is always enough to use AFEC, and, if the user previously turned the
 * server on, re-establishes the foreground service that keeps it running when
 * the app is closed.
 */
public class MainActivity extends Activity {
  /**
   * Main-looper handler. Health results and bridge actions are posted here because the WebView and
   * activity starts belong on the UI thread.
   */
  public final Handler uiHandler = new Handler(Looper.getMainLooper());
  public WebView webView;
  /**
   * Set only by EngineReadyTask on the UI thread once a health probe succeeds.
   */
  public boolean engineReady = false;

  /**
   * Moves the app to the background instead of destroying the activity.
   */
  @Override
  public final void onBackPressed() {
    // Keeps the activity and its WebView alive instead of recreating them and restarting polling.
    moveTaskToBack(true);
  }

  @Override
  @SuppressLint({"SetJavaScriptEnabled"})
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.getWindow().setStatusBarColor(Color.parseColor("#07090a"));
    this.getWindow().setNavigationBarColor(Color.parseColor("#07090a"));

    this.webView = new WebView(this);

    this.webView.setBackgroundColor(Color.parseColor("#07090a"));

    WebSettings webSettings = this.webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    // The page only needs the local server, so file and content access stay off.
    webSettings.setAllowFileAccess(false);
    webSettings.setAllowContentAccess(false);
    webSettings.setSupportMultipleWindows(false);

    this.webView.setWebChromeClient(new WebChromeClient());
    this.webView.setWebViewClient(new LocalUrlClient(this));
    // The page calls window.AfecAndroid; renaming this breaks those calls.
    this.webView.addJavascriptInterface(new AndroidBridge(this), "AfecAndroid");

    this.setContentView(this.webView);

    // Placeholder shown until the health poll loads the real UI or an error page.
    this.webView.loadDataWithBaseURL(null,
      "<html><body style='background:#07090a;color:#8a9895;font-family:sans-serif;display:grid;" +
        "place-items:center;height:90vh'><div style='text-align:center'>" +
        "<div style='font-size:22px;color:#e8f0ee;font-weight:700'>AFEC Terminal</div>" +
        "<p>Starting the engine\u2026</p></div></body></html>",
      "text/html", "utf-8", null);

    // Start the engine unconditionally on app open. This is idempotent: if
    // the background service already booted it, nothing happens.
    EngineService.createNotificationChannel(this);
    EngineBundle.startEngine(this.getApplicationContext());

    // Only a user who explicitly turned "server on" gets the persistent
    // background service on top of the in-app engine.
    SharedPreferences prefs = this.getSharedPreferences(EngineBundle.PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs.getBoolean(EngineBundle.KEY_SERVER_ON, false)) {
      EngineService.startForegroundEngine(this);
    }

    // Android 13+ needs an explicit runtime grant to post notifications.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
      }
    }

    // First probe is attempt 0 in mode 0. It runs off the UI thread because network calls on the
    // main thread throw.
    new Thread(new HealthPoller(this, 0, 0)).start();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Skips the placeholder page, which has no refresh function.
    if (this.engineReady) {
      // Let the page refresh its state when returning from background.
      this.webView.evaluateJavascript("typeof refresh==='function'&&refresh()", null);
    }
  }
}
