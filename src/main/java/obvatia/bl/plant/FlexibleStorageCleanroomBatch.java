/*
 * Immutable serializable value: all four fields are final, set once by the constructor and exposed
 * only through getters, with the location given by its ID and code rather than as an object.
 */
package obvatia.bl.plant;

import java.io.Serializable;
import java.util.Date;

/** A cleanroom batch stored at a flexible storage location: the location's code and when the batch was stored. */
public class FlexibleStorageCleanroomBatch implements Serializable {

	/**
	 * Fixed at 1; Java serialization compares it when reading a stream, so it must change if the
	 * field layout changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private final long flexibleStorageLocationID;
	private final String locationCode;
	private final long cleanroomBatchID;
	private final Date storageTimestamp;

	public FlexibleStorageCleanroomBatch(long flexibleStorageLocationID, String locationCode, long cleanroomBatchID, Date storageTimestamp) {
		this.flexibleStorageLocationID = flexibleStorageLocationID;
		this.locationCode = locationCode;
		this.cleanroomBatchID = cleanroomBatchID;
		this.storageTimestamp = storageTimestamp;
	}

	public long getFlexibleStorageLocationID() {
		return flexibleStorageLocationID;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public long getCleanroomBatchID() {
		return cleanroomBatchID;
	}

	public Date getStorageTimestamp() {
		return storageTimestamp;
	}
}
