/*
 * Loads six model files from the Android asset store into byte arrays and bundles them in one
 * object for FaceNative.init. initModels reads every asset through readModel, then returns null if
 * any one could not be read, so callers get either a complete set or nothing. readModel drains
 * each asset stream to its end and closes it on every path.
 */
package facesdk.face;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FaceModels {
    private static final String DEBUG_TAG = "FaceModels";
    private byte[] detectModel;
    private byte[] poseModel;
    private byte[] blurModel;
    private byte[] featureModel;
    private byte[] livenessModel;
    private byte[] ageGenderModel;

    public FaceModels(
            byte[] detectModel,
            byte[] poseModel,
            byte[] blurModel,
            byte[] featureModel,
            byte[] livenessModel,
            byte[] ageGenderModel
    ) {
        this.detectModel = detectModel;
        this.poseModel = poseModel;
        this.blurModel = blurModel;
        this.featureModel = featureModel;
        this.livenessModel = livenessModel;
        this.ageGenderModel = ageGenderModel;
    }

    /**
     * All six reads run before the null check, so a missing first asset still costs the reads of
     * the other five; FaceSDKHandler.init turns a null result into false.
     */
    public static FaceModels initModels(Context context,
                                        String detectModelName,
                                        String poseModelName,
                                        String blurModelName,
                                        String featureModelName,
                                        String livenessModelName,
                                        String ageGenderName) {
        AssetManager assetManager = context.getAssets();

        byte[] detectModel = readModel(assetManager, detectModelName);
        byte[] poseModel = readModel(assetManager, poseModelName);
        byte[] blurModel = readModel(assetManager, blurModelName);
        byte[] featureModel = readModel(assetManager, featureModelName);
        byte[] livenessModel = readModel(assetManager, livenessModelName);
        byte[] ageGenderModel = readModel(assetManager, ageGenderName);

        if (detectModel == null || poseModel == null || blurModel == null || featureModel == null || livenessModel == null || ageGenderModel == null) {
            return null;
        }

        return new FaceModels(detectModel, poseModel, blurModel, featureModel, livenessModel, ageGenderModel);
    }

    public static byte[] readModel(AssetManager assetManager, String modelName) {
        InputStream is = null;
        byte[] buffer = null; // 初始化为 null
        try {
            is = assetManager.open(modelName);
            // available() and a single read() may each give less than the whole asset, so it is
            // read to its end.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Each read returns the count of bytes it filled, which can be below 8192, so only the
            // first n bytes of chunk are copied; -1 marks the end of the asset.
            for (int n; (n = is.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            buffer = out.toByteArray();
        } catch (IOException e) {
            return null; // 出现异常时也返回 null
        } finally {
            // Runs even after the catch has returned null; a close failure is only logged, and a
            // fully read buffer is still returned.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(DEBUG_TAG, "readModels error");
                }
            }
        }
        return buffer;
    }
}
