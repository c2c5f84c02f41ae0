package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * How the unique ids (barcodes, chips) of a package type are made: type, length, range, format.
 */
public class UniqueIdConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int packageType;
	private int type;
	private int length;
	private long minimumRange;
	private long maximumRange;
	private boolean primaryID;
	private String format;
	private boolean generateIDCodes;

	public UniqueIdConfiguration() {
	}

	public UniqueIdConfiguration(long id) {
		super(id);
	}

	public int getPackageType() {
		return packageType;
	}

	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public long getMinimumRange() {
		return minimumRange;
	}

	public void setMinimumRange(long minimumRange) {
		this.minimumRange = minimumRange;
	}

	public long getMaximumRange() {
		return maximumRange;
	}

	public void setMaximumRange(long maximumRange) {
		this.maximumRange = maximumRange;
	}

	public boolean isPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(boolean primaryID) {
		this.primaryID = primaryID;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public boolean isGenerateIDCodes() {
		return generateIDCodes;
	}

	public void setGenerateIDCodes(boolean generateIDCodes) {
		this.generateIDCodes = generateIDCodes;
	}
}
