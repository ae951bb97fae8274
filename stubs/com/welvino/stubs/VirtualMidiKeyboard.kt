/*
 * Stand-in for a MIDI keyboard plugged into the phone (a device; Robolectric serves no MIDI
 * service). install() publishes a fake "midi" system service through Robolectric's
 * ShadowServiceManager, so Android's own MidiManager, and the app's MidiInput through it, finds one
 * virtual keyboard with a single output port. Opening the port hands MidiManager the read end of a
 * named pipe (made with mkfifo, so the port's own reader thread reads a real file descriptor);
 * noteOn / noteOff / send write their bytes into it as Android's MIDI data packets (a type byte,
 * the bytes, an 8-byte timestamp), a short pause after each so that packets stay apart. Install it before the app is created (LazyApplication) and
 * uninstall it afterwards: the service map is static.
 */
package com.welvino.stubs

import android.content.Context
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.os.Binder
import android.os.Bundle
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowServiceManager

class VirtualMidiKeyboard(name: String = "Virtual Keyboard") {
    private val info = MidiDeviceInfo(
        MidiDeviceInfo.TYPE_USB, 1, 0, 1, emptyArray(), arrayOf("out"),
        Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, name) }, false, MidiDeviceInfo.PROTOCOL_UNKNOWN,
    )
    private val listeners = CopyOnWriteArrayList<IMidiDeviceListener>()
    @Volatile private var plugged = false
    private var fifo: File? = null
    private var portEnd: RandomAccessFile? = null
    private var keys: FileOutputStream? = null

    private val server = proxy(IMidiDeviceServer::class.java) { method, _ ->
        when (method) {
            "openOutputPort" -> openPort()
            "getDeviceInfo" -> info
            "connectPorts" -> 0
            "asBinder" -> Binder()
            else -> null
        }
    }

    private val manager = proxy(IMidiManager::class.java) { method, args ->
        when (method) {
            "getDevices", "getDevicesForTransport" -> if (plugged) arrayOf(info) else emptyArray<MidiDeviceInfo>()
            "registerListener" -> { listeners += args[1] as IMidiDeviceListener; null }
            "unregisterListener" -> { listeners -= args[1] as IMidiDeviceListener; null }
            "openDevice" -> { (args[2] as IMidiDeviceOpenCallback).onDeviceOpened(server, Binder()); null }
            "asBinder" -> Binder()
            else -> null
        }
    }

    /** Publishes the MIDI service; before the app reads it. */
    fun install() {
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, manager)
    }

    /** Removes the service and closes the pipe. */
    @Suppress("UNCHECKED_CAST")
    fun uninstall() {
        val services = ShadowServiceManager::class.java.getDeclaredField("binderServices").apply { isAccessible = true }
        (services.get(null) as MutableMap<String, Any>).remove(Context.MIDI_SERVICE)
        // A flush packet wakes the port's reader thread so it sees its descriptor closed.
        try { keys?.apply { write(byteArrayOf(2)); close() } } catch (_: IOException) {}
        fifo?.delete()
    }

    /** Connects the keyboard: it is listed from now on and listeners hear it arrive. */
    fun plugIn() {
        plugged = true
        listeners.forEach { it.onDeviceAdded(info) }
    }

    fun noteOn(note: Int, velocity: Int) = send(0x90, note, velocity)

    fun noteOff(note: Int) = send(0x80, note, 0)

    /** Sends raw MIDI bytes from the keyboard's output port as one packet. */
    fun send(vararg bytes: Int) {
        val out = keys ?: error("The port is not open")
        val packet = ByteArray(1 + bytes.size + 8)
        packet[0] = 1
        bytes.forEachIndexed { i, b -> packet[1 + i] = b.toByte() }
        val now = System.nanoTime()
        for (i in 0 until 8) packet[1 + bytes.size + i] = (now shr (8 * i)).toByte()
        out.write(packet)
        out.flush()
        // A pipe keeps no packet edges: give the port's reader time to take this one alone.
        Thread.sleep(20)
    }

    private fun openPort(): java.io.FileDescriptor {
        val file = File.createTempFile("virtual-keyboard", ".fifo").apply { delete() }
        check(ProcessBuilder("mkfifo", file.path).start().waitFor() == 0) { "mkfifo failed" }
        // Read-write keeps the pipe open without a writer; the port reads this descriptor.
        val end = RandomAccessFile(file, "rw")
        fifo = file; portEnd = end; keys = FileOutputStream(file)
        return end.fd
    }

    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args -> answer(m.name, args ?: emptyArray()) })
}
