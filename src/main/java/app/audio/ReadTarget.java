/*
 * Records what UsbAudioReader.open produced after it claimed an interface: the device, its open
 * connection, the claimed interface, the chosen IN endpoint, and whether a forced claim was
 * needed. UsbAudioReader.close later uses the endpoint type to decide whether to stop ISO, then
 * releases the interface and closes the connection. Equality and hashing cover all five fields,
 * and describeEndpoint formats the endpoint for log lines.
 */
package app.audio;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Locale;
import java.util.Objects;

/**
 * Snapshot of a successfully opened read target.
 * Returned from [UsbAudioReader.open] and consumed by the read loop
 * and by [UsbAudioReader.close].
 */
public final class ReadTarget {
    public final UsbDevice device;
    public final UsbDeviceConnection connection;
    public final UsbInterface usbInterface;
    /**
     * Chosen by open from IN endpoints only: ISO before BULK before INT, and within a type the one
     * with the largest max packet size.
     */
    public final UsbEndpoint endpoint;
    /**
     * True only when claimInterface(force=false) failed and the retry with force=true succeeded.
     */
    public final boolean forceClaimUsed;

    public ReadTarget(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint, boolean forceClaimUsed) {
        this.device = device;
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.endpoint = endpoint;
        this.forceClaimUsed = forceClaimUsed;
    }

    /** Describes the endpoint as "0x<address> (<type>, mps=<max packet size>)" for logging. */
    public final String describeEndpoint() {
        UsbEndpoint ep = this.endpoint;
        int epType = ep.getType();
        // Any type other than the four UsbConstants transfer types prints UNKNOWN.
        String typeStr = epType != UsbConstants.USB_ENDPOINT_XFER_CONTROL
                ? epType != UsbConstants.USB_ENDPOINT_XFER_ISOC
                ? epType != UsbConstants.USB_ENDPOINT_XFER_BULK
                ? epType != UsbConstants.USB_ENDPOINT_XFER_INT ? "UNKNOWN" : "INT" : "BULK" : "ISO" : "CONTROL";
        int addr = ep.getAddress();
        // The address is unpadded uppercase hex, so address 129, type ISO and mps 192 give "0x81
        // (ISO, mps=192)", while address 5 gives "0x5".
        return "0x" + Integer.toString(addr, 16).toUpperCase(Locale.ROOT) + " (" + typeStr + ", mps=" + ep.getMaxPacketSize() + ")";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReadTarget)) {
            return false;
        }
        ReadTarget readTarget = (ReadTarget) obj;
        // Objects.equals tolerates null fields here, whereas hashCode calls each field's hashCode
        // directly.
        return Objects.equals(this.device, readTarget.device) && Objects.equals(this.connection, readTarget.connection) && Objects.equals(this.usbInterface, readTarget.usbInterface) && Objects.equals(this.endpoint, readTarget.endpoint) && this.forceClaimUsed == readTarget.forceClaimUsed;
    }

    @Override
    public final int hashCode() {
        // Folds fields with multiplier 31 in the order device, connection, usbInterface, endpoint,
        // forceClaimUsed, matching the fields equals compares.
        int hashCode = (this.connection.hashCode() + (this.device.hashCode() * 31)) * 31;
        int hashCode2 = (this.usbInterface.hashCode() + hashCode) * 31;
        return Boolean.hashCode(this.forceClaimUsed) + ((this.endpoint.hashCode() + hashCode2) * 31);
    }

    @Override
    public final String toString() {
        UsbDevice usbDevice = this.device;
        UsbDeviceConnection usbDeviceConnection = this.connection;
        UsbInterface usbInterface = this.usbInterface;
        UsbEndpoint usbEndpoint = this.endpoint;
        boolean forceClaim = this.forceClaimUsed;
        StringBuilder sb = new StringBuilder("ReadTarget(device=");
        sb.append(usbDevice);
        sb.append(", connection=");
        sb.append(usbDeviceConnection);
        sb.append(", usbInterface=");
        sb.append(usbInterface);
        sb.append(", endpoint=");
        sb.append(usbEndpoint);
        sb.append(", forceClaimUsed=");
        sb.append(forceClaim);
        sb.append(")");
        return sb.toString();
    }
}
