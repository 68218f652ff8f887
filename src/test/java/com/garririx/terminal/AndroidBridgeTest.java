/*
 * Drives the JavaScript bridge that MainActivity registers on its WebView as "AfecAndroid" by
 * calling its methods directly. Each test then reads Robolectric shadows to see which activities,
 * permission requests, services and preferences resulted. @Before opens a fresh activity with
 * notification permission granted, so every test starts from the granted state. Several bridge
 * calls only post their work to the main looper, so tests must idle it before they look for a
 * started activity.
 */
package com.garririx.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
  private MainActivity activity;
  private AndroidBridge bridge;

  @Before
  public void openWithNotificationsGranted() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Taking the bridge from the WebView's registered interface tests the same instance the page
    // calls, not a separately built one.
    bridge = (AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AfecAndroid");
  }

  @Test
  public void batteryExemptionIsReadAndRequestedForThisApp() {
    assertFalse(bridge.isBatteryExempt());
    // Marks this package as exempt in the PowerManager shadow, so the second isBatteryExempt call
    // must return true.
    shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
    assertTrue(bridge.isBatteryExempt());

    bridge.requestBatteryExemption();
    // Nothing has started yet because the request only runs once the main looper is idled on the
    // next line.
    assertNull(shadowOf(activity).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idle();
    Intent request = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
    assertEquals("package:" + activity.getPackageName(), request.getDataString());
  }

  @Test
  public void batteryExemptionFallsBackToTheGeneralSettings() {
    // With checkActivities on, starting an intent that no activity resolves throws. Only the
    // general settings intent is registered below, so the per-app request fails and the bridge
    // must fall back to it.
    shadowOf(activity.getApplication()).checkActivities(true);
    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "BatterySettings";
    shadowOf(activity.getPackageManager())
      .addResolveInfoForIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settings);

    bridge.requestBatteryExemption();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void notificationSettingsOpenWhenGrantedElseThePermissionIsAskedFor() {
    bridge.requestNotifications();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    // While the permission is granted the bridge opens settings and makes no permission request.
    assertNull(shadowOf(activity).getLastRequestedPermission());

    // Once the permission is denied, the same call must ask for POST_NOTIFICATIONS instead of
    // opening settings.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    bridge.requestNotifications();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void serverToggleIsStoredAndStartsOrStopsTheService() {
    // "afec_terminal" and "server_on" are the same file and key that EngineService and
    // MainActivity read.
    SharedPreferences prefs = activity.getSharedPreferences("afec_terminal", Context.MODE_PRIVATE);
    bridge.setServerOn(true);
    assertTrue(prefs.getBoolean("server_on", false));
    assertEquals(EngineService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

    bridge.setServerOn(false);
    assertFalse(prefs.getBoolean("server_on", true));
    // The stop intent must name the same EngineService component that was started.
    assertEquals(EngineService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
  }
}
