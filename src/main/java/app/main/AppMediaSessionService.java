/*
 * Runs a single ExoPlayer inside a foreground service and drives it from JSON commands.
 * sendCommand validates OPEN and SET_PLAYLIST payloads in the caller, then starts the service with
 * the action and the payload as a string extra. onStartCommand keeps the service in the
 * foreground, applies the action to the player and calls refreshState. refreshState turns the
 * player's playback state into the state string, and updatePlaybackState writes state, error,
 * title, artist and queue details to shared preferences, where readSavedStatus reads them back.
 * The player lives from onCreate to onDestroy, and onDestroy saves an idle status after releasing
 * it.
 */
package app.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import ir.sanamgallery.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground playback of the page's media (mediaPlayer.* and mediaSession.*): each
 * appbuilder.media.* action arrives as a start command, and the player's status is saved after
 * every change so mediaSession.status can read it without binding.
 */
public final class AppMediaSessionService extends Service {
    private static final String PREFS = "appbuilder_media";
    private static final String CHANNEL_ID = "appbuilder_media_playback";
    /**
     * Main-thread handler; onDestroy removes every callback and message queued on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ExoPlayer player;
    public boolean destroyed;
    public boolean reconnecting;
    /** Retries used since the player was last ready. */
    public int playlistIndex;
    /** Changes on every open, pause and stop, so a retry scheduled before it does nothing. */
    public long generation;
    /**
     * One of idle, buffering, playing, paused, ended, stopped or error, as written by
     * refreshState, apply, onStartCommand and onDestroy.
     */
    public String state = "idle";
    /**
     * The message of the last command failure. It is cleared only when refreshState sees the
     * player READY.
     */
    public String error;
    public String title = "";
    public String artist = "";

