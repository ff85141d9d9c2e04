/*
 * Carries a status string taken from `InspectStatus`, an optional message, and a small keyed value
 * map. Callers normally build it with `success()` or `error(msg)` and then attach values with
 * chained `put` calls.
 */
package kd.conc.conbs.common.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.conc.conbs.common.pojo.inspect.InspectStatus;

/**
 * 处理结果：状态、消息及按键存放的值
 */
public class Result {

    private String status;

    private String msg;

    /**
     * Never null; `get` returns null for a key that was never put.
     */
    private final Map<String, Object> values = new HashMap<>(4);

    public static Result success() {
        Result result = new Result();
        result.status = InspectStatus.SUCCESS.getStatus();
        return result;
    }

    public static Result error(String msg) {
        Result result = new Result();
        result.status = InspectStatus.ERROR.getStatus();
        result.msg = msg;
        return result;
    }

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Returns this so calls can chain, e.g. `Result.success().put("data", billNo)`. Putting the
     * same key twice keeps the last value.
     */
    public Result put(String key, Object value) {
        values.put(key, value);
        return this;
    }
}
