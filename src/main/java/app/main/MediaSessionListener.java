/*
 * Relays ExoPlayer events to AppMediaSessionService and does nothing once the service's destroyed
 * flag is set. Position, playing, repeat, shuffle and playback-state changes refresh the service
 * state, and item transitions update the metadata first. Errors with the three retryable codes
 * reschedule playback through PlaybackStartTask with a growing delay. playlistIndex caps those
 * retries at three and is reset when the player becomes ready. Every other error leaves the
 * service in the error state.
 */
package app.main;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public final class MediaSessionListener implements Player.Listener {
    public final AppMediaSessionService service;

    public MediaSessionListener(AppMediaSessionService service) {
        this.service = service;
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        AppMediaSessionService service = this.service;
        if (!service.destroyed) {
            service.refreshState();
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        AppMediaSessionService service = this.service;
        if (!service.destroyed) {
            service.refreshState();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException exception) {
        AppMediaSessionService service = this.service;
        if (service.destroyed) {
            return;
        }
        int code = exception.errorCode;
        // Only these three codes retry, and only while playlistIndex is below 3 and the player has
        // items. Every other case falls through to the terminal error state.
        if ((code == 2001 || code == 2002 || code == 2004) && service.playlistIndex < 3) {
            ExoPlayer player = service.player;
            if (player != null && player.getMediaItemCount() > 0) {
                String message = exception.getMessage();
                // generation and playWhenReady are captured now and given to the delayed
                // PlaybackStartTask, which runs on service.handler.
                long generation = service.generation;
                boolean playWhenReady = service.player.getPlayWhenReady();
                // playlistIndex serves as the attempt counter. Attempts 0, 1 and 2 wait 1000, 2000
                // and 4000 ms. After the third attempt it reaches 3, so the next such error goes
                // to the error state.
                int attempt = service.playlistIndex;
                service.playlistIndex = attempt + 1;
                // reconnecting, state and error are set before updatePlaybackState, so the
                // published state reads reconnecting and carries the failure message.
                service.reconnecting = true;
                service.state = "reconnecting";
                service.error = message;
                service.updatePlaybackState();
                // Retry with a delay that doubles on every attempt
                service.handler.postDelayed(new PlaybackStartTask(service, generation, playWhenReady), 1000L << attempt);
                return;
            }
        }
        // Also reached when the player is null or has no items, even for a retryable code.
        service.reconnecting = false;
        service.state = "error";
        service.error = exception.getMessage();
        service.updatePlaybackState();
    }

    @Override
    public final void onRepeatModeChanged(int i) {
        AppMediaSessionService service = this.service;
        if (!service.destroyed) {
            service.refreshState();
        }
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        AppMediaSessionService service = this.service;
        if (service.destroyed) {
            return;
        }
        // 3 is Player.STATE_READY. Reaching it restores the full retry budget for later errors.
        if (state == 3) {
            service.playlistIndex = 0;
        }
        service.refreshState();
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        AppMediaSessionService service = this.service;
        if (service.destroyed) {
            return;
        }
        service.updateMetadata();
        service.refreshState();
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        AppMediaSessionService service = this.service;
        if (!service.destroyed) {
            service.refreshState();
        }
    }
}
