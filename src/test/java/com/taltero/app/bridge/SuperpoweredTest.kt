/*
 * Drives SuperpoweredManager and SuperpoweredRecordManager through Host and checks what comes
 * back: promise results, lines logged under the Superpowered tag, and events sent to JS. Media are
 * WAV files that wav builds in temp files. Playback runs in real time, so the tests sleep and
 * check positions as lower bounds where the player is still moving.
 */
package com.taltero.app.bridge

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mockStatic
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class SuperpoweredTest {

    private val host = Host()

    /**
     * Lines logged under the Superpowered tag, in the order they were written.
     */
    private fun engine() = ShadowLog.getLogsForTag("Superpowered").map { it.msg }

    /** A PCM WAV file of the given length: 8000 Hz, 8 bits, mono, silent. */
    private fun wav(ms: Int): String {
        // 8000 one-byte samples per second make 8 bytes per millisecond, so wav(400) has 3200 data
        // bytes.
        val size = ms * 8
        val file = File.createTempFile("media", ".wav").apply { deleteOnExit() }
        // This is the standard 44-byte little-endian header. The RIFF size is 36 plus the data
        // size. The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes per
        // second, 1-byte blocks, 8 bits. The data chunk follows.
        file.writeBytes(ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(size).array())
        return file.path
    }

    @Test
    fun initializeLoadsThePlayerAndTheMetronomeWithBothTickSounds() {
        assertEquals(listOf("resolve", true), host.call("SuperpoweredManager", "initialize", "key"))
        // Initialization logs exactly these two lines. The next test but one drops them with
        // drop(2).
        assertEquals(listOf("player output 44100 Hz, buffer 512", "metronome 44100 Hz, buffer 512, high tick 50.0 ms, low tick 50.0 ms"), engine())
    }

    @Test
    fun playerPlaysTheLongerMediaFromTheSetPositionAtItsTempo() {
        host.call("SuperpoweredManager", "initialize", "key")
        // Media that cannot be loaded give a duration of 0.
        host.call("SuperpoweredManager", "loadMedias", "missing.wav", "missing.wav", true)
        assertEquals(listOf("resolve", 0.0), host.call("SuperpoweredManager", "getDuration"))
        host.call("SuperpoweredManager", "loadMedias", wav(400), wav(1000), true)
        // With 400 ms and 1000 ms media loaded, the duration is the longer, 1000.
        assertEquals(listOf("resolve", 1000.0), host.call("SuperpoweredManager", "getDuration"))
        host.call("SuperpoweredManager", "setPosition", 250, false, false)
        assertEquals(listOf("resolve", 250.0), host.call("SuperpoweredManager", "getPosition"))

        // The Int 2 becomes whatever number type the method's parameter is, through Host. At
        // double tempo, 100 ms of play from 250 moves the position to at least 250 + 2 × 100 =
        // 450.
        host.call("SuperpoweredManager", "setTempo", 2, true)
        host.call("SuperpoweredManager", "play")
        Thread.sleep(100)
        host.call("SuperpoweredManager", "pause")
        assertTrue((host.call("SuperpoweredManager", "getPosition")!![1] as Double) >= 450)

        host.call("SuperpoweredManager", "playPause")
        host.call("SuperpoweredManager", "setPosition", 100, true, false)
        Thread.sleep(20)
        // The position is expected to read exactly 100.0 after 20 ms.
        assertEquals(listOf("resolve", 100.0), host.call("SuperpoweredManager", "getPosition"))
    }

    @Test
    fun tempoPitchCrossfadeMuteAndTicksReachTheEngine() {
        host.call("SuperpoweredManager", "initialize", "key")
        // The tempo 1.5 stays a Double and is logged with three decimals. false is logged as
        // masterTempo=0.
        host.call("SuperpoweredManager", "setTempo", 1.5, false)
        host.call("SuperpoweredManager", "setPitchShiftCents", -200)
        host.call("SuperpoweredManager", "crossFader", 30)
        host.call("SuperpoweredManager", "mute", true)
        host.call("SuperpoweredManager", "highTick", 0.8)
        host.call("SuperpoweredManager", "lowTick", 0.4)
        host.call("SuperpoweredManager", "pauseMetronome")
        // Each call is expected to log exactly one line, in call order, after the two
        // initialization lines.
        assertEquals(
            listOf("tempo 1.500, masterTempo=0", "pitch shift -200 cents", "crossfade 30", "muted=1",
                "high tick 50.0 ms at volume 0.80", "low tick 50.0 ms at volume 0.40", "metronome paused"),
            engine().drop(2)
        )
    }

    @Test
    fun recordPlayerSendsReadyPlayingProgressAndCompleteToJs() {
        // Arguments.createMap normally builds a native map. Mocking it to return JavaOnlyMap lets
        // the record module build its event maps on the JVM.
        mockStatic(Arguments::class.java).use {
            it.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
            host.call("SuperpoweredRecordManager", "initialize", "key")
            host.call("SuperpoweredRecordManager", "loadMedia", wav(500))
            assertEquals(listOf("resolve", 500.0), host.call("SuperpoweredRecordManager", "getDuration"))
            host.call("SuperpoweredRecordManager", "play")
            // Seeking to 500, the end of the media, is expected to send progress, then playing
            // false, then complete.
            host.call("SuperpoweredRecordManager", "setPosition", 500, false, false)
            host.call("SuperpoweredRecordManager", "setPosition", 100, true, false)
            host.call("SuperpoweredRecordManager", "playPause")
            host.call("SuperpoweredRecordManager", "pause")
            // At least 100, because playback may run between playPause and pause.
            assertTrue((host.call("SuperpoweredRecordManager", "getPosition")!![1] as Double) >= 100)
        }
        // Host's getJSModule proxy records each event as a pair of name and map. toHashMap turns
        // each map into a Kotlin map for comparison, and complete carries null.
        assertEquals(
            listOf("ready" to mapOf("duration" to 500.0), "playing" to mapOf("playing" to true),
                "progress" to mapOf("position" to 500.0, "duration" to 500.0), "playing" to mapOf("playing" to false), "complete" to null,
                "progress" to mapOf("position" to 100.0, "duration" to 500.0), "playing" to mapOf("playing" to true), "playing" to mapOf("playing" to false)),
            host.events.map { it.first to (it.second as JavaOnlyMap?)?.toHashMap() }
        )
    }
}
