/*
 * Guards each FaceNative call with argument checks and otherwise passes results straight through.
 * Null or malformed arguments raise the unchecked FaceException before native code is reached,
 * except in init, which logs and returns false for null models, and in release and
 * createFaceGroup, which check nothing. The methods cover model setup, detection, per-face
 * queries, feature comparison and FaceGroup management, every group method beyond creation
 * requiring a non-null group.
 */
package facesdk.face;

import android.graphics.Bitmap;
import android.util.Log;

import facesdk.face.types.FaceAgeGender;
import facesdk.face.types.FaceCompareResult;
import facesdk.face.types.FacePose;

import lombok.SneakyThrows;

public class FaceSDKHandler {
    private static final String DEBUG_TAG = "FaceSDKHandler";
    public static boolean init(FaceModels models) {
        if(models == null) {
            Log.e(DEBUG_TAG, "models is null");
            return false;
        }
        return FaceNative.init(models);
    }

    /**
     * Passes straight through; no state is kept on the Java side.
     */
    public static boolean release() {
        return FaceNative.release();
    }

    @SneakyThrows
    public static void releaseFace(Face face) {
        if (face == null) {
            throw new FaceException("face is null");
        }
        FaceNative.releaseFace(face);
    }

    /**
     * An empty array is rejected like null; the elements themselves are not null-checked as
     * releaseFace does, so each goes to the native call as it is.
     */
    @SneakyThrows
    public static void releaseAllFace(Face[] faces) {
        if (faces == null || faces.length == 0) {
            throw new FaceException("faces is null");
        }
        for (Face face : faces) {
            FaceNative.releaseFace(face);
        }
    }

    @SneakyThrows
    public static Face[] detectFromBitmap(Bitmap bitmap, int maxFaceSize) {
        if (bitmap == null) {
            throw new FaceException("bitmap is null");
        }

        return FaceNative.detectFromBitmap(bitmap, maxFaceSize);
    }

    /**
     * Checks run in order: non-null data, even width and height, then length exactly
     * width*height/2*3; e.g. 640x480 needs 307200/2*3 = 460800 bytes. Even sizes keep width*height
     * divisible by 2. All three failures share the message "data invalid", and a 0x0 frame with an
     * empty array passes every check.
     */
    @SneakyThrows
    public static Face[] detectFromNV21(byte[] data, int width, int height, int maxFaceSize) {
        if (data == null) {
            throw new FaceException("data invalid");
        }

        // 检查 width 和 height 是否满足宽度和高度都是偶数
        if ((width & 1) != 0 || (height & 1) != 0) {
            throw new FaceException("data invalid");
        }

        // NV21 数据长度应为 width * height 的 1.5 倍
        if (data.length != width * height/2 * 3) {
            throw new FaceException("data invalid");
        }

        return FaceNative.detectFromNV21(data, width, height, maxFaceSize);
    }

    @SneakyThrows
    public static float getBlurAttribute(Face face) {
        if (face == null) {
            throw new FaceException("face is null");
        }
        return FaceNative.getBlurAttribute(face);
    }

    @SneakyThrows
    public static FacePose getPoseAttribute(Face face) {
        if (face == null) {
            throw new FaceException("face is null");
        }
        return FaceNative.getPoseAttribute(face);
    }

    @SneakyThrows
    public static FaceAgeGender getAgeGenderAttribute(Face face) {
        if (face == null) {
            throw new FaceException("face is null");
        }
        return FaceNative.getAgeGenderAttribute(face);
    }

    @SneakyThrows
    public static byte[] extract(Face face) {
        if (face == null) {
            throw new FaceException("face is null");
        }
        return FaceNative.extract(face);
    }

    @SneakyThrows
    public static float getLiveness(Face face) {
        if (face == null) {
            throw new FaceException("face is null");
        }
        return FaceNative.getLiveness(face);
    }

    @SneakyThrows
    public static float compare(byte[] first, byte[] second) {
        if (first == null || second == null) {
            throw new FaceException("feature is null");
        }
        return FaceNative.compare(first, second);
    }

    @SneakyThrows
    public static FaceCompareResult identifyFromFaceGroup(byte[] target, FaceGroup faceGroup) {
        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        if (target == null) {
            throw new FaceException("target feature is null");
        }

        return FaceNative.identifyFromFaceGroup(target, faceGroup);
    }

    /**
     * No checks; whatever the native call returns, including null, is handed back.
     */
    public static FaceGroup createFaceGroup() {
        return FaceNative.createFaceGroup();
    }

    @SneakyThrows
    public static boolean insertFaceGroup(byte[] feature, long index, FaceGroup faceGroup) {
        if (feature == null) {
            throw new FaceException("feature is null");
        }

        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        return FaceNative.insertFaceGroup(feature, index, faceGroup);
    }

    @SneakyThrows
    public static boolean removeFaceGroup(long index, FaceGroup faceGroup) {
        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        return FaceNative.removeFaceGroup(index, faceGroup);
    }

    @SneakyThrows
    public static int getFaceGroupCount(FaceGroup faceGroup) {
        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        return FaceNative.getFaceGroupCount(faceGroup);
    }

    @SneakyThrows
    public static boolean resetFaceGroup(FaceGroup faceGroup) {
        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        // Delegates to the native method named resetFaceFaceGroup.
        return FaceNative.resetFaceFaceGroup(faceGroup);
    }

    @SneakyThrows
    public static boolean releaseFaceGroup(FaceGroup faceGroup) {
        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        return FaceNative.releaseFaceGroup(faceGroup);
    }
}
