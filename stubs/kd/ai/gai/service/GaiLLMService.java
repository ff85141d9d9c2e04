// Stand-in for the "ai"/"gai" application of the host: keeps what it is asked; there is no model here.
package kd.ai.gai.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.Uuid8;

/**
 * 异步大模型服务：记下请求 {taskId, prompt, callBackService} 并返回新的模型任务ID；
 * 应答由宿主或测试调用回调服务的 callBack 给出。
 */
public class GaiLLMService {

    private final List<Map<String, Object>> requests = new ArrayList<>();

    public synchronized String asyncCall(String prompt, String callBackService) {
        Map<String, Object> request = new HashMap<>();
        String taskId = "llm_" + Uuid8.generateShortUuid();
        request.put("taskId", taskId);
        request.put("prompt", prompt);
        request.put("callBackService", callBackService);
        requests.add(request);
        return taskId;
    }

    public synchronized List<Map<String, Object>> getRequests() {
        return new ArrayList<>(requests);
    }
}
