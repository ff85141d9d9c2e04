// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
