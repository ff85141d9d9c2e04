// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.db.tx;

/**
 * 事务句柄：内存存储没有回滚，只记下回滚标记。
 */
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
