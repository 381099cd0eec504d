/*
 * Loads usbiso when the object is first touched and exposes its read and stop calls. libraryLoaded
 * is false when loading throws UnsatisfiedLinkError, and IsoNativeTest requires it to be true.
 */
package com.example.usbaudiomonitor

/** The app's JNI library usbiso, which reads isochronous endpoints through Linux usbfs. */
object UsbIsoNative {
    @JvmField
    val libraryLoaded: Boolean = try {
        System.loadLibrary("usbiso")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    }

    external fun readIso(fd: Int, endpointAddress: Int, buffer: ByteArray, packetSize: Int, packets: Int): Int

    external fun stopIso(fd: Int)
}
