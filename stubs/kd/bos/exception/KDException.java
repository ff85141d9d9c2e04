// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }

    public KDException(String message) {
        super(message);
    }
}
