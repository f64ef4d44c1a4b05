package com.quanetia.android.biometric.liveface56;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import facesdk.face.FaceModels;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Buffer, device and file helpers of ZKLiveFaceService and its engines.
 *
 * Stand-in: the SDK maker's licence verification, its licence server and the device's security
 * chip can't be had here. isChipAuthorized and isLicenseValid answer false, and authorizeWith
 * refuses every licence, so init always ends in a licence error. decode hands the model bytes on
 * as they are: the real model files are the maker's and are not decoded here.
 */
final class LicenseHelper {
    private static final String DEBUG_TAG = "LicenseHelper";
    private static final AtomicLong lastHandle = new AtomicLong();

    static boolean checkCapacity(byte[] array, int n) {
        return array != null && array.length >= n;
    }

    static boolean checkCapacity(int[] array, int n) {
        return array != null && array.length >= n;
    }

    static boolean checkCapacity(long[] array, int n) {
        return array != null && array.length >= n;
    }

    static boolean checkCapacity(float[] array, int n) {
        return array != null && array.length >= n;
    }

    static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    static long allocateHandle() {
        return lastHandle.incrementAndGet();
    }

    /**
     * The running application's context, or null when there is none.
     */
    static Context getAppContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static String readHardwareId() {
        Context context = getAppContext();
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String readDeviceFingerprint() {
        return Build.FINGERPRINT;
    }

    static byte[] readAsset(Context context, String name) {
        return FaceModels.readModel(context.getAssets(), name);
    }

    static byte[] readLicenseData(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    static void saveLicense(String path, byte[] data) {
        try {
            Files.write(new File(path).toPath(), data);
        } catch (IOException e) {
            Log.e(DEBUG_TAG, "saveLicense error");
        }
    }

    static boolean isChipAuthorized() {
        return false;
    }

    static boolean isLicenseValid() {
        return false;
    }

    /**
     * Refuses every licence: the maker's verification can't be had here.
     */
    static int authorizeWith(String path, byte[] data) {
        if (path != null && readLicenseData(path) == null) {
            return ZKLiveFaceService.ERR_AUTH_FILE_OPEN;
        }
        return ZKLiveFaceService.ERR_AUTH_INVALID_LICENSE;
    }

    static byte[] decode(byte[] model) {
        return model;
    }
}
