package kd.conc.conbs.common.pojo.inspect;

/**
 * 签约角色，name 为隐私占位时使用的角色名
 */
public enum SignRole {

    PARTA("甲方"),

    PARTB("乙方"),

    PARTC("丙方"),

    PARTD("丁方");

    private final String name;

    SignRole(String name) {
        this.name = name;
    }

    /**
     * Returns the label passed to the constructor, not the constant's `name()`.
     */
    public String getName() {
        return name;
    }
}
