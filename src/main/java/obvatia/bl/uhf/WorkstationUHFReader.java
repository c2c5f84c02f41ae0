package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/**
 * Persistent entry that points to one UhfReaderConfiguration, which is null until set.
 */
public class WorkstationUHFReader extends PersistentObject {



	public WorkstationUHFReader() {
		super();
	}

	public WorkstationUHFReader(final long id) {
		super(id);
	}


	/**
	 * Declared after the constructors, but initialized like any other field.
	 */
	private UhfReaderConfiguration uhfReaderConfiguration;

	public UhfReaderConfiguration getUhfReaderConfiguration() {
		return uhfReaderConfiguration;
	}

	public void setUhfReaderConfiguration(final UhfReaderConfiguration uhfReaderConfiguration) {
		this.uhfReaderConfiguration = uhfReaderConfiguration;
	}
}
