package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.product.TreatmentType;
import java.util.Date;
import java.util.List;

public class UniqueItemFlag extends PersistentObject {

	private List<FlagOptions> allFlagOptions;
	private String code;
	private char dbFlag;
	private short flagType;
	private String freeText;
	private boolean includeInCompletnessCheck;
	private boolean prohibitDelivery;
	private Date startDate;
	private TreatmentType treatmentType;
	private long uniqueItemID;

	public UniqueItemFlag() {
		super();
	}

	public UniqueItemFlag(final long id) {
		super(id);
	}

	public List<FlagOptions> getAllFlagOptions() {
		return allFlagOptions;
	}

	public void setAllFlagOptions(final List<FlagOptions> allFlagOptions) {
		this.allFlagOptions = allFlagOptions;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public short getFlagType() {
		return flagType;
	}

	public void setFlagType(final short flagType) {
		this.flagType = flagType;
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(final String freeText) {
		this.freeText = freeText;
	}

	public boolean isIncludeInCompletnessCheck() {
		return includeInCompletnessCheck;
	}

	public void setIncludeInCompletnessCheck(final boolean includeInCompletnessCheck) {
		this.includeInCompletnessCheck = includeInCompletnessCheck;
	}

	public boolean isProhibitDelivery() {
		return prohibitDelivery;
	}

	public void setProhibitDelivery(final boolean prohibitDelivery) {
		this.prohibitDelivery = prohibitDelivery;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(final TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(final long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	private List<DescriptionObject> allDescriptions;

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(final List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}
}
