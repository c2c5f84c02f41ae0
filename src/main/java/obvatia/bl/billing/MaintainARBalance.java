/*
 * Both methods get their collaborators through getBean, not through fields. Closing asks
 * BillingService for the aging figures of each customer with open AR transactions and stores them
 * through PDARBalance. Reopening deletes one stored balance by its ID.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Closes and reopens financial periods: closing stores the open receivables of each customer, by age, as
 * its balance (ARBALANCE) at the closing date; reopening removes such a balance.
 */
@Service
public class MaintainARBalance implements MethodObject, IABSInjectable {

	public void closeFinancialPeriod(CallbackObject pl) throws ServerArchipelException {
		BillingService billingService = getBean(BillingService.class);
		obvatia.dal.billing.PDARBalance pdARBalance = getBean(obvatia.dal.billing.PDARBalance.class);
		// One timestamp is taken before the loop, so every balance created in this run has the
		// same balance date.
		Date today = new java.sql.Date(System.currentTimeMillis());
		// Only customers with at least one open transaction and a non-null bill-to link get a
		// balance; customers with none are skipped entirely.
		for (Long customerID : DbUtils.queryLongs("select distinct BILLTOCUSTOMERLINK_ID from ARTRANSACTION where ISOPEN_YN = 'Y' and BILLTOCUSTOMERLINK_ID is not null")) {
			obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
			// The filter limits the aging query to this customer alone, so each balance holds that
			// customer's figures.
			sc.addCondition("customer", 1, customerID, 9);
			ARAgingControlDTO aging = billingService.getFinancialAggingInformation(sc);
			ARBalance balance = new ARBalance();
			balance.setCustomer(new Customer(customerID));
			balance.setBalanceDate(today);
			// The five aging amounts are copied one for one from the aging result into the new
			// balance.
			balance.setAmountCurrent(aging.getAmountCurrent());
			balance.setAmount30(aging.getAmount30());
			balance.setAmount60(aging.getAmount60());
			balance.setAmount90(aging.getAmount90());
			balance.setAmount120(aging.getAmount120());
			// Creates a new row on each call; running the close twice creates a second balance for
			// each customer.
			pdARBalance.create(balance);
		}
	}

	public void reopenFinancialPeriod(CallbackObject pl, long arBalanceID) throws ServerArchipelException {
		// Removes only the balance with this ID; other balances from the same close stay in place.
		getBean(obvatia.dal.billing.PDARBalance.class).remove(arBalanceID);
	}
}
