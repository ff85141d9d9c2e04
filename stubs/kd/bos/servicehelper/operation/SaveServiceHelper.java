// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    /** 新对象及新分录行取 DB.genGlobalLongId() 为主键，已有的主键不变；存一份拷贝。 */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj);
        }
        return objs;
    }
}
