/*
 * PCM map choices: unchanged, swapped bytes, swapped channels, or both, each with a short label.
 */
package app.audio;

    public enum SwapMode {
        NORMAL("normal"),
        SWAP_BYTES("swap-bytes"),
        SWAP_CHANNELS("swap-lr"),
        SWAP_BOTH("swap-both");

        public final String label;

        SwapMode(String label) {
            this.label = label;
        }
    }
