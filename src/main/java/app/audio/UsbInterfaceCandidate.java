/*
 * Holds one USB interface together with a summary of its endpoints and a numeric score, as an
 * immutable value. All fields are set once by the constructor; equality and hashing cover all nine
 * fields, so two candidates match only when index, interface, score, endpoint counts, flags and
 * preferred endpoint all agree.
 */
package app.audio;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Objects;

    public final class UsbInterfaceCandidate {
        public final int index;
        public final int inEndpoints;
        public final boolean hasBulkIn;
        public final boolean hasInterruptIn;
        public final boolean hasIsoIn;
        public final int outEndpoints;
        /**
         * May be null; equals and hashCode both accept a null endpoint, which hashes as 0.
         */
        public final UsbEndpoint preferredInEndpoint;
        public final int score;
        public final UsbInterface usbInterface;

        public UsbInterfaceCandidate(int index, UsbInterface usbInterface, int score, int inEndpoints, int outEndpoints, boolean hasIsoIn, boolean hasBulkIn, boolean hasInterruptIn, UsbEndpoint preferredInEndpoint) {
            this.index = index;
            this.usbInterface = usbInterface;
            this.score = score;
            this.inEndpoints = inEndpoints;
            this.outEndpoints = outEndpoints;
            this.hasIsoIn = hasIsoIn;
            this.hasBulkIn = hasBulkIn;
            this.hasInterruptIn = hasInterruptIn;
            this.preferredInEndpoint = preferredInEndpoint;
        }

        @Override
        public boolean equals(Object obj) {
            // Identity short-circuits to true; otherwise the other object must be an
            // UsbInterfaceCandidate with every field equal, object fields compared through
            // Objects.equals so two nulls count as equal.
            if (this != obj) {
                return (obj instanceof UsbInterfaceCandidate) &&
                        UsbInterfaceCandidate.this.index == ((UsbInterfaceCandidate) obj).index &&
                        Objects.equals(UsbInterfaceCandidate.this.usbInterface, ((UsbInterfaceCandidate) obj).usbInterface) &&
                        UsbInterfaceCandidate.this.score == ((UsbInterfaceCandidate) obj).score &&
                        UsbInterfaceCandidate.this.inEndpoints == ((UsbInterfaceCandidate) obj).inEndpoints &&
                        UsbInterfaceCandidate.this.outEndpoints == ((UsbInterfaceCandidate) obj).outEndpoints &&
                        UsbInterfaceCandidate.this.hasIsoIn == ((UsbInterfaceCandidate) obj).hasIsoIn &&
                        UsbInterfaceCandidate.this.hasBulkIn == ((UsbInterfaceCandidate) obj).hasBulkIn &&
                        UsbInterfaceCandidate.this.hasInterruptIn == ((UsbInterfaceCandidate) obj).hasInterruptIn &&
                        Objects.equals(UsbInterfaceCandidate.this.preferredInEndpoint, ((UsbInterfaceCandidate) obj).preferredInEndpoint);
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A 31-multiplier chain over the fields in the order equals checks them; for example
            // index 2 and score 5 give (2*31 + h)*31 + 5 before the next multiply, with h the
            // interface hash.
            int hashCode = Integer.hashCode(this.index) * 31;
            int hashCode2 = (Integer.hashCode(this.score) + (this.usbInterface.hashCode() + hashCode) * 31) * 31;
            int hashCode3 = Integer.hashCode(this.inEndpoints);
            return (Boolean.hashCode(this.hasInterruptIn) + ((Boolean.hashCode(this.hasBulkIn) + ((Boolean.hashCode(this.hasIsoIn) + ((Integer.hashCode(this.outEndpoints) + ((hashCode3 + hashCode2) * 31)) * 31)) * 31)) * 31)) * 31 + (this.preferredInEndpoint != null ? this.preferredInEndpoint.hashCode() : 0);
        }

        @Override
        public String toString() {
            // The text uses the name InterfaceCandidate rather than the class name, so logs show
            // that prefix.
            return "InterfaceCandidate(index=" + this.index + ", usbInterface=" + this.usbInterface + ", score=" + this.score + ", inEndpoints=" + this.inEndpoints + ", outEndpoints=" + this.outEndpoints + ", hasIsoIn=" + this.hasIsoIn + ", hasBulkIn=" + this.hasBulkIn + ", hasInterruptIn=" + this.hasInterruptIn + ", preferredInEndpoint=" + this.preferredInEndpoint + ")";
        }
    }
