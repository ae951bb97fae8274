/*
 * Connects every MIDI source that has output ports and turns its bytes into note events for a
 * single listener. start registers a device callback and opens the devices already present; open
 * then asks MidiManager to open each device asynchronously, and its result callback wires every
 * output port to a receiver that feeds a per-port MidiMessageParser, whose notes go to
 * listener.onNote. The running flag and pendingIds are shared by start, stop, the device callback
 * and open: running keeps late results from reviving a stopped instance, and pendingIds keeps a
 * device from being opened twice. Device-name lists are always delivered on the main looper.
 */
package com.welvino.audio

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.welvino.domain.MidiMessageParser
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList

/**
 * MIDI keyboard input via Android's built-in MIDI stack.
 * Opens every connected MIDI source that has output ports.
 * Best-effort: no MIDI service → empty list, failures are logged and the app runs normally.
 */
class MidiInput(context: Context) {

    /**
     * onDevicesChanged arrives through the main-thread handler, except when the MIDI service is
     * missing: then start calls it directly, on the caller's thread, with an empty list.
     */
    interface Listener {
        fun onNote(midi: Int, on: Boolean, velocity: Int)
        fun onDevicesChanged(names: List<String>)
    }

    private val appContext = context.applicationContext
    /**
     * The safe cast yields null when the MIDI service is unavailable; every method then returns
     * early.
     */
    private val manager = appContext.getSystemService(Context.MIDI_SERVICE) as? MidiManager
    /**
     * Device callbacks, openDevice results and name publishing are all delivered on this
     * main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    @Volatile var listener: Listener? = null
    @Volatile private var running = false

    /**
     * Copy-on-write lists let publishNames and stop iterate over a snapshot while the main thread
     * adds entries.
     */
    private val openDevices = CopyOnWriteArrayList<MidiDevice>()
    private val ports = CopyOnWriteArrayList<MidiOutputPort>()
    private val receivers = CopyOnWriteArrayList<MidiReceiver>()
    /**
     * Holds ids of devices already opened or currently being opened.
     */
    private val pendingIds: MutableSet<Int> = Collections.synchronizedSet(HashSet())

    /**
     * Calling start again keeps a single callback registration and reopens nothing, because
     * pendingIds rejects known ids.
     */
    fun start(listener: Listener) {
        this.listener = listener
        val mgr = manager
        if (mgr == null) {
            listener.onDevicesChanged(emptyList()); return
        }
        if (!running) {
            running = true
            mgr.registerDeviceCallback(callback, handler)
        }
        // Devices connected before the callback was registered are opened here.
        for (device in mgr.devices) open(device)
        publishNames()
    }

    fun stop() {
        // running goes false first, so a device whose open is still pending is closed on arrival
        // and not kept.
        running = false
        try { manager?.unregisterDeviceCallback(callback) } catch (_: Exception) {}
        receivers.clear()
        for (port in ports) { try { port.close() } catch (_: Exception) {} }
        ports.clear()
        pendingIds.clear()
        for (dev in openDevices) { try { dev.close() } catch (_: Exception) {} }
        openDevices.clear()
        listener = null
    }

    private val callback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(device: MidiDeviceInfo) { if (running) open(device) }
        override fun onDeviceRemoved(device: MidiDeviceInfo) {
            pendingIds.remove(device.id)
            openDevices.filter { it.info.id == device.id }
                .forEach { try { it.close() } catch (_: Exception) {} }
            openDevices.removeAll { it.info.id == device.id }
            publishNames()
        }
    }

    private fun open(info: MidiDeviceInfo) {
        val mgr = manager ?: return
        val outPorts = info.ports.filter { it.type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT }
        if (outPorts.isEmpty()) return
        // The id is claimed before openDevice, so a second call made while the open is still
        // pending returns here.
        if (!pendingIds.add(info.id)) return
        try {
            mgr.openDevice(info, { device ->
                if (device == null || !running) { pendingIds.remove(info.id); device?.close(); return@openDevice }
                openDevices.add(device)
                for (p in outPorts) {
                    val port = device.openOutputPort(p.portNumber) ?: continue
                    ports.add(port)
                    val receiver = object : MidiReceiver() {
                        // Each port gets its own parser, so bytes from two ports are never mixed
                        // in one parser.
                        private val parser = MidiMessageParser { note, on, vel ->
                            listener?.onNote(note, on, vel)
                            Unit
                        }
                        override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
                            // Parse errors are logged and dropped, so the port stays connected.
                            try { parser.push(msg, offset, count) } catch (t: Throwable) { Log.w(TAG, "MIDI parse", t) }
                        }
                    }
                    port.connect(receiver)
                    receivers.add(receiver)
                }
                publishNames()
            }, handler)
        } catch (t: SecurityException) {
            pendingIds.remove(info.id); Log.w(TAG, "MIDI permission", t)
        } catch (t: Throwable) {
            pendingIds.remove(info.id); Log.w(TAG, "MIDI open", t)
        }
    }

    private fun publishNames() {
        // The label falls back from the name property to the product property and then to a fixed
        // string.
        val names = openDevices.map {
            it.info.properties.getString(MidiDeviceInfo.PROPERTY_NAME)
                ?: it.info.properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
                ?: "MIDI keyboard"
        }
        // The listener is read when the posted task runs, so after stop nothing is delivered.
        handler.post { listener?.onDevicesChanged(names) }
    }

    private companion object {
        const val TAG = "WelviNo"
    }
}
