/*
 * Holds one treatment recorded against a scan: the scan, the treatment type, its date, free notes
 * and the list of characteristics, each of which points back at its treatment scan.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.TreatmentType;
import java.util.Date;
import java.util.List;

public class TreatmentScan extends PersistentObject {

	/**
	 * Raw, untyped list that stays null until set. The getter returns this same list object, so a
	 * caller that changes it changes this scan.
	 */
	private List allTreatmentScanCharacteristics;
	private String notes;
	private Scan scan;
	private Date treatmentDate;
	private TreatmentType treatmentType;

	public TreatmentScan() {
		super();
	}

	public TreatmentScan(final long id) {
		super(id);
	}

	public List getAllTreatmentScanCharacteristics() {
		return allTreatmentScanCharacteristics;
	}

	public void setAllTreatmentScanCharacteristics(final List allTreatmentScanCharacteristics) {
		this.allTreatmentScanCharacteristics = allTreatmentScanCharacteristics;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(final String notes) {
		this.notes = notes;
	}

	public Scan getScan() {
		return scan;
	}

	public void setScan(final Scan scan) {
		this.scan = scan;
	}

	public Date getTreatmentDate() {
		return treatmentDate;
	}

	public void setTreatmentDate(final Date treatmentDate) {
		this.treatmentDate = treatmentDate;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(final TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}
}
