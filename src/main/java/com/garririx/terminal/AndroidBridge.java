package com.garririx.terminal;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

/**
 * Native capabilities exposed to the page as window.AfecAndroid. Everything
 * here is a fixed list of platform actions, no arbitrary execution.
 */
public final class AndroidBridge {
  /**
   * JavascriptInterface methods run on a WebView background thread, which is why the actions below
   * are posted to the UI handler.
   */
  public final MainActivity activity;

  public AndroidBridge(MainActivity activity) {
    this.activity = activity;
  }

  /** Whether the battery optimizations exception is already granted. */
  @JavascriptInterface
  public boolean isBatteryExempt() {
    Context context = this.activity;
    PowerManager powerManager = context.getSystemService(PowerManager.class);
    // A missing PowerManager reads as not exempt.
    return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
  }

  /**
   * Opens the system dialog exempting the app from battery optimizations,
   * falling back to the general battery optimization settings.
   */
  @JavascriptInterface
  public void requestBatteryExemption() {
    this.activity.uiHandler.post(new BackgroundAction(0, this));
  }

  /** Asks the OS to show the notification permission dialog, or opens
   * the app's notification settings when it is already granted or not needed. */
  @JavascriptInterface
  public void requestNotifications() {
    this.activity.uiHandler.post(new BackgroundAction(1, this));
  }

  /** Stores the server toggle and starts or stops the foreground service. */
  @JavascriptInterface
  public void setServerOn(boolean on) {
    Context context = this.activity;
    // apply writes to disk later, but the in-memory value changes at once, so onStartCommand in
    // this process sees it.
    context.getSharedPreferences(EngineBundle.PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(EngineBundle.KEY_SERVER_ON, on)
      .apply();
    // Stopping the service does not stop the engine thread, which keeps running while the process
    // lives.
    if (on) EngineService.startForegroundEngine(context);
    else context.stopService(new Intent(context, EngineService.class));
  }
}
