/*
 * Carries only the ID inherited from PersistentObject; it declares no fields of its own.
 */
package obvatia.bl.mobile;

import obvatia.bl.PersistentObject;

/** The template of the mobile assistant app used for a customer (referred to by the customer's extra info). */
public class MAATemplateHeader extends PersistentObject {

    public MAATemplateHeader() {
    }

    public MAATemplateHeader(long id) {
        super(id);
    }
}
