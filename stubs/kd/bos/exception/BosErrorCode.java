// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error");
}
