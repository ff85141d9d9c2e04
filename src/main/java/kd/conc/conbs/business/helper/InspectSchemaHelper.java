package kd.conc.conbs.business.helper;

public class InspectSchemaHelper {

    public static Object match(String entity, long billId) {
        throw new UnsupportedOperationException("issue 3");
    }
}
