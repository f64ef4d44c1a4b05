package com.quanetia.android.biometric.liveface56;

/**
 * Where the licence is kept on the device.
 */
final class LicensePaths {
    static final String LICENSE_DIR = "/sdcard/liveface56/";
    static final String LICENSE_FILE = LICENSE_DIR + "license.lic";
}
