/*
 * Holds a long handle in a private field with no accessor; the group natives receive the whole
 * object.
 */
package facesdk.face;

public class FaceGroup {
    private long faceGroupHandle = 0;

    public FaceGroup(long faceGroupHandle) {
        this.faceGroupHandle = faceGroupHandle;

    }
}
