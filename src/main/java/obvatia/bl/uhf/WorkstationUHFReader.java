/*
 * Holds, as a persistent object, the link between a workstation and the configuration of the UHF
 * reader attached to it, plus whether that reader works in multi-read mode. It only holds values:
 * the setters assign the given references unchanged and without checks, and the getters return
 * them as stored.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

public class WorkstationUHFReader extends PersistentObject {



	public WorkstationUHFReader() {
		super();
	}

	public WorkstationUHFReader(final long id) {
		super(id);
	}


	private UhfReaderConfiguration uhfReaderConfiguration;

	public UhfReaderConfiguration getUhfReaderConfiguration() {
		return uhfReaderConfiguration;
	}

	public void setUhfReaderConfiguration(final UhfReaderConfiguration uhfReaderConfiguration) {
		this.uhfReaderConfiguration = uhfReaderConfiguration;
	}

	/** The workstation the reader is attached to. */
	private Workstation workstation;
	/** Whether the reader reads many tags at once. */
	private boolean multiRead;

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(final Workstation workstation) {
		this.workstation = workstation;
	}

	public boolean isMultiRead() {
		return multiRead;
	}

	public void setMultiRead(final boolean multiRead) {
		this.multiRead = multiRead;
	}
}
