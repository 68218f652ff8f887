/*
 * Runs a foreground service that keeps the local engine process alive while the app is in the
 * background. On creation it makes sure the notification channel exists, builds a silent, ongoing
 * notification that opens MainActivity, and enters the foreground. It then takes a partial wake
 * lock and starts the engine through EngineBundle, whose started flag makes repeated starts
 * harmless. Each start command rechecks the "server on" preference that AndroidBridge and
 * MainActivity read: off stops the service, on asks the system to restart it after a kill.
 * onDestroy releases the wake lock.
 */
package com.garririx.terminal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import notifications.NotificationApi31Helper;
import notifications.NotificationApi36Helper;

/**
 * Foreground service hosting the AFEC local server so it keeps running with
 * the screen off and the app out of sight. It stops itself when the
 * "server on" preference is not set.
 *
 * <p>The engine itself is started idempotently via {@link EngineBundle},
 * which is safe to call from multiple lifecycle paths (activity and service)
 * in the same process.
 */
public class EngineService extends Service {
  /**
   * Stays null if onCreate returned before acquiring the lock or acquisition failed.
   */
  public PowerManager.WakeLock wakeLock;

  /** Creates the low-importance channel used by the server notification. */
  public static void createNotificationChannel(ContextWrapper context) {
    // Without a NotificationManager no channel is created.
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    // Called from both MainActivity and onCreate; creating a channel whose ID already exists does
    // not add a second one.
    NotificationChannel channel = new NotificationChannel(
      EngineBundle.NOTIFICATION_CHANNEL_ID,
      EngineBundle.NOTIFICATION_CHANNEL_NAME,
      NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Shown while the AFEC trading server runs on this phone");
    channel.setShowBadge(false);
    manager.createNotificationChannel(channel);
  }

  /**
   * Starts the service as a foreground service. Refuses gracefully (rather
   * than throwing) if the OS rejects it, since the UI should still be usable
   * without the background server.
   */
  public static void startForegroundEngine(Context context) {
    try {
      // The OS may refuse a foreground start, for example from the background on newer Android
      // versions; the refusal is only logged.
      context.startForegroundService(new Intent(context, EngineService.class));
    } catch (Exception error) {
      Log.w("AfecTerminal", "foreground service start refused: " + error.getMessage());
    }
  }

  /** This service is only ever started, never bound. */
  @Override
  public final IBinder onBind(Intent intent) {
    // Returning null refuses any bind request.
    return null;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    createNotificationChannel(this);
    // Tapping the notification opens MainActivity; FLAG_ACTIVITY_SINGLE_TOP reuses an instance
    // already on top instead of stacking a new one.
    PendingIntent pendingIntent = PendingIntent.getActivity(
      this,
      0,
      new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );

    String message = "AFEC server is running";
    String description = "MT5 accounts and your Telegram bot stay connected.";

    // All three action lists stay empty, so no actions are added below.
    ArrayList<Notification.Action> actions = new ArrayList<>();
    ArrayList<Notification.Action> extraActions = new ArrayList<>();
    ArrayList<Notification.Action> invisibleActions = new ArrayList<>();
    // Only when, audio stream, icon and the ongoing flag are set on this template; its other
    // fields keep their null or zero defaults, which the builder chain copies.
    Notification template = new Notification();

    template.when = System.currentTimeMillis();
    template.audioStreamType = Notification.STREAM_DEFAULT;
    ArrayList<String> people = new ArrayList<>();
    template.icon = R.drawable.ic_stat_afec;

    // Text over 5120 characters would be cut; both fixed strings are far shorter and pass
    // unchanged.
    CharSequence contentTitle = message.length() > 5120 ? message.subSequence(0, 5120) : message;
    CharSequence contentText = description.length() > 5120 ? description.subSequence(0, 5120) : description;

    // This flag makes setOngoing receive true below.
    template.flags |= Notification.FLAG_ONGOING_EVENT;

    Bundle extras = new Bundle();

    Notification.Builder builder = new Notification.Builder(this, EngineBundle.NOTIFICATION_CHANNEL_ID);
    builder.setWhen(template.when)
      .setSmallIcon(template.icon, template.iconLevel)
      .setContent(template.contentView)
      .setTicker(template.tickerText, null)
      .setVibrate(template.vibrate)
      .setLights(template.ledARGB, template.ledOnMS, template.ledOffMS)
      .setOngoing((template.flags & Notification.FLAG_ONGOING_EVENT) != 0)
      .setOnlyAlertOnce((template.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
      .setAutoCancel((template.flags & Notification.FLAG_AUTO_CANCEL) != 0)
      .setDefaults(template.defaults)
      .setContentTitle(contentTitle)
      .setContentText(contentText)
      .setContentInfo(null)
      .setContentIntent(pendingIntent)
      .setDeleteIntent(template.deleteIntent)
      .setFullScreenIntent(null, (template.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
      .setNumber(0)
      .setProgress(0, 0, false);

    builder.setLargeIcon((Icon) null);
    // On API 26+ the channel's low importance governs alerting rather than this priority.
    builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
    for (Notification.Action action : actions) {
      builder.addAction(action);
    }
    builder.setShowWhen(true);
    // VISIBILITY_PRIVATE hides the title and text on a secure lock screen.
    builder.setLocalOnly(false).setGroup(null)
      .setSortKey(null)
      .setGroupSummary(false)
      .setCategory(null)
      .setColor(0xFF19E68C).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(null)
      .setSound(template.sound, template.audioAttributes);
    for (String person : people) {
      builder.addPerson(person);
    }
    Bundle carExtras;
    // The invisible actions list is empty, so the else branch runs and setExtras receives null.
    if (invisibleActions.size() > 0) {
      carExtras = new Bundle();
      Bundle existingCarExtensions = carExtras.getBundle("android.car.EXTENSIONS");
      Bundle carExtensions = existingCarExtensions != null ? existingCarExtensions : new Bundle();
      Bundle carExtensionsCopy = new Bundle(carExtensions);
      Bundle invisibleBundle = new Bundle();
      if (invisibleActions.size() > 0) {
        // Actions of this list cannot be converted into bundles.
        if (invisibleActions.get(0) == null) {
          throw new NullPointerException();
        }
        throw new ClassCastException();
      }
      carExtensions.putBundle("invisible_actions", invisibleBundle);
      carExtensionsCopy.putBundle("invisible_actions", invisibleBundle);
      carExtras.putBundle("android.car.EXTENSIONS", carExtensions);
      extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
    } else {
      carExtras = null;
    }
    builder.setExtras(carExtras);
    builder.setRemoteInputHistory((CharSequence[]) null);
    builder.setBadgeIconType(Notification.BADGE_ICON_NONE).setSettingsText(null).setShortcutId(null).setTimeoutAfter(0L).setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    // The channel ID constant is never empty, so this always clears sound, defaults, lights and
    // vibration.
    if (!TextUtils.isEmpty(EngineBundle.NOTIFICATION_CHANNEL_ID)) {
      builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
    }
    for (Notification.Action action : extraActions) {
      builder.addAction(action);
    }
    builder.setAllowSystemGeneratedContextualActions(true);
    builder.setBubbleMetadata(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      NotificationApi31Helper.apply(builder);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
      NotificationApi36Helper.apply(builder);
    }
    // Placed after the version helpers, so these silent settings are the last ones applied;
    // template.defaults is 0, making the setDefaults call below pass 0.
    builder.setVibrate(null);
    builder.setSound(null);
    builder.setDefaults(template.defaults & ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
    // TextUtils.isEmpty(null) is true, so the group is always set to "silent".
    if (TextUtils.isEmpty(null)) {
      builder.setGroup("silent");
    }
    // As a non-summary member of the "silent" group, this notification does not alert.
    builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
    Notification notification = builder.build();
    int fgsType = 0;
    // Only on API 34+ does the service declare the special-use foreground type; below that fgsType
    // stays 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) fgsType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        if (fgsType != 0) {
          startForeground(1, notification, fgsType & 0x40000fff);
        }
        else
          startForeground(1, notification, fgsType);
      } else if (fgsType != 0) {
        // Unreachable in practice, because fgsType is nonzero only on API 34+, so older versions
        // take the branch below with type 0.
        startForeground(1, notification, 0);
      } else {
        startForeground(1, notification, fgsType);
      }
    } catch (Exception error) {
      // Without the foreground state the service stops at once and neither takes the wake lock nor
      // starts the engine.
      Log.e("AfecTerminal", "cannot run in foreground", error);
      this.stopSelf();
      return;
    }
    // Keep the CPU running so the engine keeps working with the screen off.
    try {
      PowerManager powerManager = this.getSystemService(PowerManager.class);
      this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AfecTerminal:Server");
      // With reference counting off, the single release in onDestroy frees the lock however often
      // acquire is called.
      this.wakeLock.setReferenceCounted(false);
      this.wakeLock.acquire();
    } catch (Exception noLock) {
      Log.w("AfecTerminal", "no wake lock", noLock);
    }
    // A second call in the same process, for example after MainActivity already started the
    // engine, does nothing.
    EngineBundle.startEngine(this.getApplicationContext());
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // If "server on" is off, the service stops at once, and START_NOT_STICKY keeps the system from
    // recreating it.
    if (!this.getSharedPreferences(EngineBundle.PREFS_NAME, Context.MODE_PRIVATE)
      .getBoolean(EngineBundle.KEY_SERVER_ON, false)) {
      this.stopSelf();
      return Service.START_NOT_STICKY;
    }
    // START_STICKY lets the system recreate the service after killing it, which runs onCreate and
    // the idempotent engine start again.
    return Service.START_STICKY;
  }

  @Override
  public final void onDestroy() {
    // The isHeld check covers the case where onCreate stopped early or the wake lock was never
    // acquired.
    if (this.wakeLock != null && this.wakeLock.isHeld()) {
      try {
        this.wakeLock.release();
      } catch (Exception ignored) {}
    }
    super.onDestroy();
  }
}
