package app.audio;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.example.usbaudiomonitor.UsbIsoNative;

import functions.LogSink;

/**
 * Thin wrapper around [UsbEndpoint] reading. Owns a single read thread
 * for the lifetime of one interface that the host has chosen.
 *
 * Opens a [UsbDeviceConnection] to the requested [UsbDevice], claims
 * the requested [UsbInterface] (retrying with `force = true` when the
 * plain claim fails), picks an IN endpoint (prefers ISO when present,
 * then BULK, then INT), and runs a read loop on a daemon thread.
 *
 * ISO pipelines are stopped through the JNI helper
 * [com.example.usbaudiomonitor.UsbIsoNative] when it is available.
 */
public final class UsbAudioReader {
    public volatile boolean running = false;
    public Thread readerThread;

    /**
     * Open the requested device, claim [interfaceIndex], and return
     * a [ReadTarget] with a real IN endpoint. On any failure `null` is
     * returned and an already opened connection is closed.
     */
    public ReadTarget open(UsbManager usbManager, UsbDevice device, int interfaceIndex, final LogSink log) {
        // Permission is checked first so that a missing grant is logged as such rather than as an
        // openDevice failure.
        if (!usbManager.hasPermission(device)) {
            log.log("UsbAudioReader: no permission for " + device.getDeviceName());
            return null;
        }

        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            log.log("UsbAudioReader: openDevice failed for " + device.getDeviceName());
            return null;
        }

        // From here on every early return closes the connection opened above, so no failure path
        // leaves it open.
        if (interfaceIndex < 0 || interfaceIndex >= device.getInterfaceCount()) {
            log.log("UsbAudioReader: interface index out of range (" + interfaceIndex + ")");
            connection.close();
            return null;
        }

        UsbInterface usbInterface = device.getInterface(interfaceIndex);
        UsbEndpoint isoBest = null;
        UsbEndpoint bulkBest = null;
        UsbEndpoint intBest = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // OUT endpoints are never chosen.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                continue;
            } else {
                int type = endpoint.getType();
                // Within each type the endpoint with the largest max packet size wins. On a tie
                // the earlier index is kept.
                if (type != UsbConstants.USB_ENDPOINT_XFER_ISOC) {
                    if (type != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (type == UsbConstants.USB_ENDPOINT_XFER_INT && (intBest == null || endpoint.getMaxPacketSize() > intBest.getMaxPacketSize())) {
                            intBest = endpoint;
                        }
                    } else if (bulkBest == null || endpoint.getMaxPacketSize() > bulkBest.getMaxPacketSize()) {
                        bulkBest = endpoint;
                    }
                } else if (isoBest == null || endpoint.getMaxPacketSize() > isoBest.getMaxPacketSize()) {
                    isoBest = endpoint;
                }
            }
        }
        // Isochronous is preferred, then bulk, then interrupt, regardless of their packet sizes.
        UsbEndpoint target = isoBest != null ? isoBest : bulkBest != null ? bulkBest : intBest;

        // The endpoint is chosen before the interface is claimed, so an interface with no IN
        // endpoint is rejected without ever being claimed.
        if (target == null) {
            log.log("UsbAudioReader: no readable IN endpoint on interface #" + interfaceIndex);
            connection.close();
            return null;
        }

        // A plain claim is tried first, and force = true lets Android detach a kernel driver that
        // holds the interface. Whether force was needed is kept in ReadTarget.forceClaimUsed.
        boolean force = !connection.claimInterface(usbInterface, false);
        if (force && !connection.claimInterface(usbInterface, true)) {
            log.log("UsbAudioReader: claimInterface failed on interface #" + interfaceIndex);
            connection.close();
            return null;
        }
        if (force) {
            log.log("UsbAudioReader: claimInterface required force=true");
        }

        // setInterface selects the interface's alternate setting. Its failure (false or an
        // exception) is logged but does not abort, and the target is still returned.
        try {
            if (connection.setInterface(usbInterface)) {
                log.log("UsbAudioReader: setInterface #" + interfaceIndex + " OK (alternate setting selected)");
            } else {
                log.log("UsbAudioReader: setInterface #" + interfaceIndex + " failed (rejected by the device) - continuing anyway");
            }
        } catch (Exception e) {
            log.log("UsbAudioReader: setInterface #" + interfaceIndex + " failed (" + e.getMessage() + ") - continuing anyway");
        }

        ReadTarget result = new ReadTarget(device, connection, usbInterface, target, force);
        String desc = result.describeEndpoint();
        log.log("UsbAudioReader: target opened on interface #" + interfaceIndex + ", ep=" + desc);
        return result;
    }

    /** Stop a running ISO pipeline, release the interface and close the [UsbDeviceConnection]. Best-effort. */
    public void close(ReadTarget target, final LogSink log) {
        UsbEndpoint ep = target.endpoint;
        boolean closed = false;
        // The native stop runs only for ISO endpoints, and only when the helper reports itself
        // available.
        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_ISOC) {
            if (UsbIsoNative.libraryLoaded) {
                try {
                    UsbIsoNative.INSTANCE.stopIso(target.connection.getFileDescriptor());
                    log.log("UsbAudioReader: ISO pipeline stopped");
                } catch (Exception e) {
                    log.log("UsbAudioReader: ISO pipeline stop failed");
                }
            }
        }
        // Release and close are wrapped separately, so a failed release still lets the connection
        // be closed.
        try {
            target.connection.releaseInterface(target.usbInterface);
        } catch (Exception e) {
        }
        try {
            target.connection.close();
            closed = true;
        } catch (Exception e) {
        }
        if (closed) {
            log.log("UsbAudioReader: connection closed");
        } else {
            log.log("UsbAudioReader: close failed");
        }
    }

    /**
     * Start the read loop on a daemon thread. Calling it while a loop
     * is already running only logs a message.
     */
    public final void startReading(ReadTarget target, LogSink onStats, ReaderCallback sink, final LogSink log) {
        // running is set before the thread starts, so a later call sees the loop as running even
        // before the thread has begun.
        if (this.running) {
            log.log("UsbAudioReader: read loop already running");
            return;
        }
        this.running = true;
        Thread thread = new Thread(new ReadLoop(target, log, this, sink, onStats));
        thread.setName("UsbAudioReadThread");
        // Daemon, so an active read loop does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        this.readerThread = thread;
    }
}
