/*
 * Writes the billing method 6 settings of a contract product and answers compliancy queries over a
 * contract's customers, all as plain SQL through DbUtils. The write path deletes rows and inserts
 * them again rather than updating them. The read methods join CONTRACTCUSTOMER to the
 * PRODUCTLISTPERCUSTOMER lines with BILLINGMETHOD 6. For compliancy they left join PLPCBM6, so a
 * product without values still counts.
 */
package obvatia.dal.billing.bm6;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.billing.bm6.ContractProductBM6DelDays;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persists the billing method 6 delivery days of contract products (CONTRACTPRODUCTBM6DELDAYS) and reads
 * how far the customers of a contract comply with billing method 6.
 */
@Repository
public class PDContractProductBM6 {

	/**
	 * Stores the contract product's one-off price multiplier and inventory maintenance percentage, and
	 * replaces its delivery days by those of the object that are not flagged 'D'.
	 */
	public void createOrStoreContractProductBM6(ContractProductBM6 cpBM6) throws ServerArchipelException {
		// Delete followed by insert serves a new and an existing contract product alike, leaving
		// exactly one CONTRACTPRODUCTBM6 row for the product.
		DbUtils.update("delete from CONTRACTPRODUCTBM6 where CONTRACTPRODUCT_ID = ?", cpBM6.getID());
		DbUtils.update("insert into CONTRACTPRODUCTBM6 (CONTRACTPRODUCT_ID, ONEOFFPRICEMULTIPLIER, INVENTORYMAINTPERC) values (?, ?, ?)", cpBM6.getID(),
				cpBM6.getOneOffPriceMultiplier(), cpBM6.getInventoryMaintPerc());
		// All delivery days are removed before the null check, so a null list leaves the product
		// with no delivery days.
		DbUtils.update("delete from CONTRACTPRODUCTBM6DELDAYS where CONTRACTPRODUCT_ID = ?", cpBM6.getID());
		if (cpBM6.getDelDaysPerWeek() == null) {
			return;
		}
		for (ContractProductBM6DelDays dd : cpBM6.getDelDaysPerWeek()) {
			// Entries flagged 'D' are dropped by not inserting them again; every other entry is
			// inserted again with a new sequence ID, so the IDs change on every save.
			if (dd.getDbFlag() == 'D') {
				continue;
			}
			// Each row gets the current session's user and the current time, taken per row;
			// ServerSessionMgr must have a current session here.
			DbUtils.update("insert into CONTRACTPRODUCTBM6DELDAYS (CONTRACTPRODUCTBM6DELDAYS_ID, CONTRACTPRODUCT_ID, DELIVERIESPERWEEK, CIRCINVENTORYMULTIPLIER, LOADPERCENTPERDAY, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (SEQ_CONTRACTPRODUCTBM6DELDAYS.nextval, ?, ?, ?, ?, ?, ?)", cpBM6.getID(), dd.getDeliveriesPerWeek(), dd.getCircInventoryMultiplier(),
					dd.getLoadPercentPerDay(), ServerSessionMgr.getCurrentSession().getSysUserProfile().getID(), new Timestamp(System.currentTimeMillis()));
		}
	}

	/** Per customer of the contract: its billing method 6 products and how many of them have their values. */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingMethod6Compliancy(long contractID) throws ServerArchipelException {
		// Counts, per customer, the billing method 6 product lines and, through the left join,
		// those with a PLPCBM6 row; a customer on the contract without such lines is left out by
		// the inner join.
		List<DTOCustomerContractCompliancy> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select CC.CUSTOMER_LINK_ID, count(PLPC.PRODUCTLISTPERCUSTOMER_ID), count(B.PRODUCTLISTPERCUSTOMER_ID)"
				+ " from CONTRACTCUSTOMER CC join PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID and PLPC.BILLINGMETHOD = 6"
				+ " left join PLPCBM6 B on B.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID"
				+ " where CC.CONTRACT_ID = ? group by CC.CUSTOMER_LINK_ID order by CC.CUSTOMER_LINK_ID", contractID)) {
			// The DTO carries no fields in this tree: one per customer of the contract with billing method 6 products.
			result.add(new DTOCustomerContractCompliancy());
		}
		return result;
	}

	/** The customers of the list that are on the contract and have billing method 6 products. */
	public List<Long> getOnlyBM6Customers(List<Long> customerIDs, long contractID) throws ServerArchipelException {
		// Filters a copy of the given list rather than returning the query result, so the caller's
		// list is untouched and its order and duplicates stay; for example, [5, 7, 5] with only
		// customer 5 qualifying gives [5, 5].
		List<Long> bm6 = DbUtils.queryLongs("select distinct CC.CUSTOMER_LINK_ID from CONTRACTCUSTOMER CC join PRODUCTLISTPERCUSTOMER PLPC"
				+ " on PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID and PLPC.BILLINGMETHOD = 6 where CC.CONTRACT_ID = ?", contractID);
		List<Long> result = new ArrayList<>(customerIDs);
		result.retainAll(bm6);
		return result;
	}

	/** Per billing method 6 product of the customer on the contract: whether its values are there. */
	public List<DTOProductCompliancyStatus> getProductBM6CompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		List<DTOProductCompliancyStatus> result = new ArrayList<>();
		// Gives one row per product among the customer's billing method 6 lines, with a count of 0
		// for a product without PLPCBM6 values; a customer not on the contract gives an empty
		// list.
		for (Object[] row : DbUtils.queryRows("select PLPC.PRODUCT_ID, count(B.PRODUCTLISTPERCUSTOMER_ID) from CONTRACTCUSTOMER CC"
				+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID and PLPC.BILLINGMETHOD = 6"
				+ " left join PLPCBM6 B on B.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID"
				+ " where CC.CONTRACT_ID = ? and CC.CUSTOMER_LINK_ID = ? group by PLPC.PRODUCT_ID order by PLPC.PRODUCT_ID", contractID, customerID)) {
			// The DTO carries no fields in this tree: one per billing method 6 product of the customer.
			result.add(new DTOProductCompliancyStatus());
		}
		return result;
	}
}
