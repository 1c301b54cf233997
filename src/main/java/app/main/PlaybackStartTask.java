package app.main;

public final class PlaybackStartTask implements Runnable {
    public final AppMediaSessionService service;
    public final boolean autoPlay;
    public final long token;

    public PlaybackStartTask(AppMediaSessionService service, long token, boolean autoPlay) {
        this.service = service;
        this.token = token;
        this.autoPlay = autoPlay;
    }

    @Override
    public void run() {
        // A stale token, meaning generation has moved on since scheduling, makes this start a
        // no-op. So do a destroyed service, a missing player, or a player without items.
        if (service.destroyed || token != service.generation
            || service.player == null || service.player.getMediaItemCount() == 0) {
            return;
        }
        // The service state is set to "preparing" and published before the player calls run.
        service.reconnecting = false;
        service.state = "preparing";
        service.updatePlaybackState();
        service.player.prepare();
        if (autoPlay) {
            service.player.play();
        }
    }
}
