package facesdk.face;

public class FaceException extends Exception {
    public FaceException(String message) {
        super(message);
    }
}
