/*
 * Clears the builder's short critical text by passing null. Notification.Builder has that setter
 * only from API level 36, so calls must be guarded by platform version.
 */
package notifications;

import android.app.Notification;

/** The Android 16 step of the server notification's build. */
public class NotificationApi36Helper {
  /** The notification is not promoted, so it carries no short critical text. */
  public static void apply(Notification.Builder builder) {
    builder.setShortCriticalText(null);
  }
}
