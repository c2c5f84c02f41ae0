/*
 * Plain carrier of what a new process job is linked to, built through one of three constructors:
 * by dialog code, by web service log id, or by web service log id and plant id. Fields a
 * constructor does not set stay 0 or null until a setter fills them.
 */
package obvatia.bl.applicationaccess;

/**
 * What a new process job (AbsLogProcessJob) is linked to: dialog, plant, plant process, workstation, web service call or mobile device.
 */
public class ContextAbsLogProcessJobCreation {

	private String dialogCode;
	private long plantID;
	private long plantProcessID;
	private long workstationID;
	private long webServiceLogID;
	private String mobileDeviceCode;

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public long getPlantProcessID() {
		return plantProcessID;
	}

	public void setPlantProcessID(long plantProcessID) {
		this.plantProcessID = plantProcessID;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public long getWebServiceLogID() {
		return webServiceLogID;
	}

	public void setWebServiceLogID(long webServiceLogID) {
		this.webServiceLogID = webServiceLogID;
	}

	public String getMobileDeviceCode() {
		return mobileDeviceCode;
	}

	public void setMobileDeviceCode(String mobileDeviceCode) {
		this.mobileDeviceCode = mobileDeviceCode;
	}

	/**
	 * There is no no-argument constructor, so every object is built through one of these three.
	 */
	public ContextAbsLogProcessJobCreation(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	/**
	 * The two long constructors differ only in arity. new ContextAbsLogProcessJobCreation(5L) sets
	 * webServiceLogID to 5 and leaves plantID at 0, while (5L, 7L) also sets plantID to 7.
	 */
	public ContextAbsLogProcessJobCreation(long webServiceLogID) {
		this.webServiceLogID = webServiceLogID;
	}

	public ContextAbsLogProcessJobCreation(long webServiceLogID, long plantID) {
		this.webServiceLogID = webServiceLogID;
		this.plantID = plantID;
	}
}
