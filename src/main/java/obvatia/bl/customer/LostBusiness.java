/*
 * A stored record whose only own data is a link to one CallbackObject, which stays null until
 * setCallbackObject is called.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;

public class LostBusiness extends PersistentObject {

    private CallbackObject callbackObject;

    public LostBusiness() {
    }
    public LostBusiness(long id) {
        super(id);
    }

    public CallbackObject getCallbackObject() {
        return callbackObject;
    }

    public void setCallbackObject(CallbackObject callbackObject) {
        this.callbackObject = callbackObject;
    }
}
