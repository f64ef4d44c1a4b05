/*
 * Declares the native entry points behind FaceSDKHandler: model setup and teardown, face detection
 * from a Bitmap or an NV21 buffer, per-face blur, pose, age/gender, liveness and feature calls,
 * feature comparison, and calls over a FaceGroup keyed by long indexes. No argument checks happen
 * on this side; FaceSDKHandler does them.
 */
package facesdk.face;

import android.graphics.Bitmap;

import facesdk.face.types.FaceAgeGender;
import facesdk.face.types.FaceCompareResult;
import facesdk.face.types.FacePose;

public class FaceNative {
    static {
        System.loadLibrary("facesdk-new");
        System.loadLibrary("search");
        System.loadLibrary("implementation");
        System.loadLibrary("facesdk");
    }

    public static native boolean init(FaceModels faceModels);
    public static native boolean release();

    public static native Face[] detectFromBitmap(Bitmap bitmap, int maxFaceSize);
    public static native Face[] detectFromNV21(byte[] imageBuffer, int width, int height, int maxFaceSize);

    public static native float getBlurAttribute(Face face);
    public static native FacePose getPoseAttribute(Face face);
    public static native FaceAgeGender getAgeGenderAttribute(Face face);

    public static native float getLiveness(Face face);

    public static native byte[] extract(Face face);
    public static native float compare(byte[] first, byte[] second);

    public static native FaceCompareResult identifyFromFaceGroup(byte[] target, FaceGroup faceGroup);
    public static native void releaseFace(Face face);
    public static native FaceGroup createFaceGroup();
    public static native boolean insertFaceGroup(byte[] feature, long index, FaceGroup faceGroup);
    public static native boolean removeFaceGroup(long index, FaceGroup faceGroup);
    public static native int getFaceGroupCount(FaceGroup faceGroup);
    public static native boolean resetFaceFaceGroup(FaceGroup faceGroup);
    public static native boolean releaseFaceGroup(FaceGroup faceGroup);
}
