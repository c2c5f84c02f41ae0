/*
 * Books the debits and the periodic credits of wearer budgets as WEARERBUDGETTRANSACTION rows,
 * whose amounts summed make the balance. Issues are negative amounts; credits are positive.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.Calendar;
import java.util.Date;

import org.springframework.stereotype.Repository;

/**
 * The garment budget transactions of the wearers (WEARERBUDGETTRANSACTION): what each issue takes
 * off a wearer employment's budget, and the periodic credits of the budgets (WEARERBUDGET).
 */
@Repository
public class PDWearerBudgetTransaction {

	/**
	 * Books an issue on the wearer employment's budget: the budget value of the garments taken off
	 * the actual budget (the first and second budget before the issue). A unique issue is booked
	 * per item, so its quantity counts once.
	 */
	public void updateBudgetForIssue(long wearerEmploymentID, long productID, long workOrderNumber, double budgetValue, int actualBudget1, int actualBudget2,
			int quantity, boolean issueUnique) throws ServerArchipelException {
		// A negative budget value books nothing; otherwise it is multiplied by the quantity unless
		// the issue is unique. For example, 12.5 times 3 books -37.5, while a unique issue books
		// -12.5.
		double value = budgetValue < 0 ? 0 : budgetValue * (issueUnique ? 1 : quantity);
		// A work order number of 0 or below is stored as null.
		DbUtils.update("insert into WEARERBUDGETTRANSACTION (WEAREREMPLOYMENT_ID, PRODUCT_ID, WORKORDERNUMBER, TRANSACTIONDATE, AMOUNT, BUDGETBEFORE1, BUDGETBEFORE2) "
				+ "values (?, ?, ?, ?, ?, ?, ?)", wearerEmploymentID, productID, workOrderNumber > 0 ? workOrderNumber : null, new Date(), -value,
				actualBudget1, actualBudget2);
	}

	/** Credits each wearer budget of the process's plant whose next credit date has come with its periodic amount, and sets its next credit date. */
	public void processWearerBudget(PlantProcess plantProcess) throws ServerArchipelException {
		Date today = new Date();
		// Without a plant, -1 makes "? <= 0" true and every plant's budgets are credited; a single
		// today is used both for the due test and as the transaction date.
		for (Object[] row : DbUtils.queryRows("select wb.WEARERBUDGET_ID, wb.WEAREREMPLOYMENT_ID, wb.PERIODAMOUNT, wb.PERIODMONTHS, wb.NEXTCREDITDATE from "
				+ "WEARERBUDGET wb where wb.NEXTCREDITDATE <= ? and (? <= 0 or wb.PLANT_ID = ?)", today,
				plantProcess.getPlant() == null ? -1 : plantProcess.getPlant().getID(), plantProcess.getPlant() == null ? -1 : plantProcess.getPlant().getID())) {
			DbUtils.update("insert into WEARERBUDGETTRANSACTION (WEAREREMPLOYMENT_ID, TRANSACTIONDATE, AMOUNT) values (?, ?, ?)", row[1], today, row[2]);
			Calendar next = Calendar.getInstance();
			next.setTime((Date) row[4]);
			// The next date counts on from the old due date, not from today, so a budget several
			// periods behind gains one period per run. A PERIODMONTHS of 0 or less still advances
			// one month, and Calendar moves a 31st to the last day of a shorter month.
			next.add(Calendar.MONTH, Math.max(1, (int) DbUtils.asLong(row[3])));
			DbUtils.update("update WEARERBUDGET set NEXTCREDITDATE = ? where WEARERBUDGET_ID = ?", next.getTime(), row[0]);
		}
	}
}
