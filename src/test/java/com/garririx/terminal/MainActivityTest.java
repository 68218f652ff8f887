/*
 * Checks how MainActivity opens: WebView settings, the bridge and client, the placeholder page,
 * the notification channel, the conditional service start and the permission request. It also
 * checks that refresh on resume waits until the UI has loaded and that back only backgrounds the
 * task. Finally it covers EngineReadyTask's retry limit and error pages, running tasks by hand on
 * the activity's uiHandler.
 */
package com.garririx.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * One application instance serves preferences, permissions and service intents for all shadow
   * checks in a test.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void engineCountsAsStarted() {
    // EngineTest runs the real engine; here no server answers, so the UI stays on the placeholder
    // until a test runs EngineReadyTask itself.
    EngineBundle.started.set(true);
    EngineBundle.startError = null;
  }

  @Test
  public void openingSetsUpTheWebViewChannelServiceAndPermission() {
    // With "server_on" stored as true, opening the activity must start EngineService.
    app.getSharedPreferences("afec_terminal", Context.MODE_PRIVATE).edit().putBoolean("server_on", true).commit();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    WebSettings settings = activity.webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess());
    assertFalse(settings.getAllowContentAccess());
    ShadowWebView webView = shadowOf(activity.webView);
    assertEquals(0xff07090a, webView.getBackgroundColor());
    assertTrue(webView.getJavascriptInterface("AfecAndroid") instanceof AndroidBridge);
    assertTrue(webView.getWebViewClient() instanceof LocalUrlClient);
    // Until EngineReadyTask succeeds, the WebView shows inline placeholder HTML rather than the
    // server URL.
    assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("Starting the engine"));
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("afec_server"));
    assertEquals(EngineService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    // The permission is not granted in this test, so opening asks for exactly POST_NOTIFICATIONS.
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
      shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void openingWithServerOffAndPermissionGrantedStartsNoServiceAndAsksNothing() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // "server_on" is unset here, so no service starts, and the granted permission means nothing is
    // requested.
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void resumeRefreshesThePageOnlyOnceTheUiHasLoaded() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    controller.pause().resume();
    // Before the UI has loaded, resuming must run no JavaScript.
    assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());

    // A successful probe marks the UI as loaded. After that each resume runs refresh(), guarded by
    // typeof so a page without refresh() raises no error.
    new EngineReadyTask(activity, true, 0).run();
    controller.pause().resume();
    assertEquals("typeof refresh==='function'&&refresh()", shadowOf(activity.webView).getLastEvaluatedJavascript());
  }

  @Test
  public void backMovesTheTaskToTheBackground() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.onBackPressed();
    // Back moves the task behind others instead of finishing, so the activity and its WebView
    // survive.
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void readyTaskRetriesThroughAttempt240ThenShowsWhyTheEngineIsMissing() throws InterruptedException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Waits for the open's own first probe to post, then drops it.
    for (int wait = 0; wait < 500 && !activity.uiHandler.hasMessages(0); wait++) Thread.sleep(10);
    // Clearing the handler means any message checked later was posted by the tasks run below.
    activity.uiHandler.removeCallbacksAndMessages(null);
    ShadowWebView webView = shadowOf(activity.webView);

    // A failed probe at attempt 240 is still within the limit, so it posts a retry and leaves the
    // placeholder.
    new EngineReadyTask(activity, false, 240).run();
    assertTrue(activity.uiHandler.hasMessages(0));
    assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("Starting the engine"));

    // Attempt 241 exceeds the limit, so the task gives up and shows the failure page.
    new EngineReadyTask(activity, false, 241).run();
    assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("The engine did not start."));

    // A non-null startError wins even at attempt 3: its text is shown at once and engineReady
    // stays false.
    EngineBundle.startError = "The engine stopped (exit code 1). Close and reopen the app.";
    new EngineReadyTask(activity, false, 3).run();
    assertTrue(webView.getLastLoadDataWithBaseURL().data.contains(EngineBundle.startError));
    assertFalse(activity.engineReady);
  }
}
