package com.quanetia.android.biometric.liveface56;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

public interface LiveFaceApi {
    /**
     * Cap on the number of cached detected faces. Once the cache exceeds it, the oldest faces are
     * evicted at the detection until it holds this many.
     */
    int MAX_FACE_COUNT = 512;
    /**
     * Idle time in milliseconds after which a queried face is released at the next detection.
     */
    int STALE_MILLIS = 5000;

    int init(Context context);

    void setThreshold(int threshold);

    void setMinFaceSize(int bioAssay, int minFaceSize);

    int detectFacesFromBytes(byte[] image, int width, int height, int maxFaceSize);

    int detectFacesFromNV21(byte[] image, int width, int height, int maxFaceSize);

    int detectFacesFromBitmap(Bitmap image, int maxFaceSize);

    long getFaceId(int index);

    Rect getFaceRect(long faceId);

    float[] getPose(long faceId);

    int getLiveness(long faceId);

    int getFaceAttribute(long faceId, int attribute);

    byte[] getFaceImage(long faceId);

    byte[] extractFeature(long faceId);

    void releaseFace(long faceId);

    int compareFeatures(byte[] f1, byte[] f2);

    void release();

    FaceMatchResult[] identify(byte[] feature, int threshold, int bioAssay);

    boolean enrollFeature(String userId, byte[] features);

    boolean removeFeature(String userId);

    boolean clearFeatures();

    int getFeatureCount();
}
