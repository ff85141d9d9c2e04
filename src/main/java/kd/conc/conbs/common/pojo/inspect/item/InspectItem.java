/*
 * Base inspection item with a numeric id and a string code. `LLMInspectItem` extends it with its
 * LLM fields.
 */
package kd.conc.conbs.common.pojo.inspect.item;

/**
 * 审查项：id 为审查项主键（红线条款为 0），itemId 为审查项编码或红线条款书签
 */
public class InspectItem {

    /**
     * A `Long` wrapper, so an unset id is null, which is distinct from the 0 used for red-line
     * clauses.
     */
    private Long id;

    private String itemId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
