/*
 * Sets the builder's foreground service behavior to show at once. Notification.Builder has that
 * method only from API level 31, so callers must guard the call by platform version.
 */
package notifications;

import android.app.Notification;

/** The Android 12 step of the server notification's build. */
public class NotificationApi31Helper {
  /** Shows the foreground service notification at once instead of deferring it. */
  public static void apply(Notification.Builder builder) {
    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
  }
}
