package facesdk.face.types;

/**
 * Best match of FaceNative.identifyFromFaceGroup: the group index that matched and its score
 * from 0 to 1.
 */
public class FaceCompareResult {
    public long idx;
    public float score;

    public FaceCompareResult(long idx, float score) {
        this.idx = idx;
        this.score = score;
    }
}
