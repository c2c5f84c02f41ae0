/*
 * A persistent contract type with a code and a description. Both are plain strings that stay null
 * until set, with no validation, and the ID comes from PersistentObject.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractType extends PersistentObject {

    private String code;
    private String description;

    public ContractType() {
    }
    public ContractType(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
