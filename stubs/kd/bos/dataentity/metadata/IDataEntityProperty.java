// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    LocaleString getDisplayName();
}
