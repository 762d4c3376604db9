/*
 * Wraps an Android MediaPlayer to record when asynchronous preparation finishes and forward that
 * callback to a listener. prepare stores the player, installs its own callback and starts
 * prepareAsync. The callback then sets the prepared flag and notifies the forwarded listener under
 * the shared lock.
 */
package com.anythink.expressad.foundation.media.player;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

public final class MediaPlayerWrapper {
    /**
     * Guards prepared, bound and preparedListener between the player's callback and callers'
     * threads.
     */
    Object lock = new Object();
    private volatile boolean prepared = false;
    private volatile boolean bound;
    private MediaPlayer player;
    private String dataSource;
    private volatile OnPreparedListener preparedListener;

    public final void prepare(MediaPlayer mediaPlayer, String source) {
        this.player = mediaPlayer;
        this.dataSource = source;
        this.bound = true;
        // A listener set after preparation has already finished is never called, so callers should
        // also check isPrepared.
        this.player.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer preparedPlayer) {
                synchronized (MediaPlayerWrapper.this.lock) {
                    MediaPlayerWrapper.this.prepared = true;
                    if (MediaPlayerWrapper.this.preparedListener != null) {
                        MediaPlayerWrapper.this.preparedListener.onPrepared(preparedPlayer);
                    }

                }
            }
        });

        // If this throws, prepared stays false and the failure reaches the caller.
        this.player.prepareAsync();

    }

    private boolean isBound() {
        synchronized (this.lock) {
            return this.bound;
        }
    }

    public final boolean isPrepared() {
        synchronized (this.lock) {
            return this.prepared;
        }
    }

    public final void setPreparedListener(OnPreparedListener listener) {
        synchronized (this.lock) {
            this.preparedListener = listener;
        }
    }

    private String getDataSource() {
        return this.dataSource;
    }

    /**
     * Returns null until prepare has been called.
     */
    public final MediaPlayer getPlayer() {
        return this.player;
    }
}
