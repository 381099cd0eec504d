/*
 * Routes broadcast intents either to a MainActivity or to a plain Runnable, picking the behaviour
 * from the kind value fixed at construction. For kind 0 it reads a "cmd" string extra and maps
 * each known command to a direct MainActivity call or to a task posted with runOnUiThread. For
 * kind 1 it reacts to USB attach, detach and permission broadcasts by logging, stopping the stream
 * and rescanning devices. Any other kind just runs the target. The target is cast on every
 * receive, so its type must match the kind.
 */
package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.example.usbaudiomonitor.MainActivity;

/**
 * One class serves several receiver roles, and both fields are final, so a receiver's role cannot
 * change after it is built.
 */
public final class AppBroadcastReceiver extends BroadcastReceiver {
    // 0: debug command receiver, 1: USB attach/detach/permission receiver, other: runs target as a Runnable
    public final int kind;
    /**
     * Cast to MainActivity for kinds 0 and 1 and to Runnable for every other kind, so an object of
     * the wrong type makes onReceive throw ClassCastException.
     */
    public final Object target;

    /**
     * Stores kind and target without checking them, so a mismatched pair only fails when a
     * broadcast arrives.
     */
    public AppBroadcastReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Shared by both permission messages and left null when the intent carries no device, in
        // which case StringBuilder.append writes the text "null" into the log line.
        String str = null;
        switch (kind) {
            case 0:
                // A null intent and a missing "cmd" extra both leave stringExtra null, which skips
                // every command.
                String stringExtra = intent != null ? intent.getStringExtra("cmd") : null;
                if (stringExtra != null) {
                    // The cast to MainActivity only happens once a command is present, so an empty
                    // broadcast never touches the target.
                    MainActivity mainActivity = (MainActivity) target;
                    // Dispatches on the command's hashCode first and then confirms it with equals
                    // inside each case, so a different string that shares a hash returns without
                    // running anything.
                    switch (stringExtra.hashCode()) {
                        case -1541253656:
                            if (stringExtra.equals("fmts2432hi")) {
                                // Commands identified by a numeric code are wrapped in
                                // ActivityRunnable and handed to runOnUiThread. That call runs the
                                // task at once when already on the UI thread and otherwise queues
                                // it there.
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 11));
                                return;
                            }
                            return;
                        case -1541253526:
                            if (stringExtra.equals("fmts2432lo")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 14));
                                return;
                            }
                            return;
                        case -1270574696:
                            if (stringExtra.equals("fmtf32")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 16));
                                return;
                            }
                            return;
                        case -1270562232:
                            if (stringExtra.equals("fmts24")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 13));
                                return;
                            }
                            return;
                        case -1270562203:
                            if (stringExtra.equals("fmts32")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 15));
                                return;
                            }
                            return;
                        case -1270561669:
                            if (stringExtra.equals("fmtraw")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 9));
                                return;
                            }
                            return;
                        case -1270560339:
                            if (stringExtra.equals("fmtu16")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 10));
                                return;
                            }
                            return;
                        case -1191701428:
                            if (stringExtra.equals("ifauto")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 20));
                                return;
                            }
                            return;
                        case -1191257904:
                            if (stringExtra.equals("ifprev")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 19));
                                return;
                            }
                            return;
                        case -866589912:
                            if (stringExtra.equals("readtest")) {
                                // Commands such as readtest, permission, dump, open, scan, stop
                                // and monitor call MainActivity methods directly on the receiving
                                // thread instead of posting through runOnUiThread.
                                mainActivity.startReadTest();
                                return;
                            }
                            return;
                        case -517618225:
                            if (stringExtra.equals("permission")) {
                                mainActivity.requestUsbPermission();
                                return;
                            }
                            return;
                        case -165330821:
                            if (stringExtra.equals("fmtf32mono")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 17));
                                return;
                            }
                            return;
                        case 3095028:
                            if (stringExtra.equals("dump")) {
                                mainActivity.dumpInterfaces();
                                return;
                            }
                            return;
                        case 3417674:
                            if (stringExtra.equals("open")) {
                                mainActivity.openDevice();
                                return;
                            }
                            return;
                        case 3524221:
                            if (stringExtra.equals("scan")) {
                                mainActivity.scanUsbDevices();
                                return;
                            }
                            return;
                        case 3540994:
                            if (stringExtra.equals("stop")) {
                                mainActivity.stopStream();
                                return;
                            }
                            return;
                        case 82593395:
                            if (stringExtra.equals("srtoggle")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 2));
                                return;
                            }
                            return;
                        case 94746189:
                            if (stringExtra.equals("clear")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 0));
                                return;
                            }
                            return;
                        case 100122149:
                            if (stringExtra.equals("ifset")) {
                                // ifset is the only command whose task receives the broadcast
                                // intent itself, together with the activity and the code 2.
                                mainActivity.runOnUiThread(new tasks.IntentActionRunnable(mainActivity, 2, intent));
                                return;
                            }
                            return;
                        case 109652722:
                            if (stringExtra.equals("sr441")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 6));
                                return;
                            }
                            return;
                        case 109652845:
                            if (stringExtra.equals("sr480")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 7));
                                return;
                            }
                            return;
                        case 113722133:
                            if (stringExtra.equals("fmtmono16")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 12));
                                return;
                            }
                            return;
                        case 313911841:
                            if (stringExtra.equals("fmttoggle")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 8));
                                return;
                            }
                            return;
                        case 837145309:
                            if (stringExtra.equals("mapboth")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 5));
                                return;
                            }
                            return;
                        case 1171215580:
                            if (stringExtra.equals("mapswapbytes")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 3));
                                return;
                            }
                            return;
                        case 1236319578:
                            if (stringExtra.equals("monitor")) {
                                mainActivity.startMonitor();
                                return;
                            }
                            return;
                        case 1681255747:
                            if (stringExtra.equals("mapnormal")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 1));
                                return;
                            }
                            return;
                        case 1831286453:
                            if (stringExtra.equals("mapswaplr")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 4));
                                return;
                            }
                            return;
                        case 1852697520:
                            if (stringExtra.equals("maptoggle")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 21));
                                return;
                            }
                            return;
                        case 2069216945:
                            if (stringExtra.equals("iftoggle")) {
                                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 18));
                                return;
                            }
                            return;
                        // Unknown commands are dropped silently, with no log entry.
                        default:
                            return;
                    }
                }
                // Reached when there is no intent or no "cmd" extra.
                return;
            case 1:
                // As with commands, a null intent or an intent without an action is ignored.
                String action = intent != null ? intent.getAction() : null;
                if (action != null) {
                    MainActivity mainActivity2 = (MainActivity) target;
                    // Each hash test is paired with equals. The nested ifs check for the attached
                    // action, then the detached action, then the app's own permission action. An
                    // action that matches none of them returns before the rescan below.
                    int hashCode = action.hashCode();
                    if (hashCode != -2114103349) {
                        if (hashCode != -1608292967) {
                            if (hashCode != 1784036353 || !action.equals("com.example.usbaudiomonitor.USB_PERMISSION")) {
                                return;
                            }
                            // The "device" extra may be absent, in which case getParcelableExtra
                            // returns null and the null check below keeps getDeviceName from being
                            // called.
                            UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                            // The "permission" extra defaults to false, so a broadcast with no
                            // result is logged as denied.
                            if (intent.getBooleanExtra("permission", false)) {
                                StringBuilder sb = new StringBuilder("Permission granted for ");
                                if (usbDevice != null) {
                                    str = usbDevice.getDeviceName();
                                }
                                // For example, a granted request for a device named
                                // /dev/bus/usb/001/002 logs "Permission granted for
                                // /dev/bus/usb/001/002".
                                sb.append(str);
                                mainActivity2.appendLog(sb.toString());
                            } else {
                                StringBuilder sb2 = new StringBuilder("Permission denied for ");
                                if (usbDevice != null) {
                                    str = usbDevice.getDeviceName();
                                }
                                sb2.append(str);
                                mainActivity2.appendLog(sb2.toString());
                            }
                        } else if (!action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                            return;
                        } else {
                            // The stream is stopped before logging and rescanning, and this
                            // happens whichever device was detached, because the intent's device
                            // is not inspected here.
                            mainActivity2.stopStream();
                            mainActivity2.appendLog("USB device detached");
                        }
                    } else if (!action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                        return;
                    } else {
                        // Attaching only logs here; the shared rescan below picks up the new
                        // device.
                        mainActivity2.appendLog("USB device attached");
                    }
                    // Reached by all three recognised actions (attach, detach and permission
                    // result), so the device list is refreshed after each of them.
                    mainActivity2.scanUsbDevices();
                    return;
                }
                return;
            // Any kind other than 0 or 1 runs the target synchronously inside onReceive and
            // ignores both context and intent.
            default:
                ((Runnable) target).run();
                return;
        }
    }
}
