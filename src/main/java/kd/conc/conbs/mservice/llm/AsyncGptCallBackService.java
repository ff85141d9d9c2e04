/*
 * Takes an asynchronous model response, maps the taskId in its data to a request id held in the
 * app cache, and passes both to the implementing class. The one-argument default method is the
 * entry point. It acknowledges the request through LLMRequestProxy before it calls the
 * two-argument callBack, so implementations only receive responses whose request id was found.
 */
package kd.conc.conbs.mservice.llm;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.service.inspect.proxy.LLMRequestProxy;

public interface AsyncGptCallBackService {

    Log logger = LogFactory.getLog(AsyncGptCallBackService.class);

    /**
     * Implemented per business case. The default method below calls it only with a non-empty
     * requestId, and only after that request has been acknowledged.
     */
    void callBack(Map<String, Object> inspectCallBackInfo, String requestId);

    /**
     * 发起子任务智能问询，异步回调地址，需要根据业务情况进行实现
     * @param inspectCallBackInfo 回调数据
     *
     {
     "data": {
     "taskId": "",
     "llmValue": ""
     },
     "status": true,
     "errMsg": null
     }
     */
    default void callBack(Map<String, Object> inspectCallBackInfo) {
        logger.info("llm-response:" + SerializationUtils.toJsonString(inspectCallBackInfo));
        if (inspectCallBackInfo != null) {
            // 解析回调中的taskId
            Map<String, Object> data = (Map<String, Object>) inspectCallBackInfo.get("data");
            if (data != null) {
                String gptTaskId = (String) data.get("taskId");
                if (StringUtils.isNotEmpty(gptTaskId)) {
                    // 先尝试从缓存取requestId，取不到重试处理
                    String requestId = MsconAppCacheHelper.get(gptTaskId, String.class);
                    // The cache entry may not exist yet when the response arrives, so the code
                    // pauses 2000 ms and looks it up once more. An interrupted sleep is only
                    // logged, and the request id then stays empty.
                    if (StringUtils.isEmpty(requestId)) {
                        try {
                            // 重试前休息2s，重试一次
                            Thread.sleep(2000);
                            requestId = MsconAppCacheHelper.get(gptTaskId, String.class);
                        } catch (Exception e) {
                            logger.info("获取requestId失败", e);
                        }
                    }
                    // If there is still no id after the retry, the response is dropped with no
                    // acknowledgement and no further log.
                    if (StringUtils.isNotEmpty(requestId)) {
                        // 回调执行成功
                        LLMRequestProxy.ack(requestId);
                        // 设置回调结果集数据
                        callBack(inspectCallBackInfo, requestId);
                    }
                }
            } else {
                logger.info("大模型响应异常");
            }
        } else {
            logger.info("大模型响应异常");
        }
    }
}
