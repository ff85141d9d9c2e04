// Stand-in for the "ai"/"gai" application of the host: keeps what it is asked; there is no model here.
package kd.ai.gai.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 异步大模型服务：记下请求 {taskId, prompt, callBackService} 并返回新的模型任务ID；
 * 应答由宿主或测试调用回调服务的 callBack 给出。
 */
public class GaiLLMService extends GaiRequestKeeper {

    public String asyncCall(String prompt, String callBackService) {
        Map<String, Object> request = new HashMap<>();
        request.put("prompt", prompt);
        request.put("callBackService", callBackService);
        return keep("llm_", request);
    }
}
