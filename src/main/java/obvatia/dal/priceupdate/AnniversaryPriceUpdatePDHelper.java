/*
 * Builds the select statements that the anniversary price update runs, one for each kind of price,
 * each joining the price table to the DUE subquery of contracts whose anniversary has come. Most
 * kinds go through customerPrice, which assembles the seven shared leading columns and the
 * active() condition. Kinds whose price reaches the customer through a product list line or an
 * emblem template join that table instead and spell out the same layout by hand. active() leaves
 * its not-exists subquery open, so every caller must append its key match and the closing
 * parenthesis; kinds with no second ID select a literal 0 as column 2.
 */
package obvatia.dal.priceupdate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The statements of the anniversary price update: for each kind of price, the prices that are
 * active on the next anniversary date of a customer whose contract has an anniversary price
 * adjustment and whose anniversary date has come. Every row starts with the same seven columns:
 * 1-3 the IDs that identify the price (customer, product or list line, size or other), 4 the
 * current price, 5 the adjustment percentage, 6 the anniversary date (the start date of the new
 * price), 7 the current price's ID; the kind's own columns follow from 8 on.
 */
@Repository
public class AnniversaryPriceUpdatePDHelper {

	/** The contracts whose anniversary has come: customer, percentage and date. */
	private static final String DUE = "(select CUSTOMER_ID, max(ANNIVERSARYPRICEADJ) ADJ, min(NEXTANNIVERSARYDATE) ANNIV from CONTRACTSPERCUSTOMER "
			+ "where NEXTANNIVERSARYDATE <= current_date and nvl(ANNIVERSARYPRICEADJ, 0) <> 0 group by CUSTOMER_ID) DUE";

	/** The price row p started before the anniversary date, is active on it and none starts on that date yet. */
	private static String active(String table) {
		// A row passes only when it started strictly before the anniversary and has no end date or
		// ends on or after it. The not-exists part then drops it when another row (different ID)
		// already starts on the anniversary itself, so a price that already has a successor on
		// that date is not raised twice. Example: with ANNIV on the first of a month, a row that
		// started earlier and has no end date passes, while a row that starts on that first fails
		// STARTDATE < ANNIV.
		return " and p.STARTDATE < DUE.ANNIV and (p.ENDDATE is null or p.ENDDATE >= DUE.ANNIV)"
				+ " and not exists (select 1 from " + table + " n where n." + table + "_ID <> p." + table + "_ID and n.STARTDATE = DUE.ANNIV";
	}

	/**
	 * Used by kinds whose price row carries CUSTOMER_ID itself. ids supplies columns 1-3, and
	 * sameKey is the successor's key match inside active()'s subquery, which gets its closing
	 * parenthesis here. extra holds the kind's own columns from 8 on and must start with a comma
	 * or be empty.
	 */
	private static PreparedStatement customerPrice(Connection conn, String table, String ids, String sameKey, String extra) throws SQLException {
		return conn.prepareStatement("select " + ids + ", p.PRICE, DUE.ADJ, DUE.ANNIV, p." + table + "_ID" + extra + " from " + table + " p, " + DUE
				+ " where p.CUSTOMER_ID = DUE.CUSTOMER_ID" + active(table) + " and " + sameKey + ")");
	}

