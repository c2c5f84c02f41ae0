/*
 * Bundles five independent boolean options, show, remove, selectable, confirm and askAccept, as a
 * PersistentResource over FlagOptions.
 */
package obvatia.rest.client.entities;

import obvatia.bl.garment.FlagOptions;

public class FlagOptionsResource extends PersistentResource<FlagOptions> {
    /**
     * All five default to false, and no setter touches another field, so any of the 32
     * combinations can be stored.
     */
    private boolean show, remove, selectable, confirm, askAccept;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public boolean isAskAccept() {
        return askAccept;
    }

    public void setAskAccept(boolean askAccept) {
        this.askAccept = askAccept;
    }
}
