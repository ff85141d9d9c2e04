// Stand-in for the "ai"/"gai" application of the host: keeps what it is asked; there is no model here.
package kd.ai.gai.service;

/**
 * 用户的隐私协议签署：宿主记下签署之前为 false。
 */
public class GaiPrivacyService {

    private volatile boolean agree;

    public Boolean isUserAgree() {
        return agree;
    }

    public void setUserAgree(boolean agree) {
        this.agree = agree;
    }
}
