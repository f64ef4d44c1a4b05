/*
 * Unchecked, message-only exception that FaceSDKHandler throws when an argument fails a check.
 */
package facesdk.face;

public class FaceException extends RuntimeException {
    public FaceException(String message) {
        super(message);
    }
}
