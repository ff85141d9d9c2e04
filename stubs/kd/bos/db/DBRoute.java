// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
