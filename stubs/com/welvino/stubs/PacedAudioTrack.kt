/*
 * Stand-in for the audio output device under Robolectric (not a real sound card). Robolectric's
 * AudioTrack shadow answers write(short[]) with 0 at once and tells no listener, so PianoEngine's
 * mixer would spin unpaced. This shadow takes the 16-bit samples as a device does: it hands them on,
 * as little-endian bytes, to ShadowAudioTrack's OnAudioDataWrittenListeners and blocks for as long
 * as the block lasts at the track's sample rate. Registered in robolectric.properties (shadows=).
 */
package com.welvino.stubs

import android.media.AudioTrack
import java.util.concurrent.locks.LockSupport
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(
        audioData: ShortArray,
        offsetInShorts: Int,
        sizeInShorts: Int,
        format: Int,
        isBlocking: Boolean,
    ): Int {
        val bytes = ByteArray(sizeInShorts * 2)
        for (i in 0 until sizeInShorts) {
            val s = audioData[offsetInShorts + i].toInt()
            bytes[2 * i] = s.toByte()
            bytes[2 * i + 1] = (s shr 8).toByte()
        }
        native_write_byte(bytes, 0, bytes.size, format, isBlocking)
        val frames = sizeInShorts / track.channelCount.coerceAtLeast(1)
        LockSupport.parkNanos(frames * 1_000_000_000L / track.sampleRate.coerceAtLeast(1))
        return sizeInShorts
    }
}
