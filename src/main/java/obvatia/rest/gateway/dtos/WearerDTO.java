/*
 * A wearer with its numbers, names, active dates, employments, and the IDs, lists and locker data
 * that go with it.
 */
package obvatia.rest.gateway.dtos;


import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: wearer. */
@Getter
@Setter
public class WearerDTO {
	private long wearerNumber;
	private long customerNumber;
	private String fullName;
	private String searchName;
	private String firstName;
	private String gender;
	/**
	 * Primitive long, so an unset date reads as 0 rather than null; the same holds for
	 * dateInactive.
	 */
	private long dateActive;
	private String emblemName;
	private String customerEmployeeNumber;
	private boolean dummyForPool;
	private long dateInactive;
	private String remark;
	private List<WearerEmploymentDTO> wearerEmployments;
	private long wearerID;
	private long customerID;
	/**
	 * Held as one string, not as a list of objects like wearerEmployments.
	 */
	private String wearerInventoriesList;
	private String workOrderList;
	private long wearerEmploymentID;
	private String adminNumber;
	private long departmentID;
	private long functionID;
	private long lockerID;
	private String bankCode;
	private String lockerCode;
}
