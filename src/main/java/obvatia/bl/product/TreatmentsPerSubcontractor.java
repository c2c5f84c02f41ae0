/*
 * Holds an immutable row that pairs a subcontractor ID with a treatment type ID, together with
 * that treatment's code and description.
 */
package obvatia.bl.product;

import java.io.Serializable;

/** A treatment type that a subcontractor carries out, with its code and description. */
public class TreatmentsPerSubcontractor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long subcontractorID;
	private final long treatmentTypeID;
	private final String code;
	private final String description;

	/**
	 * All four values are fixed here and there are no setters, so a changed row needs a new
	 * instance. A null code or description is stored as given.
	 */
	public TreatmentsPerSubcontractor(long subcontractorID, long treatmentTypeID, String code, String description) {
		this.subcontractorID = subcontractorID;
		this.treatmentTypeID = treatmentTypeID;
		this.code = code;
		this.description = description;
	}

	public long getSubcontractorID() {
		return subcontractorID;
	}

	public long getTreatmentTypeID() {
		return treatmentTypeID;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