	/**
	 * Matches sizes through nvl(..., 0) in the successor check, so two rows without a size count
	 * as the same key. Columns 8-13 carry the rent terms (changes per week, type, invoice
	 * frequency, billing group, max inventory, coefficient).
	 */
	public PreparedStatement preparePriceUpdateAtAnniversaryDateRent(Connection conn) throws SQLException {
		// a rent price belongs to the customer through its product list line
		return conn.prepareStatement("select plpc.CUSTOMER_ID, p.PRODUCTLISTPERCUSTOMER_ID, p.SIZEDEFINITION_ID, p.PRICE, DUE.ADJ, DUE.ANNIV, p.CUSTOMERRENTPRICE_ID, "
				+ "p.CHANGESPERWEEK, p.TYPEOFRENT, p.INVOICEFREQUENCYNUMBER, p.SIZEBILLINGGROUP_ID, p.MAXINVENTORY, p.COEFFICIENT from CUSTOMERRENTPRICE p, "
				+ "PRODUCTLISTPERCUSTOMER plpc, " + DUE + " where plpc.PRODUCTLISTPERCUSTOMER_ID = p.PRODUCTLISTPERCUSTOMER_ID and plpc.CUSTOMER_ID = DUE.CUSTOMER_ID"
				+ active("CUSTOMERRENTPRICE") + " and n.PRODUCTLISTPERCUSTOMER_ID = p.PRODUCTLISTPERCUSTOMER_ID and nvl(n.SIZEDEFINITION_ID, 0) = nvl(p.SIZEDEFINITION_ID, 0))");
	}

	public PreparedStatement preparePriceUpdateAtAnniversaryDateRepl(Connection conn) throws SQLException {
		// Replacement prices are keyed by customer, product and size, with sizes compared by plain
		// equality, and add SIZEBILLINGGROUP_ID as column 8.
		return customerPrice(conn, "CUSTOMERREPLACEMENTPRICE", "p.CUSTOMER_ID, p.PRODUCT_ID, p.SIZEDEFINITION_ID",
				"n.CUSTOMER_ID = p.CUSTOMER_ID and n.PRODUCT_ID = p.PRODUCT_ID and n.SIZEDEFINITION_ID = p.SIZEDEFINITION_ID", ", p.SIZEBILLINGGROUP_ID");
	}

	public PreparedStatement preparePriceUpdateAtAnniversaryDateSales(Connection conn) throws SQLException {
		// Same key and extra column as replacement prices, read from CUSTOMERSALESPRICE.
		return customerPrice(conn, "CUSTOMERSALESPRICE", "p.CUSTOMER_ID, p.PRODUCT_ID, p.SIZEDEFINITION_ID",
				"n.CUSTOMER_ID = p.CUSTOMER_ID and n.PRODUCT_ID = p.PRODUCT_ID and n.SIZEDEFINITION_ID = p.SIZEDEFINITION_ID", ", p.SIZEBILLINGGROUP_ID");
	}

	public PreparedStatement preparePriceUpdateAtAnniversaryDateRepair(Connection conn) throws SQLException {
		// Repair prices have no product: column 2 is the literal 0, column 3 the repair type, and
		// customer plus repair type form the key; no columns follow 7.
		return customerPrice(conn, "CUSTOMERREPAIRPRICE", "p.CUSTOMER_ID, 0, p.REPAIRTYPE_ID",
				"n.CUSTOMER_ID = p.CUSTOMER_ID and n.REPAIRTYPE_ID = p.REPAIRTYPE_ID", "");
	}

	public PreparedStatement preparePriceUpdateAtAnniversaryDateImageCare(Connection conn) throws SQLException {
		// Same key as sales prices, but with no columns after 7.
		return customerPrice(conn, "CUSTOMERIMAGECAREPRICE", "p.CUSTOMER_ID, p.PRODUCT_ID, p.SIZEDEFINITION_ID",
				"n.CUSTOMER_ID = p.CUSTOMER_ID and n.PRODUCT_ID = p.PRODUCT_ID and n.SIZEDEFINITION_ID = p.SIZEDEFINITION_ID", "");
	}

	public PreparedStatement preparePriceUpdateAtAnniversaryDateSpecCharge(Connection conn) throws SQLException {
		// SPECIALCHARGE_ID appears both as column 3 and as column 8, followed by percentage,
		// minimum and maximum amount as columns 9-11.
		return customerPrice(conn, "CUSTOMERSPECIALCHARGEPRICE", "p.CUSTOMER_ID, 0, p.SPECIALCHARGE_ID",
				"n.CUSTOMER_ID = p.CUSTOMER_ID and n.SPECIALCHARGE_ID = p.SPECIALCHARGE_ID",
				", p.SPECIALCHARGE_ID, p.PERCENTAGE, p.MINIMUMAMOUNT, p.MAXIMUMAMOUNT");
	}

