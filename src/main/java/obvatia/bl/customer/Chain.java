package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Chain extends PersistentObject {

    private String code;

    public Chain() {
    }
    public Chain(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
