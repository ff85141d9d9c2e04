/*
 * Sends a prompt to the ai/gai LLM service asynchronously and keeps, in the app cache, everything
 * the callback will need. `send` caches the caller's request info under a new global id and swaps
 * each private value in the prompt for its placeholder. It stores the reverse placeholder map,
 * dispatches `asyncCall`, and then links the returned model task id and the request id in both
 * directions. `ack` uses the `"request_"` link, so it can only run after `send`.
 */
package kd.conc.conbs.business.service.inspect.proxy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;

/**
 * 大模型请求：缓存请求信息、脱敏后异步发送，回调时由 ack 结束请求
 */
public class LLMRequestProxy {

    private static final Log logger = LogFactory.getLog(LLMRequestProxy.class);

    /**
     * @param requestInfo 回调处理所需的请求信息，发送前以请求ID缓存
     * @param privacyInfo 隐私值 -> 占位
     */
    public static void send(Map<String, Object> requestInfo, String prompt, Map<String, String> privacyInfo, String callBackService) {
        String requestId = String.valueOf(DB.genGlobalLongId());
        MsconAppCacheHelper.put(requestId, requestInfo);
        // 隐私值替换为占位，缓存 占位 -> 隐私值 供回调还原
        Map<String, String> reversePrivacyInfo = new HashMap<>();
        if (privacyInfo != null) {
            for (Map.Entry<String, String> entry : privacyInfo.entrySet()) {
                // Each entry is applied to the prompt as already rewritten by earlier entries, in
                // the map's iteration order.
                prompt = prompt.replace(entry.getKey(), entry.getValue());
                // If two private values share one placeholder, the later entry overwrites the
                // earlier one here.
                reversePrivacyInfo.put(entry.getValue(), entry.getKey());
            }
        }
        // Stored even when `privacyInfo` is null, as an empty map, so the callback always finds a
        // map under this key.
        MsconAppCacheHelper.put("privacy_" + requestId, reversePrivacyInfo);
        String gptTaskId = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiLLMService", "asyncCall", prompt, callBackService);
        // The callback knows only the model task id. This entry leads it back to the request id,
        // and the `"request_"` entry lets `ack` find the task id again.
        MsconAppCacheHelper.put(gptTaskId, requestId);
        MsconAppCacheHelper.put("request_" + requestId, gptTaskId);
        logger.info("大模型请求已发送，requestId：" + requestId + "，gptTaskId：" + gptTaskId);
    }

    /**
     * 结束请求：同一模型任务再次回调时查不到请求ID
     */
    public static void ack(String requestId) {
        // The task id must be read before the next line deletes its `"request_"` key. Only these
        // two link entries are removed; the request info and the privacy map remain in the cache.
        MsconAppCacheHelper.remove(MsconAppCacheHelper.get("request_" + requestId, String.class));
        MsconAppCacheHelper.remove("request_" + requestId);
    }
}
