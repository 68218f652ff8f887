package com.garririx.terminal;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Copies the bundled engine out of the APK assets into the app's private
 * data dir on first run (and whenever the bundled engine version changes),
 * then starts it once on its own thread. Idempotent, see {@link #started}.
 */
public abstract class EngineBundle {
  static final String PREFS_NAME = "afec_terminal";
  static final String KEY_SERVER_ON = "server_on";

  /** Set once the engine has stopped or could not be started. */
  public static volatile String startError;

  static final String NOTIFICATION_CHANNEL_ID = "afec_server";
  static final String NOTIFICATION_CHANNEL_NAME = "AFEC server";

  /**
   * Flips to true on the first startEngine call and never back, so the engine starts at most once
   * per process, even after it stops.
   */
  public static final AtomicBoolean started = new AtomicBoolean(false);

  /**
   * Returns the on-disk engine directory, after extracting assets if needed.
   */
  public static File ensureEngineInstalled(Context context) throws IOException {
    File engineDir = new File(context.getFilesDir(), "engine");
    AssetManager assets = context.getAssets();
    String bundledVersion;
    // The bundled version file must exist; otherwise the IOException reaches the caller.
    try (InputStream v = assets.open("engine/version.txt")) {
      bundledVersion = new String(
        v.readAllBytes(),
        StandardCharsets.UTF_8
      ).trim();
    }
    File installedVersionFile = new File(engineDir, "version.txt");
    // Reinstall when the version differs or main.mjs is missing, such as after a partial deletion.
    boolean upToDate =
      installedVersionFile.isFile() &&
        new String(
          Files.readAllBytes(installedVersionFile.toPath()),
          StandardCharsets.UTF_8
        ).trim().equals(bundledVersion) &&
        new File(engineDir, "main.mjs").isFile();
    if (!upToDate) {
      // Copy into staging first so the live directory is replaced only by a complete copy. A
      // failed copy leaves staging behind, and the next install wipes it.
      File staging = new File(context.getFilesDir(), "engine.staging");
      deleteRecursively(staging);
      copyAssets(assets, "engine", staging);
      deleteRecursively(engineDir);
      // If the rename fails after the delete, no version file remains, so the next start
      // reinstalls.
      if (!staging.renameTo(engineDir)) {
        throw new IOException("could not install engine bundle");
      }
    }
    return engineDir;
  }

  /**
   * Starts the engine once per process. Safe to call repeatedly (foreground
   * service recreations, activity + service).
   *
   * @param context any context, only the application context is retained
   */
  public static void startEngine(Context context) {
    Context app = context.getApplicationContext();
    // compareAndSet lets the activity and the service race safely; exactly one caller starts the
    // thread.
    if (!started.compareAndSet(false, true)) return;
    // Requests a 64 MiB stack (67,108,864 bytes); the VM may treat the size only as a hint.
    new Thread(null, new BackgroundAction(2, app), "afec-node", 64L * 1024 * 1024).start();
  }

  public static void copyAssets(AssetManager assets, String path, File target)
    throws IOException {
    String[] children = assets.list(path);
    // list() is empty for files, so an empty asset directory is also treated as a file.
    if (children == null || children.length == 0) {
      // A leaf file.
      target.getParentFile().mkdirs();
      try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
      }
      return;
    }
    target.mkdirs();
    for (String child : children) {
      copyAssets(assets, path + "/" + child, new File(target, child));
    }
  }

  /**
   * listFiles is null for plain files and missing paths, so both work; failed deletes are ignored.
   */
  public static void deleteRecursively(File target) {
    File[] children = target.listFiles();
    if (children != null) for (File child : children) deleteRecursively(child);
    target.delete();
  }
}
