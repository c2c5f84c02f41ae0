/*
 * Reads and writes the one-off price multipliers of four tables through two private helpers.
 * multiplier selects the ONEOFFPRICEMULTIPLIER of the first row matching a key. save deletes the
 * key's row and inserts a new one stamped with the session user and the current time, and a
 * product load can fall back to its product group's multiplier. The other methods map
 * PLPCBM6HISTORY and CONTRACTPRODUCTBM6DELDAYS rows into objects, count the active
 * STANDARDDELIVERYLINE rows of a customer's product line, load PLPCBM6 through pdPlpcBM6 only when
 * its row exists, and hand each of a customer's pdPlpcBM6 rows to BillingMethod6Mgr for
 * recalculation.
 */
package obvatia.bl.billing.bm6;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BM6WeeklyUsageManagement;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.PLPCBM6History;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Billing method 6 (usage-based billing): the one-off price multipliers of products, product groups and
 * plants (PRODUCTBM6, PRODUCTGROUPBM6, PLANTPRODSETTINGSBM6, PLANTPGSETTINGSBM6), the values of the
 * products of customers (PLPCBM6) with their history, and the delivery days of contract products.
 */
@Service
public class BM6Service implements MethodObject, IABSInjectable {

	/**
	 * Data access for PLPCBM6: loadValuesFromDatabase loads one row by ID through it, and
	 * recalculateBM6 lists a customer's rows with their weekly usage through it.
	 */
	private PDPLPCBM6 pdPlpcBM6;

	public void createOrStoreProductGroupBM6(ProductGroupBM6 pg, boolean create) throws ServerArchipelException {
		// Replaces the group's row, so storing twice still leaves one row; a null multiplier is
		// inserted as a row holding null rather than removing the row.
		save("PRODUCTGROUPBM6", "PRODUCTGROUP_ID = ?", pg.getOneOffPriceMultiplier(), pg.getProductGroup().getID());
	}

	public ProductGroupBM6 loadProductGroupBM6(ProductGroupBM6 pg) throws ServerArchipelException {
		// Null when the group has no row or its value is null; the same object is returned, so the
		// caller's reference is updated in place.
		pg.setOneOffPriceMultiplier(multiplier("PRODUCTGROUPBM6", "PRODUCTGROUP_ID = ?", pg.getProductGroup().getID()));
		return pg;
	}

	public void createOrStoreProductBM6(ProductBM6 p, boolean create) throws ServerArchipelException {
		save("PRODUCTBM6", "PRODUCT_ID = ?", p.getOneOffPriceMultiplier(), p.getProduct().getID());
	}

	public ProductBM6 loadProductBM6(ProductBM6 p) throws ServerArchipelException {
		// Same rules as the product group load, keyed by the product's ID.
		p.setOneOffPriceMultiplier(multiplier("PRODUCTBM6", "PRODUCT_ID = ?", p.getProduct().getID()));
		return p;
	}

	/** The product takes the multiplier of the product group when it has none of its own. */
	public ProductBM6 loadDefaultFactorsForProductBM6(ProductBM6 p, long productGroupID) throws ServerArchipelException {
		loadProductBM6(p);
		// The group is read only when the product's own lookup gives null, and its ID comes from
		// the parameter, not from the product; when the group has no multiplier either, the result
		// stays null.
		if (p.getOneOffPriceMultiplier() == null) {
			p.setOneOffPriceMultiplier(multiplier("PRODUCTGROUPBM6", "PRODUCTGROUP_ID = ?", productGroupID));
		}
		return p;
	}

	/**
	 * Looks the line up by its ID alone, without the active-date check that deliveryDays applies.
	 */
	public double getStandardDeliveryAmount(long standardDeliveryLineID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select AMOUNT from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", standardDeliveryLineID);
	}

	public void createOrStorePlantProductSettingsBM6(PlantProdSettingsBM6 s) throws ServerArchipelException {
		// Key order must follow the where text, because save derives the insert columns from it:
		// plant 3 and product 42 insert into PLANTPRODSETTINGSBM6 (PLANT_ID, PRODUCT_ID,
		// ONEOFFPRICEMULTIPLIER, SYSTEMUSER_ID, TIMESTAMP) the values 3, 42, the multiplier, the
		// user ID and now.
		save("PLANTPRODSETTINGSBM6", "PLANT_ID = ? and PRODUCT_ID = ?", s.getOneOffPriceMultiplier(), s.getPlant().getID(), s.getProduct().getID());
	}

