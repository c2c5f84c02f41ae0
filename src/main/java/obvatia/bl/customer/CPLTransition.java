/*
 * A persistent link between an old and a new standard delivery line, both held as object
 * references.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CPLTransition extends PersistentObject {

    /**
     * The delivery line that the transition leads to; the class itself never sets or checks it.
     */
    private StandardDeliveryLine newStandardDeliveryLine;
    /**
     * The delivery line that the transition starts from, stored as given.
     */
    private StandardDeliveryLine oldStandardDeliveryLine;

    public CPLTransition() {
    }
    public CPLTransition(long id) {
        super(id);
    }

    public StandardDeliveryLine getNewStandardDeliveryLine() {
        return newStandardDeliveryLine;
    }

    public void setNewStandardDeliveryLine(StandardDeliveryLine newStandardDeliveryLine) {
        this.newStandardDeliveryLine = newStandardDeliveryLine;
    }

    public StandardDeliveryLine getOldStandardDeliveryLine() {
        return oldStandardDeliveryLine;
    }

    public void setOldStandardDeliveryLine(StandardDeliveryLine oldStandardDeliveryLine) {
        this.oldStandardDeliveryLine = oldStandardDeliveryLine;
    }
}
