// Stand-in for the "ai"/"gai" application of the host: keeps what it is asked; there is no model here.
package kd.ai.gai.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 智能提取服务：记下提取请求并返回新的任务ID；结果由宿主或测试通过回调服务给出。
 */
public class GaiExtractService extends GaiRequestKeeper {

    public String submitExtractTask(String url, List<?> extractItems, Integer confidence,
                                    String contractType, String callBackService) {
        Map<String, Object> request = new HashMap<>();
        request.put("url", url);
        request.put("extractItems", extractItems);
        request.put("confidence", confidence);
        request.put("contractType", contractType);
        request.put("callBackService", callBackService);
        return keep("ext_", request);
    }
}
