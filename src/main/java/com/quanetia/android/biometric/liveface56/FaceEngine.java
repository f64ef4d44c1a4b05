/*
 * Wraps a native face SDK in two parts that share no state. Detection caches each detected Face
 * under a generated long id, and callers query rect, pose, liveness, attributes and features by
 * that id. A single face group stores features under string names and matches a probe feature
 * against them. Each detection rebuilds the slot-to-id table, so getFaceId(index) refers to the
 * latest frame. Faces never touched through getFaceId or an id lookup are freed at the next
 * detection, and touched ones are freed once unused for over STALE_MILLIS. faceLock guards the
 * face cache and groupLock guards the group, and init must succeed first because it loads the
 * models and creates the group.
 */
package com.quanetia.android.biometric.liveface56;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.ArrayMap;

import facesdk.face.Face;
import facesdk.face.FaceException;
import facesdk.face.FaceGroup;
import facesdk.face.FaceModels;
import facesdk.face.FaceSDKHandler;
import facesdk.face.types.FaceCompareResult;
import facesdk.face.types.FacePose;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

final class FaceEngine implements LiveFaceApi {
    /**
     * Detected faces by generated id. Every Face removed from here is handed to
     * FaceSDKHandler.releaseFace, and after cacheFaces it holds at most MAX_FACE_COUNT entries.
     */
    private ArrayMap<Long, Face> faces = new ArrayMap<>();
    /**
     * Face id to the wall-clock millis of its last access. An entry here is what lets a face from
     * the previous detection survive the next releaseStaleFaces.
     */
    private ArrayMap<Long, Long> lastUsedTimes = new ArrayMap<>();
    /**
     * Index in the latest detection result to face id, or NO_ID where the SDK returned a null
     * slot. It is cleared or rebuilt on every detection that follows a non-empty one.
     */
    private ArrayMap<Integer, Long> slotToFaceId = new ArrayMap<>();
    /**
     * Seeded with the construction time, so the first id handed out is that time plus one.
     */
    private AtomicLong idCounter = new AtomicLong();

    /**
     * idToName and nameToId form a two-way map between enrolled names and face-group ids. Both are
     * changed together and only under groupLock.
     */
    private ArrayMap<Long, String> idToName = new ArrayMap<>();
    private ArrayMap<String, Long> nameToId = new ArrayMap<>();
    /**
     * Face-group ids for new names count up from 1 after init, clearFeatures or release.
     */
    private AtomicLong groupIdCounter = new AtomicLong();

    /**
     * Single-permit semaphores used as mutexes. Every method tracks whether acquire succeeded, so
     * an interrupted acquire never releases a permit it did not take.
     */
    private Semaphore faceLock = new Semaphore(1);
    private Semaphore groupLock = new Semaphore(1);

    private static final long NO_ID = -1;
    private FaceGroup faceGroup;

    public FaceEngine() {
        idCounter.set(System.currentTimeMillis());
    }

    /**
     * Ids stay positive, so they never collide with NO_ID. If incrementing wraps, for example from
     * Long.MAX_VALUE to Long.MIN_VALUE, the counter restarts at the current time, and that value
     * is returned as is.
     */
    private long nextId() {
        if (idCounter.incrementAndGet() <= 0) {
            idCounter.set(System.currentTimeMillis());
        }
        return idCounter.get();
    }

