/*
 * Wraps a native face SDK: it detects faces in NV21 frames or images, caches each detected Face
 * under a long handle, answers per-face queries by handle, and keeps a group of enrolled features
 * reachable by caller-chosen string keys. A detection first evicts cached faces, then stores the
 * new faces, mapping each result index to a handle in faceHandles, then keeps a JPEG crop per
 * face. Callers turn an index into a handle with getFaceId, which stamps lastUsedTimes; unstamped
 * faces of a detection are released at the start of the next one. The per-face maps are not
 * locked, while the group operations take a one-permit semaphore. init must succeed before the SDK
 * or faceGroup are used, and release frees everything.
 */
package com.quanetia.android.biometric.liveface56;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.text.TextUtils;
import android.util.ArrayMap;

import facesdk.face.Face;
import facesdk.face.FaceException;
import facesdk.face.FaceGroup;
import facesdk.face.FaceModels;
import facesdk.face.FaceSDKHandler;
import facesdk.face.types.FaceCompareResult;
import facesdk.face.types.FacePose;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

final class LiveFaceEngine implements LiveFaceApi {

    /**
     * Marks a detection slot whose Face came back null; getFaceId rejects it. Real handles stay
     * positive, so they never equal this.
     */
    private static final long INVALID_ID = -1;

    /**
     * Live native Face objects by handle; every path that drops an entry also hands the Face to
     * FaceSDKHandler.releaseFace.
     */
    private ArrayMap<Long, Face> faces = new ArrayMap<>();
    /**
     * Handle to the time in milliseconds of its last getFaceId or requireFace call; a handle
     * missing here was never requested.
     */
    private ArrayMap<Long, Long> lastUsedTimes = new ArrayMap<>();
    /**
     * Each cached face's crop of its frame as JPEG bytes, dropped together with the face.
     */
    private ArrayMap<Long, byte[]> faceImages = new ArrayMap<>();
    /**
     * Index in the latest detection result to its handle, or INVALID_ID for a null slot.
     */
    private ArrayMap<Integer, Long> faceHandles = new ArrayMap<>();
    /**
     * Seeded from the clock; each stored face takes the next value, so with seed T the faces of
     * one detection get T+1, T+2 and so on.
     */
    private AtomicLong nextHandleSeed = new AtomicLong();

    /**
     * SDK-side store of enrolled features, created by init and released by release.
     */
    private FaceGroup faceGroup;
    /**
     * keysById and idsByKey are the two directions of one key-to-id mapping and are changed
     * together under the lock.
     */
    private ArrayMap<Long, String> keysById = new ArrayMap<>();
    private ArrayMap<String, Long> idsByKey = new ArrayMap<>();
    /**
     * Last group id handed out; 0 means none yet.
     */
    private AtomicLong groupIdGenerator = new AtomicLong();

    /**
     * One permit, so only one group operation runs at a time; the face caches are not guarded by
     * it.
     */
    private Semaphore lock = new Semaphore(1);

    public LiveFaceEngine() {
        nextHandleSeed.set(System.currentTimeMillis());
    }

    /**
     * If incrementing wraps to zero or below, the counter is re-seeded from the clock so handles
     * stay positive.
     */
    private long nextHandle() {
        if (nextHandleSeed.incrementAndGet() <= 0) {
            nextHandleSeed.set(System.currentTimeMillis());
        }
        return nextHandleSeed.get();
    }

