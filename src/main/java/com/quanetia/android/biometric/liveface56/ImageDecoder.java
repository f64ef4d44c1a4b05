package com.quanetia.android.biometric.liveface56;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

final class ImageDecoder {
    /**
     * Decodes encoded image bytes such as JPEG or PNG; null when they don't decode.
     */
    static Bitmap decodeImage(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
