// Stand-in for the "ai"/"gai" application of the host: keeps what it is asked; there is no model here.
package kd.ai.gai.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.Uuid8;

/**
 * 记下请求的服务：每个请求得到新的任务ID，宿主和测试可读出所有请求。
 */
public abstract class GaiRequestKeeper {

    private final List<Map<String, Object>> requests = new ArrayList<>();

    protected synchronized String keep(String prefix, Map<String, Object> request) {
        String taskId = prefix + Uuid8.generateShortUuid();
        request.put("taskId", taskId);
        requests.add(request);
        return taskId;
    }

    public synchronized List<Map<String, Object>> getRequests() {
        return new ArrayList<>(requests);
    }
}
