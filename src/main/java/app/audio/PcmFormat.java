/*
 * Sample layouts selectable as a decode mode, each with a short text label; most constants name a
 * conversion to signed 16-bit, two a mono-to-stereo expansion.
 */
package app.audio;

    public enum PcmFormat {
        RAW_PCM16("RAW PCM16"),
        U16_LE_TO_S16("U16_LE -> S16"),
        PCM16_MONO_TO_STEREO("PCM16 mono -> stereo"),
        S24_3LE_TO_S16("S24_3LE -> S16"),
        S24_IN_32_LE_LO_TO_S16("S24-in-32 LE (low)"),
        S24_IN_32_LE_HI_TO_S16("S24-in-32 LE (high)"),
        S32_LE_TO_S16("S32_LE -> S16"),
        F32_LE_TO_S16("F32_LE -> S16"),
        F32_LE_MONO_TO_STEREO("F32_LE mono -> stereo");

        public final String label;

        PcmFormat(String label) {
            this.label = label;
        }
    }
