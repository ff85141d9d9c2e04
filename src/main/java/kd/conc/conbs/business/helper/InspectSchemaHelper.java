/*
 * Looks up the enabled review scheme configured for an entity and returns its primary key, or null
 * when there is none.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 智能审查方案匹配
 */
public class InspectSchemaHelper {

    /**
     * @return 单据实体的第一个启用的审查方案主键，没有时为 null
     */
    public static Object match(String entity, long billId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("mscon_inspectscheme", "id",
                new QFilter[]{new QFilter("entity", "=", entity), new QFilter("enable", "=", Boolean.TRUE)});
        // Only the id column is queried; queryOne yields one row even if several enabled schemes
        // exist.
        return scheme == null ? null : scheme.get("id");
    }
}
