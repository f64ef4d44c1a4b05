/*
 * Pairs a long faceHandle with a rectangle's left, top, right and bottom edges, all held in public
 * mutable fields.
 */
package facesdk.face;

public class Face {
    public long faceHandle = 0;
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Face(long faceHandle, int left, int top, int right, int bottom) {
        this.faceHandle = faceHandle;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
