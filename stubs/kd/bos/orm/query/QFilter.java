// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.MemoryStore;

/**
 * 过滤条件：支持 "=" 和 "in"，and 追加的条件同时成立。
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** 本条件及 and 的条件涉及的字段路径。 */
    public List<String> properties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (QFilter filter : ands) {
            all.addAll(filter.properties());
        }
        return all;
    }

    public boolean matches(Function<String, Object> values) {
        Object actual = MemoryStore.norm(values.apply(property));
        // Any operator other than "in" is tested here as plain equality, unlike the platform's
        // QFilter, which also supports comparisons such as ">" and "like".
        Collection<?> expected = "in".equalsIgnoreCase(cp)
                ? (value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value))
                : Arrays.asList(value);
        boolean hit = false;
        for (Object one : expected) {
            hit |= actual != null && actual.equals(MemoryStore.norm(one));
        }
        for (QFilter filter : ands) {
            hit &= filter.matches(values);
        }
        return hit;
    }
}
