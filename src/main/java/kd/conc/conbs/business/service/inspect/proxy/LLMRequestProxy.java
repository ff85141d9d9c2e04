package kd.conc.conbs.business.service.inspect.proxy;

public class LLMRequestProxy {

    public static void ack(String requestId) {
        throw new UnsupportedOperationException("issue 3");
    }
}
