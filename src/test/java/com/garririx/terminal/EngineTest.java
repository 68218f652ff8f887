/*
 * Runs the real bundled engine under Robolectric. Opening MainActivity installs and starts it, and
 * the WebView then loads the local UI with the token in the URL fragment. The server answers 200
 * only for a bearer token that matches. The second test checks when ensureEngineInstalled reuses
 * the installed files and when it replaces them.
 */
package com.garririx.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  @Test
  public void openingRunsTheEngineAndLoadsItsUiWithTheToken() throws IOException, InterruptedException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Allows up to 60 rounds of 500 ms virtual time, each with a 100 ms real sleep for the
    // engine's threads, and stops early once ready.
    for (int round = 0; round < 60 && !activity.engineReady; round++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      Thread.sleep(100);
    }
    String token = TokenStore.getUiToken(activity);
    assertEquals("http://127.0.0.1:47830/#t=" + token, shadowOf(activity.webView).getLastLoadedUrl());
    assertTrue(new File(activity.getFilesDir(), "engine/main.mjs").isFile());
    assertTrue(new File(activity.getFilesDir(), "data").isDirectory());

    assertEquals(200, statusWith("Bearer " + token));
    // A wrong bearer value must get 401, so the check is on the token and not just on the header
    // being present.
    assertEquals(401, statusWith("Bearer 0"));
  }

  @Test
  public void installKeepsAnUnchangedEngineAndReplacesAStaleOne() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    File engine = EngineBundle.ensureEngineInstalled(context);
    File main = new File(engine, "main.mjs");
    // After a finished install the staging directory must be gone.
    assertFalse(new File(context.getFilesDir(), "engine.staging").exists());

    Files.writeString(main.toPath(), "kept");
    EngineBundle.ensureEngineInstalled(context);
    // The changed content survives because, with the version unchanged, the installer does not
    // compare file contents.
    assertEquals("kept", Files.readString(main.toPath()));

    Files.writeString(new File(engine, "version.txt").toPath(), "0");
    EngineBundle.ensureEngineInstalled(context);
    // Writing "0" to version.txt makes it differ from the bundled version, so the install must
    // overwrite main.mjs.
    assertNotEquals("kept", Files.readString(main.toPath()));

    assertTrue(main.delete());
    EngineBundle.ensureEngineInstalled(context);
    // A missing main.mjs forces a reinstall even though version.txt now matches.
    assertTrue(main.isFile());
  }

  private static int statusWith(String authorization) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:47830/api/status").openConnection();
    connection.setRequestProperty("Authorization", authorization);
    try {
      return connection.getResponseCode();
    } finally {
      // Disconnecting in finally frees the connection even when getResponseCode throws.
      connection.disconnect();
    }
  }
}
