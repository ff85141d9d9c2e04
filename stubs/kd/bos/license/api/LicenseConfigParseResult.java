// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.license.api;

public class LicenseConfigParseResult {

    private final Boolean success;
    private final String msg;

    public LicenseConfigParseResult(Boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
