/*
 * Wraps one MainActivity operation as a Runnable selected by an integer code, so it can be handed
 * to anything that runs a Runnable. Code 0 clears the output text, codes 1 and 3 to 5 set a fixed
 * PCM map, codes 2, 6 and 7 toggle or set the sample rate, codes 8 to 17 cycle or pick a decode
 * format, and codes 18 to 20 step or clear the input interface choice.
 */
package app.audio;

import com.example.usbaudiomonitor.MainActivity;

    public final class ActivityRunnable implements Runnable {
        /**
         * Fixed at construction; it chooses the single branch taken on every call to run().
         */
        public final int action;
        public final MainActivity activity;

        public ActivityRunnable(MainActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override // java.lang.Runnable
        public final void run() {
            switch (action) {
                case 0: {
                    activity.outputText.setText("");
                    return;
                }
                case 1: {
                    activity.setPcmMap(SwapMode.NORMAL);
                    return;
                }
                case 2: {
                    // Same toggle as the click listener with the test reversed: 44100 or any rate
                    // other than 48000 becomes 48000, and 48000 becomes 44100.
                    activity.setSampleRate(activity.sampleRate != 48000 ? 48000 : 44100);
                    return;
                }
                case 3: {
                    activity.setPcmMap(SwapMode.SWAP_BYTES);
                    return;
                }
                case 4: {
                    activity.setPcmMap(SwapMode.SWAP_CHANNELS);
                    return;
                }
                case 5: {
                    activity.setPcmMap(SwapMode.SWAP_BOTH);
                    return;
                }
                case 6: {
                    activity.setSampleRate(44100);
                    return;
                }
                case 7: {
                    activity.setSampleRate(48000);
                    return;
                }
                case 8: {
                    activity.cycleDecodeMode();
                    return;
                }
                case 9: {
                    // Codes 9 to 17 each pick one PcmFormat directly, in an order that differs
                    // from the enum's declaration order.
                    activity.setDecodeMode(PcmFormat.RAW_PCM16);
                    return;
                }
                case 10: {
                    activity.setDecodeMode(PcmFormat.U16_LE_TO_S16);
                    return;
                }
                case 11: {
                    activity.setDecodeMode(PcmFormat.S24_IN_32_LE_HI_TO_S16);
                    return;
                }
                case 12: {
                    activity.setDecodeMode(PcmFormat.PCM16_MONO_TO_STEREO);
                    return;
                }
                case 13: {
                    activity.setDecodeMode(PcmFormat.S24_3LE_TO_S16);
                    return;
                }
                case 14: {
                    activity.setDecodeMode(PcmFormat.S24_IN_32_LE_LO_TO_S16);
                    return;
                }
                case 15: {
                    activity.setDecodeMode(PcmFormat.S32_LE_TO_S16);
                    return;
                }
                case 16: {
                    activity.setDecodeMode(PcmFormat.F32_LE_TO_S16);
                    return;
                }
                case 17: {
                    activity.setDecodeMode(PcmFormat.F32_LE_MONO_TO_STEREO);
                    return;
                }
                case 18: {
                    activity.nextInputInterface();
                    return;
                }
                case 19: {
                    activity.previousInputInterface();
                    return;
                }
                case 20: {
                    // Passes null rather than a candidate; what null selects is decided by
                    // setInputInterface.
                    activity.setInputInterface(null);
                    return;
                }
                // Any code outside 0 to 20 lands here and cycles the PCM map instead of failing.
                default: {
                    activity.cyclePcmMap();
                    return;
                }
            }
        }
    }