	public PlantProdSettingsBM6 loadPlantProductSettingsBM6(PlantProdSettingsBM6 s) throws ServerArchipelException {
		s.setOneOffPriceMultiplier(multiplier("PLANTPRODSETTINGSBM6", "PLANT_ID = ? and PRODUCT_ID = ?", s.getPlant().getID(), s.getProduct().getID()));
		return s;
	}

	public void createOrStorePlantPGSettingsBM6(PlantPGSettingsBM6 s) throws ServerArchipelException {
		save("PLANTPGSETTINGSBM6", "PLANT_ID = ? and PRODUCTGROUP_ID = ?", s.getOneOffPriceMultiplier(), s.getPlant().getID(), s.getProductGroup().getID());
	}

	public PlantPGSettingsBM6 loadPlantPGSettingsBM6(PlantPGSettingsBM6 s) throws ServerArchipelException {
		s.setOneOffPriceMultiplier(multiplier("PLANTPGSETTINGSBM6", "PLANT_ID = ? and PRODUCTGROUP_ID = ?", s.getPlant().getID(), s.getProductGroup().getID()));
		return s;
	}

	public boolean isProductGroupSetForBM6(long productGroupID) throws ServerArchipelException {
		// True as soon as one PRODUCTGROUPBM6 row has the group, even if its multiplier is null.
		return DbUtils.queryLong(0, "select count(*) from PRODUCTGROUPBM6 where PRODUCTGROUP_ID = ?", productGroupID) > 0;
	}

