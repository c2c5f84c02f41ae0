/*
 * Builds invoice lines of one customer from the status-quo tables, one CustomerProdSizeFM per
 * product, size and finishing method, with the quantity in circulation. Both public methods pass
 * through the same query builder, which groups SQITEMINCIRCULATION rows joined to their
 * STATUSQUOHEADER and aggregates TOTALCIRCINV. They differ in two things: the aggregate used (sum
 * or max) and which headers take part. The first uses only the latest header date on or before the
 * date; the other uses every header up to the date.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/** The status-quo items in circulation (SQITEMINCIRCULATION) of a customer, per product, size and finishing method. */
@Repository
public class PDSQItemInCirculation {

	/** The items in circulation on the date (insurance method 1). */
	public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM(long customerID, Date date, boolean generateFromProcess)
			throws ServerArchipelException {
		// The correlated subquery finds, for the same customer, the latest STATUSQUODATE on or
		// before the date that has rows for that customer, and only rows of headers on that date
		// are summed. Example: headers dated the 1st and the 15th with a date of the 20th, so only
		// the rows of the 15th count.
		return perPSFM("sum(S.TOTALCIRCINV)", "H.STATUSQUODATE = (select max(H2.STATUSQUODATE) from STATUSQUOHEADER H2"
				+ " join SQITEMINCIRCULATION S2 on S2.STATUSQUOHEADER_ID = H2.STATUSQUOHEADER_ID"
				+ " where S2.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID and H2.STATUSQUODATE <= ?)", customerID, date);
	}

	/** The highest quantity in circulation up to the date (other insurance methods). */
	public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM_MaxQty(long customerID, Date date, boolean generateFromProcess)
			throws ServerArchipelException {
		// Takes the highest single row per group over every header up to the date. Example: 40 on
		// the 1st and 55 on the 15th give 55, not 95.
		return perPSFM("max(S.TOTALCIRCINV)", customerID, date);
	}

	private static ArrayList<CustomerProdSizeFM> perPSFM(String qty, long customerID, Date date) throws ServerArchipelException {
		return perPSFM(qty, "H.STATUSQUODATE <= ?", customerID, date);
	}

	/**
	 * The query binds exactly two values, customerID and then date, so dateCondition must hold
	 * exactly one placeholder. qty is concatenated into the SQL text and is only ever one of the
	 * two fixed aggregate expressions above.
	 */
	private static ArrayList<CustomerProdSizeFM> perPSFM(String qty, String dateCondition, long customerID, Date date)
			throws ServerArchipelException {
		ArrayList<CustomerProdSizeFM> lines = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select S.PRODUCT_LINK_ID, S.SIZEDEFINITION_LINK_ID, S.FINISHINGMETHOD_ID, " + qty
				+ " from SQITEMINCIRCULATION S join STATUSQUOHEADER H on H.STATUSQUOHEADER_ID = S.STATUSQUOHEADER_ID"
				+ " where S.CUSTOMER_LINK_ID = ? and " + dateCondition
				+ " group by S.PRODUCT_LINK_ID, S.SIZEDEFINITION_LINK_ID, S.FINISHINGMETHOD_ID", customerID, date)) {
			// Each grouped row becomes a line whose product, size and finishing method carry only
			// their IDs.
			CustomerProdSizeFM psfm = new CustomerProdSizeFM();
			psfm.setProduct(new Product(DbUtils.asLong(row[0])));
			psfm.setSizeDefinition(new SizeDefinition(DbUtils.asLong(row[1])));
			psfm.setFinishingMethod(new FinishingMethod(DbUtils.asLong(row[2])));
			// The aggregated long is narrowed to int by the cast.
			psfm.setQuantity((int) DbUtils.asLong(row[3]));
			lines.add(psfm);
		}
		return lines;
	}
}