    /**
     * Runs under faceLock after releaseStaleFaces. Each non-null face gets a fresh id and starts
     * with no use time, so it is released at the next detection unless a caller touches it first.
     */
    private void cacheFaces(Face[] faces) {
        slotToFaceId.clear();
        for (int i = 0; i < faces.length; i++) {
            Face face = faces[i];
            if (face == null) {
                slotToFaceId.put(i, NO_ID);
            } else {
                long faceId = nextId();
                this.faces.put(faceId, face);
                slotToFaceId.put(i, faceId);
            }
        }

        // Evicts the oldest faces (ids only grow), together with their use times, until
        // MAX_FACE_COUNT remain.
        while (this.faces.size() > MAX_FACE_COUNT) {
            Long staleFaceId = Collections.min(this.faces.keySet());
            // The use time goes with the face so that no use time outlives the face it belongs to.
            lastUsedTimes.remove(staleFaceId);
            Face staleFace = this.faces.remove(staleFaceId);
            if (staleFace != null) {
                try {
                    FaceSDKHandler.releaseFace(staleFace);
                } catch (FaceException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works in two passes. First, every face from the previous detection that was never touched,
     * or is no longer cached, is released. Then every touched face whose last use lies more than
     * STALE_MILLIS from now is released. For example, a face used at 1000 is kept at 6000, since
     * 5000 is not over 5000, but released at 7000.
     */
    private void releaseStaleFaces() {
        int size = slotToFaceId.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                long faceId = slotToFaceId.valueAt(i);
                if (lastUsedTimes.containsKey(faceId) && faces.containsKey(faceId)) {
                    continue;
                }
                Face staleFace = faces.remove(faceId);
                lastUsedTimes.remove(faceId);
                if (staleFace != null) {
                    try {
                        FaceSDKHandler.releaseFace(staleFace);
                    } catch (FaceException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Clearing here makes getFaceId throw for old indices even when the new detection
            // finds nothing and cacheFaces never runs.
            slotToFaceId.clear();
        }

        if (!lastUsedTimes.isEmpty()) {
            long now = System.currentTimeMillis();
            // Iterates explicitly so that entries can be removed while walking the map.
            Iterator<Map.Entry<Long, Long>> iterator = lastUsedTimes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Long> entry = iterator.next();
                Long lastUsedTime = entry.getValue();
                if (lastUsedTime == null) {
                    continue;
                }
                // Math.abs also treats a use time set ahead of now, as after a clock change, as
                // stale once the gap exceeds the limit.
                if (Math.abs(lastUsedTime - now) > STALE_MILLIS) {
                    long faceId = entry.getKey();
                    iterator.remove();
                    Face face = faces.remove(faceId);
                    try {
                        FaceSDKHandler.releaseFace(face);
                    } catch (FaceException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown or already released id. Callers catch only
     * InterruptedException and FaceException, so the exception reaches their caller, while their
     * finally blocks still return faceLock. Refreshing the use time keeps the face alive across
     * the next detection.
     */
    private Face getFace(long faceId) {
        Face face = faces.get(faceId);
        if (face == null) {
            throw new IllegalArgumentException("Invalid face context");
        }
        lastUsedTimes.put(faceId, System.currentTimeMillis());
        return face;
    }

    private boolean createFaceGroup() {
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
        // All six model assets are read and then passed through LicenseHelper.decode. If any
        // result is null, init returns -1 without calling the SDK.
        byte[] detectModel = LicenseHelper.readAsset(context, "zkliveface.detect.1.0.0.bin");
        byte[] poseModel = LicenseHelper.readAsset(context, "zkliveface.pose.1.0.0.bin");
        byte[] blurModel = LicenseHelper.readAsset(context, "zkliveface.blur.1.0.0.bin");
        byte[] featureModel = LicenseHelper.readAsset(context, "zkliveface.feature.1.0.0.bin");
        byte[] livenessModel = LicenseHelper.readAsset(context, "zkliveface.liveness.1.0.0.bin");
        byte[] ageGenderModel = LicenseHelper.readAsset(context, "zkliveface.age_gender.1.0.0.bin");
        detectModel = LicenseHelper.decode(detectModel);
        poseModel = LicenseHelper.decode(poseModel);
        blurModel = LicenseHelper.decode(blurModel);
        featureModel = LicenseHelper.decode(featureModel);
        livenessModel = LicenseHelper.decode(livenessModel);
        ageGenderModel = LicenseHelper.decode(ageGenderModel);

        if (detectModel != null
                && poseModel != null
                && blurModel != null
                && featureModel != null
                && livenessModel != null
                && ageGenderModel != null) {
            FaceModels faceModels = new FaceModels(detectModel, poseModel, blurModel,
                    featureModel, livenessModel, ageGenderModel);
            // init returns 0 on success and -1 on any failure, including failure to create the
            // face group.
            if (!FaceSDKHandler.init(faceModels)) {
                return -1;
            }

            if (!createFaceGroup()) {
                return -1;
            }
            // A fresh group starts empty, so its ids start again from 1.
            groupIdCounter.set(0);

            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public void setThreshold(int threshold) {
    }

    @Override
    public void setMinFaceSize(int bioAssay, int minFaceSize) {
    }

    @Override
    public int detectFacesFromBytes(byte[] image, int width, int height, int maxFaceSize) {
        // width and height are not used here, since BitmapFactory reads the size from the encoded
        // image. Undecodable bytes give 0 faces, and the bitmap is recycled even if detection
        // throws.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        int count = 0;
        if (bitmap != null) {
            try {
                count = detectFacesFromBitmap(bitmap, maxFaceSize);
            } finally {
                bitmap.recycle();
            }
        }
        return count;
    }

    @Override
    public int detectFacesFromNV21(byte[] image, int width, int height, int maxFaceSize) {
        // Returns the number of result slots, null slots included. On an SDK failure or
        // interruption it returns 0.
        int count = 0;
        boolean acquired = false;
        try {
            faceLock.acquire();
            acquired = true;

            try {
                // Old faces are freed before the new ones are cached. This keeps untouched faces
                // from piling up between frames and clears the previous slot table.
                releaseStaleFaces();

                Face[] faces = FaceSDKHandler.detectFromNV21(image, width, height, maxFaceSize);
                if (faces != null && faces.length > 0) {
                    cacheFaces(faces);
                    // A null slot still counts, so a caller looping over the count can get an
                    // IllegalArgumentException from getFaceId for that index.
                    count = faces.length;
                }
            } catch (FaceException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                faceLock.release();
            }
        }
        return count;
    }

    @Override
    public int detectFacesFromBitmap(Bitmap image, int maxFaceSize) {
        int count = 0;
        boolean acquired = false;
        try {
            faceLock.acquire();
            acquired = true;

            try {
                releaseStaleFaces();

                // The same flow as the NV21 path, with the SDK reading the Bitmap directly.
                Face[] faces = FaceSDKHandler.detectFromBitmap(image, maxFaceSize);
                if (faces != null && faces.length > 0) {
                    cacheFaces(faces);
                    count = faces.length;
                }
            } catch (FaceException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                faceLock.release();
            }
        }
        return count;
    }

    @Override
    public long getFaceId(int index) {
        long faceId = NO_ID;
        boolean acquired = false;
        try {
            faceLock.acquire();
            acquired = true;
            if (index < slotToFaceId.size()) {
                faceId = slotToFaceId.get(index);
                if (faceId == NO_ID) {
                    throw new IllegalArgumentException("The face is null");
                } else {
                    // Touching the face here protects it from release at the next detection, until
                    // STALE_MILLIS passes without another use.
                    lastUsedTimes.put(faceId, System.currentTimeMillis());
                }
            } else {
                throw new IllegalArgumentException("Invalid face index");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Invalid face index");
        } finally {
            if (acquired) {
                faceLock.release();
            }
        }
        return faceId;
    }

    @Override
    public Rect getFaceRect(long faceId) {
        Rect rect = null;
        boolean acquired = false;
        try {
            faceLock.acquire();
            acquired = true;

            Face face = getFace(faceId);
            rect = new Rect(face.left, face.top, face.right, face.bottom);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                faceLock.release();
            }
        }
        return rect;
    }

    @Override
    public float[] getPose(long faceId) {
        float[] fpose = null;
        boolean acquired = false;
        try {
            faceLock.acquire();
            acquired = true;

            Face face = getFace(faceId);
            FacePose pose = null;
            try {
                pose = FaceSDKHandler.getPoseAttribute(face);
            } catch (FaceException e) {
                e.printStackTrace();
            }
            if (pose == null) {
                // Returning from inside the try still runs the finally block, so faceLock is
                // released.
                return null;
            } else {
                // The array order is yaw, pitch, roll.
                fpose = new float[]{pose.yaw, pose.pitch, pose.roll};
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                faceLock.release();
            }
        }
        return fpose;
    }

    @Override
    public int getLiveness(long faceId) {
        int liveness = 0;
        boolean acquired = false;
        try {
            faceLock.acquire();
            acquired = true;

            Face face = getFace(faceId);
            try {
                // The cast truncates toward zero. An SDK failure leaves 0, which callers cannot
                // tell apart from a real score of 0.
                liveness = (int) FaceSDKHandler.getLiveness(face);
            } catch (FaceException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                faceLock.release();
            }
        }

        return liveness;
    }

    @Override
    public int getFaceAttribute(long faceId, int attribute) {
        int attr = 0;
        boolean acquired = false;
        try {
            faceLock.acquire();
            acquired = true;
            Face face = getFace(faceId);
            // An unrecognised attribute code returns 0.
            switch (attribute) {
                case ZKLiveFaceService.ZKFACE_ICAO_FEATURE_ID_AGE:
                    try {
                        // Catching Exception also turns a null result from the SDK, which throws
                        // on .age, into 0.
                        attr = FaceSDKHandler.getAgeGenderAttribute(face).age;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ZKLiveFaceService.ZKFACE_ICAO_FEATURE_ID_GENDER:
                    try {
                        attr = FaceSDKHandler.getAgeGenderAttribute(face).gender;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ZKLiveFaceService.ZKFACE_ICAO_FEATURE_QUALITY: // 100 minus the blur percentage
                    try {
                        // For example, a blur of 0.25 gives 100 - 25 = 75. The cast truncates, so
                        // 0.333 gives 66.
                        attr = (int) (100 - FaceSDKHandler.getBlurAttribute(face) * 100);
                    } catch (FaceException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                faceLock.release();
            }
        }

        return attr;
    }

    @Override
    public byte[] getFaceImage(long faceId) {
        return null;
    }

    @Override
    public byte[] extractFeature(long faceId) {
        byte[] feature = null;
        boolean acquired = false;
        try {
            faceLock.acquire();
            acquired = true;

            Face face = getFace(faceId);
            try {
                // Returns null when the SDK fails to extract.
                feature = FaceSDKHandler.extract(face);
            } catch (FaceException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                faceLock.release();
            }
        }
        return feature;
    }

    @Override
    public void releaseFace(long faceId) {
        boolean acquired = false;
        try {
            faceLock.acquire();
            acquired = true;

            lastUsedTimes.remove(faceId);
            Face face = faces.remove(faceId);
            if (face == null) {
                throw new IllegalArgumentException("Invalid face context");
            }
            try {
                FaceSDKHandler.releaseFace(face);
            } catch (FaceException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                faceLock.release();
            }
        }
    }

    @Override
    public int compareFeatures(byte[] f1, byte[] f2) {
        float score = 0;
        try {
            score = FaceSDKHandler.compare(f1, f2);
        } catch (FaceException e) {
            e.printStackTrace();
        }
        return (int) score;
    }

    @Override
    public void release() {
        int size = faces.size();
        for (int i = 0; i < size; i++) {
            Face face = faces.valueAt(i);
            try {
                FaceSDKHandler.releaseFace(face);
            } catch (FaceException e) {
                e.printStackTrace();
            }
        }
        faces.clear();
        lastUsedTimes.clear();
        slotToFaceId.clear();
        nameToId.clear();
        idToName.clear();
        groupIdCounter.set(0);

        if (faceGroup != null) {
            try {
                FaceSDKHandler.releaseFaceGroup(faceGroup);
            } catch (FaceException e) {
                e.printStackTrace();
            }
            faceGroup = null;
        }

        FaceSDKHandler.release();
    }

    @Override
    public FaceMatchResult[] identify(byte[] feature, int threshold, int bioAssay) {
        FaceMatchResult[] results = null;
        boolean acquired = false;
        try {
            groupLock.acquire();
            acquired = true;

            try {
                FaceCompareResult compareResult = FaceSDKHandler.identifyFromFaceGroup(feature, faceGroup);
                if (compareResult == null) {
                    return null;
                }

                int score = (int) (compareResult.score * 100);
                if (score < threshold) {
                    return null;
                }
                // idx is the group id given at insert, which idToName maps back to the enrolled
                // name.
                long faceId = compareResult.idx;
                String name = idToName.get(faceId);
                if (TextUtils.isEmpty(name)) {
                    return null;
                }
                FaceMatchResult match = new FaceMatchResult();
                match.setFaceId(name);
                match.setScore(score);
                results = new FaceMatchResult[]{match};
            } catch (FaceException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                groupLock.release();
            }
        }
        return results;
    }

    @Override
    public boolean enrollFeature(String name, byte[] features) {
        boolean ret;
        boolean acquired = false;
        try {
            groupLock.acquire();
            acquired = true;
            long faceId;
            Long oldFaceId = nameToId.get(name);
            if (oldFaceId == null) {
                faceId = groupIdCounter.incrementAndGet();
            } else {
                faceId = oldFaceId.longValue();
                try {
                    // If the removal throws, the name maps keep the old entry and the insert below
                    // is still tried under the same id.
                    FaceSDKHandler.removeFaceGroup(faceId, faceGroup);
                    nameToId.remove(name);
                    idToName.remove(faceId);
                } catch (FaceException e) {
                    e.printStackTrace();
                }
            }

            try {
                ret = FaceSDKHandler.insertFaceGroup(features, faceId, faceGroup);
                if (ret) {
                    // The name maps hold the name again only when the insert succeeds.
                    nameToId.put(name, faceId);
                    idToName.put(faceId, name);
                }
            } catch (FaceException e) {
                e.printStackTrace();
                // An SDK exception during insert returns false, and the maps stay as they were
                // after the removal step.
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (acquired) {
                groupLock.release();
            }
        }
        return ret;
    }

    @Override
    public boolean removeFeature(String name) {
        boolean ret = false;
        boolean acquired = false;
        try {
            groupLock.acquire();
            acquired = true;

            Long faceId = nameToId.get(name);
            if (faceId == null) {
                return false;
            }
            try {
                ret = FaceSDKHandler.removeFaceGroup(faceId, faceGroup);
                if (ret) {
                    nameToId.remove(name);
                    idToName.remove(faceId);
                }
            } catch (FaceException e) {
                e.printStackTrace();
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (acquired) {
                groupLock.release();
            }
        }
        return ret;
    }

    @Override
    public boolean clearFeatures() {
        boolean acquired = false;
        try {
            groupLock.acquire();
            acquired = true;

            try {
                // The inner finally clears the name maps and the counter whether the reset returns
                // or throws. On success the SDK result is returned.
                return FaceSDKHandler.resetFaceGroup(faceGroup);
            } catch (FaceException e) {
                e.printStackTrace();
            } finally {
                nameToId.clear();
                idToName.clear();
                groupIdCounter.set(0);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                groupLock.release();
            }
        }
        // Reached after an SDK exception or an interruption. Here the result only reflects whether
        // a group object exists.
        return faceGroup != null;
    }

    @Override
    public int getFeatureCount() {
        boolean acquired = false;
        try {
            groupLock.acquire();
            acquired = true;

            try {
                return FaceSDKHandler.getFaceGroupCount(faceGroup);
            } catch (FaceException e) {
                e.printStackTrace();
                return 0;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (acquired) {
                groupLock.release();
            }
        }
    }
}
