/*
 * Links an employee to a turnover group as a persistent record, with a one-character dbFlag stored
 * next to the link. The no-argument constructor leaves all three unset, and the id constructor
 * passes the id to PersistentObject.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

/**
 * A turnover group that an employee (sales representative) is credited with.
 */
public class EmployeeTurnoverGroup extends PersistentObject {

	private Employee employee;
	private TurnoverGroup turnoverGroup;
	private char dbFlag;

	public EmployeeTurnoverGroup() {
	}

	public EmployeeTurnoverGroup(long id) {
		super(id);
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