	public PreparedStatement preparePriceUpdateAtAnniversaryDatePLPCInsurance(Connection conn) throws SQLException {
		// The customer comes from the joined product list line; column 2 is 0, column 3 the list
		// line, and the list line alone is the key.
		return conn.prepareStatement("select plpc.CUSTOMER_ID, 0, p.PRODUCTLISTPERCUSTOMER_ID, p.PRICE, DUE.ADJ, DUE.ANNIV, p.PLPCINSURANCEPRICE_ID "
				+ "from PLPCINSURANCEPRICE p, PRODUCTLISTPERCUSTOMER plpc, " + DUE + " where plpc.PRODUCTLISTPERCUSTOMER_ID = p.PRODUCTLISTPERCUSTOMER_ID "
				+ "and plpc.CUSTOMER_ID = DUE.CUSTOMER_ID" + active("PLPCINSURANCEPRICE") + " and n.PRODUCTLISTPERCUSTOMER_ID = p.PRODUCTLISTPERCUSTOMER_ID)");
	}

	public PreparedStatement preparePriceUpdateAtAnniversaryDateEmblemTemplate(Connection conn) throws SQLException {
		// The customer comes from the emblem template, and the template alone is the key.
		return conn.prepareStatement("select et.CUSTOMER_ID, 0, p.EMBLEMTEMPLATE_ID, p.PRICE, DUE.ADJ, DUE.ANNIV, p.EMBLEMTEMPLATEPRICE_ID "
				+ "from EMBLEMTEMPLATEPRICE p, EMBLEMTEMPLATE et, " + DUE + " where et.EMBLEMTEMPLATE_ID = p.EMBLEMTEMPLATE_ID "
				+ "and et.CUSTOMER_ID = DUE.CUSTOMER_ID" + active("EMBLEMTEMPLATEPRICE") + " and n.EMBLEMTEMPLATE_ID = p.EMBLEMTEMPLATE_ID)");
	}

	public PreparedStatement preparePriceUpdateAtAnniversaryDateEmblemTemplateLine(Connection conn) throws SQLException {
		// Reaches the customer in two steps, line to template to customer; the template line alone
		// is the key.
		return conn.prepareStatement("select et.CUSTOMER_ID, 0, p.EMBLEMTEMPLATELINE_ID, p.PRICE, DUE.ADJ, DUE.ANNIV, p.EMBLEMTEMPLATELINEPRICE_ID "
				+ "from EMBLEMTEMPLATELINEPRICE p, EMBLEMTEMPLATELINE etl, EMBLEMTEMPLATE et, " + DUE
				+ " where etl.EMBLEMTEMPLATELINE_ID = p.EMBLEMTEMPLATELINE_ID and et.EMBLEMTEMPLATE_ID = etl.EMBLEMTEMPLATE_ID "
				+ "and et.CUSTOMER_ID = DUE.CUSTOMER_ID" + active("EMBLEMTEMPLATELINEPRICE") + " and n.EMBLEMTEMPLATELINE_ID = p.EMBLEMTEMPLATELINE_ID)");
	}

	/**
	 * Default wearer inventory prices (DEFAULTWEARERINVPRICE) belong to a standard inventory that
	 * is linked to no customer here, so no customer's anniversary raises them: the statement has
	 * the row layout and no rows.
	 */
	public PreparedStatement preparePriceUpdateAtAnniversaryDateWearerFunctionInv(Connection conn) throws SQLException {
		// The select list still follows the shared layout, with 0 as the percentage in column 5
		// and the price's own STARTDATE as column 6, so code that reads columns by position can
		// handle it like the other kinds.
		return conn.prepareStatement("select p.STANDARDINVENTORY_ID, 0, 0, p.PRICE, 0, p.STARTDATE, p.DEFAULTWEARERINV_ID from DEFAULTWEARERINVPRICE p where 1 = 0");
	}
}
