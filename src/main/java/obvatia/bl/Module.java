/*
 * A plain serializable holder. The dialog list starts empty and has no setter; it is filled
 * through the live list that getDialogList returns.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.Dialogs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A module of a plant's licence: its code (an ABSModules name), value, expiry date and dialogs. */
public class Module implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String value;
    private Date expireDate;
    /**
     * Serializing a Module also writes its dialogs, so the Dialogs objects must be serializable
     * too.
     */
    private List<Dialogs> dialogList = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public List<Dialogs> getDialogList() {
        return dialogList;
    }

    public Dialogs getDialog(int index) {
        // Indexes into that list, so an index outside 0..size-1 throws IndexOutOfBoundsException.
        return dialogList.get(index);
    }
}
