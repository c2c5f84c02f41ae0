package obvatia.rest.gateway.dtos;

/**
 * Container class to receive and send the information about the wearer to modify
 * 
 * 
 */
public class ModifyWearerRequestDTO extends GatewayRequestDTO {
	/**
	 * A primitive long, so an unset wearer number reads as 0.
	 */
	private long wearerNumber;
	private String fullName;
	private String searchName;
	private String emblemName;
	private String firstName;
	private String customerEmployeeNumber;
	/**
	 * A Character, so null means no gender was given.
	 */
	private Character gender;
	/**
	 * A Boolean with a "get" getter, unlike the "is" getters on Boolean fields elsewhere.
	 */
	private Boolean dummyForPool;
	/**
	 * A primitive long, so an unset date reads as 0. ContractsPerCustomerDTO carries dateActive as
	 * java.sql.Date.
	 */
	private long dateActive;
	/**
	 * May be null when no remark was given.
	 */
	private String remark;

	/**
	 * @return the wearerNumber
	 */
	public long getWearerNumber() {
		return wearerNumber;
	}

	/**
	 * @param wearerNumber
	 *            the wearerNumber to set
	 */
	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	/**
	 * @return the fullName
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * @param fullName
	 *            the fullName to set
	 */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * @return the searchName
	 */
	public String getSearchName() {
		return searchName;
	}

	/**
	 * @param searchName
	 *            the searchName to set
	 */
	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	/**
	 * @return the emblemName
	 */
	public String getEmblemName() {
		return emblemName;
	}

	/**
	 * @param emblemName
	 *            the emblemName to set
	 */
	public void setEmblemName(String emblemName) {
		this.emblemName = emblemName;
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * @param firstName
	 *            the firstName to set
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * @return the customerEmployeeNumber
	 */
	public String getCustomerEmployeeNumber() {
		return customerEmployeeNumber;
	}

	/**
	 * @param customerEmployeeNumber
	 *            the customerEmployeeNumber to set
	 */
	public void setCustomerEmployeeNumber(String customerEmployeeNumber) {
		this.customerEmployeeNumber = customerEmployeeNumber;
	}

	/**
	 * @return the gender
	 */
	public Character getGender() {
		return gender;
	}

	/**
	 * @param gender
	 *            the gender to set
	 */
	public void setGender(Character gender) {
		this.gender = gender;
	}

	/**
	 * @return the dummyForPool
	 */
	public Boolean getDummyForPool() {
		return dummyForPool;
	}

	/**
	 * @param dummyForPool
	 *            the dummyForPool to set
	 */
	public void setDummyForPool(Boolean dummyForPool) {
		this.dummyForPool = dummyForPool;
	}

	/**
	 * @return the dateActive
	 */
	public long getDateActive() {
		return dateActive;
	}

	/**
	 * @param dateActive
	 *            the dateActive to set
	 */
	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark
	 *            the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

}
