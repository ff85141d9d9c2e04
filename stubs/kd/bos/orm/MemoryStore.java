// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * 内存中的数据：每个实体按主键存一份拷贝，读出的也是拷贝。
 */
public class MemoryStore {

    /**
     * Data sits only in static maps of this JVM and is gone when it stops; nothing is written to a
     * database, as the host would do.
     */
    private static final Map<String, Map<String, DynamicObject>> DATA = new LinkedHashMap<>();

    /**
     * Only UPDATE table SET column = ?, ... WHERE column = ? matches; other SQL, which a database
     * would run, makes update throw IllegalArgumentException.
     */
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*UPDATE\\s+(\\w+)\\s+SET\\s+(.+?)\\s+WHERE\\s+\\w+\\s*=\\s*\\?\\s*");

    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject obj = table(entity).get(norm(pk));
        if (obj == null && "bos_entityobject".equals(entity) && pk != null && EntityMetadataCache.exists(pk.toString())) {
            // 宿主的实体列表：有元数据的实体都在其中，主键是实体标识
            DynamicObject entityObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            entityObject.set("id", pk.toString());
            entityObject.set("number", pk.toString());
            entityObject.set("name", pk.toString());
            return entityObject;
        }
        return obj == null ? null : obj.copy();
    }

    public static synchronized void save(DynamicObject obj) {
        assignId(obj);
        for (String entry : ((MainEntityType) obj.getDynamicObjectType()).getEntries().keySet()) {
            obj.getDynamicObjectCollection(entry).forEach(MemoryStore::assignId);
        }
        table(obj.getDynamicObjectType().getName()).put(norm(obj.getPkValue()), obj.copy());
    }

    /**
     * 按条件选出 {表头拷贝, paths 的值}：条件或 paths 提到分录时，每个符合的分录行一条，否则每个表头一条。
     */
    public static synchronized List<Object[]> select(String entity, QFilter[] filters, List<String> paths) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                all.addAll(filter.properties());
            }
        }
        String entryKey = null;
        for (String path : all) {
            String first = path.split("\\.")[0];
            if (entryKey == null && type.getEntries().containsKey(first)) {
                entryKey = first;
            }
        }
        List<Object[]> pairs = new ArrayList<>();
        for (DynamicObject head : table(entity).values()) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entryKey == null) {
                rows.add(null);
            } else {
                rows.addAll(head.getDynamicObjectCollection(entryKey));
            }
            for (DynamicObject row : rows) {
                Function<String, Object> values = resolver(head, row, entryKey);
                boolean hit = true;
                if (filters != null) {
                    for (QFilter filter : filters) {
                        hit &= filter.matches(values);
                    }
                }
                if (hit) {
                    Map<String, Object> selected = new LinkedHashMap<>();
                    for (String path : paths) {
                        selected.put(path, values.apply(path));
                    }
                    pairs.add(new Object[]{head.copy(), selected});
                }
            }
        }
        return pairs;
    }

    /** 执行 UPDATE &lt;表&gt; SET &lt;列&gt;=?[, ...] WHERE &lt;主键列&gt; = ?，参数按顺序绑定。 */
    public static synchronized int update(String sql, Object[] params) {
        Matcher matcher = UPDATE.matcher(sql);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(sql);
        }
        String table = matcher.group(1);
        String[] sets = matcher.group(2).split(",");
        // The last parameter is compared with each row's id, whatever column the WHERE clause
        // names, where a database would test that column.
        Object pk = norm(params[params.length - 1]);
        int count = 0;
        for (MainEntityType type : EntityMetadataCache.loaded()) {
            for (Map.Entry<String, EntityType> level : type.getAllEntities().entrySet()) {
                if (!table.equalsIgnoreCase(level.getValue().getTable())) {
                    continue;
                }
                for (DynamicObject head : table(type.getName()).values()) {
                    List<DynamicObject> targets = new ArrayList<>();
                    if (level.getValue() == type) {
                        targets.add(head);
                    } else {
                        targets.addAll(head.getDynamicObjectCollection(level.getKey()));
                    }
                    for (DynamicObject target : targets) {
                        if (pk.equals(norm(target.getPkValue()))) {
                            for (int i = 0; i < sets.length; i++) {
                                // A SET column must equal f plus a field key, ignoring case, or
                                // update throws; a database would take the column name as it is.
                                target.set(fieldKey(level.getValue(), sets[i].split("=")[0].trim()), params[i]);
                            }
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /** 比较用的值：数字按数值，布尔为 "1"/"0"，数据包取主键，其他取字符串。 */
    public static String norm(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        String text = value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
        if (text != null && text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text).stripTrailingZeros().toPlainString();
        }
        return text;
    }

    private static Function<String, Object> resolver(DynamicObject head, DynamicObject row, String entryKey) {
        return path -> {
            if (entryKey != null && path.startsWith(entryKey + ".")) {
                return row == null ? null : pathValue(row, path.substring(entryKey.length() + 1));
            }
            return pathValue(head, path);
        };
    }

    /** 路径的值；不带下级的基础资料字段取主键，空引用为 0。 */
    private static Object pathValue(DynamicObject obj, String path) {
        int dot = path.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? obj : (DynamicObject) obj.get(path.substring(0, dot));
        String last = path.substring(dot + 1);
        if (owner == null) {
            return null;
        }
        if (owner.property(last) instanceof BasedataProp) {
            Object pk = owner.getRaw(last);
            return pk == null ? Long.valueOf(0L) : pk;
        }
        return owner.get(last);
    }

    private static void assignId(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "0".equals(norm(pk))) {
            obj.set("id", DB.genGlobalLongId());
        }
    }

    private static String fieldKey(EntityType type, String column) {
        for (String key : type.getFields().keySet()) {
            if (("f" + key).equalsIgnoreCase(column)) {
                return key;
            }
        }
        throw new IllegalArgumentException(column);
    }

    private static Map<String, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }
}
