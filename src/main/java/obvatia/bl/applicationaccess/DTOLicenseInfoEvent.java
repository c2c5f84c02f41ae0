/*
 * Immutable pair of a licence info id and a sequence number, compared by value. Two events for the
 * same licence change are therefore equal and hash alike, for example as HashMap keys or HashSet
 * members.
 */
package obvatia.bl.applicationaccess;

/**
 * Which licence (licence info id) and which change of it (sequence number) a loaded licence is; -1, -1 for a licence file.
 */
public class DTOLicenseInfoEvent implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final long licenseInfoID;
	private final long sequenceNumber;

	public DTOLicenseInfoEvent(long licenseInfoID, long sequenceNumber) {
		this.licenseInfoID = licenseInfoID;
		this.sequenceNumber = sequenceNumber;
	}

	public long getLicenseInfoID() {
		return licenseInfoID;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null, and both longs must match, so (-1, -1) equals any other
		// (-1, -1).
		return o instanceof DTOLicenseInfoEvent && ((DTOLicenseInfoEvent) o).licenseInfoID == licenseInfoID
				&& ((DTOLicenseInfoEvent) o).sequenceNumber == sequenceNumber;
	}

	@Override
	public int hashCode() {
		// Combines both values in order. For (2, 3), Long.hashCode gives 2 and 3, so the hash is 2
		// * 31 + 3 = 65, while (3, 2) gives 95. Equal objects always get equal hashes.
		return Long.hashCode(licenseInfoID) * 31 + Long.hashCode(sequenceNumber);
	}
}