    /**
     * Example: three results with the middle one null give faceHandles {0: h, 1: INVALID_ID, 2:
     * h+1}, and only two entries in faces.
     */
    private void storeFaces(Face[] detectedFaces) {
        faceHandles.clear();
        for (int index = 0; index < detectedFaces.length; ++index) {
            Face face = detectedFaces[index];
            if (face == null) {
                faceHandles.put(index, INVALID_ID);
                continue;
            }
            long handle = nextHandle();
            faces.put(handle, face);
            faceHandles.put(index, handle);
        }

        // Keep the cache bounded: drop the oldest entries (handles only grow) down to MAX_FACE_COUNT
        while (faces.size() > MAX_FACE_COUNT) {
            // Handles rise with each detection, so the smallest key is the oldest face; if one
            // detection alone exceeds the limit, its earliest faces are dropped too.
            long dropHandle = Collections.min(faces.keySet());
            lastUsedTimes.remove(dropHandle);
            faceImages.remove(dropHandle);
            Face face = faces.remove(dropHandle);
            if (face != null) {
                try {
                    FaceSDKHandler.releaseFace(face);
                } catch (FaceException error) {
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs in two passes: first it frees faces of the previous detection that no caller requested,
     * then it frees requested faces whose last use lies more than STALE_MILLIS away from now in
     * either direction.
     */
    private void evictStaleFaces() {
        // Release faces from the previous detection that were never requested
        int faceHandleCount = faceHandles.size();
        if (faceHandleCount > 0) {
            for (int index = 0; index < faceHandleCount; ++index) {
                long handle = faceHandles.valueAt(index);
                // The second test also catches handles already released or dropped from faces, so
                // the removals below only tidy the other maps; INVALID_ID slots come through here
                // and find nothing.
                if (!lastUsedTimes.containsKey(handle) || !faces.containsKey(handle)) {
                    Face face = faces.remove(handle);
                    lastUsedTimes.remove(handle);
                    faceImages.remove(handle);
                    if (face != null) {
                        try {
                            FaceSDKHandler.releaseFace(face);
                        } catch (FaceException error) {
                            error.printStackTrace();
                        }
                    }
                }
            }
            // Clearing here means that if the next detection finds no faces, getFaceId throws
            // "Invalid face index" rather than returning handles from the previous detection.
            faceHandles.clear();
        }

        // Release faces not used within the last 5 seconds
        if (!lastUsedTimes.isEmpty()) {
            long currentTime = System.currentTimeMillis();
            // Removing through the iterator lets the map shrink while it is being walked.
            Iterator<Map.Entry<Long, Long>> iterator = lastUsedTimes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Long> entry = iterator.next();
                Long lastUsedTime = entry.getValue();
                if (lastUsedTime != null && Math.abs(lastUsedTime - currentTime) > STALE_MILLIS) {
                    long handle = entry.getKey();
                    iterator.remove();
                    faceImages.remove(handle);
                    Face face = faces.remove(handle);
                    try {
                        FaceSDKHandler.releaseFace(face);
                    } catch (FaceException error) {
                        error.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Keeps the crop of each face of the latest detection as JPEG bytes for getFaceImage: from the
     * bitmap when there is one, else from the NV21 frame.
     */
    private void storeFaceImages(Bitmap bitmap, YuvImage frame, int width, int height) {
        for (int index = 0; index < faceHandles.size(); ++index) {
            long handle = faceHandles.valueAt(index);
            Face face = faces.get(handle);
            if (face == null) {
                continue;
            }
            // The face box is clipped to the frame, e.g. left -10 and right 50 in a 640-wide frame
            // become 0 and 50; a box wholly outside gets no crop.
            Rect rect = new Rect(face.left, face.top, face.right, face.bottom);
            if (!rect.intersect(0, 0, width, height)) {
                continue;
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Quality is 90; the bitmap path cuts a sub-bitmap before compressing, while the NV21
            // path compresses the rectangle straight from the YuvImage. Only a successful encode
            // stores bytes, so getFaceImage can return null.
            boolean encoded = bitmap != null
                    ? Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
                            .compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
                    : frame.compressToJpeg(rect, 90, jpeg);
            if (encoded) {
                faceImages.put(handle, jpeg.toByteArray());
            }
        }
    }

    /**
     * Throws for an unknown or already freed handle; otherwise refreshes the face's last-use time
     * so it survives the next eviction pass.
     */
    private Face requireFace(long handle) {
        Face face = faces.get(handle);
        if (face == null) {
            throw new IllegalArgumentException("Invalid face context");
        }
        lastUsedTimes.put(handle, System.currentTimeMillis());
        return face;
    }

    /**
     * A failure here makes init return -1.
     */
    private boolean initFaceGroup() {
        try {
            faceGroup = FaceSDKHandler.createFaceGroup();
            return true;
        } catch (FaceException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int init(Context context) {
        // Each model comes from an asset passed through LicenseHelper.decode; any null result
        // makes init return -1 before the SDK is touched.
        byte[] detectModel = LicenseHelper.decode(LicenseHelper.readAsset(context, "zkliveface.detect.1.0.0.bin"));
        byte[] poseModel = LicenseHelper.decode(LicenseHelper.readAsset(context, "zkliveface.pose.1.0.0.bin"));
        byte[] blurModel = LicenseHelper.decode(LicenseHelper.readAsset(context, "zkliveface.blur.1.0.0.bin"));
        byte[] featureModel = LicenseHelper.decode(LicenseHelper.readAsset(context, "zkliveface.feature.1.0.0.bin"));
        byte[] livenessModel = LicenseHelper.decode(LicenseHelper.readAsset(context, "zkliveface.liveness.1.0.0.bin"));
        byte[] ageGenderModel = LicenseHelper.decode(LicenseHelper.readAsset(context, "zkliveface.age_gender.1.0.0.bin"));

        if (detectModel == null || poseModel == null || blurModel == null || featureModel == null
                || livenessModel == null || ageGenderModel == null) {
            return -1;
        }

        FaceModels models = new FaceModels(
                detectModel,
                poseModel,
                blurModel,
                featureModel,
                livenessModel,
                ageGenderModel
        );
        // Group ids restart at 0 only after the SDK and the group are both ready; 0 is the success
        // code.
        if (!FaceSDKHandler.init(models)) {
            return -1;
        }
        if (!initFaceGroup()) {
            return -1;
        }
        groupIdGenerator.set(0);
        return 0;
    }

    @Override
    public void setThreshold(int threshold) {
    }

    @Override
    public void setMinFaceSize(int minSizeWidth, int minSizeHeight) {
    }

    @Override
    public int detectFacesFromBytes(byte[] imageBytes, int imageWidth, int imageHeight, int maxFaceSize) {
        // Bytes that do not decode give 0 faces; the decoded bitmap is recycled only after
        // detection and cropping have finished with it.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (bitmap == null) {
            return 0;
        }
        try {
            return detectFacesFromBitmap(bitmap, maxFaceSize);
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    public int detectFacesFromNV21(byte[] nv21, int imageWidth, int imageHeight, int maxFaceSize) {
        try {
            // Eviction runs before detection, so a caller must call getFaceId for the faces it
            // wants before the next detection call or they are freed.
            evictStaleFaces();
            Face[] detectedFaces = FaceSDKHandler.detectFromNV21(nv21, imageWidth, imageHeight, maxFaceSize);
            if (detectedFaces != null && detectedFaces.length > 0) {
                storeFaces(detectedFaces);
                // The YuvImage wraps the same NV21 bytes, passing null strides so the platform's
                // default strides apply.
                storeFaceImages(null, new YuvImage(nv21, ImageFormat.NV21, imageWidth, imageHeight, null),
                        imageWidth, imageHeight);
                return detectedFaces.length;
            }
        } catch (FaceException error) {
            error.printStackTrace();
        }
        return 0;
    }

    @Override
    public int detectFacesFromBitmap(Bitmap bitmap, int maxFaceSize) {
        try {
            evictStaleFaces();
            Face[] detectedFaces = FaceSDKHandler.detectFromBitmap(bitmap, maxFaceSize);
            if (detectedFaces != null && detectedFaces.length > 0) {
                storeFaces(detectedFaces);
                storeFaceImages(bitmap, null, bitmap.getWidth(), bitmap.getHeight());
                return detectedFaces.length;
            }
        } catch (FaceException error) {
            error.printStackTrace();
        }
        return 0;
    }

    @Override
    public long getFaceId(int faceIndex) {
        // The index counts every slot of the latest detection, null slots included.
        if (faceIndex >= faceHandles.size()) {
            throw new IllegalArgumentException("Invalid face index");
        }
        long handle = faceHandles.get(faceIndex);
        if (handle == INVALID_ID) {
            throw new IllegalArgumentException("The face is null");
        }
        // This stamp is what keeps the face out of the first eviction pass.
        lastUsedTimes.put(handle, System.currentTimeMillis());
        return handle;
    }

    @Override
    public Rect getFaceRect(long handle) {
        Face face = requireFace(handle);
        return new Rect(face.left, face.top, face.right, face.bottom);
    }

    @Override
    public int getLiveness(long handle) {
        Face face = requireFace(handle);
        try {
            // The SDK result is truncated to int; an SDK error yields 0.
            return (int) FaceSDKHandler.getLiveness(face);
        } catch (FaceException error) {
            error.printStackTrace();
            return 0;
        }
    }

    @Override
    public float[] getPose(long handle) {
        Face face = requireFace(handle);
        try {
            FacePose pose = FaceSDKHandler.getPoseAttribute(face);
            if (pose != null) {
                // Order is yaw, pitch, roll; null means no pose or an SDK error.
                return new float[]{pose.yaw, pose.pitch, pose.roll};
            }
        } catch (FaceException error) {
            error.printStackTrace();
        }
        return null;
    }

    @Override
    public int getFaceAttribute(long handle, int attribute) {
        Face face = requireFace(handle);
        switch (attribute) {
            // Age and gender come from the same SDK attribute call; any exception, or an attribute
            // not listed here, ends in 0.
            case ZKLiveFaceService.ZKFACE_ICAO_FEATURE_ID_AGE:
                try {
                    return FaceSDKHandler.getAgeGenderAttribute(face).age;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ZKLiveFaceService.ZKFACE_ICAO_FEATURE_ID_GENDER:
                try {
                    return FaceSDKHandler.getAgeGenderAttribute(face).gender;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ZKLiveFaceService.ZKFACE_ICAO_FEATURE_QUALITY: // sharpness, 100 minus the blur percentage
                try {
                    // Example: a blur value of 0.25 gives 100 - 25 = 75; the cast truncates any
                    // fraction.
                    return (int) (100.f - FaceSDKHandler.getBlurAttribute(face) * 100.f);
                } catch (FaceException e) {
                    e.printStackTrace();
                }
                break;
        }
        return 0;
    }

    @Override
    public byte[] getFaceImage(long handle) {
        // Validates the handle and refreshes its use time; the result is null when no crop was
        // stored for it.
        requireFace(handle);
        return faceImages.get(handle);
    }

    @Override
    public byte[] extractFeature(long handle) {
        Face face = requireFace(handle);
        try {
            // Returns the SDK's feature bytes, or null on an SDK error.
            return FaceSDKHandler.extract(face);
        } catch (FaceException error) {
            error.printStackTrace();
            return null;
        }
    }

    @Override
    public void releaseFace(long handle) {
        // The maps are tidied before the check, so an unknown handle still throws afterwards.
        lastUsedTimes.remove(handle);
        faceImages.remove(handle);
        Face face = faces.remove(handle);
        if (face == null) {
            throw new IllegalArgumentException("Invalid face context");
        }
        try {
            FaceSDKHandler.releaseFace(face);
        } catch (FaceException error) {
            error.printStackTrace();
        }
    }

    @Override
    public int compareFeatures(byte[] probe, byte[] candidate) {
        try {
            // Runs without the lock; the SDK score is truncated to int, and an error yields 0.
            return (int) FaceSDKHandler.compare(probe, candidate);
        } catch (FaceException error) {
            error.printStackTrace();
            return 0;
        }
    }

    @Override
    public void release() {
        // Frees every cached face, clears all maps and resets group ids, then releases the group
        // and the SDK; init is needed again before further use.
        int faceCount = faces.size();
        for (int index = 0; index < faceCount; ++index) {
            Face face = faces.valueAt(index);
            try {
                FaceSDKHandler.releaseFace(face);
            } catch (FaceException error) {
                error.printStackTrace();
            }
        }
        faces.clear();
        lastUsedTimes.clear();
        faceImages.clear();
        faceHandles.clear();
        idsByKey.clear();
        keysById.clear();
        groupIdGenerator.set(0);
        if (faceGroup != null) {
            try {
                FaceSDKHandler.releaseFaceGroup(faceGroup);
            } catch (FaceException error) {
                error.printStackTrace();
            }
            faceGroup = null;
        }
        FaceSDKHandler.release();
    }

    @Override
    public FaceMatchResult[] identify(byte[] feature, int threshold, int timeoutSeconds) {
        // acquired records whether the permit was taken, so the finally block releases it only
        // when held, including after an interruption.
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;
            try {
                FaceCompareResult result = FaceSDKHandler.identifyFromFaceGroup(feature, faceGroup);
                if (result == null) {
                    return null;
                }
                // The score is scaled to 0-100 for the threshold: 0.83 becomes 83, which passes a
                // threshold of 80 and fails one of 90.
                int score = (int) (result.score * 100);
                if (score < threshold) {
                    return null;
                }
                String name = keysById.get(result.idx);
                if (TextUtils.isEmpty(name)) {
                    return null;
                }
                // At most one match is returned; null covers no result, a score below threshold,
                // an id with no key, an SDK error and an interruption.
                FaceMatchResult match = new FaceMatchResult();
                match.setFaceId(name);
                match.setScore(score);
                return new FaceMatchResult[]{match};
            } catch (FaceException error) {
                error.printStackTrace();
            }
        } catch (InterruptedException error) {
            error.printStackTrace();
        } finally {
            if (acquired) {
                lock.release();
            }
        }
        return null;
    }

    /**
     * Re-enrolling an existing key reuses its id and removes the old feature first, so each key
     * holds one feature. A new key takes the next id, starting at 1. The key maps drop the key with
     * its old feature and hold it again only when the insert succeeds.
     */
    @Override
    public boolean enrollFeature(String key, byte[] feature) {
        boolean success = false;
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;
            Long groupId = idsByKey.get(key);
            if (groupId == null) {
                groupId = this.groupIdGenerator.incrementAndGet();
            } else {
                try {
                    // If removal throws, the maps keep the key and the insert still runs under the
                    // same id.
                    FaceSDKHandler.removeFaceGroup(groupId, faceGroup);
                    idsByKey.remove(key);
                    keysById.remove(groupId);
                } catch (FaceException error) {
                    error.printStackTrace();
                }
            }
            try {
                success = FaceSDKHandler.insertFaceGroup(feature, groupId, faceGroup);
                if (success) {
                    idsByKey.put(key, groupId);
                    keysById.put(groupId, key);
                }
            } catch (FaceException error) {
                error.printStackTrace();
            }
        } catch (InterruptedException error) {
            error.printStackTrace();
        } finally {
            if (acquired) {
                lock.release();
            }
        }
        return success;
    }

    @Override
    public boolean removeFeature(String key) {
        boolean success = false;
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;
            // An unknown key returns false without calling the SDK.
            Long groupId = idsByKey.get(key);
            if (groupId == null) {
                return false;
            }
            try {
                success = FaceSDKHandler.removeFaceGroup(groupId, faceGroup);
                // The maps change only when the SDK reports the removal as successful.
                if (success) {
                    idsByKey.remove(key);
                    keysById.remove(groupId);
                }
            } catch (FaceException error) {
                error.printStackTrace();
            }
        } catch (InterruptedException error) {
            error.printStackTrace();
        } finally {
            if (acquired) {
                lock.release();
            }
        }
        return success;
    }

    @Override
    public boolean clearFeatures() {
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;
            try {
                // Returns the SDK's own result when the reset call completes.
                return FaceSDKHandler.resetFaceGroup(faceGroup);
            } catch (FaceException error) {
                error.printStackTrace();
            } finally {
                // Runs whether the reset succeeds, fails or throws, so the key maps and the id
                // counter always start over.
                idsByKey.clear();
                keysById.clear();
                groupIdGenerator.set(0);
            }
        } catch (InterruptedException error) {
            error.printStackTrace();
        } finally {
            if (acquired) {
                lock.release();
            }
        }
        // Reached only after an exception; the result then reflects just whether a group exists.
        return faceGroup != null;
    }

    @Override
    public int getFeatureCount() {
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;
            try {
                // The count is whatever the SDK reports; an SDK error or an interruption yields 0.
                return FaceSDKHandler.getFaceGroupCount(faceGroup);
            } catch (FaceException error) {
                error.printStackTrace();
            }
        } catch (InterruptedException error) {
            error.printStackTrace();
        } finally {
            if (acquired) {
                lock.release();
            }
        }
        return 0;
    }
}
