/*
 * Checks under Robolectric that MediaPlayerWrapper.prepare calls its prepared listener exactly
 * once, sets isPrepared and keeps the same player object. The source has to be registered with
 * ShadowMediaPlayer before setDataSource, so that the shadow player has media info for it.
 */
package com.anythink.expressad.foundation.media.player

import android.media.MediaPlayer
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaPlayerWrapperTest {
    @Test
    fun prepareCallsTheListenerOnceAndMarksPrepared() {
        val source = "https://cdn.example/video.mp4"
        // MediaInfo(1000, 0) means a 1000 ms clip that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(1000, 0))
        val player = MediaPlayer().apply { setDataSource(source) }
        val wrapper = MediaPlayerWrapper()
        var calls = 0
        wrapper.setPreparedListener { calls++ }

        wrapper.prepare(player, source)
        // Runs whatever prepare posted to the main looper, so the listener has fired before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, calls)
        assertTrue(wrapper.isPrepared)
        assertSame(player, wrapper.player)
    }
}
