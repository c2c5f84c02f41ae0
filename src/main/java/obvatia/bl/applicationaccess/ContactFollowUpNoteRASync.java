/*
 * Persistent pairing of a MobileDevice and a RouteControl, used to send a contact's follow-up note
 * to the route assistant. It holds only those two references and the inherited id.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.MobileDevice;

/**
 * A follow-up note of a contact to send to the route assistant of a mobile device.
 */
public class ContactFollowUpNoteRASync extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private MobileDevice mobileDevice;
	/**
	 * Null until set, and nothing here ties it to the mobile device.
	 */
	private RouteControl routeControl;

	public ContactFollowUpNoteRASync() {
	}

	public ContactFollowUpNoteRASync(long id) {
		super(id);
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}
}
