/*
 * Drives a USB audio capture tool from one screen. It lists attached USB devices and their
 * interfaces, scores each interface as an audio input source, and then probes, reads or monitors
 * the chosen one. Buttons and broadcast receivers call back into public methods through listener
 * objects that carry an int code. Sample rate, decode mode, PCM map and forced interface can
 * change only while no stream is active. A stream runs through UsbAudioReader.open and
 * startReading, with an AudioTrack built here for PcmPlaybackEngine in monitor mode, and
 * stopStream tears both down and saves any recording.
 */
package com.example.usbaudiomonitor

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.audio.ActivityClickListener
import app.audio.ActivityLongClickListener
import app.audio.AppBroadcastReceiver
import app.audio.PcmFormat
import app.audio.PcmPlaybackEngine
import app.audio.ReadTarget
import app.audio.ReaderCallback
import app.audio.SwapMode
import app.audio.TestMode
import app.audio.UsbAudioReader
import app.audio.UsbInterfaceCandidate
import app.audio.UsbSampleRecorder
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Holds all UI and stream state. activeStream being non-null marks a running reader, and
 * streamMode records which kind of run it is, so stopStream can label and save it.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Starting values for decodeMode and pcmMap, which the field initializers below copy.
         */
        val defaultDecodeMode: PcmFormat = PcmFormat.RAW_PCM16
        val defaultPcmMapMode = SwapMode.NORMAL

        /**
         * Action of the PendingIntent sent with requestPermission and of the matching filter in
         * initUi. The intent is pinned to this package with setPackage.
         */
        private const val ACTION_USB_PERMISSION = "com.example.usbaudiomonitor.USB_PERMISSION"

        /**
         * Maps a USB class code to a display name. Any code not listed falls through to CLASS_
         * plus its decimal value, so 17 becomes CLASS_17.
         */
        fun classToName(classCode: Int): String = when (classCode) {
            UsbConstants.USB_CLASS_PER_INTERFACE -> "PER_INTERFACE"
            UsbConstants.USB_CLASS_AUDIO -> "AUDIO"
            UsbConstants.USB_CLASS_COMM -> "COMM"
            UsbConstants.USB_CLASS_HID -> "HID"
            UsbConstants.USB_CLASS_PHYSICA -> "PHYSICAL"
            UsbConstants.USB_CLASS_STILL_IMAGE -> "STILL_IMAGE"
            UsbConstants.USB_CLASS_MASS_STORAGE -> "MASS_STORAGE"
            UsbConstants.USB_CLASS_CDC_DATA -> "CDC_DATA"
            UsbConstants.USB_CLASS_VIDEO -> "VIDEO"
            UsbConstants.USB_CLASS_WIRELESS_CONTROLLER -> "WIRELESS_CONTROLLER"
            UsbConstants.USB_CLASS_VENDOR_SPEC -> "VENDOR_SPEC"
            else -> "CLASS_$classCode"
        }

        /**
         * Upper-case hex padded on the left to four digits, so vendor id 0x1A becomes 001A. Longer
         * values are not truncated.
         */
        fun toHex4(value: Int): String = value.toString(16).uppercase().padStart(4, '0')

        // Signed little-endian 24-bit sample
        fun readInt24LE(src: ByteArray, offset: Int): Int {
            // Each byte is masked with 0xFF before shifting so its own sign bit does not spread
            // into the higher bits.
            val value = (src[offset].toInt() and 0xFF) or
                ((src[offset + 1].toInt() and 0xFF) shl 8) or
                ((src[offset + 2].toInt() and 0xFF) shl 16)
            // Sign-extends bit 23 into the top byte. Bytes FF FF FF give -1 and 00 00 80 give
            // -8388608, while 00 00 7F stays 8323072.
            return if ((value and 0x800000) != 0) value or 0xFF000000.toInt() else value
        }

        /**
         * Prefers the first device exposing any audio-class interface and otherwise returns the
         * first device in the list. It returns null only for an empty list, and its choice follows
         * list order, so callers sort first.
         */
        fun findAudioDevice(devices: List<UsbDevice>): UsbDevice? {
            if (devices.isEmpty()) return null

            return devices.firstOrNull { device ->
                (0 until device.interfaceCount).any { idx ->
                    device.getInterface(idx).interfaceClass == UsbConstants.USB_CLASS_AUDIO
                }
            } ?: devices.first()
        }

        fun findUsbDevice(activity: MainActivity): UsbDevice? {
            // Sorting by deviceName makes the pick repeatable across calls, since deviceList is a
            // map without a fixed order.
            val devices = activity.usbManager.deviceList.values.sortedBy { it.deviceName }
            return findAudioDevice(devices)
        }

        /**
         * Appends an indented text block for one interface and each of its endpoints. Both
         * scanUsbDevices and dumpInterfaces use it, so their reports share one layout.
         */
        fun appendInterfaceInfo(builder: StringBuilder, usbInterface: UsbInterface, index: Int) {

            builder.append("    - Interface #$index").appendLine()
            builder.append(
                "      Class/Subclass/Protocol: ${classToName(usbInterface.interfaceClass)} / ${usbInterface.interfaceSubclass} / ${usbInterface.interfaceProtocol}"
            ).appendLine()
            builder.append("      Endpoints: ${usbInterface.endpointCount}").appendLine()

            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                // Direction and type codes become names, and any other value prints UNKNOWN rather
                // than failing.
                val direction = when (endpoint.direction) {
                    UsbConstants.USB_DIR_IN -> "IN"
                    UsbConstants.USB_DIR_OUT -> "OUT"
                    else -> "UNKNOWN"
                }
                val type = when (endpoint.type) {
                    UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "CONTROL"
                    UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISOCHRONOUS"
                    UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                    UsbConstants.USB_ENDPOINT_XFER_INT -> "INTERRUPT"
                    else -> "UNKNOWN"
                }

                builder.append("        * Endpoint #$endpointIndex").appendLine()
                // The address is printed in hex without padding, so endpoint 0x81 shows as 0x81
                // and 0x02 as 0x2.
                builder.append("          Address: 0x${endpoint.address.toString(16).uppercase()}").appendLine()
                builder.append("          Direction: $direction").appendLine()
                builder.append("          Type: $type").appendLine()
                builder.append("          MaxPacketSize: ${endpoint.maxPacketSize}").appendLine()
                builder.append("          Interval: ${endpoint.interval}").appendLine()
            }
        }
    }

    /**
     * These lateinit fields are set in initUi. Code that runs before it, or after the signature
     * check has finished the activity early, must not touch them, which is why onDestroy tests
     * usbManager first.
     */
    lateinit var usbManager: UsbManager
    lateinit var outputText: TextView

    lateinit var buttonSampleRate: Button
    lateinit var buttonInputFormat: Button
    lateinit var buttonInputInterface: Button
    lateinit var buttonPcmMap: Button

    /**
     * Reader, playback engine and recorder are created once in initUi and reused by every stream.
     */
    lateinit var usbAudioReader: UsbAudioReader
    lateinit var pcmPlaybackEngine: PcmPlaybackEngine
    lateinit var sampleRecorder: UsbSampleRecorder

    /**
     * Device that the device-dependent actions work on. scanUsbDevices sets it, and the other
     * actions fill it lazily through findUsbDevice while it is still null.
     */
    var selectedDevice: UsbDevice? = null
    /**
     * Set only after a successful open and cleared in stopStream. Every setter checks it and
     * refuses changes while it is non-null.
     */
    var activeStream: ReadTarget? = null
    var streamMode: TestMode = TestMode.NONE
    @JvmField var sampleRate: Int = 48_000
    @JvmField var decodeMode: PcmFormat = defaultDecodeMode
    /**
     * Interface index picked by the user, or null for AUTO, where the top-scored candidate is
     * used. selectCandidate resets it to null when the index is not a candidate on the current
     * device.
     */
    var forcedInterface: Int? = null
    @JvmField var pcmMap: SwapMode = defaultPcmMapMode
    /**
     * Reset to empty whenever the decode mode changes, a monitor starts or any stream stops, so
     * bytes gathered under one setup never carry into the next.
     */
    @JvmField var pendingBytes: ByteArray = ByteArray(0)
    /**
     * Default Random shared by the dither in readFloatSample and scaleAndClamp.
     */
    val ditherRandom: Random = Random
    /**
     * Two receivers built with different int codes. initUi registers both and onDestroy
     * unregisters both.
     */
    val commandReceiver = AppBroadcastReceiver(0, this)
    val permissionReceiver = AppBroadcastReceiver(1, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Refuse to run unless the APK is signed with the expected certificate
        val isValid = try {
            // From API 28 the signers come from signingInfo, and earlier releases use the
            // deprecated signatures array. Either may be null, and null counts as not valid.
            val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val info = packageManager.getPackageInfo(packageName, flags)
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
            // Passes if any signer's certificate bytes hash with SHA-256 to the fixed hex digest.
            // The lower-case hex built by format is compared ignoring case, and a new
            // MessageDigest is taken for each signer.
            sigs?.any { sig ->
                val md = MessageDigest.getInstance("SHA-256")
                md.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
                    .equals("25E1FEC9974D11258A770A87BE1E1DD6B5CC56109F55EF0FA269BD54249FFBF6", ignoreCase = true)
            } ?: false
        } catch (e: Exception) {
            // Any exception while reading package info or hashing is logged and treated as a
            // failed check.
            Log.e("UsbAM", "Signature check failed: ${e.message}")
            false
        }

        if (!isValid) {

            // Finishing before initUi means no view, manager or receiver exists for this instance,
            // which onDestroy relies on.
            finish()
            return
        }

        initUi()
    }

    /**
     * Builds everything the activity needs. It must run before any other instance method, since
     * they all use the lateinit fields set here.
     */
    fun initUi() {
        setContentView(R.layout.activity_main)

        // The reader, engine and recorder are fresh objects here, so no state survives from an
        // earlier activity instance.
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        usbAudioReader = UsbAudioReader()
        pcmPlaybackEngine = PcmPlaybackEngine()
        sampleRecorder = UsbSampleRecorder()

        outputText = findViewById(R.id.outputText)
        buttonSampleRate = findViewById(R.id.btnSampleRate)
        buttonInputFormat = findViewById(R.id.btnInputFormat)
        buttonInputInterface = findViewById(R.id.btnInputInterface)
        buttonPcmMap = findViewById(R.id.btnPcmMap)

        val sdkInt = Build.VERSION.SDK_INT
        appendLog("UsbAudioMonitor started (API $sdkInt)")

        // Each button gets a listener holding this activity and an int code. The long press on the
        // interface button has a listener of its own.
        findViewById<Button>(R.id.btnScan).setOnClickListener(ActivityClickListener(this, 7))
        findViewById<Button>(R.id.btnDump).setOnClickListener(ActivityClickListener(this, 10))
        findViewById<Button>(R.id.btnStopStream).setOnClickListener(ActivityClickListener(this, 11))
        findViewById<Button>(R.id.btnRequest).setOnClickListener(ActivityClickListener(this, 0))
        findViewById<Button>(R.id.btnOpen).setOnClickListener(ActivityClickListener(this, 1))
        findViewById<Button>(R.id.btnStart).setOnClickListener(ActivityClickListener(this, 2))
        findViewById<Button>(R.id.btnMonitor).setOnClickListener(ActivityClickListener(this, 3))
        findViewById<Button>(R.id.btnClear).setOnClickListener(ActivityClickListener(this, 4))
        buttonSampleRate.setOnClickListener(ActivityClickListener(this, 5))
        buttonInputFormat.setOnClickListener(ActivityClickListener(this, 6))
        buttonInputInterface.setOnClickListener(ActivityClickListener(this, 8))
        buttonInputInterface.setOnLongClickListener(ActivityLongClickListener(this))
        buttonPcmMap.setOnClickListener(ActivityClickListener(this, 9))

        // Labels are filled from the current field values before any user action, and the start
        // values are logged after them.
        updateSampleRateLabel()
        updateInputFormatLabel()
        updateInterfaceLabel()
        updatePcmMapLabel()
        appendLog("Playback sample rate initialized: $sampleRate")
        appendLog("Input decode mode initialized: ${decodeMode.label}")
        appendLog("PCM map mode initialized: ${pcmMap.label}")


        // Permission results and attach/detach broadcasts share one receiver. From API 33 a flag
        // is required, and RECEIVER_NOT_EXPORTED stops other apps from sending to it while system
        // broadcasts still arrive.
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                permissionReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(permissionReceiver, filter)
        }

        // The command receiver is registered as exported from API 33, so other apps can send this
        // action to it. Earlier releases register it without a flag.
        val commandFilter = IntentFilter("com.example.usbaudiomonitor.CMD")
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                commandReceiver,
                commandFilter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(commandReceiver, commandFilter)
        }

        // The first scan replaces the start-up log lines in outputText with the device report.
        scanUsbDevices()
    }

    override fun onDestroy() {
        // Does nothing when no stream is active, for example when the signature check finished the
        // activity.
        stopStream()
        // The receivers are registered by initUi, which runs only once the signature check passes
        if (::usbManager.isInitialized) {
            unregisterReceiver(permissionReceiver)
            unregisterReceiver(commandReceiver)
        }
        super.onDestroy()
    }

    /**
     * Writes to logcat and appends one line to the on-screen text. The first line after a blank
     * view gets no leading newline. Methods that assign outputText.text directly erase earlier log
     * lines.
     */
    fun appendLog(message: String) {
        Log.d("UsbAM", message)
        val current = outputText.text?.toString().orEmpty()
        outputText.text = if (current.isBlank()) message else "$current\n$message"
    }

    override fun onPause() {
        super.onPause()

        // Checks both fields so a stream is always torn down when the activity leaves the
        // foreground.
        if (streamMode != TestMode.NONE || activeStream != null) {
            stopStream()
            appendLog("App paused: monitor and playback stopped automatically")
        }
    }

    /**
     * Steps through every PcmFormat in a fixed ring, with RAW_PCM16 after the last. The exhaustive
     * when means a new enum value must be placed in the ring. setDecodeMode may still refuse the
     * change during a stream.
     */
    fun cycleDecodeMode() {
        val next = when (decodeMode) {
            PcmFormat.RAW_PCM16 -> PcmFormat.U16_LE_TO_S16
            PcmFormat.U16_LE_TO_S16 -> PcmFormat.S24_3LE_TO_S16
            PcmFormat.S24_3LE_TO_S16 -> PcmFormat.PCM16_MONO_TO_STEREO
            PcmFormat.PCM16_MONO_TO_STEREO -> PcmFormat.S24_IN_32_LE_LO_TO_S16
            PcmFormat.S24_IN_32_LE_LO_TO_S16 -> PcmFormat.S24_IN_32_LE_HI_TO_S16
            PcmFormat.S24_IN_32_LE_HI_TO_S16 -> PcmFormat.S32_LE_TO_S16
            PcmFormat.S32_LE_TO_S16 -> PcmFormat.F32_LE_TO_S16
            PcmFormat.F32_LE_TO_S16 -> PcmFormat.F32_LE_MONO_TO_STEREO
            PcmFormat.F32_LE_MONO_TO_STEREO -> PcmFormat.RAW_PCM16
        }
        setDecodeMode(next)
    }

    /**
     * Ring of four swap modes, with NORMAL after SWAP_BOTH. It goes through setPcmMap, so it has
     * no effect during a stream.
     */
    fun cyclePcmMap() {
        val next = when (pcmMap) {
            SwapMode.NORMAL -> SwapMode.SWAP_BYTES
            SwapMode.SWAP_BYTES -> SwapMode.SWAP_CHANNELS
            SwapMode.SWAP_CHANNELS -> SwapMode.SWAP_BOTH
            SwapMode.SWAP_BOTH -> SwapMode.NORMAL
        }
        setPcmMap(next)
    }

    fun setPcmMap(mode: SwapMode) {
        if (activeStream != null) {
            appendLog("Cannot change PCM map mode while stream is running. Stop stream first.")
            return
        }
        pcmMap = mode
        updatePcmMapLabel()
        appendLog("PCM map mode set to ${pcmMap.label}")
    }

    fun updatePcmMapLabel() {
        buttonPcmMap.text = "PCM map: ${pcmMap.label}"
    }

    fun updateInterfaceLabel() {
        // Shows #n for a forced index and AUTO for null.
        val value = forcedInterface?.let { "#$it" } ?: "AUTO"
        buttonInputInterface.text = "Interface: $value (tap:+ long:-)"
    }

    /**
     * Moves the forced interface forward through the candidates, which are ordered by descending
     * score, then wraps to AUTO. With candidates at indices [2, 1], taps go AUTO, #2, #1, AUTO. A
     * forced index that is not among the candidates also goes to AUTO.
     */
    fun nextInputInterface() {
        if (activeStream != null) {
            appendLog("Cannot change interface while stream is running. Stop stream first.")
            return
        }

        // Fills selectedDevice from findUsbDevice only when it is still null, so a later scan's
        // choice is kept.
        val device = selectedDevice ?: findUsbDevice(this).also { selectedDevice = it }
        if (device == null) {
            appendLog("No USB device selected")
            return
        }

        // Candidates are rebuilt on every call, and scores depend on decodeMode and sampleRate, so
        // the order can differ after either changes.
        val candidates = buildCandidates(device)
        if (candidates.isEmpty()) {
            appendLog("No audio interface candidates found")
            return
        }

        val current = forcedInterface
        forcedInterface = when {
            current == null -> candidates.first().index
            else -> {
                val currentIndex = candidates.indexOfFirst { it.index == current }
                // Using lastIndex makes the last candidate step to null instead of past the end.
                if (currentIndex < 0 || currentIndex >= candidates.lastIndex) null
                else candidates[currentIndex + 1].index
            }
        }

        updateInterfaceLabel()
        appendLog(
            if (forcedInterface == null) {
                "Input interface set to AUTO"
            } else {
                "Input interface forced to #${forcedInterface}"
            }
        )
    }

    /**
     * Same walk in reverse. AUTO starts at the lowest-scored candidate, and the first candidate or
     * an unknown index (indexOfFirst gives -1) returns to AUTO. With [2, 1], long presses go AUTO,
     * #1, #2, AUTO.
     */
    fun previousInputInterface() {
        if (activeStream != null) {
            appendLog("Cannot change interface while stream is running. Stop stream first.")
            return
        }

        val device = selectedDevice ?: findUsbDevice(this).also { selectedDevice = it }
        if (device == null) {
            appendLog("No USB device selected")
            return
        }

        val candidates = buildCandidates(device)
        if (candidates.isEmpty()) {
            appendLog("No audio interface candidates found")
            return
        }

        val current = forcedInterface
        forcedInterface = when {
            current == null -> candidates.last().index
            else -> {
                val currentIndex = candidates.indexOfFirst { it.index == current }
                if (currentIndex <= 0) null else candidates[currentIndex - 1].index
            }
        }

        updateInterfaceLabel()
        appendLog(
            if (forcedInterface == null) {
                "Input interface set to AUTO"
            } else {
                "Input interface forced to #${forcedInterface}"
            }
        )
    }

    /**
     * Accepts any index without checking the device. An index that is not a candidate is dropped
     * later by selectCandidate.
     */
    fun setInputInterface(index: Int?) {
        if (activeStream != null) {
            appendLog("Cannot change interface while stream is running. Stop stream first.")
            return
        }

        forcedInterface = index
        updateInterfaceLabel()
        appendLog(
            if (index == null) {
                "Input interface set to AUTO"
            } else {
                "Input interface forced to #$index"
            }
        )
    }

    fun updateSampleRateLabel() {
        buttonSampleRate.text = "SampleRate: $sampleRate"
    }

    fun updateInputFormatLabel() {
        buttonInputFormat.text = "Format: ${decodeMode.label}"
    }

    fun setSampleRate(rate: Int) {
        // The rate check comes before the stream check, so an unsupported rate is reported even
        // while streaming.
        if (rate != 44_100 && rate != 48_000) {
            appendLog("Ignored unsupported sampleRate=$rate")
            return
        }
        if (activeStream != null) {
            appendLog("Cannot change sample rate while stream is running. Stop stream first.")
            return
        }

        sampleRate = rate
        updateSampleRateLabel()
        appendLog("Playback sample rate set to $sampleRate")
    }

    fun setDecodeMode(mode: PcmFormat) {
        if (activeStream != null) {
            appendLog("Cannot change input decode mode while stream is running. Stop stream first.")
            return
        }

        decodeMode = mode
        // Dropping pendingBytes keeps bytes read under the old layout out of the new one.
        pendingBytes = ByteArray(0)
        updateInputFormatLabel()
        appendLog("Input decode mode set to ${decodeMode.label}")
    }

    /**
     * Lists all devices sorted by name and picks selectedDevice with findAudioDevice. With no
     * devices it clears the selection and leaves a short message followed by the log lines
     * appended after it.
     */
    fun scanUsbDevices() {
        val devices = usbManager.deviceList.values.sortedBy { it.deviceName }
        appendLog("scanUsbDevices: found ${devices.size} devices")

        if (devices.isEmpty()) {
            selectedDevice = null
            outputText.text = "No USB devices detected"
            appendLog("scanUsbDevices: NO DEVICES - displayingfallback UI")
            return
        }
        selectedDevice = findAudioDevice(devices)
        appendLog("scanUsbDevices: selectedDevice = ${selectedDevice?.deviceName ?: "null"}")
        // Refreshes the interface button even though forcedInterface itself is unchanged here.
        updateInterfaceLabel()

        val sb = StringBuilder()
        sb.append("USB devices detected: ${devices.size}").appendLine()
        sb.append("Selected device: ${selectedDevice?.deviceName ?: "none"}").appendLine().appendLine()

        devices.forEachIndexed { deviceIndex, device ->
            sb.append("[${deviceIndex + 1}] ${device.deviceName}").appendLine()
            sb.append("  VID:PID = ${toHex4(device.vendorId)}:${toHex4(device.productId)}").appendLine()
            // Permission state is read per device at scan time and is only refreshed by the next
            // scan.
            sb.append("  Permission: ${if (usbManager.hasPermission(device)) "granted" else "missing"}").appendLine()
            sb.append(
                "  Device class/subclass/protocol: ${classToName(device.deviceClass)} / ${device.deviceSubclass} / ${device.deviceProtocol}"
            ).appendLine()
            sb.append("  Interfaces: ${device.interfaceCount}").appendLine()

            for (interfaceIndex in 0 until device.interfaceCount) {
                appendInterfaceInfo(sb, device.getInterface(interfaceIndex), interfaceIndex)
            }
            sb.appendLine()
        }

        // Assigning the report replaces all earlier log text.
        outputText.text = sb.toString()
    }

    /**
     * Uses findUsbDevice directly rather than selectedDevice. If permission is already granted it
     * returns early, and no broadcast is sent.
     */
    fun requestUsbPermission() {
        val device = findUsbDevice(this) ?: run {
            appendLog("No USB device found")
            return
        }

        if (usbManager.hasPermission(device)) {
            appendLog("Permission already granted for ${device.deviceName}")
            return
        }

        // The PendingIntent names this package explicitly. FLAG_MUTABLE lets the system add the
        // device and grant result as extras, and the result arrives as ACTION_USB_PERMISSION at
        // permissionReceiver.
        val permissionIntent = PendingIntent.getBroadcast(
            this,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        usbManager.requestPermission(device, permissionIntent)
        appendLog("Permission request sent for ${device.deviceName}")
    }

    /**
     * Only probes whether the chosen interface can be claimed. It then releases the claim and
     * closes the connection, so nothing stays open on any path.
     */
    fun openDevice() {
        val device = selectedDevice ?: findUsbDevice(this).also { selectedDevice = it }
        if (device == null) {
            appendLog("Open device: no USB device selected")
            return
        }

        if (!usbManager.hasPermission(device)) {
            appendLog("Open device: missing permission for ${device.deviceName}")
            return
        }

        val connection = usbManager.openDevice(device)
        if (connection == null) {
            appendLog("Open device failed for ${device.deviceName}")
            return
        }

        appendLog("Open device OK for ${device.deviceName}")
        // selectCandidate may reset a forced interface to AUTO as a side effect.
        val candidate = selectCandidate(device)
        if (candidate == null) {
            appendLog("No audio interface candidate found for claimInterface()")
            connection.close()
            return
        }

        val target = candidate.usbInterface
        val className = classToName(target.interfaceClass)
        appendLog(
            "Best interface candidate: #${candidate.index} (score=${candidate.score}, class=$className, inEp=${candidate.inEndpoints}, outEp=${candidate.outEndpoints}, isocIn=${candidate.hasIsoIn}, bulkIn=${candidate.hasBulkIn}, intIn=${candidate.hasInterruptIn})"
        )

        // A plain claim is tried first. Because of ||, the forced claim, which may detach a kernel
        // driver, runs only if the plain claim fails, and the second log line shows the combined
        // result.
        val claimed = connection.claimInterface(target, false)
        appendLog("claimInterface(force=false): $claimed")

        val forcedClaimed = claimed || connection.claimInterface(target, true)
        appendLog("claimInterface(force=true): $forcedClaimed")
        if (forcedClaimed) {
            // The claim is released at once because this is only a test.
            connection.releaseInterface(target)
            if (!claimed) {
                appendLog("Interface required force=true (driver detach may be needed)")
            }
        }

        connection.close()
    }

    /**
     * Returns the top-scored candidate for AUTO, the matching candidate for a forced index, or
     * null when the device has none. A forced index missing from the list is logged, reset to
     * AUTO, and the top candidate is returned.
     */
    fun selectCandidate(device: UsbDevice): UsbInterfaceCandidate? {
        val candidates = buildCandidates(device)
        if (candidates.isEmpty()) return null

        val forced = forcedInterface
        if (forced == null) {
            return candidates.first()
        }

        val match = candidates.firstOrNull { it.index == forced }
        if (match == null) {
            appendLog(
                "Forced interface #$forced is not available on current device. Falling back to AUTO."
            )
            forcedInterface = null
            updateInterfaceLabel()
            return candidates.first()
        }

        return match
    }

    /**
     * Scores every interface as an audio input source and returns those with a positive score,
     * highest first. Audio class adds 200 and audio subclass 2 another 120. Each isochronous IN
     * endpoint adds 90 plus a size bonus, any other IN endpoint adds 10, and bulk adds 20 more.
     * OUT endpoints are only counted, so an interface that is not audio class and has no IN
     * endpoint scores 0 and is left out.
     */
    fun buildCandidates(device: UsbDevice): List<UsbInterfaceCandidate> {
        val candidates = ArrayList<UsbInterfaceCandidate>()
        // Bytes per frame assumed for each decode mode: 4 for RAW_PCM16, U16_LE_TO_S16 and
        // F32_LE_MONO_TO_STEREO, 2 for PCM16_MONO_TO_STEREO, 6 for S24_3LE_TO_S16, and 8 for the
        // four 32-bit-slot formats.
        val bytesPerFrame =

            when (decodeMode) {
                PcmFormat.RAW_PCM16, PcmFormat.U16_LE_TO_S16, PcmFormat.F32_LE_MONO_TO_STEREO -> 4
                PcmFormat.PCM16_MONO_TO_STEREO -> 2
                PcmFormat.S24_3LE_TO_S16 -> 6
                PcmFormat.S24_IN_32_LE_LO_TO_S16, PcmFormat.S24_IN_32_LE_HI_TO_S16,
                PcmFormat.S32_LE_TO_S16, PcmFormat.F32_LE_TO_S16 -> 8
            }
        // Expected bytes per millisecond at the current rate and format
        val targetFsPerMs = sampleRate * bytesPerFrame / 1000.0

        for (ifaceIdx in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(ifaceIdx)
            var score = 0
            var inEndpoints = 0
            var outEndpoints = 0
            var hasIsoIn = false
            var hasBulkIn = false
            var hasInterruptIn = false
            var bestIn: UsbEndpoint? = null
            // bestIn keeps the highest-scoring IN endpoint. Starting from Int.MIN_VALUE lets the
            // first IN endpoint always win, so bestIn is null only when there is no IN endpoint.
            var bestInScore = Int.MIN_VALUE

            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_AUDIO) {
                score += 200
            }
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_AUDIO &&
                usbInterface.interfaceSubclass == 2
            ) {
                score += 120
            }

            for (endpointIdx in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIdx)
                if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                    inEndpoints++
                    var freqScore = 0

                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_ISOC) {
                        hasIsoIn = true

                        // Isochronous packets closest to the expected per-ms size score highest
                        val deltaFs = abs(endpoint.maxPacketSize - targetFsPerMs)
                        // At 48000 Hz with RAW_PCM16 the target is 192 bytes per ms. A
                        // maxPacketSize of 192 gives 120, 200 gives 120 - 48 = 72, and 288 gives
                        // 120 - 576, clamped to -80, so a badly sized isochronous endpoint still
                        // adds 10. At 44100 Hz the target is 176.4, and toInt truncates the scaled
                        // delta.
                        freqScore = ((120 - (deltaFs * 6.0).toInt()).coerceIn(-80, 120))
                        score += 90 + freqScore
                    } else {
                        score += 10
                    }

                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        hasBulkIn = true
                        score += 20
                    }

                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        hasInterruptIn = true
                    }

                    // A separate per-endpoint score used only to choose bestIn. Isochronous gets
                    // 100 plus the same size bonus, so a well-sized one (up to 220) beats bulk
                    // (40) and interrupt (10).
                    val typeScore =
                        when (endpoint.type) {
                            UsbConstants.USB_ENDPOINT_XFER_ISOC -> 100 + freqScore
                            UsbConstants.USB_ENDPOINT_XFER_BULK -> 40
                            UsbConstants.USB_ENDPOINT_XFER_INT -> 10
                            else -> 0
                        }
                    // Larger packets add up to 64: 192 bytes adds 12, and 1024 or more adds 64.
                    val packetScore = (endpoint.maxPacketSize / 16).coerceAtMost(64)
                    val endpointScore = typeScore + packetScore
                    if (endpointScore > bestInScore) {
                        bestInScore = endpointScore
                        bestIn = endpoint
                    }
                } else if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                    outEndpoints++
                }
            }

            val candidate =
                UsbInterfaceCandidate(
                    ifaceIdx,
                    usbInterface,
                    score,
                    inEndpoints,
                    outEndpoints,
                    hasIsoIn,
                    hasBulkIn,
                    hasInterruptIn,
                    bestIn
                )
            if (candidate.score > 0) {
                candidates.add(candidate)
            }
        }

        // sortedByDescending is stable, so equal scores keep interface order.
        return candidates.sortedByDescending { it.score }
    }

    /**
     * Replaces outputText with a per-interface dump of the selected device, followed by the
     * candidate selectCandidate would use and that candidate's preferred IN endpoint.
     */
    fun dumpInterfaces() {
        val device = selectedDevice ?: findUsbDevice(this).also { selectedDevice = it }
        if (device == null) {
            appendLog("Dump interfaces: no USB device selected")
            return
        }

        val sb = StringBuilder()
        sb.append("Interface dump for ${device.deviceName}").appendLine()
        sb.append("VID:PID = ${toHex4(device.vendorId)}:${toHex4(device.productId)}").appendLine()
        sb.append("Interfaces: ${device.interfaceCount}").appendLine().appendLine()

        for (index in 0 until device.interfaceCount) {
            appendInterfaceInfo(sb, device.getInterface(index), index)
        }

        // May reset a forced interface to AUTO, as in openDevice.
        val best = selectCandidate(device)
        sb.appendLine()
        if (best == null) {
            sb.append("Candidate: none").appendLine()
        } else {

            val preferredIn = best.preferredInEndpoint
            val preferredInText =
                preferredIn?.let {
                    val type =
                        when (it.type) {
                            UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISO"
                            UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                            UsbConstants.USB_ENDPOINT_XFER_INT -> "INT"
                            UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "CONTROL"
                            else -> "UNKNOWN"
                        }
                    "0x${it.address.toString(16).uppercase()} ($type, mps=${it.maxPacketSize})"
                } ?: "none"

            sb.append("Candidate: interface #${best.index}").appendLine()
            sb.append("Score: ${best.score}").appendLine()
            // Fixed text, not computed from the actual scores.
            sb.append("Reason: prefer audio class + IN endpoints (ISO/BULK)").appendLine()
            sb.append("Preferred IN endpoint: $preferredInText").appendLine()
        }

        outputText.text = sb.toString()
        appendLog("Dump interfaces done for ${device.deviceName}")
    }

    /**
     * Runs a capture without playback. It opens the chosen interface, starts the recorder and then
     * starts reading. State fields are set only after open succeeds, so a failed open leaves
     * nothing for stopStream to undo.
     */
    fun startReadTest() {
        if (activeStream != null) {
            appendLog("Read test is already running")
            return
        }

        val device = selectedDevice ?: findUsbDevice(this).also { selectedDevice = it }
        if (device == null) {
            appendLog("Start read test: no USB device selected")
            return
        }

        if (!usbManager.hasPermission(device)) {
            appendLog("Start read test: missing permission for ${device.deviceName}")
            return
        }

        val candidate = selectCandidate(device)
        if (candidate == null) {
            appendLog("Start read test: no interface candidate found")
            return
        }

        // open returns null on failure. Each ReaderCallback passed here and below carries its own
        // int code.
        val target =
            usbAudioReader.open(
                usbManager,
                device,
                candidate.index,
                ReaderCallback(this, 10)
            )
        if (target == null) {
            appendLog("Start read test failed")
            return
        }

        // activeStream is set before startReading so settings are locked as soon as reading may
        // begin.
        activeStream = target
        streamMode = TestMode.READ_TEST
        sampleRecorder.start("read-test", ReaderCallback(this, 6))
        appendLog("Start read test on interface #${target.usbInterface.id}, endpoint=${target.describeEndpoint()}")
        usbAudioReader.startReading(
            target,
            ReaderCallback(this, 7),
            ReaderCallback(this, 8),
            ReaderCallback(this, 9)
        )
    }

    /**
     * Starts capture with live playback. After opening the interface it builds a new AudioTrack
     * and hands it to the engine. Only then does it set the stream state and start reading, so the
     * playback thread is running before any data is read.
     */
    fun startMonitor() {
        if (activeStream != null) {
            appendLog("Stream is already running")
            return
        }

        val device = selectedDevice ?: findUsbDevice(this).also { selectedDevice = it }
        if (device == null) {
            appendLog("Start monitor: no USB device selected")
            return
        }

        if (!usbManager.hasPermission(device)) {
            appendLog("Start monitor: missing permission for ${device.deviceName}")
            // The permission-failure path also stops the engine, though nothing has started it yet
            // in this call.
            pcmPlaybackEngine.stop()
            return
        }

        val candidate = selectCandidate(device)
        if (candidate == null) {
            appendLog("Start monitor: no interface candidate found")
            return
        }

        val target =
            usbAudioReader.open(
                usbManager,
                device,
                candidate.index,
                ReaderCallback(this, 5)
            )
        if (target == null) {
            appendLog("Start monitor failed")
            return
        }

        // The rate is copied once so the track and the log use one value. runCatching turns any
        // error from the AudioTrack setup into startResult.
        val engine = pcmPlaybackEngine
        val rate = sampleRate
        val startResult = runCatching {
            // Stops any earlier engine run before its fields are overwritten.
            engine.stop()
            val minBufferSize = AudioTrack.getMinBufferSize(
                rate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            Log.d(
                "UsbAM",
                "PcmPlaybackEngine: start sampleRate=$rate channels=${AudioFormat.CHANNEL_OUT_STEREO} minBuffer=$minBufferSize"
            )
            // getMinBufferSize returns a negative error code for unsupported parameters, and check
            // throws so that the failure branch below runs.
            check(minBufferSize > 0) { "Invalid min buffer size: $minBufferSize" }
            // The stereo 16-bit stream track uses a buffer eight times the minimum, so a 3840-byte
            // minimum gives 30720 bytes.
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(minBufferSize * 8)
                .build()
            // The track plays before the engine is marked running and before its counters and
            // queue are reset. The playback thread starts last, so it sees a cleared queue and
            // zeroed counters.
            track.play()
            engine.audioTrack = track
            engine.bytesQueued = 0L
            engine.bytesWritten = 0L
            engine.running = true
            engine.queue.clear()
            val thread = Thread({ engine.playbackLoop(track) }, "PcmPlayback")
            thread.start()
            engine.playbackThread = thread
            Log.d("UsbAM", "PcmPlaybackEngine: AudioTrack started")
        }
        // On failure the reader opened above is stopped and closed the same way stopStream does
        // it, and no stream state is set.
        if (startResult.isFailure) {
            appendLog(
                "Start monitor failed: cannot init AudioTrack (${startResult.exceptionOrNull()?.message})"
            )
            usbAudioReader.running = false
            usbAudioReader.readerThread?.join(600L)
            usbAudioReader.readerThread = null
            usbAudioReader.close(target, ReaderCallback(this, 0))
            return
        }

        appendLog(
            "Start monitor audio config: sampleRate=$sampleRate, channels=stereo, encoding=PCM_16BIT"
        )

        // pendingBytes is cleared before reading starts, so the first packets begin from an empty
        // carry.
        pendingBytes = ByteArray(0)
        activeStream = target
        streamMode = TestMode.MONITOR
        sampleRecorder.start("monitor", ReaderCallback(this, 1))
        appendLog("Start monitor on interface #${target.usbInterface.id}, endpoint=${target.describeEndpoint()}")
        usbAudioReader.startReading(
            target,
            ReaderCallback(this, 2),
            ReaderCallback(this, 3),
            ReaderCallback(this, 4)
        )
    }

    /**
     * Stops whichever stream is active and returns at once when none is. The reader thread is
     * signalled, given up to 600 ms to end, and then the target is closed before any recording is
     * saved.
     */
    fun stopStream() {
        val target = activeStream ?: return
        usbAudioReader.running = false
        usbAudioReader.readerThread?.join(600L)
        usbAudioReader.readerThread = null
        usbAudioReader.close(target, ReaderCallback(this, 11))

        // The recording flag is read under the recorder's own lock.
        val wasRecording = synchronized(sampleRecorder.lock) { sampleRecorder.recording }
        if (wasRecording) {
            // Monitor recordings are saved with the playback rate, 2 channels and 16 bits.
            // Read-test data is saved with null for all three.
            when (streamMode) {
                TestMode.MONITOR ->
                    sampleRecorder.save(
                        this,
                        ReaderCallback(this, 12),
                        sampleRate,
                        2,
                        16
                    )

                else ->
                    sampleRecorder.save(
                        this,
                        ReaderCallback(this, 13),
                        null,
                        null,
                        null
                    )
            }
        }

        // activeStream is cleared only after the save, so setters stay locked until teardown ends.
        // The label is taken from streamMode before it is reset.
        activeStream = null
        pcmPlaybackEngine.stop()
        pendingBytes = ByteArray(0)
        val streamLabel =
            when (streamMode) {
                TestMode.NONE -> "Stream"
                TestMode.READ_TEST -> "Read test"
                TestMode.MONITOR -> "Monitor"
            }
        streamMode = TestMode.NONE
        appendLog("$streamLabel stopped")
    }

    /**
     * Assembles a little-endian 32-bit sample, keeps its top 16 bits with dither, and writes them
     * little-endian at outOff. 0x12345678 gives 0x1233 to 0x1235, at most one step from 0x1234.
     */
    fun writeS16FromS32(out: ByteArray, outOff: Int, src: ByteArray, srcOff: Int) {
        val value =
            (src[srcOff].toInt() and 0xFF) or
                ((src[srcOff + 1].toInt() and 0xFF) shl 8) or
                ((src[srcOff + 2].toInt() and 0xFF) shl 16) or ((src[srcOff + 3].toInt() and 0xFF) shl 24)
        val s16 = scaleAndClamp(value, 16)

        out[outOff] = (s16 and 0xFF).toByte()
        out[outOff + 1] = ((s16 ushr 8) and 0xFF).toByte()
    }

    /**
     * lowbyte picks which three bytes of a 4-byte slot hold the 24-bit sample: true reads bytes
     * 0-2 and false reads bytes 1-3. The sample then loses its low 8 bits, so 0x123456 gives about
     * 0x1234.
     */
    fun writeS16FromS24(out: ByteArray, outOff: Int, src: ByteArray, srcOff: Int, lowbyte: Boolean) {
        val srcOff2 = if (lowbyte) srcOff else (srcOff + 1)
        val value = readInt24LE(src, srcOff2)
        val s16 = scaleAndClamp(value, 8)

        // Output is 16-bit little-endian: the low byte first, then the high byte taken with ushr.
        out[outOff] = (s16 and 0xFF).toByte()
        out[outOff + 1] = ((s16 ushr 8) and 0xFF).toByte()
    }

    /**
     * Reads a little-endian IEEE float and maps [-1, 1] to the 16-bit range.
     */
    fun readFloatSample(src: ByteArray, srcOff: Int): Int {
        val bits =
            (src[srcOff].toInt() and 0xFF) or
                ((src[srcOff + 1].toInt() and 0xFF) shl 8) or
                ((src[srcOff + 2].toInt() and 0xFF) shl 16) or ((src[srcOff + 3].toInt() and 0xFF) shl 24)
        val value = Float.fromBits(bits)
        // NaN and infinities become silence (0) instead of spreading into the dither and clamp.
        if (value.isInfinite() || value.isNaN()) return 0
        // Tiny triangular dither before clipping to [-1, 1]
        val clipped = ((ditherRandom.nextInt(65536) - ditherRandom.nextInt(65536)) / 2147483648f + value).coerceIn(-1.0f, 1.0f)
        // Scaling by Short.MAX_VALUE puts -1.0 at -32767, not -32768, and 0.5 gives about 16384.
        // The dither added above is at most 65535 / 2^31, about one output step.
        return (clipped * Short.MAX_VALUE).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
    }

    // Drops the low `shift` bits with triangular dither of one output step
    fun scaleAndClamp(value: Int, shift: Int): Int {
        // Triangular dither: the difference of two uniform draws in [0, round) spans -(round - 1)
        // to round - 1 and peaks at 0. With a shift of 8 that is ±255 before 8 bits are dropped.
        val round = 1 shl shift
        // The sum is done in Long so that a value near Int.MAX_VALUE plus dither cannot overflow.
        // shr is an arithmetic shift, so negative values round toward minus infinity. The clamp
        // stops 0x7FFFFF plus dither, which shifts to 32768, from passing 32767.
        return (((ditherRandom.nextInt(round) - ditherRandom.nextInt(round) + value.toLong()) shr shift).coerceIn(
            Short.MIN_VALUE.toLong(),
            Short.MAX_VALUE.toLong()
        )).toInt()
    }


}
