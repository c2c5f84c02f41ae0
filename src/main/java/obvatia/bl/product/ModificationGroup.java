/*
 * Persistent, described group of modifications with its own repair types and unconfirmed flag,
 * plus the ordered entries. The entries are ModificationsPerGroup objects, so each carries a full
 * modification together with its sequence number and dbFlag.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import obvatia.bl.garment.Flag;
import obvatia.bl.scan.RepairType;

import java.util.List;

/**
 * A group of modifications (repairs, alterations) with the repair types and flag that it sets.
 */
public class ModificationGroup extends PersistentObjectDesc {

	/**
	 * The group's repair types and flag sit beside those on each modification. Which one wins is
	 * left to the caller.
	 */
	private String code;
	private RepairType repairType;
	private RepairType repairTypeCOG;
	private Flag unconfirmedFlag;
	/**
	 * Null until set. The getter returns this same list, so changes made through it change the
	 * group.
	 */
	private List<ModificationsPerGroup> modifications;

	public ModificationGroup() {
	}

	public ModificationGroup(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}

	public RepairType getRepairTypeCOG() {
		return repairTypeCOG;
	}

	public void setRepairTypeCOG(RepairType repairTypeCOG) {
		this.repairTypeCOG = repairTypeCOG;
	}

	public Flag getUnconfirmedFlag() {
		return unconfirmedFlag;
	}

	public void setUnconfirmedFlag(Flag unconfirmedFlag) {
		this.unconfirmedFlag = unconfirmedFlag;
	}

	public List<ModificationsPerGroup> getModifications() {
		return modifications;
	}

	public void setModifications(List<ModificationsPerGroup> modifications) {
		this.modifications = modifications;
	}
}
