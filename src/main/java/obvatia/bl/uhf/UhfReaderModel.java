package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/**
 * Persistent reader model identified by two long numbers, brand and model, both 0 until set; it
 * holds nothing else beyond PersistentObject.
 */
public class UhfReaderModel extends PersistentObject {

	private long brandNumber;
	private long modelNumber;


	public UhfReaderModel() {
		super();
	}

	public UhfReaderModel(final long id) {
		super(id);
	}

	public long getBrandNumber() {
		return brandNumber;
	}

	public void setBrandNumber(final long brandNumber) {
		this.brandNumber = brandNumber;
	}

	public long getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(final long modelNumber) {
		this.modelNumber = modelNumber;
	}

}
