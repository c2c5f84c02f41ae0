/*
 * Gathers into one flat record a product, its primary ID, treatment type and size definition, two
 * expiration dates, creation, assembly and load each as a timestamp with an employee, and an upc
 * timestamp and a user name. All fields are set and read on their own with no checks between them.
 */
package obvatia.bl.ors;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.TreatmentType;

public class VUPCartCurrentContents extends PersistentObject {

	private Product product;
	private String primaryID;
	private TreatmentType treatmentType;
	/**
	 * Named sizeDef here, so its accessors are getSizeDef and setSizeDef, unlike the
	 * sizeDefinition accessors on the other classes.
	 */
	private SizeDefinition sizeDef;
	/**
	 * expirationDate and stockExpirationDate are separate values; neither is derived from the
	 * other here, and both are null until set.
	 */
	private Date expirationDate;
	private Date stockExpirationDate;
	private Timestamp creationTimestamp;
	private Employee creationEmployee;
	private Timestamp assembleTimestamp;
	private Employee assembleEmployee;
	private Timestamp loadTimestamp;
	private Employee loadEmployee;
	private Timestamp upcTimestamp;
	/**
	 * A plain string rather than an Employee like the creation, assembly and load fields, so it is
	 * not tied to an employee record here.
	 */
	private String userName;

	public VUPCartCurrentContents() {
	}

	public VUPCartCurrentContents(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public SizeDefinition getSizeDef() {
		return sizeDef;
	}

	public void setSizeDef(SizeDefinition sizeDef) {
		this.sizeDef = sizeDef;
	}

	/**
	 * Returns the stored Date itself; Date and Timestamp are mutable, so changing a value returned
	 * by any date getter here changes this record.
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Date getStockExpirationDate() {
		return stockExpirationDate;
	}

	public void setStockExpirationDate(Date stockExpirationDate) {
		this.stockExpirationDate = stockExpirationDate;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Employee getCreationEmployee() {
		return creationEmployee;
	}

	public void setCreationEmployee(Employee creationEmployee) {
		this.creationEmployee = creationEmployee;
	}

	public Timestamp getAssembleTimestamp() {
		return assembleTimestamp;
	}

	public void setAssembleTimestamp(Timestamp assembleTimestamp) {
		this.assembleTimestamp = assembleTimestamp;
	}

	public Employee getAssembleEmployee() {
		return assembleEmployee;
	}

	public void setAssembleEmployee(Employee assembleEmployee) {
		this.assembleEmployee = assembleEmployee;
	}

	public Timestamp getLoadTimestamp() {
		return loadTimestamp;
	}

	public void setLoadTimestamp(Timestamp loadTimestamp) {
		this.loadTimestamp = loadTimestamp;
	}

	public Employee getLoadEmployee() {
		return loadEmployee;
	}

	public void setLoadEmployee(Employee loadEmployee) {
		this.loadEmployee = loadEmployee;
	}

	public Timestamp getUpcTimestamp() {
		return upcTimestamp;
	}

	public void setUpcTimestamp(Timestamp upcTimestamp) {
		this.upcTimestamp = upcTimestamp;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
