/*
 * A persistent characteristic row tied to one TreatmentScan; besides what PersistentObject
 * provides it holds only that back reference.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class TreatmentScanCharacteristic extends PersistentObject {

	private TreatmentScan treatmentScan;

	public TreatmentScanCharacteristic() {
		super();
	}

	public TreatmentScanCharacteristic(final long id) {
		super(id);
	}

	public TreatmentScan getTreatmentScan() {
		return treatmentScan;
	}

	public void setTreatmentScan(final TreatmentScan treatmentScan) {
		this.treatmentScan = treatmentScan;
	}
}