    /**
     * Checks the payload, then hands the action to the service. OPEN needs an https url and
     * SET_PLAYLIST https urls in items.
     */
    public static JSONObject sendCommand(Context context, String action, JSONObject payload) throws JSONException {
        // The items are built here so that a bad url throws IllegalArgumentException to the caller
        // before any service start. The built items are discarded and built again in apply.
        if ("appbuilder.media.OPEN".equals(action)) {
            mediaItem(payload);
        } else if ("appbuilder.media.SET_PLAYLIST".equals(action)) {
            playlist(payload);
        }
        Intent intent = new Intent(context, AppMediaSessionService.class)
                .setAction(action)
                .putExtra("payload", payload.toString());
        if (Build.VERSION.SDK_INT >= 26) {
            // A service started this way on API 26+ must call startForeground soon, which
            // onStartCommand does on every command.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return new JSONObject().put("accepted", true).put("action", action);
    }

    public static JSONObject readSavedStatus(Context context) throws JSONException {
        // Before the first save, the status holds only an idle state.
        return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("status", "{\"state\":\"idle\"}"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The player is created once per service instance and serves every command until
        // onDestroy.
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new MediaSessionListener(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does nothing, so repeating it on each command
            // keeps the same channel.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW));
            // Notification id 1002 is reused, so each command replaces the earlier foreground
            // notification. The title is the current title, or the app name when that is empty. A
            // METADATA title appears only from the next command, because apply runs after this.
            startForeground(1002, MediaNotifications.createMediaNotificationBuilder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title.isEmpty() ? getString(R.string.app_name) : title)
                    .build());
        }
        if (intent != null && intent.getAction() != null) {
            try {
                // A missing payload extra is parsed as an empty object.
                apply(intent.getAction(), new JSONObject(intent.getStringExtra("payload") == null ? "{}" : intent.getStringExtra("payload")));
            } catch (Exception failure) {
                // Any failure, such as a non-https url or a malformed payload, sets state to error
                // with its message. refreshState below keeps that state unless the player is
                // READY.
                state = "error";
                error = failure.getMessage();
            }
        }
        refreshState();
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void apply(String action, JSONObject payload) throws JSONException {
        switch (action) {
            case "appbuilder.media.OPEN":
                generation++;
                playlistIndex = 0;
                player.setMediaItem(mediaItem(payload));
                player.prepare();
                // autoPlay defaults to true, so OPEN starts playback unless the payload says
                // false.
                player.setPlayWhenReady(payload.optBoolean("autoPlay", true));
                break;
            case "appbuilder.media.SET_PLAYLIST":
                generation++;
                playlistIndex = 0;
                // Unlike OPEN, this leaves playWhenReady as it was, so a new playlist starts only
                // if the player was already set to play.
                player.setMediaItems(playlist(payload));
                player.prepare();
                break;
            case "appbuilder.media.PLAY":
                // A failed player (its reconnect ended by a pause or stop) leaves its error by prepare().
                if (player.getPlayerError() != null) {
                    player.prepare();
                }
                player.play();
                break;
            case "appbuilder.media.PAUSE":
                generation++;
                // Clearing reconnecting lets refreshState read the player again. If the player
                // sits failed in IDLE, the paused state set here is what remains.
                reconnecting = false;
                state = "paused";
                player.pause();
                break;
            case "appbuilder.media.STOP":
                generation++;
                reconnecting = false;
                state = "stopped";
                // stop keeps the media items, so an IDLE player without an error is later reported
                // as stopped rather than idle.
                player.stop();
                break;
            case "appbuilder.media.NEXT": player.seekToNextMediaItem(); break;
            case "appbuilder.media.PREVIOUS": player.seekToPreviousMediaItem(); break;
            // A negative position clamps to 0 ms. SKIP_TO moves to the default position of the
            // given item index, which is 0 when the index is missing.
            case "appbuilder.media.SEEK": player.seekTo(Math.max(0L, payload.optLong("positionMs", 0L))); break;
            case "appbuilder.media.SKIP_TO": player.seekToDefaultPosition(payload.optInt("index", 0)); break;
            case "appbuilder.media.SHUFFLE": player.setShuffleModeEnabled(payload.optBoolean("enabled", false)); break;
            case "appbuilder.media.REPEAT": {
                String mode = payload.optString("mode", "off");
                // Any mode other than one or all, including a missing mode, turns repeat off.
                player.setRepeatMode("one".equals(mode) ? Player.REPEAT_MODE_ONE
                        : "all".equals(mode) ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
                break;
            }
            case "appbuilder.media.METADATA":
                // A missing key keeps the current value. The change is saved by the refreshState
                // call that follows apply.
                title = payload.optString("title", title);
                artist = payload.optString("artist", artist);
                break;
            // An unknown action changes nothing but still leads to a status save.
            default:
                break;
        }
    }

    private static MediaItem mediaItem(JSONObject item) {
        String url = item.optString("url", "").trim();
        if (!"https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
            throw new IllegalArgumentException("An https media url is required.");
        }
        return new MediaItem.Builder().setUri(url).setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(item.optString("title", ""))
                .setArtist(item.optString("artist", ""))
                .build()).build();
    }

    private static List<MediaItem> playlist(JSONObject payload) {
        JSONArray items = payload.optJSONArray("items");
        if (items == null || items.length() == 0) {
            throw new IllegalArgumentException("A playlist needs items.");
        }
        List<MediaItem> list = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            // An entry that is not an object becomes an empty object, whose empty url fails the
            // https check, so one bad entry rejects the whole playlist.
            JSONObject item = items.optJSONObject(index);
            list.add(mediaItem(item == null ? new JSONObject() : item));
        }
        return list;
    }

    /**
     * Reads the player's state into state, then saves it.
     */
    public void refreshState() {
        if (player == null) {
            return;
        }
        // && binds tighter than ||, so the player is read when it is neither reconnecting nor in
        // error, or whenever it is READY. For example, state error with the player BUFFERING stays
        // error; once the player is READY, the state becomes playing or paused and error is
        // cleared.
        if (!reconnecting && !"error".equals(state) || player.getPlaybackState() == Player.STATE_READY) {
            switch (player.getPlaybackState()) {
                case Player.STATE_BUFFERING: state = "buffering"; break;
                case Player.STATE_READY: state = player.isPlaying() ? "playing" : "paused"; error = null; break;
                case Player.STATE_ENDED: state = "ended"; break;
                default:
                    // A failed player keeps the state that its last pause or stop gave.
                    if (player.getPlayerError() == null) {
                        // With items loaded and no error (for example after STOP) this gives
                        // stopped; with an empty queue it gives idle.
                        state = player.getMediaItemCount() > 0 ? "stopped" : "idle";
                    }
                    break;
            }
        }
        updatePlaybackState();
    }

    /**
     * The title and artist of the current item.
     */
    public void updateMetadata() {
        // A missing player or current item leaves title and artist as they are, and null metadata
        // fields become empty strings.
        MediaItem current = player == null ? null : player.getCurrentMediaItem();
        if (current != null) {
            title = current.mediaMetadata.title == null ? "" : current.mediaMetadata.title.toString();
            artist = current.mediaMetadata.artist == null ? "" : current.mediaMetadata.artist.toString();
        }
    }

    /**
     * Saves the status that mediaSession.status answers with.
     */
    public void updatePlaybackState() {
        try {
            JSONObject status = new JSONObject()
                    .put("state", state)
                    .put("error", error == null ? JSONObject.NULL : error)
                    .put("title", title)
                    .put("artist", artist)
                    .put("index", player == null ? 0 : player.getCurrentMediaItemIndex())
                    .put("count", player == null ? 0 : player.getMediaItemCount())
                    .put("positionMs", player == null ? 0 : player.getCurrentPosition())
                    .put("repeatMode", player == null ? 0 : player.getRepeatMode())
                    .put("shuffle", player != null && player.getShuffleModeEnabled());
            // apply writes asynchronously, but readSavedStatus in the same process sees the new
            // value at once.
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("status", status.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Queued callbacks are dropped before the player is released.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        // After release, the saved status becomes idle with zeroed counts.
        state = "idle";
        updatePlaybackState();
        super.onDestroy();
    }
}
