/*
 * Carries one plant's identity (ID, code, name) together with its modules and, once they are set,
 * the dialogs of those modules, as a Serializable value.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.Dialogs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A plant of the licence: its code and name, its ID in the database (0 before it is stored), its modules and dialogs. */
public class PlantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String code;
    private String name;
    /**
     * Final and created here, so a caller fills the modules by adding to the list that
     * getModuleList returns; the list itself cannot be replaced.
     */
    private final List<Module> moduleList = new ArrayList<>();
    /**
     * Null until setDialogList is called, and stored as given.
     */
    private List<Dialogs> dialogList;

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Module> getModuleList() {
        return moduleList;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size-1.
     */
    public Module getModule(int index) {
        return moduleList.get(index);
    }

    /** All dialogs of the plant's modules, once they were gathered. */
    public List<Dialogs> getDialogList() {
        return dialogList;
    }

    public void setDialogList(List<Dialogs> dialogList) {
        this.dialogList = dialogList;
    }
}
