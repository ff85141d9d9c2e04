package kd.conc.conbs.business.service.inspect.executor;

import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.LLMInspectParam;

public class LLMSearchInspectItemExecutor {

    public Result inspect(LLMInspectItem item, LLMInspectParam param) {
        throw new UnsupportedOperationException("issue 3");
    }
}
