package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class TransportArticle extends PersistentObject {

    private String code;
    private String descriptionUserLang;

    public TransportArticle() {
    }
    public TransportArticle(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescriptionUserLang() {
        return descriptionUserLang;
    }

    public void setDescriptionUserLang(String descriptionUserLang) {
        this.descriptionUserLang = descriptionUserLang;
    }
}
