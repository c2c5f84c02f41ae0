/*
 * Carries only the ID inherited from PersistentObject; CompliancyTemplateLine points to it.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class CompliancyTemplate extends PersistentObject {


    public CompliancyTemplate() {
    }
    public CompliancyTemplate(long id) {
        super(id);
    }

}
