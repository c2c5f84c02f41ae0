package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class MarketSegment extends PersistentObject {

    private String code;

    public MarketSegment() {
    }
    public MarketSegment(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
