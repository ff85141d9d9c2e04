// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.SqlParameter;
import kd.bos.orm.MemoryStore;

public class DB {

    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genGlobalLongId() {
        return ID.incrementAndGet();
    }

    public static int update(DBRoute route, String sql, SqlParameter[] params) {
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i].getValue();
        }
        return MemoryStore.update(sql, values);
    }
}
