/*
 * Creates notification builders that post to the media playback channel for the media service.
 */
package app.main;

import android.app.Notification;

public abstract class MediaNotifications {
  public static Notification.Builder createMediaNotificationBuilder(AppMediaSessionService service) {
    return new Notification.Builder(service, "appbuilder_media_playback");
  }
}
