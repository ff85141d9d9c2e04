// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.db.tx;

/**
 * 事务句柄：内存存储没有回滚。
 */
public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
