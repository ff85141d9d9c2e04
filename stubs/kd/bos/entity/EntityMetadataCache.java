// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDException;

/**
 * 元数据：类路径资源 metadata/&lt;实体&gt;.json，形如
 * {"name", "table", "fields": {key: 类型 | {"type", "name", "target", "typeField"}}, "entries": {key: {"table", "fields"}}}。
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        // Types are built from class-path JSON under metadata/ rather than from the host's
        // deployed metadata, and an entity with no such file throws KDException.
        return TYPES.computeIfAbsent(name, n -> {
            JSONObject json = read(n);
            if (json == null) {
                throw new KDException("metadata of entity " + n + " not found");
            }
            MainEntityType type = new MainEntityType(n, json.getString("table"));
            addFields(type, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    JSONObject entry = entries.getJSONObject(key);
                    EntityType entryType = new EntityType(key, entry.getString("table"));
                    addFields(entryType, entry.getJSONObject("fields"));
                    type.getEntries().put(key, entryType);
                }
            }
            return type;
        });
    }

    public static boolean exists(String name) {
        return TYPES.containsKey(name)
                || Thread.currentThread().getContextClassLoader().getResource("metadata/" + name + ".json") != null;
    }

    public static Collection<MainEntityType> loaded() {
        return TYPES.values();
    }

    private static JSONObject read(String name) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                return null;
            }
            byte[] bytes = new byte[8192];
            int n;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((n = in.read(bytes)) > 0) {
                out.write(bytes, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject field = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String kind = spec instanceof JSONObject ? field.getString("type") : String.valueOf(spec);
            String display = field.getString("name") == null ? key : field.getString("name");
            type.getFields().put(key, create(kind, display, field));
        }
    }

    private static IDataEntityProperty create(String kind, String display, JSONObject field) {
        switch (kind) {
            case "multilang":
                return new MuliLangTextProp(display);
            case "integer":
                return new IntegerProp(display);
            case "bigint":
                return new BigIntProp(display);
            case "decimal":
                return new DecimalProp(display);
            case "datetime":
                return new DateTimeProp(display);
            case "basedata":
                return new BasedataProp(display, field.getString("target"));
            case "itemclass":
                return new ItemClassProp(display, field.getString("typeField"));
            default:
                return new FieldProp(display, "boolean".equals(kind));
        }
    }
}
