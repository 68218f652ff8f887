/*
 * Runs one of three jobs chosen by the action code given at construction, with a payload whose
 * type depends on that code. AndroidBridge posts codes 0 and 1 to the UI handler with itself as
 * payload, so those cases open system screens from the main thread. EngineBundle.startEngine runs
 * code 2, which hits the default branch, on its own large-stack thread with the application
 * context. That branch installs the engine, starts Node and, when Node returns or fails, records a
 * message in EngineBundle.startError for EngineReadyTask to show.
 */
package com.garririx.terminal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/**
 * One runnable for several jobs, picked by {@link #action}: 0 asks for the
 * battery-optimization exemption, 1 asks for notification permission, any
 * other value runs the engine on the current thread.
 */
public final class BackgroundAction implements Runnable {
  public final int action;
  public final Object payload;

  public BackgroundAction(int action, Object payload) {
    this.action = action;
    this.payload = payload;
  }

  @Override
  public void run() {
    switch (this.action) {
      default: {
        // Here the payload is a Context, unlike cases 0 and 1, where it is an AndroidBridge.
        Context context = (Context) this.payload;
        try {
          // Extracts or refreshes the engine files; an IOException here ends in the catch below.
          File engineDir = EngineBundle.ensureEngineInstalled(context);
          File dataDir = new File(context.getFilesDir(), "data");
          dataDir.mkdirs();
          // The token must match the one EngineReadyTask puts in the WebView URL, and the port
          // must match the one HealthPoller and LocalUrlClient use.
          String[] env = {
            "AFEC_ROOT=" + engineDir.getAbsolutePath(),
            "AFEC_DATA_DIR=" + dataDir.getAbsolutePath(),
            "AFEC_LOCAL_TOKEN=" + TokenStore.getUiToken(context),
            "AFEC_UI_PORT=47830",
            "AFEC_APP_VERSION=1.0.0",
            "AFEC_ENGINE_LOG=" + new File(dataDir, "engine-errors.log").getAbsolutePath(),
            "HOME=" + context.getFilesDir().getAbsolutePath(),
            "TMPDIR=" + context.getCacheDir().getAbsolutePath()
          };
          Log.i("AfecTerminal", "starting engine on http://127.0.0.1:47830");
          int exit = NodeJNI.startNode(new String[]{"node", new File(engineDir, "main.mjs").getAbsolutePath()}, env);
          // The code treats the return of startNode as the engine having stopped, so any exit
          // code, even 0, becomes an error for the UI.
          EngineBundle.startError = "The engine stopped (exit code " + exit + "). Close and reopen the app.";
          Log.e("AfecTerminal", EngineBundle.startError);
        } catch (Throwable e) {
          EngineBundle.startError = "The engine could not start: " + e;
          Log.e("AfecTerminal", "engine failed", e);
        }
        return;
      }
      case 1: {
        MainActivity activity = ((AndroidBridge) this.payload).activity;
        // Only on API 33+ without the grant is the runtime dialog shown; otherwise the per-app
        // notification settings open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
          activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
          return;
        }
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        try {
          activity.startActivity(settings);
        } catch (Exception ignored) {
          // No per-app notification settings screen, nothing to do.
        }
        return;
      }
      case 0: {
        Context activity = ((AndroidBridge) this.payload).activity;
        try {
          // The direct exemption dialog for this package comes first; if no activity handles it,
          // the general battery optimization list is opened instead.
          activity.startActivity(new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception exception) {
          try {
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
          } catch (Exception ignored) {
            // No battery settings screen, nothing to do.
          }
        }
        return;
      }

    }
  }
}
