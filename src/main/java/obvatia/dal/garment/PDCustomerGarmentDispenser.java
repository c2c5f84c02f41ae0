/*
 * Answers yes/no questions about a customer's garment dispenser settings and deletes a customer's
 * dispenser rows. Each question counts the matching CUSTOMERGARMENTDISPENSER rows and tests for
 * more than zero. The methods share no state, and each one runs a single statement through
 * DbUtils.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The garment dispensers used by the customers (CUSTOMERGARMENTDISPENSER): per interface and sequence, whether it is a general pool, orders upon issue, and whether its wearers get no regular outscan. */
@Repository
public class PDCustomerGarmentDispenser {

	/** Whether the customer uses a garment dispenser (of the interface, or any when interfaceI is -1). */
	public boolean existsCGDForCustomer(long customerID, int interfaceI) throws ServerArchipelException {
		// Passing -1 makes the first test true for every row, so the INTERFACE filter drops out;
		// that is why interfaceI is bound twice. Example: interfaceI 3 counts only the customer's
		// interface 3 rows, while -1 counts all of them.
		return DbUtils.queryLong(0, "select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and (? = -1 or INTERFACE = ?)",
				customerID, interfaceI, interfaceI) > 0;
	}

	public boolean isGeneralPoolCustomerGarmentDispenser(long customerID, int interfaceI, byte sequenceNumber) throws ServerArchipelException {
		// True only when the row for this exact interface and sequence has GENERALPOOL 'Y'; a
		// missing row counts 0 and gives false.
		return DbUtils.queryLong(0, "select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and INTERFACE = ? and SEQUENCENUMBER = ? "
				+ "and GENERALPOOL = 'Y'", customerID, interfaceI, sequenceNumber) > 0;
	}

	public boolean existsGeneralPoolWithOrderUponIssueCGD(long customerID, int interfaceI, byte sequenceNumber) throws ServerArchipelException {
		// Both flags must be 'Y' on the same row, so a general pool without ORDERUPONISSUE 'Y'
		// gives false.
		return DbUtils.queryLong(0, "select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and INTERFACE = ? and SEQUENCENUMBER = ? "
				+ "and GENERALPOOL = 'Y' and ORDERUPONISSUE = 'Y'", customerID, interfaceI, sequenceNumber) > 0;
	}

	/** Whether the wearer employment's customer gets its garments from a dispenser without a regular outscan. */
	public boolean isNoRegularOutscan(long wearerEmploymentID) throws ServerArchipelException {
		// Walks from wearer employment to wearer to customer. Any dispenser of that customer with
		// NOREGULAROUTSCAN 'Y' gives true, whatever its interface or sequence. An unknown
		// employment ID joins nothing and gives false.
		return DbUtils.queryLong(0, "select count(*) from CUSTOMERGARMENTDISPENSER cgd, WEAREREMPLOYMENT we, WEARER w where we.WEAREREMPLOYMENT_ID = ? "
				+ "and w.WEARER_ID = we.WEARER_ID and cgd.CUSTOMER_ID = w.CUSTOMER_ID and cgd.NOREGULAROUTSCAN = 'Y'", wearerEmploymentID) > 0;
	}

	public void removeAllCGDForCustomer(long customerID) throws ServerArchipelException {
		// Deletes every dispenser row of the customer in one statement; a customer with no rows
		// simply matches nothing.
		DbUtils.update("delete from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ?", customerID);
	}
}
