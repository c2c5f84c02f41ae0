package obvatia.rest.client.entities.packingstatus;

import java.io.Serializable;

/**
 * Row of a packing status view for one note. Number fields default to -1 or 0 and text fields to
 * null, so a caller can tell which values were never set.
 */
public class PackingStatusNotes implements Serializable {
	
	/** 
	* CCTN 
	*/
	private long noteNumber;
	
	/** 
	* Rua do cliente destino 
	*/
	private long stopNumber;
	
	/** 
	* Nome do cliente destino 
	*/
	private String customerName;
	
	/** 
	* GKR 
	*/
	private String status;
		
	/** 
	* If not null, it contains the first unique bundle parked at the Production Order 
	*/
	private String parked;
	
	/** 
	* If not null, it contains the consumption point related to the first packaging operation at the Production Order (some items in a Production order, depending on the process they require,maybe go to a machine (SMD) and some maybe even using more than 1 machine (DIL) ; on these situations we will show only info related with the first packaging).
	 * This field/column is necessary to know when a production order is ready for preparation 
	*/
	private String packIn;
	
	/** 
	* The department of the last [complete] packaging operation at the PO 
	*/
	private int departmentNumber;
	
	/** 
	* DPT 
	*/
	private String departmentDesc;
	
	/** 
	* The Consumption Point of the last [complete] packaging operation at the PO 
	*/
	private int consumptionPointNumber;
	
	/** 
	* BDL 
	*/
	private String consumptionPointDesc;
	
	/** 
	* The weight of the production order in KG obtained by the sum of the (quantity of products on the production order) multiplied by the (theoretical weight of the product) 
	*/
	private long theoreticalWeight;
	
	/** 
	* The weight obtained by looking a the first equipment in the route of each product and obtained the last senworker reading on this equipment 
	*/
	private long capturedWeight;
	
	/** 
	* List of products separated by space 
	*/
	private String products;
	
	/** 
	* Bnum 
	*/
	private long consignmentNoteNumber;
	
	/** 
	* Last parked container primary id in the above consumption point (if packin, then parked = packin) 
	*/
	
	private String containerPrimaryID;
	
	public PackingStatusNotes() {
		
		// Defaults are set here rather than by the field initialisers, so every new instance
		// starts with the -1 markers on the note, stop and consignment note numbers.
		fillDefaultValues();
		
	}

	/**
	 * Sets -1 on the three identifying numbers, since 0 could be a real number there; department
	 * and consumption point numbers and both weights start at 0 instead. containerPrimaryID is
	 * left untouched and keeps its null from the language default.
	 */
	private void fillDefaultValues() {
		
		noteNumber = -1;
		stopNumber = -1;
		customerName = null;
		status = null;
		parked = null;
		packIn = null;
		departmentNumber = 0;
		departmentDesc = null;
		consumptionPointNumber = 0;
		consumptionPointDesc = null;
		// Both weights start at 0, so a zero weight can't be told apart from a weight that was
		// never filled in.
		theoreticalWeight = 0;
		capturedWeight = 0;
		products = null;
		consignmentNoteNumber = -1;
		
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getParked() {
		return parked;
	}

	public void setParked(String parked) {
		this.parked = parked;
	}

	public String getPackIn() {
		return packIn;
	}

	public void setPackIn(String packIn) {
		this.packIn = packIn;
	}

	public int getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(int departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getDepartmentDesc() {
		return departmentDesc;
	}

	public void setDepartmentDesc(String departmentDesc) {
		this.departmentDesc = departmentDesc;
	}

	public int getConsumptionPointNumber() {
		return consumptionPointNumber;
	}

	public void setConsumptionPointNumber(int consumptionPointNumber) {
		this.consumptionPointNumber = consumptionPointNumber;
	}

	public String getConsumptionPointDesc() {
		return consumptionPointDesc;
	}

	public void setConsumptionPointDesc(String consumptionPointDesc) {
		this.consumptionPointDesc = consumptionPointDesc;
	}

	public long getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(long theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}

	public String getProducts() {
		return products;
	}

	public void setProducts(String products) {
		this.products = products;
	}

	public long getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(long stopNumber) {
		this.stopNumber = stopNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getCapturedWeight() {
		return capturedWeight;
	}

	public void setCapturedWeight(long capturedWeight) {
		this.capturedWeight = capturedWeight;
	}

	public long getConsignmentNoteNumber() {
		return consignmentNoteNumber;
	}

	public void setConsignmentNoteNumber(long consignmentNoteNumber) {
		this.consignmentNoteNumber = consignmentNoteNumber;
	}

	/**
	 * Read by callers to match the container against parked or packIn; null when no container was
	 * recorded.
	 */
	public String getContainerPrimaryID() {
		return containerPrimaryID;
	}

	public void setContainerPrimaryID(String containerPrimaryID) {
		this.containerPrimaryID = containerPrimaryID;
	}

}
