/*
 * Bean carrying a unique ID configuration: integer package type, type and format, a length,
 * minimum and maximum range strings and two flags, with the id, user and timestamp from
 * PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;

/**
 * Resource form of UniqueIdConfiguration.
 */
public class UniqueIdConfigurationResource extends PersistentResource<UniqueIdConfiguration> {
	/**
	 * The integer codes are 0 until set; no values are defined in this class.
	 */
	private int packageType;
	private int type;
	private int length;
	/**
	 * Ranges are strings, so bounds are not compared numerically here and can keep leading zeros;
	 * null until set.
	 */
	private String minimumRange;
	private String maximumRange;
	/**
	 * Both flags are false until set.
	 */
	private boolean primaryID;
	private int format;
	private boolean generateIDCodes;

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

	public String getMinimumRange() {
		return minimumRange;
	}

	public void setMinimumRange(String minimumRange) {
		this.minimumRange = minimumRange;
	}

	public String getMaximumRange() {
		return maximumRange;
	}

	public void setMaximumRange(String maximumRange) {
		this.maximumRange = maximumRange;
	}

	public boolean isPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(boolean primaryID) {
		this.primaryID = primaryID;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public boolean isGenerateIDCodes() {
		return generateIDCodes;
	}

	public void setGenerateIDCodes(boolean generateIDCodes) {
		this.generateIDCodes = generateIDCodes;
	}
}
