package app.main;

/**
 * Every callback does nothing once the service is destroyed.
 */
public final class MediaSessionListener implements o1.k0_2 {
    public final AppMediaSessionService service;

    public MediaSessionListener(AppMediaSessionService service) {
        this.service = service;
    }

    @Override
    public final void B(int reason, o1.l0_2 oldPosition, o1.l0_2 newPosition) {
        AppMediaSessionService service = this.service;
        if (!service.destroyed) {
            service.refreshState();
        }
    }

    @Override
    public final void F(boolean z) {
        AppMediaSessionService service = this.service;
        if (!service.destroyed) {
            service.refreshState();
        }
    }

    @Override
    public final void e(o1.h0_2 exception) {
        AppMediaSessionService service = this.service;
        if (service.destroyed) {
            return;
        }
        int code = exception.l;
        // Only these three codes retry, and only while playlistIndex is below 3 and player.c() is
        // positive. Every other case falls through to the terminal error state.
        if ((code == 2001 || code == 2002 || code == 2004) && service.playlistIndex < 3) {
            b8.e_2 player = service.player;
            if (player != null && player.c() > 0) {
                String message = exception.a();
                long generation = service.generation;
                boolean playWhenReady = service.player.w();
                // attempt is read before the increment, so the three delays are 1000, 2000 and
                // 4000 ms. The generation captured here is handed to the task.
                int attempt = service.playlistIndex;
                service.playlistIndex = attempt + 1;
                service.reconnecting = true;
                service.state = "reconnecting";
                service.error = message;
                service.updatePlaybackState();
                // Retry with a delay that doubles on every attempt
                service.handler.postDelayed(new PlaybackStartTask(service, generation, playWhenReady), 1000L << attempt);
                return;
            }
        }
        service.reconnecting = false;
        service.state = "error";
        service.error = exception.a();
        service.updatePlaybackState();
    }

    @Override
    public final void j(int i) {
        AppMediaSessionService service = this.service;
        if (!service.destroyed) {
            service.refreshState();
        }
    }

    @Override
    public final void u(int state) {
        AppMediaSessionService service = this.service;
        if (service.destroyed) {
            return;
        }
        // State 3 resets the counter, so a later failure gets the full three retries again.
        if (state == 3) {
            service.playlistIndex = 0;
        }
        service.refreshState();
    }

    @Override
    public final void w(o1.z_2 mediaItem, int reason) {
        AppMediaSessionService service = this.service;
        if (service.destroyed) {
            return;
        }
        service.updateMetadata();
        service.refreshState();
    }

    @Override
    public final void z(boolean z) {
        AppMediaSessionService service = this.service;
        if (!service.destroyed) {
            service.refreshState();
        }
    }
}
