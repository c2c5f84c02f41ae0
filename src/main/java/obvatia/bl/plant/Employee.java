/*
 * Holds one employee of a plant as a mutable persistent record: the owning plant, an employee
 * number, names, active and inactive dates, handheld number and device, work spot, function,
 * contact details, a pincode, three flags and an image. Every member is a plain field with a
 * matching getter and setter. No method validates, derives or cross-checks a value, so keeping
 * related fields consistent is left to whoever fills the object.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.MobileDevice;
import obvatia.util.InternalImage;

import java.sql.Date;

/**
 * An employee (driver, operator ...) of a plant.
 */
public class Employee extends PersistentObject {

	private Plant plant;
	/**
	 * A long kept apart from the persistent id, so two distinct records can carry the same number
	 * unless something outside this class prevents it.
	 */
	private long employeeNumber;
	private String name;
	/**
	 * Stored independently of name: setName does not refresh it, so a renamed employee keeps the
	 * old search value until setSearchName is called too.
	 */
	private String searchName;
	private Date dateActive;
	/**
	 * No ordering is enforced against dateActive, and either date may be left null.
	 */
	private Date dateInactive;
	/**
	 * Defaults to 0 and is not linked to mobileDevice; setting one leaves the other unchanged.
	 */
	private int pDANumber;
	private MobileDevice mobileDevice;
	private int workspot;
	private EmployeeFunction employeeFunction;
	private String phoneNo;
	private String mobileNo;
	private String faxNo;
	private String email;
	private String remark;
	private String poApprovalPincode;
	private boolean reliefDriver;
	private boolean allowShareContactInfo;
	private boolean allowShareImage;
	/**
	 * Held by reference: getImage returns the same object that setImage received.
	 */
	private InternalImage image;

	public Employee() {
	}

	/**
	 * Passes the id to PersistentObject; the no-argument constructor leaves the id at whatever the
	 * parent sets by default.
	 */
	public Employee(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public long getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public int getPDANumber() {
		return pDANumber;
	}

	public void setPDANumber(int pDANumber) {
		this.pDANumber = pDANumber;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public int getWorkspot() {
		return workspot;
	}

	public void setWorkspot(int workspot) {
		this.workspot = workspot;
	}

	public EmployeeFunction getEmployeeFunction() {
		return employeeFunction;
	}

	public void setEmployeeFunction(EmployeeFunction employeeFunction) {
		this.employeeFunction = employeeFunction;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getFaxNo() {
		return faxNo;
	}

	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPoApprovalPincode() {
		return poApprovalPincode;
	}

	public void setPoApprovalPincode(String poApprovalPincode) {
		this.poApprovalPincode = poApprovalPincode;
	}

	public boolean isReliefDriver() {
		return reliefDriver;
	}

	public void setReliefDriver(boolean reliefDriver) {
		this.reliefDriver = reliefDriver;
	}

	public boolean isAllowShareContactInfo() {
		return allowShareContactInfo;
	}

	public void setAllowShareContactInfo(boolean allowShareContactInfo) {
		this.allowShareContactInfo = allowShareContactInfo;
	}

	public boolean isAllowShareImage() {
		return allowShareImage;
	}

	public void setAllowShareImage(boolean allowShareImage) {
		this.allowShareImage = allowShareImage;
	}

	public InternalImage getImage() {
		return image;
	}

	public void setImage(InternalImage image) {
		this.image = image;
	}
}
