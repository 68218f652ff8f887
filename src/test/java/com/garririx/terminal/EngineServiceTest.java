/*
 * Builds EngineService through Robolectric. The first test checks that onCreate alone puts the
 * service in the foreground with the expected notification, takes a wake lock and starts the
 * engine, and that onDestroy releases the lock. The second test checks that onStartCommand follows
 * the "server_on" preference.
 */
package com.garririx.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {
  @Test
  public void creatingTheServiceGoesForegroundHoldsAWakeLockAndStartsTheEngine() {
    // create() runs only onCreate, so everything asserted before destroy must already happen
    // there.
    ServiceController<EngineService> controller = Robolectric.buildService(EngineService.class).create();
    EngineService service = controller.get();
    ShadowService shadow = shadowOf(service);
    Notification notification = shadow.getLastForegroundNotification();
    assertEquals(1, shadow.getLastForegroundNotificationId());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
    assertEquals("afec_server", notification.getChannelId());
    assertEquals(R.drawable.ic_stat_afec, notification.getSmallIcon().getResId());
    assertEquals("AFEC server is running", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(MainActivity.class.getName(),
      shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    assertTrue(service.wakeLock.isHeld());
    // EngineBundle.started is static, so once set it stays set for later tests running in the same
    // process.
    assertTrue(EngineBundle.started.get());

    // destroy() runs onDestroy, which must release the wake lock; a lock still held here would
    // fail the last assertion.
    controller.destroy();
    assertFalse(service.wakeLock.isHeld());
  }

  @Test
  public void startCommandStopsTheServiceUnlessTheServerIsOn() {
    EngineService off = Robolectric.buildService(EngineService.class).create().get();
    // With "server_on" unset the service returns START_NOT_STICKY and stops itself, so the system
    // will not recreate it.
    assertEquals(Service.START_NOT_STICKY, off.onStartCommand(null, 0, 1));
    assertTrue(shadowOf(off).isStoppedBySelf());

    // commit writes synchronously, so the service built next reads true in onStartCommand.
    off.getSharedPreferences("afec_terminal", Context.MODE_PRIVATE).edit().putBoolean("server_on", true).commit();
    EngineService on = Robolectric.buildService(EngineService.class).create().get();
    // START_STICKY asks the system to restart the service if it is killed while the server is on.
    assertEquals(Service.START_STICKY, on.onStartCommand(null, 0, 1));
    assertFalse(shadowOf(on).isStoppedBySelf());
  }
}
