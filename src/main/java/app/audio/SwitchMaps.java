/*
 * Builds, once at class load, tables that translate an enum constant's ordinal into a fixed case
 * number starting at 1, so a switch can branch on small constants that do not shift if an enum's
 * declaration order changes. One table each is filled for TestMode, PcmFormat and SwapMode.
 */
package app.audio;

    // Ordinal lookup tables for switches over the enums.
    public abstract class SwitchMaps {
        /**
         * Indexed by TestMode ordinal: MONITOR gives 1, READ_TEST 2 and NONE 3, the reverse of
         * declaration order; for example NONE has ordinal 0, so slot 0 holds 3.
         */
        public static final int[] $SwitchMap$app$audio$TestMode;

        static {
            // Sized from values() so every constant present at runtime has a slot; a slot left
            // unset reads 0, which matches no case.
            int[] modeMap = new int[TestMode.values().length];
            // If a named constant no longer exists at runtime, the lookup throws NoSuchFieldError;
            // catching it leaves that slot at 0 and lets the rest of the table build.
            try {
                modeMap[TestMode.MONITOR.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                modeMap[TestMode.READ_TEST.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                modeMap[TestMode.NONE.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {
            }
            $SwitchMap$app$audio$TestMode = modeMap;
            int[] formatMap = new int[PcmFormat.values().length];
            try {
                formatMap[PcmFormat.RAW_PCM16.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                formatMap[PcmFormat.U16_LE_TO_S16.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                formatMap[PcmFormat.PCM16_MONO_TO_STEREO.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                formatMap[PcmFormat.S24_3LE_TO_S16.ordinal()] = 4;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                formatMap[PcmFormat.S24_IN_32_LE_LO_TO_S16.ordinal()] = 5;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                formatMap[PcmFormat.S24_IN_32_LE_HI_TO_S16.ordinal()] = 6;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                formatMap[PcmFormat.S32_LE_TO_S16.ordinal()] = 7;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                formatMap[PcmFormat.F32_LE_TO_S16.ordinal()] = 8;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                formatMap[PcmFormat.F32_LE_MONO_TO_STEREO.ordinal()] = 9;
            } catch (NoSuchFieldError ignored) {
            }
            int[] swapMap = new int[SwapMode.values().length];
            try {
                swapMap[SwapMode.NORMAL.ordinal()] = 1;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                swapMap[SwapMode.SWAP_BYTES.ordinal()] = 2;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                swapMap[SwapMode.SWAP_CHANNELS.ordinal()] = 3;
            } catch (NoSuchFieldError ignored) {
            }
            try {
                swapMap[SwapMode.SWAP_BOTH.ordinal()] = 4;
            } catch (NoSuchFieldError ignored) {
            }
        }
    }
