/*
 * Read-only locker row: Lombok provides getters and an all-args constructor in field order, but no
 * setters.
 */
package obvatia.dto.ga;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A locker of the customer (table LOCKER): its bank, number and status. */
@Getter
@AllArgsConstructor
public class GALockerDTO {
	private long id;
	private String bank;
	private String locker;
	private short lockerStatus;
}
