package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.RepairPointerResource;
import obvatia.rest.client.entities.RepairTypeResource;

import java.io.Serializable;
import java.util.List;

/**
 * DTO for UniqueItem repair info.
 */
public class UniqueItemRepairInfoDTO implements Serializable {

	/**
	 * Both lists are stored by reference, not copied, and are null when never set.
	 */
	private List<RepairTypeResource> repairTypeList;
	private List<RepairPointerResource> repairPointerList;
	/**
	 * The image is held as a String and passed through unchanged. No decoding or validation
	 * happens here.
	 */
	private String uniqueItemEncodedImage;
	private String remark;
	/**
	 * This defaults to false when never set.
	 */
	private boolean autoRepairFlagPresent;

	/**
	 * Gets the repair type list.
	 *
	 * @return the repair type list
	 */
	public List<RepairTypeResource> getRepairTypeList() {
		return repairTypeList;
	}

	/**
	 * Sets the repair type list.
	 *
	 * @param repairTypeList the new repair type list
	 */
	public void setRepairTypeList(List<RepairTypeResource> repairTypeList) {
		this.repairTypeList = repairTypeList;
	}

	/**
	 * Gets the repair pointer list.
	 *
	 * @return the repair pointer list
	 */
	public List<RepairPointerResource> getRepairPointerList() {
		return repairPointerList;
	}

	/**
	 * Sets the repair pointer list.
	 *
	 * @param repairPointerList the new repair pointer list
	 */
	public void setRepairPointerList(List<RepairPointerResource> repairPointerList) {
		this.repairPointerList = repairPointerList;
	}

	/**
	 * Gets the UNI encoded image.
	 *
	 * @return the UNI encoded image
	 */
	public String getUniqueItemEncodedImage() {
		return uniqueItemEncodedImage;
	}

	/**
	 * Sets the UNI encoded image.
	 *
	 * @param uniqueItemEncodedImage the new UNI encoded image
	 */
	public void setUniqueItemEncodedImage(String uniqueItemEncodedImage) {
		this.uniqueItemEncodedImage = uniqueItemEncodedImage;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Checks if is auto repair flag present.
	 *
	 * @return the autoRepairFlagPresent
	 */
	public boolean isAutoRepairFlagPresent() {
		return autoRepairFlagPresent;
	}

	/**
	 * Sets the auto repair flag present.
	 *
	 * @param autoRepairFlagPresent the autoRepairFlagPresent to set
	 */
	public void setAutoRepairFlagPresent(boolean autoRepairFlagPresent) {
		this.autoRepairFlagPresent = autoRepairFlagPresent;
	}
}
