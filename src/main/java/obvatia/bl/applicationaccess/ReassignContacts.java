/*
 * Reassigns contacts by mapping the chosen status and priority flags to code lists and selecting
 * the matching contact IDs in call number order. Each selected contact then gets a new follow-up
 * user and timestamp. The committing entry point runs under AbsTransactional with doCommit and
 * commits after every row; the plain entry point can leave commits to the caller. The progress
 * listener, when given, is sized to the row count before the loop and advanced once per row.
 */
package obvatia.bl.applicationaccess;

import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Hands the contacts that one system user follows up (CONTACT.FOLLOWUPBY_ID) to another: those of a
 * customer and contact category (-1: any) with the chosen statuses (1 new, 2 follow-up, 3 in progress)
 * and priorities (3 high, 2 medium, 1 low). The progress listener may be null; cancelling it stops
 * the run with a ProcessCancelledException.
 */
@Service
public class ReassignContacts {

	/**
	 * Entry point for callers that want each reassignment committed on its own; it passes
	 * canCommit as true.
	 */
	@AbsTransactional(doCommit = true)
	public void reassignContactsWithCommit(ProxyCallbackProgressListener pl, long fromSystemUserID, long toSystemUserID, long customerID,
			long contactCategoryID, boolean isStatusNew, boolean isStatusFollowUp, boolean isStatusInProgress,
			boolean isPriorityHigh, boolean isPriorityMedium, boolean isPriorityLow) throws ServerArchipelException {
		reassignContacts(pl, fromSystemUserID, toSystemUserID, customerID, contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress,
				isPriorityHigh, isPriorityMedium, isPriorityLow, true);
	}

	/** With canCommit, each reassigned contact is committed at once; else the caller's transaction keeps them. */
	public void reassignContacts(ProxyCallbackProgressListener pl, long fromSystemUserID, long toSystemUserID, long customerID,
			long contactCategoryID, boolean isStatusNew, boolean isStatusFollowUp, boolean isStatusInProgress,
			boolean isPriorityHigh, boolean isPriorityMedium, boolean isPriorityLow, boolean canCommit) throws ServerArchipelException {
		List<Integer> statuses = chosen(isStatusNew, 1, isStatusFollowUp, 2, isStatusInProgress, 3);
		// Priorities map in reverse order: high is 3 and low is 1.
		List<Integer> priorities = chosen(isPriorityHigh, 3, isPriorityMedium, 2, isPriorityLow, 1);
		// With no status or no priority chosen, nothing can match, so the method returns before
		// querying. An empty IN list would also be invalid SQL.
		if (statuses.isEmpty() || priorities.isEmpty()) {
			return;
		}
		// Customer and category each take -1 as "any", so each is bound twice: once for the -1
		// test and once for the match. The IN lists are built only from fixed integers.
		List<Long> contactIDs = DbUtils.queryLongs("select CONTACT_ID from CONTACT where FOLLOWUPBY_ID = ? and (? = -1 or CUSTOMER_LINK_ID = ?)"
				+ " and (? = -1 or CONTACTCATEGORY_ID = ?) and STATUS in (" + join(statuses) + ") and PRIORITY in (" + join(priorities) + ") order by CALLNUMBER",
				fromSystemUserID, customerID, customerID, contactCategoryID, contactCategoryID);
		if (pl != null) {
			pl.setNoOfUnitsBar(contactIDs.size());
		}
		for (Long contactID : contactIDs) {
			// Cancellation is checked before each row, so rows already updated (and committed when
			// canCommit is true) stay reassigned.
			if (pl != null && pl.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			DbUtils.update("update CONTACT set FOLLOWUPBY_ID = ?, TIMESTAMP = ? where CONTACT_ID = ?", toSystemUserID, Timestamp.valueOf(LocalDateTime.now()), contactID);
			if (canCommit) {
				Transaction.commit();
			}
			if (pl != null) {
				pl.incrementBar();
			}
		}
	}

	/**
	 * Returns the values whose flags are set, in argument order; for example, new and in progress
	 * give [1, 3].
	 */
	private static List<Integer> chosen(boolean first, int firstValue, boolean second, int secondValue, boolean third, int thirdValue) {
		List<Integer> values = new ArrayList<>();
		if (first) values.add(firstValue);
		if (second) values.add(secondValue);
		if (third) values.add(thirdValue);
		return values;
	}

	private static String join(List<Integer> values) {
		StringBuilder sb = new StringBuilder();
		for (Integer value : values) {
			// No separator goes before the first value, so [1, 3] becomes "1, 3".
			sb.append(sb.length() == 0 ? "" : ", ").append(value.intValue());
		}
		return sb.toString();
	}
}