	/** The changes of the billing method 6 values of the customer's product, latest first. */
	public List<PLPCBM6History> retrieveBM6History(long productListPerCustomerID) throws ServerArchipelException {
		List<PLPCBM6History> result = new ArrayList<>();
		// Each row becomes one entry; CHANGEDATE must arrive as a Timestamp and CHANGEDBY as a
		// String for the casts to hold, and no rows give an empty list.
		for (Object[] row : DbUtils.queryRows("select PLPCBM6HISTORY_ID, CHANGEDATE, WEEKLYUSAGE, INVENTORYMAINTPERC, CHANGEDBY from PLPCBM6HISTORY"
				+ " where PRODUCTLISTPERCUSTOMER_ID = ? order by CHANGEDATE desc", productListPerCustomerID)) {
			PLPCBM6History h = new PLPCBM6History(DbUtils.asLong(row[0]));
			// Only the ID is set on the linked line; its other fields stay unloaded.
			h.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerID));
			h.setChangeDate((Timestamp) row[1]);
			h.setWeeklyUsage(DbUtils.asDouble(row[2]));
			h.setInventoryMaintPerc(DbUtils.asDouble(row[3]));
			h.setChangedBy((String) row[4]);
			result.add(h);
		}
		return result;
	}

	/** The customer's product's values as stored, with its delivery days per week. */
	public DTOPLPCBM6Values loadValuesFromDatabase(ProductListPerCustomer plpc) throws ServerArchipelException {
		DTOPLPCBM6Values values = new DTOPLPCBM6Values();
		// The count keeps pdPlpcBM6.load from running for a line without a PLPCBM6 row; in that
		// case getPlpcBM6 returns null, but the delivery day count is still filled in.
		if (DbUtils.queryLong(0, "select count(*) from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ?", plpc.getID()) > 0) {
			PLPCBM6 plpcBM6 = new PLPCBM6();
			// PLPCBM6 shares its ID with the customer's product line, so that ID is the load key.
			plpcBM6.setID(plpc.getID());
			pdPlpcBM6.load(plpcBM6);
			values.setPlpcBM6(plpcBM6);
		}
		values.setDeliveryDaysNo(deliveryDays(plpc.getID()));
		return values;
	}

	/** Reloads the number of delivery days when the end date of the product list was changed. */
	public DTOPLPCBM6Values refreshDeliveryDaysNoFromDBIfEndDateModified(DTOPLPCBM6Values values, ProductListPerCustomer plpc, Long endDate) throws ServerArchipelException {
		// Only whether endDate is null matters: its value is never used, and the count is taken
		// again against today's date.
		if (endDate != null) {
			values.setDeliveryDaysNo(deliveryDays(plpc.getID()));
		}
		return values;
	}

	/** Recalculates the weekly usage of each billing method 6 product of the customer, as the usage grid does. */
	public void recalculateBM6(long customerID) throws ServerArchipelException {
		// The manager is fetched once and reused for every row.
		BillingMethod6Mgr mgr = getBean(BillingMethod6Mgr.class);
		// Each row hands back its product line ID and its stored weekly usage unchanged; the
		// returned information is discarded, and a customer without rows does nothing.
		for (BM6WeeklyUsageManagement wu : pdPlpcBM6.getBM6ProductdsForCustomer(customerID, -1)) {
			mgr.callRecalculationAndGetPlpcBM6Info(customerID, wu.getProductListPerCustomerID(), wu.getWeeklyUsage());
		}
	}

	public ContractProductBM6 loadContractProductBM6(ContractProductBM6 cp) throws ServerArchipelException {
		// Rows come in ascending DELIVERIESPERWEEK order; the list replaces what cp held and is
		// empty when there are none.
		List<ContractProductBM6DelDays> days = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select CONTRACTPRODUCTBM6DELDAYS_ID, DELIVERIESPERWEEK, CIRCINVENTORYMULTIPLIER, LOADPERCENTPERDAY from CONTRACTPRODUCTBM6DELDAYS"
				+ " where CONTRACTPRODUCT_ID = ? order by DELIVERIESPERWEEK", cp.getID())) {
			ContractProductBM6DelDays d = new ContractProductBM6DelDays(DbUtils.asLong(row[0]));
			// The delivery day row points back to a ContractProduct built from cp's ID, since both
			// share that ID.
			d.setContractProduct(new ContractProduct(cp.getID()));
			d.setDeliveriesPerWeek((int) DbUtils.asLong(row[1]));
			d.setCircInventoryMultiplier(DbUtils.asDouble(row[2]));
			d.setLoadPercentPerDay(DbUtils.asDouble(row[3]));
			days.add(d);
		}
		cp.setDelDaysPerWeek(days);
		// Without a CONTRACTPRODUCTBM6 row the loop never runs and cp keeps its earlier multiplier
		// and percentage; a null multiplier column stays a null Double, not 0.
		for (Object[] row : DbUtils.queryRows("select ONEOFFPRICEMULTIPLIER, INVENTORYMAINTPERC from CONTRACTPRODUCTBM6 where CONTRACTPRODUCT_ID = ?", cp.getID())) {
			cp.setOneOffPriceMultiplier(row[0] == null ? null : DbUtils.asDouble(row[0]));
			cp.setInventoryMaintPerc(DbUtils.asDouble(row[1]));
		}
		return cp;
	}

	public boolean isContractProductBM6(long contractProductID) throws ServerArchipelException {
		// Decided by delivery day rows, not by CONTRACTPRODUCTBM6: a contract product with
		// settings but no delivery days answers false.
		return DbUtils.queryLong(0, "select count(*) from CONTRACTPRODUCTBM6DELDAYS where CONTRACTPRODUCT_ID = ?", contractProductID) > 0;
	}

	/** The number of active standard deliveries of the product of the customer. */
	private int deliveryDays(long plpcID) throws ServerArchipelException {
		// A line counts while DATEINACTIVE is null or later than today. Lines with no end, ending
		// tomorrow and ending yesterday give 2.
		return (int) DbUtils.queryLong(0, "select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)",
				plpcID, new java.sql.Date(System.currentTimeMillis()));
	}

	private Double multiplier(String table, String where, Object... key) throws ServerArchipelException {
		// The table and where text go into the SQL as given, key fills the placeholders in order,
		// and only the first row returned is read.
		List<Object[]> rows = DbUtils.queryRows("select ONEOFFPRICEMULTIPLIER from " + table + " where " + where, key);
		// Null for a missing row or a null column, so callers can tell "no multiplier" from 0.
		return rows.isEmpty() || rows.get(0)[0] == null ? null : DbUtils.asDouble(rows.get(0)[0]);
	}

	/** Replaces the multiplier row of the key (its columns in the where clause, in order). */
	private void save(String table, String where, Double multiplier, Object... key) throws ServerArchipelException {
		// Deleting first keeps one row per key whether or not a row existed; both statements use
		// the same where text and key.
		DbUtils.update("delete from " + table + " where " + where, key);
		// "PLANT_ID = ? and PRODUCT_ID = ?" becomes "PLANT_ID, PRODUCT_ID", so the where text may
		// only consist of COLUMN = ? parts joined by " and ".
		String columns = where.replace(" = ?", "").replace(" and ", ", ");
		// Key (3, 42) gives [3, 42, multiplier, user ID, timestamp], matching the insert's column
		// order.
		Object[] values = java.util.Arrays.copyOf(key, key.length + 3);
		values[key.length] = multiplier;
		// Needs a current session with a system user profile.
		values[key.length + 1] = ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
		values[key.length + 2] = new Timestamp(System.currentTimeMillis());
		// One "?, " per key value plus three more: two key values give five placeholders for five
		// columns.
		DbUtils.update("insert into " + table + " (" + columns + ", ONEOFFPRICEMULTIPLIER, SYSTEMUSER_ID, TIMESTAMP) values (" + "?, ".repeat(key.length) + "?, ?, ?)", values);
	}
}
