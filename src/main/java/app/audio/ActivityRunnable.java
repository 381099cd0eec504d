package app.audio;

import android.widget.TextView;

import com.example.usbaudiomonitor.MainActivity;

    /**
     * Runnable form of the activity actions, selected by the code given at construction. Its codes
     * differ from the ActivityClickListener codes: here 0 clears the output and 2 toggles the
     * rate.
     */
    public final class ActivityRunnable implements Runnable {
        public final int action;
        public final MainActivity activity;

        public ActivityRunnable(MainActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override // java.lang.Runnable
        public final void run() {
            // Rate chosen by the case 2 toggle whenever the current rate is already 48000.
            int defaultRate = 44100;
            MainActivity activity = this.activity;
            // Codes 1 and 3 to 5 set a fixed swap mode, 6 and 7 a fixed rate, and 9 to 17 a fixed
            // decode format. Any code outside 0 to 20 cycles the PCM map.
            switch (action) {
                case 0: {
                    TextView outputText = activity.outputText;
                    outputText.setText("");
                    return;
                }
                case 1: {
                    SwapMode mode = SwapMode.NORMAL;
                    activity.setPcmMap(mode);
                    return;
                }
                case 2: {
                    // Same toggle as the click listener: 48000 becomes 44100, and any other value
                    // becomes 48000.
                    activity.setSampleRate(activity.sampleRate != 48000 ? 48000 : defaultRate);
                    return;
                }
                case 3: {
                    SwapMode mode = SwapMode.SWAP_BYTES;
                    activity.setPcmMap(mode);
                    return;
                }
                case 4: {
                    SwapMode mode = SwapMode.SWAP_CHANNELS;
                    activity.setPcmMap(mode);
                    return;
                }
                case 5: {
                    SwapMode mode = SwapMode.SWAP_BOTH;
                    activity.setPcmMap(mode);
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
                    PcmFormat format = PcmFormat.RAW_PCM16;
                    activity.setDecodeMode(format);
                    return;
                }
                case 10: {
                    PcmFormat format = PcmFormat.U16_LE_TO_S16;
                    activity.setDecodeMode(format);
                    return;
                }
                // Codes 9 to 17 do not follow PcmFormat declaration order. 11 selects
                // S24_IN_32_LE_HI_TO_S16 and 12 selects PCM16_MONO_TO_STEREO, so a code cannot be
                // derived from an ordinal.
                case 11: {
                    PcmFormat format = PcmFormat.S24_IN_32_LE_HI_TO_S16;
                    activity.setDecodeMode(format);
                    return;
                }
                case 12: {
                    PcmFormat format = PcmFormat.PCM16_MONO_TO_STEREO;
                    activity.setDecodeMode(format);
                    return;
                }
                case 13: {
                    PcmFormat format = PcmFormat.S24_3LE_TO_S16;
                    activity.setDecodeMode(format);
                    return;
                }
                case 14: {
                    PcmFormat format = PcmFormat.S24_IN_32_LE_LO_TO_S16;
                    activity.setDecodeMode(format);
                    return;
                }
                case 15: {
                    PcmFormat format = PcmFormat.S32_LE_TO_S16;
                    activity.setDecodeMode(format);
                    return;
                }
                case 16: {
                    PcmFormat format = PcmFormat.F32_LE_TO_S16;
                    activity.setDecodeMode(format);
                    return;
                }
                case 17: {
                    PcmFormat format = PcmFormat.F32_LE_MONO_TO_STEREO;
                    activity.setDecodeMode(format);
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
                    activity.setInputInterface(null);
                    return;
                }
                default: {
                    activity.cyclePcmMap();
                    return;
                }
            }
        }
    }
