package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Gender extends PersistentObject {

    private boolean active;
    private String allDescriptions;
    private String code;
    private String description;

    public Gender() {
    }
    public Gender(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getAllDescriptions() {
        return allDescriptions;
    }

    public void setAllDescriptions(String allDescriptions) {
        this.allDescriptions = allDescriptions;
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
