// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
