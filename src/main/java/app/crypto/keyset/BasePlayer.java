package app.crypto.keyset;

import android.util.Pair;

import media.PlatformHandler;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import playback.TimelineWindow;
import playback.ExperienceConfig;

import common.BluetoothEventSource;
import common.MessageHandler;
import common.AppPreferences;

import player.PlaybackState;
import player.PlayerController;
import player.ConcatTimeline;
import player.ReplyCallback;

public abstract class BasePlayer {
    public final Object target;

    public BasePlayer(Object target) {
        this.target = target;
    }

    public abstract com.google.crypto.tink.shaded.protobuf.a_2 deserializeKey(
            com.google.crypto.tink.shaded.protobuf.i_2 serialized)
            throws com.google.crypto.tink.shaded.protobuf.d_2;

    public abstract com.google.crypto.tink.shaded.protobuf.a_2 parseKey(
            com.google.crypto.tink.shaded.protobuf.a_2 keyFormat);

    public abstract void seekInternal(int windowIndex, long positionMs, boolean repeat);

    public abstract void validateKey(com.google.crypto.tink.shaded.protobuf.a_2 keyFormat)
            throws GeneralSecurityException;

    public void clearPlaylist() {
        PlayerController playerController = (PlayerController) this;
        playerController.checkThread();
        ArrayList playlist = playerController.playlist;
        int size = playlist.size();
        int min = Math.min(Integer.MAX_VALUE, size);
        if (size > 0 && min != 0) {
            PlaybackState oldState = playerController.state;
            int oldIndex = playerController.windowIndexOf(oldState);
            long oldPosition = playerController.positionOf(oldState);
            ExperienceConfig oldTimeline = oldState.timeline;
            playerController.pendingOperations++;
            for (int i = min - 1; i >= 0; i--) {
                playlist.remove(i);
            }
            PlatformHandler shuffleOrder = playerController.shuffleOrder;
            int[] indices = shuffleOrder.indices;
            int[] newIndices = new int[indices.length - min];
            int removed = 0;
            for (int i = 0; i < indices.length; i++) {
                int index = indices[i];
                if (index >= 0 && index < min) {
                    removed++;
                } else {
                    newIndices[i - removed] = index >= 0 ? index - min : index;
                }
            }
            playerController.shuffleOrder = new PlatformHandler(newIndices, new Random(shuffleOrder.random.nextLong()));
            ConcatTimeline newTimeline = new ConcatTimeline(playlist, playerController.shuffleOrder);
            Pair position;
            if (!oldTimeline.isEmpty() && !newTimeline.isEmpty()) {
                position = oldTimeline.getPeriodPosition((TimelineWindow) playerController.target, playerController.period, oldIndex, AppPreferences.msToUs(oldPosition));
                Object periodUid = position.first;
                if (newTimeline.getIndexOfPeriod(periodUid) == -1) {
                    TimelineWindow window = (TimelineWindow) playerController.target;
                    int nextIndex = ReplyCallback.nextWindowIndex(window, playerController.period, playerController.repeatMode, playerController.shuffleEnabled, periodUid, oldTimeline, newTimeline);
                    if (nextIndex != -1) {
                        TimelineWindow nextWindow = (TimelineWindow) playerController.target;
                        newTimeline.getWindow(nextIndex, nextWindow, 0L);
                        position = playerController.resolvePosition(newTimeline, nextIndex, AppPreferences.usToMs(nextWindow.defaultPositionUs));
                    } else {
                        position = playerController.resolvePosition(newTimeline, -1, -9223372036854775807L);
                    }
                }
            } else {
                boolean becameEmpty = !oldTimeline.isEmpty() && newTimeline.isEmpty();
                position = playerController.resolvePosition(newTimeline, becameEmpty ? -1 : oldIndex, becameEmpty ? -9223372036854775807L : oldPosition);
            }
            PlaybackState newState = playerController.withTimeline(oldState, newTimeline, position);
            int playbackState = newState.playbackState;
            if (playbackState != 1 && playbackState != 4 && oldIndex >= 0 && oldIndex < min) {
                Object oldPeriodUid = oldState.periodId.periodUid;
                if (ReplyCallback.nextWindowIndex((TimelineWindow) playerController.target, playerController.period, playerController.repeatMode, playerController.shuffleEnabled, oldPeriodUid, oldTimeline, newTimeline) == -1) {
                    newState = PlayerController.withState(newState, 4);
                }
            }
            PlatformHandler newShuffleOrder = playerController.shuffleOrder;
            MessageHandler messageHandler = playerController.internalPlayer.handler;
            BluetoothEventSource message = MessageHandler.obtain();
            message.message = messageHandler.looperHandler.obtainMessage(20, 0, min, newShuffleOrder);
            message.send();
            playerController.updateInfo(newState, 0, !newState.periodId.periodUid.equals(playerController.state.periodId.periodUid), 4, playerController.positionUsOf(newState), -1, false);
        }
    }

    public int getMediaItemCount() {
        return ((PlayerController) this).getTimeline().getWindowCount();
    }

    public boolean isCurrentWindowSeekable() {
        PlayerController playerController = (PlayerController) this;
        ExperienceConfig timeline = playerController.getTimeline();
        return !timeline.isEmpty() && timeline.getWindow(playerController.getCurrentWindowIndex(), (TimelineWindow) this.target, 0L).isSeekable();
    }

    public boolean isPlaying() {
        PlayerController playerController = (PlayerController) this;
        if (playerController.getState() != 3 || !playerController.getPlayWhenReady()) {
            return false;
        }
        playerController.checkThread();
        return playerController.state.suppressionReason == 0;
    }

    public Map getMetadataMap() {
        return Collections.EMPTY_MAP;
    }

    public BasePlayer(int kind) {
        switch (kind) {
            case 2:
                this.target = new TimelineWindow();
                return;
            default:
                this.target = new LinkedHashMap();
                return;
        }
    }
}
