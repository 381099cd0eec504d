/*
 * Routes a button click to one MainActivity operation chosen by an integer code fixed at
 * construction, so one listener class can serve many buttons. The code only picks which activity
 * method runs; all state, such as the sample rate and the output text, lives in the activity.
 */
package app.audio;

import android.view.View;

import com.example.usbaudiomonitor.MainActivity;

    public final class ActivityClickListener implements View.OnClickListener {
        /**
         * Selects the branch in onClick; being final, a given instance always performs the same
         * operation.
         */
        public final int action;
        public final MainActivity activity;

        public ActivityClickListener(MainActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            // Any code outside 0 to 10 falls to the default and stops the stream, so a mistyped
            // code still does something.
            switch (this.action) {
                case 0:
                    activity.requestUsbPermission();
                    break;
                case 1:
                    activity.openDevice();
                    break;
                case 2:
                    activity.startReadTest();
                    break;
                case 3:
                    activity.startMonitor();
                    break;
                case 4:
                    // Clears the shown text directly on the activity's view rather than through an
                    // activity method.
                    activity.outputText.setText("");
                    break;
                case 5:
                    // Toggles between the two rates: 48000 becomes 44100, and any other value,
                    // including 44100, becomes 48000.
                    activity.setSampleRate(activity.sampleRate == 48000 ? 44100 : 48000);
                    break;
                case 6:
                    activity.cycleDecodeMode();
                    break;
                case 7:
                    activity.scanUsbDevices();
                    break;
                case 8:
                    activity.nextInputInterface();
                    break;
                case 9:
                    activity.cyclePcmMap();
                    break;
                case 10:
                    activity.dumpInterfaces();
                    break;
                default:
                    activity.stopStream();
                    break;
            }
        }
    }
