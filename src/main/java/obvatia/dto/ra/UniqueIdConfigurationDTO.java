/*
 * Mutable bean with plain getters and setters for one ID configuration and no validation between
 * its fields.
 */
package obvatia.dto.ra;

/** A unique ID configuration for the route assistant: the length, pack type, range and code format of the IDs. */
public class UniqueIdConfigurationDTO {

	private long id;
	private int length;
	private int packageType;
	/**
	 * minRange and maxRange are Strings, so any comparison between them or against length is left
	 * to callers, and lexical order differs from numeric order: "9" sorts after "10".
	 */
	private String minRange;
	private String maxRange;
	private int idcodeformat;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPackageType() {
		return packageType;
	}

	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}

	public String getMinRange() {
		return minRange;
	}

	public void setMinRange(String minRange) {
		this.minRange = minRange;
	}

	public String getMaxRange() {
		return maxRange;
	}

	public void setMaxRange(String maxRange) {
		this.maxRange = maxRange;
	}

	public int getIdcodeformat() {
		return idcodeformat;
	}

	public void setIdcodeformat(int idcodeformat) {
		this.idcodeformat = idcodeformat;
	}
}
