package facesdk.face.types;

/**
 * Head pose angles of a face in degrees, filled by FaceNative.getPoseAttribute.
 */
public class FacePose {
    public float yaw;
    public float pitch;
    public float roll;

    public FacePose(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }
}
