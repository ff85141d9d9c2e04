// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
