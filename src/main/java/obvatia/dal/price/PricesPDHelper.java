/*
 * Resolves which price or discount applies on a date to a customer's product line, weighing
 * category or emblem template line, and writes customer prices and discounts back. Lookups follow
 * one order: first the customer's own price in the CUSTOMER tables, then the general price lists
 * active for the customer on that date, tried by priority, where the first hit wins. The current
 * row is the newest one that started on or before the date. Reads and writes run through DbUtils
 * or the type's persistence delegate on the Transaction connection. Saves follow each object's DB
 * flag, so callers must set 'I', 'U' or 'D' first.
 */
package obvatia.dal.price;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.Main;
import obvatia.bl.contract.ContractSpecialCharge;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.price.CustomerBgProtectionPrice;
import obvatia.bl.price.CustomerRentPrice;
import obvatia.bl.price.CustomerWashPrice;
import obvatia.bl.price.GenericDiscount;
import obvatia.bl.price.GenericRentPrice;
import obvatia.bl.price.GenericWashPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.bl.price.DiscountListPerCustomer;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GeneralSpecialChargePrice;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.price.GenericSpecialChargePrice;
import obvatia.bl.price.CustomerSpecialChargePrice;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Finds the prices that apply: a price agreed with the customer comes first, else the price of
 * the customer's active price lists, by priority. Price types: 1 wash, 2 rent, 3 replacement,
 * 4 sales, 5 weight, 6 repair, 7 emblem, 9 insurance, 10 special charge, 12 special size charge.
 */
@Repository
public class PricesPDHelper {

	/**
	 * Kept on the bean between calls and read only through isWashCOGPriceDefined.
	 */
	private boolean washCOGPriceSeparate;
	private boolean custIsUseProdSizeSurchargePricing;

	/** The table suffix of a price type (GENERAL<suffix>PRICE, CUSTOMER<suffix>PRICE). */
	public static String getPriceTableSuffix(int priceType) {
		switch (priceType) {
			case 1: return "WASH";
			case 2: return "RENT";
			case 3: return "REPLACEMENT";
			case 4: return "SALES";
			case 5: return "WEIGHT";
			case 6: return "REPAIR";
			case 7: return "EMBLEM";
			case 9: return "INSURANCE";
			case 10: return "SPECIALCHARGE";
			case 12: return "SPECSIZECHARGE";
			default: throw new IllegalArgumentException("Unknown price type " + priceType);
		}
	}

	public boolean isWashCOGPriceDefined() {
		return washCOGPriceSeparate;
	}

	public void setWashCOGPriceSeparate(boolean washCOGPriceSeparate) {
		this.washCOGPriceSeparate = washCOGPriceSeparate;
	}

	public void setCustIsUseProdSizeSurchargePricing(boolean custIsUseProdSizeSurchargePricing) {
		this.custIsUseProdSizeSurchargePricing = custIsUseProdSizeSurchargePricing;
	}

	/**
	 * The price lists (PriceListPerCustomer) or discount lists (DiscountListPerCustomer) of the
	 * type that are active for the customer on the date, highest priority (lowest number) first.
	 */
	@SuppressWarnings("unchecked")
	public <T extends PersistentObject> List<T> getAllActivePriceLists(Customer customer, int priceType, Date date, Class<T> listClass) throws ServerArchipelException {
		List<T> active = new ArrayList<>();
		if (customer == null) {
			return active;
		}
		SelectionCriteria sc = new SelectionCriteria();
		// PriceListPerCustomer is filtered on customer_id and DiscountListPerCustomer on customer,
		// so the property name depends on the class asked for.
		sc.addCondition(listClass == PriceListPerCustomer.class ? "customer_id" : "customer", 1, customer.getID(), 9);
		// All lists of the customer are read; price type and dates are filtered here in memory.
		for (T list : PersistenceDelegate.getPersistenceDelegateByPO(listClass).getCollection(sc)) {
			Date from;
			Date to;
			int type;
			if (list instanceof PriceListPerCustomer) {
				from = ((PriceListPerCustomer) list).getDateActive();
				to = ((PriceListPerCustomer) list).getDateInactive();
				type = ((PriceListPerCustomer) list).getPriceType();
			} else {
				from = ((DiscountListPerCustomer) list).getDateActive();
				to = ((DiscountListPerCustomer) list).getDateInactive();
				type = ((DiscountListPerCustomer) list).getPriceType();
			}
			// Both dates are inclusive and a null date leaves that end open, so a list ending on
			// the date still counts.
			if (type == priceType && (from == null || !from.after(date)) && (to == null || !to.before(date))) {
				active.add(list);
			}
		}
		// Lower priority numbers come first; the sort is stable, so lists with equal priority keep
		// the order the delegate returned.
		active.sort(Comparator.comparingInt(l -> l instanceof PriceListPerCustomer
				? ((PriceListPerCustomer) l).getPriority() : ((DiscountListPerCustomer) l).getPriority()));
		return active;
	}

	/**
	 * The special charge price for the customer on the date: the customer's own price, else the
	 * price of the first of the price lists that has one; null when there is none.
	 */
	public GenericSpecialChargePrice findSpecialChargePrice(List<PriceListPerCustomer> priceLists, SpecialCharge specialCharge,
			Customer customer, Date date) throws ServerArchipelException {
		CustomerSpecialChargePrice own = new CustomerSpecialChargePrice();
		// The customer's own price wins over every list, and the step is skipped for a null
		// customer. The query sorts newest start first and only the first row is read, giving the
		// newest price started on or before the date.
		if (customer != null && readSpecialChargePrice(own,
				"select CUSTOMERSPECIALCHARGEPRICE_ID, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, STARTDATE from CUSTOMERSPECIALCHARGEPRICE "
				+ "where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? and STARTDATE <= ? order by STARTDATE desc", customer.getID(), specialCharge.getID(), date)) {
			own.setCustomer(customer);
			own.setSpecialCharge(specialCharge);
			return own;
		}
		// Lists are tried in the given order (by priority when they come from
		// getAllActivePriceLists); lists without a general price list are skipped and the first
		// with a price wins.
		if (priceLists != null) {
			for (PriceListPerCustomer plpc : priceLists) {
				if (plpc.getGeneralPriceList() == null) {
					continue;
				}
				GeneralSpecialChargePrice general = new GeneralSpecialChargePrice();
				if (readSpecialChargePrice(general,
						"select GENERALSPECIALCHARGEPRICE_ID, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, STARTDATE from GENERALSPECIALCHARGEPRICE "
						+ "where GENERALPRICELIST_ID = ? and SPECIALCHARGE_ID = ? and STARTDATE <= ? order by STARTDATE desc",
						plpc.getGeneralPriceList().getID(), specialCharge.getID(), date)) {
					general.setGeneralPriceList(plpc.getGeneralPriceList());
					general.setSpecialCharge(specialCharge);
					return general;
				}
			}
		}
		return null;
	}

	/**
	 * Binds two IDs and the date, then reads only the first row into the price. Returns false when
	 * there is no row, or when the query failed and the handler did not throw.
	 */
	private boolean readSpecialChargePrice(GenericSpecialChargePrice price, String sql, long firstID, long secondID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, firstID);
			stmt.setLong(2, secondID);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			price.setID(rs.getLong(1));
			price.setPrice(rs.getDouble(2));
			price.setPercentage(rs.getDouble(3));
			double min = rs.getDouble(4);
			// getDouble gives 0 for NULL, so wasNull tells a missing bound from a real 0. A
			// missing minimum or maximum is stored as -999.
			price.setMinimumAmount(rs.wasNull() ? -999.0 : min);
			double max = rs.getDouble(5);
			price.setMaximumAmount(rs.wasNull() ? -999.0 : max);
			price.setStartDate(rs.getDate(6));
			return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The price of the type in the general price list for the product, size and finishing method
	 * of the customer product on the date, or null.
	 */
	public GenericPrice findGeneralPrice(int priceType, GeneralPriceList priceList, ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		return findGeneralPrice(priceType, priceList, plpc, date, true, false);
	}

	/**
	 * The price of the type in the general price list for the object (a customer product line, or a
	 * product and size to price): the newest one started on the date (or the newest at all, when not
	 * startedOnly); only a price marked as last active defined one, when asked; or null.
	 */
	public GenericPrice findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject po, Date date, boolean startedOnly, boolean lastActiveDefinedOnly) throws ServerArchipelException {
		// Objects that are neither a product line nor an emblem template line give null before any
		// query.
		ProductListPerCustomer plpc = asProductLine(po);
		if (plpc == null) {
			return null;
		}
		String table = "GENERAL" + getPriceTableSuffix(priceType) + "PRICE";
		// Only the general wash and rent tables are filtered by finishing method.
		boolean withFinishingMethod = priceType == 1 || priceType == 2;
		// Rows without a size or finishing method match any value. Results run by size, then
		// newest start, and only the first row is used. The last-active-defined and
		// started-on-date filters are each added only when asked.
		String sql = "select " + table + "_ID, PRICE, STARTDATE from " + table + " where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? "
				+ "and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) "
				+ (withFinishingMethod ? "and (FINISHINGMETHOD_ID = ? or FINISHINGMETHOD_ID is null) " : "")
				+ (lastActiveDefinedOnly ? "and LASTACTIVEDEFINEDPRICE = 'Y' " : "")
				+ (startedOnly ? "and STARTDATE <= ? " : "") + "order by SIZEDEFINITION_ID, STARTDATE desc";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int idx = 1;
			stmt.setLong(idx++, priceList.getID());
			// A missing product, size or finishing method is bound as -1. The size and finishing
			// method conditions still accept rows where that column is null.
			stmt.setLong(idx++, plpc.getProduct() == null ? -1 : plpc.getProduct().getID());
			stmt.setLong(idx++, plpc.getSizeDefinition() == null ? -1 : plpc.getSizeDefinition().getID());
			if (withFinishingMethod) {
				stmt.setLong(idx++, plpc.getFinishingMethod() == null ? -1 : plpc.getFinishingMethod().getID());
			}
			if (startedOnly) {
				// The date is always the last marker, so idx is not advanced after it.
				stmt.setDate(idx, date);
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Only the first row is read; the price list and type come from the arguments, not the
			// row.
			GenericPrice price = new GenericPrice(rs.getLong(1));
			price.setPrice(rs.getDouble(2));
			price.setStartDate(rs.getDate(3));
			price.setGeneralPriceList(priceList);
			price.setPriceType(priceType);
			return price;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** The price of the type for the customer product on the date from the customer's active price lists, or null. */
	public GenericPrice findPriceForPriceLists(int priceType, List<PriceListPerCustomer> priceLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		return findPriceForPriceLists(priceType, priceLists, plpc, date, true);
	}

	/** As above; the price list's coefficient applied only when asked. */
	public GenericPrice findPriceForPriceLists(int priceType, List<PriceListPerCustomer> priceLists, ProductListPerCustomer plpc, Date date, boolean withCoefficient) throws ServerArchipelException {
		if (priceLists == null) {
			return null;
		}
		for (PriceListPerCustomer list : priceLists) {
			if (list.getGeneralPriceList() != null) {
				GenericPrice price = findGeneralPrice(priceType, list.getGeneralPriceList(), plpc, date);
				if (price != null) {
					// A coefficient of 0 or less leaves the price as read; 1.1 on a price of 10.00
					// gives 11.00. The price object is new from findGeneralPrice, so nothing else
					// shares the change.
					if (withCoefficient && list.getPriceCoefficient() > 0) {
						price.setPrice(price.getPrice() * list.getPriceCoefficient());
					}
					return price;
				}
			}
		}
		return null;
	}

	/** The column that links a customer price or discount table to its parent object. */
	private static String parentColumn(PersistentObject parent) {
		// Falls back to the class's simple name in upper case plus _ID; a parent of a class named
		// Foo gives FOO_ID.
		if (parent instanceof ProductListPerCustomer) {
			return "PRODUCTLISTPERCUSTOMER_ID";
		}
		if (parent instanceof WeighingCategoryPerCustomer) {
			return "WEIGHINGCATEGPERCUSTOMER_ID";
		}
		if (parent instanceof Customer) {
			return "CUSTOMER_ID";
		}
		return parent.getClass().getSimpleName().toUpperCase(Locale.ROOT) + "_ID";
	}

	/** Customer price tables that hold no product line of the customer are keyed by customer, product and size. */
	private static boolean keyedByCustomerProduct(int priceType) {
		// Also used by findPrice to allow own prices for a product line that has no positive ID
		// yet, since these tables are not matched on the line's ID.
		return priceType == 1 || priceType == 3 || priceType == 4 || priceType == 9 || priceType == 11;
	}

	/** The conditions that select the customer prices (or discounts) of the parent. */
	private static SelectionCriteria parentCriteria(int priceType, PersistentObject parent) {
		SelectionCriteria sc = new SelectionCriteria();
		// For these types a product-line parent is matched on customer, product and size (plus
		// finishing method for wash), so an agreed price applies to every line of the customer
		// with that product and size. Other parents are matched on their own ID column.
		if (parent instanceof ProductListPerCustomer && keyedByCustomerProduct(priceType)) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) parent;
			sc.addCondition("CUSTOMER_ID", 1, plpc.getCustomerID(), 9);
			sc.addCondition("PRODUCT_ID", 1, plpc.getProduct() == null ? -1L : plpc.getProduct().getID(), 9);
			sc.addCondition("SIZEDEFINITION_ID", 1, plpc.getSizeDefinition() == null ? -1L : plpc.getSizeDefinition().getID(), 9);
			if (priceType == 1) {
				sc.addCondition("FINISHINGMETHOD_ID", 1, plpc.getFinishingMethod() == null ? -1L : plpc.getFinishingMethod().getID(), 9);
			}
		} else {
			sc.addCondition(parentColumn(parent), 1, parent.getID(), 9);
		}
		return sc;
	}

	/** Whether customers have prices of their own of the type (wash, rent, replacement, sales, weight, repair, insurance, special charge, budget protection). */
	private static boolean hasCustomerPrices(int priceType) {
		// Types 7, 8 and 12 have none. && binds tighter than ||, so the range check 1 to 6 is a
		// single term.
		return priceType >= 1 && priceType <= 6 || priceType == 9 || priceType == 10 || priceType == 11;
	}

	/** Whether customers have discounts of their own of the type (wash, rent, weight). */
	private static boolean hasCustomerDiscounts(int priceType) {
		return priceType == 1 || priceType == 2 || priceType == 5;
	}

	/** The persistence delegate of the customer prices of the type (weight prices: none, they are read here). */
	@SuppressWarnings("rawtypes")
	private static PersistenceDelegate customerPricePD(int priceType) {
		switch (priceType) {
			case 1: return Main.getBean(PDCustomerWashPrice.class);
			case 2: return Main.getBean(PDCustomerRentPrice.class);
			case 3: return Main.getBean(PDCustomerReplacementPrice.class);
			case 4: return Main.getBean(PDCustomerSalesPrice.class);
			case 6: return Main.getBean(PDCustomerRepairPrice.class);
			case 9: return Main.getBean(PDCustomerInsurancePrice.class);
			case 10: return Main.getBean(PDCustomerSpecialChargePrice.class);
			case 11: return Main.getBean(PDCustomerBgProtectionPrice.class);
			default: throw new IllegalArgumentException("No customer prices of type " + priceType);
		}
	}

	/** Newest start first. */
	private static final Comparator<Object> BY_START_DATE_DESC = (a, b) -> {
		// An undated entry sorts after every dated one; dated entries put the later start before
		// the earlier one.
		Date da = a instanceof GenericPrice ? ((GenericPrice) a).getStartDate() : ((GenericDiscount) a).getStartDate();
		Date db = b instanceof GenericPrice ? ((GenericPrice) b).getStartDate() : ((GenericDiscount) b).getStartDate();
		return da == null ? 1 : db == null ? -1 : db.compareTo(da);
	};

	/** The customer prices of the type of the parent (a customer product line, a weighing category of the customer ...), newest first. */
	@SuppressWarnings("unchecked")
	public List<GenericPrice> getAllCustomerPrices(int priceType, PersistentObject parent) throws ServerArchipelException {
		List<GenericPrice> prices = new ArrayList<>();
		if (parent == null) {
			return prices;
		}
		// Weight prices belong only to weighing categories; any other parent gives an empty list.
		if (priceType == 5 && !(parent instanceof WeighingCategoryPerCustomer)) {
			return prices;
		}
		if (priceType == 5) {
			// Weight prices are read here with SQL; for this parent parentColumn gives
			// WEIGHINGCATEGPERCUSTOMER_ID. A NULL price becomes 0.
			for (Object[] row : DbUtils.queryRows("select CUSTOMERWEIGHTPRICE_ID, PRICE, STARTDATE from CUSTOMERWEIGHTPRICE where " + parentColumn(parent) + " = ?", parent.getID())) {
				GenericPrice price = new GenericPrice(((Number) row[0]).longValue());
				price.setPrice(row[1] == null ? 0 : ((Number) row[1]).doubleValue());
				price.setStartDate(DbUtils.asDate(row[2]));
				price.setPriceType(5);
				prices.add(price);
			}
		} else {
			// Other types go through the type's delegate with the criteria from parentCriteria;
			// customerPricePD throws for types 7, 8 and 12.
			prices.addAll(customerPricePD(priceType).getCollection(parentCriteria(priceType, parent)));
		}
		// Sorted here whatever order the source used, because current() needs newest first.
		prices.sort(BY_START_DATE_DESC);
		return prices;
	}

	/** The table of the customer discounts of the type (wash 1, rent 2, weight 5). */
	private static String customerDiscountTable(int priceType) {
		return "CUSTOMER" + getPriceTableSuffix(priceType) + "DISCOUNT";
	}

	/** The customer discounts of the type of the parent (a customer product line, a weighing category of the customer), newest first. */
	public List<GenericDiscount> getAllCustomerDiscounts(int priceType, PersistentObject parent) throws ServerArchipelException {
		List<GenericDiscount> discounts = new ArrayList<>();
		// Types other than 1, 2 and 5 give an empty list before any table name is built.
		if (parent == null || !hasCustomerDiscounts(priceType)) {
			return discounts;
		}
		String table = customerDiscountTable(priceType);
		for (Object[] row : DbUtils.queryRows("select " + table + "_ID, DISCOUNT, STARTDATE, RATIFICATIONSTARTDATE from " + table + " where " + parentColumn(parent)
				+ " = ? order by STARTDATE desc", parent.getID())) {
			GenericDiscount discount = new GenericDiscount(((Number) row[0]).longValue());
			discount.setPercentage(row[1] == null ? 0 : ((Number) row[1]).doubleValue());
			discount.setStartDate(toDate(row[2]));
			discount.setRatificationStartDate(toDate(row[3]));
			discounts.add(discount);
		}
		return discounts;
	}

	private static Date toDate(Object value) {
		return DbUtils.asDate(value);
	}

	/** The budget protection prices of the customer product line (of the price component, when one is given). */
	public List<GenericPrice> getAllBudgetProtectionCustomerPrices(PersistentObject parent, int priceComponent) throws ServerArchipelException {
		List<GenericPrice> prices = getAllCustomerPrices(11, parent);
		if (priceComponent > 0) {
			// Each entry is cast to CustomerBgProtectionPrice; a component of 0 or less keeps them
			// all.
			prices.removeIf(p -> ((CustomerBgProtectionPrice) p).getPriceComponent() != priceComponent);
		}
		return prices;
	}

	/** The current discounts of the customer product line per price type (wash 1, rent 2). */
	public Map<Integer, GenericDiscount> getAllProductListPerCustomerDiscounts(ProductListPerCustomer plpc) throws ServerArchipelException {
		Map<Integer, GenericDiscount> discounts = new HashMap<>();
		// Only wash and rent are checked, as of today's date; a type without a discount is left
		// out of the map rather than mapped to null.
		Date today = new Date(System.currentTimeMillis());
		for (int priceType : new int[] { 1, 2 }) {
			GenericDiscount discount = findDiscount(priceType, plpc, today);
			if (discount != null) {
				discounts.put(priceType, discount);
			}
		}
		return discounts;
	}

	/** The first price of the list that started on or before the date (the list is newest first), or null. */
	private static <P> P current(List<P> newestFirst, Date date) {
		for (P p : newestFirst) {
			Date start = p instanceof GenericPrice ? ((GenericPrice) p).getStartDate() : ((GenericDiscount) p).getStartDate();
			// An undated entry counts as started. Because the list runs newest first, the first
			// started entry is the current one. With starts later and earlier and a date between
			// them, the later one is skipped and the earlier one returned.
			if (start == null || !start.after(date)) {
				return p;
			}
		}
		return null;
	}

	/** Stores the customer prices of the parent as their DB flags say: 'I' new, 'U' changed, 'D' removed. */
	@SuppressWarnings("unchecked")
	public void saveAllCustomerPrices(int priceType, PersistentObject parent, List prices, boolean contractPrices) throws ServerArchipelException {
		saveAllCustomerPrices(priceType, parent, prices);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void saveAllCustomerPrices(int priceType, PersistentObject parent, List prices) throws ServerArchipelException {
		if (prices == null) {
			return;
		}
		// Every price is linked to the parent before saving, whatever its flag, so the delegate
		// writes the parent's keys.
		for (Object o : prices) {
			GenericPrice price = (GenericPrice) o;
			linkToParent(price, parent);
			if (priceType == 5) {
				saveWeightPrice(price, parent);
				continue;
			}
			PersistenceDelegate pd = customerPricePD(priceType);
			// Any flag other than 'I', 'U' or 'D', a blank one included, leaves the price unsaved.
			if (price.getDbFlag() == 'I') {
				pd.create(price);
			} else if (price.getDbFlag() == 'U') {
				pd.store(price);
			} else if (price.getDbFlag() == 'D') {
				pd.remove(price.getID());
			}
		}
	}

	private void saveWeightPrice(GenericPrice price, PersistentObject parent) throws ServerArchipelException {
		if (price.getDbFlag() == 'I') {
			// The new ID comes from getTableNextID on the wash price delegate, which takes the
			// table name as its argument.
			price.setID(Main.getBean(PDCustomerWashPrice.class).getTableNextID("CUSTOMERWEIGHTPRICE"));
			DbUtils.update("insert into CUSTOMERWEIGHTPRICE (CUSTOMERWEIGHTPRICE_ID, WEIGHINGCATEGPERCUSTOMER_ID, PRICE, STARTDATE, CREATIONUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
					price.getID(), parent.getID(), price.getPrice(), price.getStartDate(), price.getCreationUserID(), new java.sql.Timestamp(System.currentTimeMillis()));
		} else if (price.getDbFlag() == 'U') {
			// An update changes only price, start date and timestamp; the link to the weighing
			// category stays as inserted.
			DbUtils.update("update CUSTOMERWEIGHTPRICE set PRICE = ?, STARTDATE = ?, TIMESTAMP = ? where CUSTOMERWEIGHTPRICE_ID = ?", price.getPrice(), price.getStartDate(),
					new java.sql.Timestamp(System.currentTimeMillis()), price.getID());
		} else if (price.getDbFlag() == 'D') {
			DbUtils.update("delete from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = ?", price.getID());
		}
	}

	/** Sets the customer product line or customer of the price to the parent. */
	private static void linkToParent(GenericPrice price, PersistentObject parent) {
		// Only product-line parents set anything. Rent prices get the line itself, and customer
		// wash prices get the line's customer, product, size and finishing method, the keys
		// parentCriteria reads them back by.
		if (parent instanceof ProductListPerCustomer) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) parent;
			if (price instanceof GenericRentPrice) {
				((GenericRentPrice) price).setProductListPerCustomer(plpc);
			}
			if (price instanceof CustomerWashPrice) {
				((CustomerWashPrice) price).setCustomerID(plpc.getCustomerID());
				((CustomerWashPrice) price).setProduct(plpc.getProduct());
				((CustomerWashPrice) price).setSizeDefinition(plpc.getSizeDefinition());
				((CustomerWashPrice) price).setFinishingMethod(plpc.getFinishingMethod());
			}
		}
	}

	/** Stores the customer discounts of the parent as their DB flags say: 'I' new, 'U' changed, 'D' removed. */
	@SuppressWarnings("rawtypes")
	public void saveAllCustomerDiscounts(int priceType, PersistentObject parent, List discounts) throws ServerArchipelException {
		if (discounts == null) {
			return;
		}
		String table = customerDiscountTable(priceType);
		// One timestamp is shared by every row this call writes.
		java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
		for (Object o : discounts) {
			GenericDiscount discount = (GenericDiscount) o;
			if (discount.getDbFlag() == 'I') {
				// New discounts get the next ID of the discount table, and the parent column comes
				// from parentColumn, so the parent type must have that column in the table.
				discount.setID(Main.getBean(PDCustomerWashPrice.class).getTableNextID(table));
				DbUtils.update("insert into " + table + " (" + table + "_ID, " + parentColumn(parent) + ", DISCOUNT, STARTDATE, RATIFICATIONSTARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, TIMESTAMP) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?)", discount.getID(), parent.getID(), discount.getPercentage(), discount.getStartDate(),
						discount.getRatificationStartDate(), discount.getCreationUserID(), now, now);
			} else if (discount.getDbFlag() == 'U') {
				DbUtils.update("update " + table + " set DISCOUNT = ?, STARTDATE = ?, RATIFICATIONSTARTDATE = ?, TIMESTAMP = ? where " + table + "_ID = ?",
						discount.getPercentage(), discount.getStartDate(), discount.getRatificationStartDate(), now, discount.getID());
			} else if (discount.getDbFlag() == 'D') {
				deleteCustomerDiscount(priceType, discount);
			}
		}
	}

	public void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException {
		String table = customerDiscountTable(priceType);
		// The table follows the price type, so a type without a discount table makes a statement
		// on a table name that only the type decides.
		DbUtils.update("delete from " + table + " where " + table + "_ID = ?", discount.getID());
	}

	public void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException {
		// Weight prices are deleted with SQL here; other types go through their delegate, which
		// throws for types without customer prices.
		if (priceType == 5) {
			DbUtils.update("delete from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = ?", price.getID());
		} else {
			customerPricePD(priceType).remove(price.getID());
		}
	}

	/** The customer product line that stands for the object (a line of the customer, or a product and size to price). */
	private static ProductListPerCustomer asProductLine(PersistentObject po) {
		// An emblem template line becomes a new, unsaved product line carrying only its product
		// and size, with no customer set here.
		if (po instanceof ProductListPerCustomer) {
			return (ProductListPerCustomer) po;
		}
		if (po instanceof EmblemTemplateLine) {
			ProductListPerCustomer plpc = new ProductListPerCustomer();
			plpc.setProduct(((EmblemTemplateLine) po).getProduct());
			plpc.setSizeDefinition(((EmblemTemplateLine) po).getSizeDefinition());
			return plpc;
		}
		return null;
	}

	private static Customer customerOf(ProductListPerCustomer plpc) {
		// Uses the loaded customer when there is one, else builds one from the ID; an ID of 0 or
		// less gives null.
		if (plpc.getCustomer() != null) {
			return plpc.getCustomer();
		}
		return plpc.getCustomerID() > 0 ? new Customer(plpc.getCustomerID()) : null;
	}

	/**
	 * The price of the type for the object on the date: the customer's own price, else (unless only
	 * the customer's price is asked) the price of its active price lists; null when there is none.
	 */
	public GenericPrice findPrice(int priceType, PersistentObject po, Date date, boolean customerPriceOnly) throws ServerArchipelException {
		if (po instanceof WeighingCategoryPerCustomer) {
			WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) po;
			GenericPrice own = current(getAllCustomerPrices(5, wcpc), date);
			// The own weight price wins. When only the own price is asked for, or the category is
			// unknown, no list is tried and the result may be null.
			if (own != null || customerPriceOnly || wcpc.getWeighingCategory() == null) {
				return own;
			}
			for (PriceListPerCustomer list : getAllActivePriceLists(wcpc.getCustomer(), 5, date, PriceListPerCustomer.class)) {
				// Weight lists are tried by priority. The first with a general weight price for
				// the category, started on or before the date, wins and passes its list and
				// priority to the price.
				GenericPrice price = latestGeneral(new GenericPrice(), "GENERALWEIGHTPRICE", "GENERALPRICELIST_ID = ? and WEIGHINGCATEGORY_ID = ?", date,
						list.getGeneralPriceList().getID(), wcpc.getWeighingCategory().getID());
				if (price != null) {
					price.setGeneralPriceList(list.getGeneralPriceList());
					price.setPriority(list.getPriority());
					return price;
				}
			}
			return null;
		}
		ProductListPerCustomer plpc = asProductLine(po);
		if (plpc == null) {
			return null;
		}
		Customer customer = customerOf(plpc);
		// Own prices are looked up only for a known customer and a type that has customer prices.
		// The line must also be saved (positive ID) or of a type keyed by customer and product,
		// where an unsaved line can still match.
		if (customer != null && (plpc.getID() > 0 || keyedByCustomerProduct(priceType)) && hasCustomerPrices(priceType)) {
			GenericPrice own = current(getAllCustomerPrices(priceType, plpc), date);
			if (own != null) {
				return own;
			}
		}
		if (customerPriceOnly) {
			return null;
		}
		// With a null customer no lists are found and null is returned.
		List<PriceListPerCustomer> lists = getAllActivePriceLists(customer, priceType, date, PriceListPerCustomer.class);
		GenericPrice price = null;
		for (PriceListPerCustomer list : lists) {
			// Each list is passed alone so the priority of the list that gave the price is known;
			// findPriceForPriceLists also applies that list's coefficient.
			price = findPriceForPriceLists(priceType, Collections.singletonList(list), plpc, date);
			if (price != null) {
				price.setPriority(list.getPriority());
				break;
			}
		}
		return price;
	}

	/** The newest row of the general price table that matches the conditions and started on or before the date, read into the price; or null. */
	private static <P extends GenericPrice> P latestGeneral(P price, String table, String where, Date date, Object... values) throws ServerArchipelException {
		// The date is appended as the last value, matching the 'STARTDATE <= ?' added after the
		// caller's clause; callers pass values in the marker order of their where text.
		Object[] params = Arrays.copyOf(values, values.length + 1);
		params[values.length] = date;
		// All matching rows are fetched, but only the first, the newest started one, is read into
		// the price.
		List<Object[]> rows = DbUtils.queryRows("select " + table + "_ID, PRICE, STARTDATE from " + table + " where " + where + " and STARTDATE <= ? order by STARTDATE desc", params);
		if (rows.isEmpty()) {
			return null;
		}
		price.setID(((Number) rows.get(0)[0]).longValue());
		// A NULL price is read as 0.
		price.setPrice(rows.get(0)[1] == null ? 0 : ((Number) rows.get(0)[1]).doubleValue());
		price.setStartDate(DbUtils.asDate(rows.get(0)[2]));
		return price;
	}

	/**
	 * The price for the quantity: the general sales price of the highest volume step (VOLUMEPRICE)
	 * not above the quantity; other types, and a customer's own price, as findPrice.
	 */
	public GenericPrice findPriceWithVolume(int priceType, PersistentObject po, Date date, int qty) throws ServerArchipelException {
		ProductListPerCustomer plpc = asProductLine(po);
		// Only sales prices of a product line go by volume; every other case is plain findPrice.
		if (priceType != 4 || plpc == null) {
			return findPrice(priceType, po, date, false);
		}
		// The customer's own sales price wins and has no volume steps.
		GenericPrice own = findPrice(priceType, po, date, true);
		if (own != null) {
			return own;
		}
		for (PriceListPerCustomer list : getAllActivePriceLists(customerOf(plpc), 4, date, PriceListPerCustomer.class)) {
			// A NULL VOLUMEPRICE counts as step 0, which every quantity reaches. With steps 0, 10
			// and 50 and a quantity of 20, steps 0 and 10 qualify and 10 is chosen, newest start
			// first within it.
			List<Object[]> rows = DbUtils.queryRows("select GENERALSALESPRICE_ID, PRICE, STARTDATE from GENERALSALESPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? "
					+ "and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) and coalesce(VOLUMEPRICE, 0) <= ? and STARTDATE <= ? order by coalesce(VOLUMEPRICE, 0) desc, STARTDATE desc",
					list.getGeneralPriceList().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition() == null ? -1L : plpc.getSizeDefinition().getID(), qty, date);
			if (!rows.isEmpty()) {
				GenericPrice price = new GenericPrice(((Number) rows.get(0)[0]).longValue());
				price.setPrice(((Number) rows.get(0)[1]).doubleValue());
				price.setStartDate(DbUtils.asDate(rows.get(0)[2]));
				price.setGeneralPriceList(list.getGeneralPriceList());
				price.setPriceType(4);
				price.setPriority(list.getPriority());
				return price;
			}
		}
		return null;
	}

	/**
	 * The discount of the type for the object on the date: the customer's own discount, else the
	 * discount of its active discount lists for the product; null when there is none.
	 */
	public GenericDiscount findDiscount(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
		// Own discounts come first. For a type without customer discounts the own list is empty,
		// and the method returns null on the next check.
		GenericDiscount own = current(getAllCustomerDiscounts(priceType, po), date);
		if (own != null) {
			return own;
		}
		if (!hasCustomerDiscounts(priceType)) {
			return null;
		}
		// Parents other than a weighing category or product line give a null customer, and so no
		// lists.
		Customer customer = po instanceof WeighingCategoryPerCustomer ? ((WeighingCategoryPerCustomer) po).getCustomer()
				: po instanceof ProductListPerCustomer ? customerOf((ProductListPerCustomer) po) : null;
		String table = "GENERAL" + getPriceTableSuffix(priceType) + "DISCOUNT";
		for (DiscountListPerCustomer list : getAllActivePriceLists(customer, priceType, date, DiscountListPerCustomer.class)) {
			List<Object[]> rows;
			if (po instanceof WeighingCategoryPerCustomer) {
				// Weighing categories are matched on the category; there is no size column here.
				rows = DbUtils.queryRows("select " + table + "_ID, DISCOUNT, STARTDATE from " + table + " where GENERALDISCOUNTLIST_ID = ? and WEIGHINGCATEGORY_ID = ? and STARTDATE <= ? order by STARTDATE desc",
						list.getGeneralDiscountList().getID(), ((WeighingCategoryPerCustomer) po).getWeighingCategory().getID(), date);
			} else {
				ProductListPerCustomer plpc = (ProductListPerCustomer) po;
				// Product lines are matched on product and on size or no size, with the same
				// ordering and -1 binding as findGeneralPrice.
				rows = DbUtils.queryRows("select " + table + "_ID, DISCOUNT, STARTDATE from " + table + " where GENERALDISCOUNTLIST_ID = ? and PRODUCT_ID = ? "
						+ "and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) and STARTDATE <= ? order by SIZEDEFINITION_ID, STARTDATE desc",
						list.getGeneralDiscountList().getID(), plpc.getProduct() == null ? -1L : plpc.getProduct().getID(),
						plpc.getSizeDefinition() == null ? -1L : plpc.getSizeDefinition().getID(), date);
			}
			if (!rows.isEmpty()) {
				GenericDiscount discount = new GenericDiscount(((Number) rows.get(0)[0]).longValue());
				// A NULL discount reads as 0 percent.
				discount.setPercentage(rows.get(0)[1] == null ? 0 : ((Number) rows.get(0)[1]).doubleValue());
				discount.setStartDate(DbUtils.asDate(rows.get(0)[2]));
				discount.setGeneralDiscountList(list.getGeneralDiscountList());
				return discount;
			}
		}
		return null;
	}

	/**
	 * The wash price of the wash price type (1 wash, 2 cost of garment ...) for the customer's
	 * product line on the date: the customer's own, else its price lists'; null when there is none.
	 */
	/** A customer wash price of the product line: by its ID, or by customer, product, size and finishing method; of a wash price type. */
	private static final String CUSTOMER_WASH_PRICE = "(PRODUCTLISTPERCUSTOMER_ID = ? or CUSTOMER_ID = ? and PRODUCT_ID = ? and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) "
			+ "and (FINISHINGMETHOD_ID = ? or FINISHINGMETHOD_ID is null)) and coalesce(PRICETYPE, 1) = ?";

	/**
	 * The own price is a customer wash price on the line's ID, or one for the customer with
	 * matching product, size and finishing method; a NULL PRICETYPE counts as wash price type 1.
	 * Values follow the marker order of CUSTOMER_WASH_PRICE: line ID, customer, product, size,
	 * finishing method, type.
	 */
	public GenericWashPrice findWashPrice(int washPriceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, long plpcID) throws ServerArchipelException {
		GenericWashPrice own = latestGeneral(new CustomerWashPrice(), "CUSTOMERWASHPRICE", CUSTOMER_WASH_PRICE, date, plpcID, customerID, productID, sizeDefinitionID,
				finishingMethodID, washPriceType);
		if (own != null) {
			own.setPriceType(washPriceType);
			return own;
		}
		// The lists are always those of price type 1, whatever the wash price type; the type
		// filters only the general rows.
		for (PriceListPerCustomer list : getAllActivePriceLists(new Customer(customerID), 1, date, PriceListPerCustomer.class)) {
			GenericWashPrice price = latestGeneral(new GenericWashPrice(), "GENERALWASHPRICE", "GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) "
					+ "and (FINISHINGMETHOD_ID = ? or FINISHINGMETHOD_ID is null) and coalesce(PRICETYPE, 1) = ?", date,
					list.getGeneralPriceList().getID(), productID, sizeDefinitionID, finishingMethodID, washPriceType);
			if (price != null) {
				price.setGeneralPriceList(list.getGeneralPriceList());
				price.setPriority(list.getPriority());
				price.setPriceType(washPriceType);
				return price;
			}
		}
		return null;
	}

	private static long idOf(PersistentObject po) {
		// A missing object is bound as -1.
		return po == null ? -1 : po.getID();
	}

	/** The current wash prices of the customer's product line, one per wash price type that has one (1 wash, 2 cost of garment). */
	public List<GenericPrice> findWashPrices(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		List<GenericPrice> prices = new ArrayList<>();
		// A wash price type without any price is simply left out, so the list holds zero, one or
		// two prices.
		for (int washPriceType : new int[] { 1, 2 }) {
			GenericWashPrice price = findWashPrice(washPriceType, plpc.getCustomerID(), idOf(plpc.getProduct()), idOf(plpc.getSizeDefinition()),
					idOf(plpc.getFinishingMethod()), date, plpc.getID());
			if (price != null) {
				prices.add(price);
			}
		}
		return prices;
	}

	/** The customer's own wash price of the wash price type for the product line on the date, or null. */
	public GenericWashPrice findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean withPrice, boolean withDiscount, boolean onlyCustomer, int washPriceType) throws ServerArchipelException {
		// Own price first, with the same condition as findWashPrice; when not onlyCustomer,
		// findWashPrice repeats that lookup and then tries the price lists.
		GenericWashPrice price = latestGeneral(new CustomerWashPrice(), "CUSTOMERWASHPRICE", CUSTOMER_WASH_PRICE, date, plpc.getID(), plpc.getCustomerID(), idOf(plpc.getProduct()),
				idOf(plpc.getSizeDefinition()), idOf(plpc.getFinishingMethod()), washPriceType);
		if (price == null && !onlyCustomer) {
			price = findWashPrice(washPriceType, plpc.getCustomerID(), idOf(plpc.getProduct()), idOf(plpc.getSizeDefinition()), idOf(plpc.getFinishingMethod()), date, plpc.getID());
			// A list price is copied into a CustomerWashPrice so callers always get that class;
			// the copy keeps the row's ID, price, start date and price list.
			if (price != null && !(price instanceof CustomerWashPrice)) {
				CustomerWashPrice copy = new CustomerWashPrice(price.getID());
				copy.setPrice(price.getPrice());
				copy.setStartDate(price.getStartDate());
				copy.setGeneralPriceList(price.getGeneralPriceList());
				price = copy;
			}
		}
		// With withPrice false the price is zeroed, so the discount step that follows leaves it at
		// 0.
		if (price != null && !withPrice) {
			price.setPrice(0);
		}
		if (price != null && withDiscount) {
			GenericDiscount discount = findDiscount(1, plpc, date);
			if (discount != null) {
				// The discount is always looked up as type 1. Example: 20.00 with a 15 percent
				// discount gives 20 × 85 / 100 = 17.00.
				price.setPrice(price.getPrice() * (100 - discount.getPercentage()) / 100);
			}
		}
		return price;
	}

	private static GenericRentPrice readRentPrice(Object[] row, GenericRentPrice price) {
		// Reads ID, price, start date and changes per week in that column order; NULL price or
		// changes read as 0, and the type is set to 2.
		price.setID(((Number) row[0]).longValue());
		price.setPrice(row[1] == null ? 0 : ((Number) row[1]).doubleValue());
		price.setStartDate(DbUtils.asDate(row[2]));
		price.setChangesPerWeek(row[3] == null ? 0 : ((Number) row[3]).intValue());
		price.setPriceType(2);
		return price;
	}

	/**
	 * The current rent price of the rows (newest first) for the number of changes per week; with
	 * bestFit, when there is none for the number, the one of the nearest higher number, else of the
	 * nearest lower one.
	 */
	private static Object[] pickChangesPerWeek(List<Object[]> newestFirst, int noOfChanges, boolean bestFit) {
		Object[] higher = null;
		Object[] lower = null;
		for (Object[] row : newestFirst) {
			// The queries keep only rows with CHANGESPERWEEK set, so this cast never meets a null.
			int changes = ((Number) row[3]).intValue();
			if (changes == noOfChanges) {
				return row;
			}
			// Example: rows for 1, 3 and 5 changes and a request for 2. Higher ends as 3, the
			// smallest above 2, and lower as 1; bestFit returns 3, otherwise null. Only a strictly
			// nearer number replaces a pick, so ties keep the newest row.
			if (changes > noOfChanges && (higher == null || changes < ((Number) higher[3]).intValue())) {
				higher = row;
			}
			if (changes < noOfChanges && (lower == null || changes > ((Number) lower[3]).intValue())) {
				lower = row;
			}
		}
		return bestFit ? (higher != null ? higher : lower) : null;
	}

	/**
	 * The rent price for the number of changes per week: the customer's own, else its price lists'
	 * (best fitting number, when asked); with setPricePerChange, a missing one is the price of one
	 * change times the number.
	 */
	public GenericRentPrice findChangesPerWeekPrice(int priceType, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date date, boolean bestFit, boolean setPricePerChange, boolean fromWearerInventory) throws ServerArchipelException {
		// The condition is shared, so both queries bind product, size, finishing method and date
		// after their first key (customer or price list).
		String cond = "PRODUCT_ID = ? and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) and (FINISHINGMETHOD_ID = ? or FINISHINGMETHOD_ID is null) "
				+ "and CHANGESPERWEEK is not null and STARTDATE <= ? order by STARTDATE desc";
		Object[] row = pickChangesPerWeek(DbUtils.queryRows("select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, CHANGESPERWEEK from CUSTOMERRENTPRICE where CUSTOMER_ID = ? and " + cond,
				customerID, productID, sizeDefinitionID, finishingMethodID, date), noOfChanges, bestFit);
		if (row != null) {
			return readRentPrice(row, new CustomerRentPrice());
		}
		// Lists of the given type are tried by priority; the first with a fitting row wins and
		// passes on its list and priority.
		for (PriceListPerCustomer list : getAllActivePriceLists(new Customer(customerID), priceType, date, PriceListPerCustomer.class)) {
			row = pickChangesPerWeek(DbUtils.queryRows("select GENERALRENTPRICE_ID, PRICE, STARTDATE, CHANGESPERWEEK from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and " + cond,
					list.getGeneralPriceList().getID(), productID, sizeDefinitionID, finishingMethodID, date), noOfChanges, bestFit);
			if (row != null) {
				GenericRentPrice price = readRentPrice(row, new GenericRentPrice());
				price.setGeneralPriceList(list.getGeneralPriceList());
				price.setPriority(list.getPriority());
				return price;
			}
		}
		// With no price for the number, the price of one change is looked up once, without best
		// fit or further scaling, and multiplied: 4.50 for one change gives 13.50 for three. One
		// change or fewer gives null here.
		if (setPricePerChange && noOfChanges > 1) {
			GenericRentPrice one = findChangesPerWeekPrice(priceType, 1, customerID, productID, sizeDefinitionID, finishingMethodID, date, false, false, fromWearerInventory);
			if (one != null) {
				one.setPrice(one.getPrice() * noOfChanges);
				one.setChangesPerWeek(noOfChanges);
			}
			return one;
		}
		return null;
	}

	/**
	 * The current rent prices of the product line per number of changes per week: the customer's
	 * own ones; when it has none, those of its first price list that has some (unless only the exact
	 * customer frequency is asked).
	 */
	@SuppressWarnings("rawtypes")
	public List findChangesPerWeekPrices(ProductListPerCustomer plpc, Date date, boolean currentOnly, boolean matchExactCustomerFrequency) throws ServerArchipelException {
		List<GenericRentPrice> prices = new ArrayList<>();
		Map<Integer, GenericRentPrice> perChanges = new TreeMap<>();
		for (Object[] row : DbUtils.queryRows("select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, CHANGESPERWEEK from CUSTOMERRENTPRICE where PRODUCTLISTPERCUSTOMER_ID = ? "
				+ "and CHANGESPERWEEK is not null and STARTDATE <= ? order by STARTDATE desc", plpc.getID(), date)) {
			GenericRentPrice price = readRentPrice(row, new CustomerRentPrice());
			// With currentOnly, only the first and newest row per number of changes enters the
			// map. Without it, every row goes to prices, while the map still records the newest
			// per number.
			if (!currentOnly || !perChanges.containsKey(price.getChangesPerWeek())) {
				perChanges.putIfAbsent(price.getChangesPerWeek(), price);
				if (!currentOnly) {
					prices.add(price);
				}
			}
		}
		// Lists are tried only when the line has no own rent price with changes per week and the
		// exact frequency is not required. The first list with any such rows is used, newest row
		// per number through putIfAbsent, and the rest are skipped.
		if (perChanges.isEmpty() && !matchExactCustomerFrequency) {
			for (PriceListPerCustomer list : getAllActivePriceLists(customerOf(plpc), 2, date, PriceListPerCustomer.class)) {
				for (Object[] row : DbUtils.queryRows("select GENERALRENTPRICE_ID, PRICE, STARTDATE, CHANGESPERWEEK from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? "
						+ "and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) and CHANGESPERWEEK is not null and STARTDATE <= ? order by STARTDATE desc",
						list.getGeneralPriceList().getID(), idOf(plpc.getProduct()), idOf(plpc.getSizeDefinition()), date)) {
					GenericRentPrice price = readRentPrice(row, new GenericRentPrice());
					price.setGeneralPriceList(list.getGeneralPriceList());
					perChanges.putIfAbsent(price.getChangesPerWeek(), price);
				}
				if (!perChanges.isEmpty()) {
					break;
				}
			}
		}
		// The TreeMap gives its values by ascending number of changes. The full history is
		// returned only when not currentOnly and own rows exist.
		return currentOnly || prices.isEmpty() ? new ArrayList<>(perChanges.values()) : prices;
	}

	/** The customer's own rent price of the product line on the date (it carries the agreed changes per week), or null. */
	@SuppressWarnings("unchecked")
	public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		// The current own rent price is cast to CustomerRentPrice; getAllCustomerPrices(2, ...)
		// returns what the rent price delegate builds.
		return (CustomerRentPrice) current((List<GenericPrice>) (List<?>) getAllCustomerPrices(2, plpc), date);
	}

	/** The customer's own rent price of the product (any size) on the date; 0 when there is none. */
	public double findCustomerProductPrice(long customerID, long productID, Date date) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select PRICE from CUSTOMERRENTPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and STARTDATE <= ? order by STARTDATE desc", customerID, productID, date);
		// Any size and any changes per week count; no row, or a NULL price, gives 0.
		return rows.isEmpty() || rows.get(0)[0] == null ? 0 : ((Number) rows.get(0)[0]).doubleValue();
	}

	/** The insurance price (with the image care price added, when the customer has image care): the customer's own, else its price lists'. */
	public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean hasImageCare) throws ServerArchipelException {
		GenericPrice price = findProductPrice(9, customerID, productID, sizeDefinitionID, finishingMethodID, date, null);
		if (price != null && hasImageCare) {
			// The newest customer image care price for the product and size (or no size), started
			// on the date, is added only when an insurance price was found. Example: 3.00 plus
			// 0.50 gives 3.50.
			GenericPrice imageCare = latestGeneral(new GenericPrice(), "CUSTOMERIMAGECAREPRICE", "CUSTOMER_ID = ? and PRODUCT_ID = ? and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null)",
					date, customerID, productID, sizeDefinitionID);
			if (imageCare != null) {
				price.setPrice(price.getPrice() + imageCare.getPrice());
			}
		}
		return price;
	}

	/**
	 * The price of the type for customer, product and size (finishing method, when the general table
	 * has it; the price component, for budget protection prices, when one is given): the customer's
	 * own, else its price lists'; or null.
	 */
	private GenericPrice findProductPrice(int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, Integer priceComponent)
			throws ServerArchipelException {
		// Type 11 uses the suffix BGPROTECTION here, because getPriceTableSuffix has no case for
		// it and would throw.
		String suffix = priceType == 11 ? "BGPROTECTION" : getPriceTableSuffix(priceType);
		String cond = "PRODUCT_ID = ? and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null)" + (priceComponent == null ? "" : " and PRICECOMPONENT = ?");
		List<Object> keys = new ArrayList<>(Arrays.asList(productID, sizeDefinitionID));
		if (priceComponent != null) {
			keys.add(priceComponent);
		}
		// The customer is put first, so the markers run customer, product, size, then the
		// component when given. latestGeneral appends the date after them.
		List<Object> ownValues = new ArrayList<>(keys);
		ownValues.add(0, customerID);
		GenericPrice own = latestGeneral(new GenericPrice(), "CUSTOMER" + suffix + "PRICE", "CUSTOMER_ID = ? and " + cond, date, ownValues.toArray());
		if (own != null) {
			own.setPriceType(priceType);
			return own;
		}
		// Only the general insurance table (type 9) is filtered by finishing method. Its value is
		// added after the other keys so the markers stay in where-clause order.
		String generalCond = cond + (priceType == 9 ? " and (FINISHINGMETHOD_ID = ? or FINISHINGMETHOD_ID is null)" : "");
		if (priceType == 9) {
			keys.add(finishingMethodID);
		}
		for (PriceListPerCustomer list : getAllActivePriceLists(new Customer(customerID), priceType, date, PriceListPerCustomer.class)) {
			List<Object> values = new ArrayList<>(keys);
			// The list ID takes the first marker, before the shared keys.
			values.add(0, list.getGeneralPriceList().getID());
			GenericPrice price = latestGeneral(new GenericPrice(), "GENERAL" + suffix + "PRICE", "GENERALPRICELIST_ID = ? and " + generalCond, date, values.toArray());
			if (price != null) {
				price.setGeneralPriceList(list.getGeneralPriceList());
				price.setPriority(list.getPriority());
				price.setPriceType(priceType);
				return price;
			}
		}
		return null;
	}

	/** The budget protection price (type 11) of the price component for customer, product and size on the date, or null. */
	public GenericPrice findBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException {
		// The -1 finishing method is never bound, since only type 9 adds that condition.
		return findProductPrice(11, customerID, productID, sizeDefinitionID, -1, date, priceComponent);
	}

	/** The sales prices (type 4) of the product line: the customer's own ones, newest first; else the current one of its price lists. */
	public List<GenericPrice> findAllSalesPrices(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		List<GenericPrice> prices = getAllCustomerPrices(4, plpc);
		if (prices.isEmpty()) {
			// Own sales prices come with their history; the list fallback gives at most one
			// current price.
			GenericPrice price = findPrice(4, plpc, date, false);
			if (price != null) {
				prices.add(price);
			}
		}
		return prices;
	}

	/** The replacement prices of the product line: the customer's own, else (when asked) the current one of its price lists. */
	public List<GenericPrice> getAllCustomerReplacementSalesPrice(ProductListPerCustomer plpc, boolean withPriceListPrice) throws ServerArchipelException {
		List<GenericPrice> prices = getAllCustomerPrices(3, plpc);
		if (prices.isEmpty() && withPriceListPrice) {
			// The price list fallback uses today's date.
			GenericPrice price = findPrice(3, plpc, new Date(System.currentTimeMillis()), false);
			if (price != null) {
				prices.add(price);
			}
		}
		return prices;
	}

	/** The special charge prices of the contract's price lists for the contract's special charge. */
	public List<GeneralSpecialChargePrice> getAllContractSpecialChargePrices(ContractSpecialCharge contractSpecialCharge) throws ServerArchipelException {
		List<GeneralSpecialChargePrice> prices = new ArrayList<>();
		// For each general price list linked to the contract with price type 10, every general
		// special charge price of the special charge is read, of all start dates.
		for (Long listID : DbUtils.queryLongs("select GENERALPRICELIST_ID from CONTRACTPRICELIST where CONTRACT_ID = ? and PRICETYPE = 10", contractSpecialCharge.getContractID())) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("GENERALPRICELIST_ID", 1, listID, 9);
			sc.addCondition("SPECIALCHARGE_ID", 1, contractSpecialCharge.getSpecialCharge().getID(), 9);
			prices.addAll(Main.getBean(PDGeneralSpecialChargePrice.class).getCollection(sc));
		}
		return prices;
	}

	/** The finishing methods that have a cost of garment wash price (wash price type 2) for product and size. */
	public List<FinishingMethod> getAllFinMethodsWithCOGPrice(long productID, long sizeDefinitionID) throws ServerArchipelException {
		List<FinishingMethod> methods = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select distinct FINISHINGMETHOD_ID from GENERALWASHPRICE where PRICETYPE = 2 and PRODUCT_ID = ? and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) "
				+ "and FINISHINGMETHOD_ID is not null", productID, sizeDefinitionID)) {
			FinishingMethod method = new FinishingMethod(id);
			// Each finishing method is loaded in full through its delegate, one load per ID.
			Main.getBean(PDFinishingMethod.class).load(method);
			methods.add(method);
		}
		return methods;
	}

	/** The products that have a cost of garment wash price in the customer's price lists (with filter: only products on the customer's product list). */
	public List<Product> getAllProductsWithCOGPrice(long customerID, boolean onlyCustomerProducts) throws ServerArchipelException {
		List<Product> products = new ArrayList<>();
		// Every price list linked to the customer counts, whatever its active dates. With
		// onlyCustomerProducts the customer ID is bound twice, once for each marker.
		for (Long id : DbUtils.queryLongs("select distinct GWP.PRODUCT_ID from GENERALWASHPRICE GWP, PRICELISTPERCUSTOMER PL where PL.GENERALPRICELIST_ID = GWP.GENERALPRICELIST_ID "
				+ "and PL.CUSTOMER_ID = ? and GWP.PRICETYPE = 2" + (onlyCustomerProducts ? " and GWP.PRODUCT_ID in (select PLPC.PRODUCT_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ?)" : ""),
				onlyCustomerProducts ? new Object[] { customerID, customerID } : new Object[] { customerID })) {
			Product product = new Product(id);
			Main.getBean(PDProduct.class).load(product);
			products.add(product);
		}
		return products;
	}

	public List<SizeDefinition> getAllSizesWithCOGPrice(long productID) throws ServerArchipelException {
		List<SizeDefinition> sizes = new ArrayList<>();
		// Only size-specific cost of garment rows count; each size is loaded through its delegate.
		for (Long id : DbUtils.queryLongs("select distinct SIZEDEFINITION_ID from GENERALWASHPRICE where PRICETYPE = 2 and PRODUCT_ID = ? and SIZEDEFINITION_ID is not null", productID)) {
			SizeDefinition size = new SizeDefinition(id);
			Main.getBean(PDSizeDefinition.class).load(size);
			sizes.add(size);
		}
		return sizes;
	}

	/**
	 * The rent price of the general price list for the product line on the date (times the
	 * product line's price list coefficient, when asked; only a price per changes per week, when
	 * asked); -999 when there is none.
	 */
	public double getGeneralRentPriceForReleaseProduct(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, boolean withCoefficient, boolean changesPerWeekOnly) throws ServerArchipelException {
		if (priceList == null) {
			return -999;
		}
		GenericPrice price = findGeneralPrice(2, priceList, plpc, date);
		// With changesPerWeekOnly, a found price whose row has CHANGESPERWEEK of 0 or less also
		// gives -999.
		if (price == null || changesPerWeekOnly && DbUtils.queryLong(0, "select CHANGESPERWEEK from GENERALRENTPRICE where GENERALRENTPRICE_ID = ?", price.getID()) <= 0) {
			return -999;
		}
		// The coefficient is the first non-null PRICECOEFFICIENT of the customer's link to this
		// list, or 1 when there is none; 0 or less is treated as 1. Example: 12.00 × 1.05 gives
		// 12.60.
		double coefficient = withCoefficient ? DbUtils.queryRows("select PRICECOEFFICIENT from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and GENERALPRICELIST_ID = ?",
				plpc.getCustomerID(), priceList.getID()).stream().filter(r -> r[0] != null).mapToDouble(r -> ((Number) r[0]).doubleValue()).findFirst().orElse(1) : 1;
		return price.getPrice() * (coefficient > 0 ? coefficient : 1);
	}

	/** The priorities of the customer's specific (customer's own) price lists per price type on the date. */
	public Map<Integer, Integer> getSpecificPriceListPriorities(long customerID, Date date) throws ServerArchipelException {
		return priorities("PRICELISTPERCUSTOMER", customerID, date);
	}

	public Map<Integer, Integer> getSpecificDiscountListPriorities(long customerID, Date date) throws ServerArchipelException {
		return priorities("DISCOUNTLISTPERCUSTOMER", customerID, date);
	}

	/** Per price type, the best (lowest) priority of the customer's active lists on the date. */
	private static Map<Integer, Integer> priorities(String table, long customerID, Date date) throws ServerArchipelException {
		Map<Integer, Integer> result = new TreeMap<>();
		// min(PRIORITY) per type gives the best priority; both date bounds are inclusive, and rows
		// with a NULL type or priority are dropped.
		for (Object[] row : DbUtils.queryRows("select PRICETYPE, min(PRIORITY) from " + table + " where CUSTOMER_ID = ? and (DATEACTIVE is null or DATEACTIVE <= ?) "
				+ "and (DATEINACTIVE is null or DATEINACTIVE >= ?) group by PRICETYPE", customerID, date, date)) {
			if (row[0] != null && row[1] != null) {
				result.put(((Number) row[0]).intValue(), ((Number) row[1]).intValue());
			}
		}
		return result;
	}

	/** The priority of the customer's specific price list of the type on the date; 0 when it has none. */
	public int getSpecificPriceListPriority(long customerID, int priceType, Date date) throws ServerArchipelException {
		Integer priority = getSpecificPriceListPriorities(customerID, date).get(priceType);
		// 0 when the customer has no active list of the type on the date.
		return priority == null ? 0 : priority;
	}

	/**
	 * Adds to the product line's prices of the type the price of each special size billing group
	 * from the first of the price lists that has one for the product on the date.
	 */
	private void fillSpecialSizePrices(int priceType, List<SizeBillingGroup> groups, List<PriceListPerCustomer> priceLists, ProductListPerCustomer plpc, Date date, boolean withChangesPerWeek) throws ServerArchipelException {
		// Nothing changes without groups, lists or a product on the line.
		if (groups == null || priceLists == null || plpc.getProduct() == null) {
			return;
		}
		String table = "GENERAL" + getPriceTableSuffix(priceType) + "PRICE";
		// The line's existing prices of the type are copied and the special size prices appended;
		// setAllPrices then replaces the line's list with the result.
		List<GenericPrice> prices = plpc.getAllPrices(priceType) == null ? new ArrayList<>() : new ArrayList<>(plpc.getAllPrices(priceType));
		for (SizeBillingGroup group : groups) {
			for (PriceListPerCustomer list : priceLists) {
				// For each group the lists are tried in order and only the first hit is kept. With
				// withChangesPerWeek false only rows without CHANGESPERWEEK count. Rows are read
				// into a GenericRentPrice whatever the type.
				GenericRentPrice price = latestGeneral(new GenericRentPrice(), table, "GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEBILLINGGROUP_ID = ?"
						+ (withChangesPerWeek ? "" : " and CHANGESPERWEEK is null"), date, list.getGeneralPriceList().getID(), plpc.getProduct().getID(), group.getID());
				if (price != null) {
					price.setSizeBillingGroup(group);
					price.setGeneralPriceList(list.getGeneralPriceList());
					price.setPriceType(priceType);
					prices.add(price);
					break;
				}
			}
		}
		plpc.setAllPrices(priceType, prices);
	}

	@SuppressWarnings("unchecked")
	public void fillRentSpecialSizePrices(List<SizeBillingGroup> groups, ArrayList priceLists, ProductListPerCustomer plpc, Date date, boolean withChangesPerWeek) throws ServerArchipelException {
		fillSpecialSizePrices(2, groups, priceLists, plpc, date, withChangesPerWeek);
	}

	@SuppressWarnings("unchecked")
	public void fillSalesSpecialSizePrices(List<SizeBillingGroup> groups, ArrayList priceLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		fillSpecialSizePrices(4, groups, priceLists, plpc, date, true);
	}

	@SuppressWarnings("unchecked")
	public void fillReplacementSpecialSizePrices(List<SizeBillingGroup> groups, ArrayList priceLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		fillSpecialSizePrices(3, groups, priceLists, plpc, date, true);
	}

	/**
	 * The rent prices of the product line for the invoice frequency (number), current on the end
	 * date: the customer's own ones (or those given), else those of the first of the price lists
	 * that has some; with onlyFirst, just the first found.
	 */
	public List<GenericRentPrice> findInvFreqRelatedPrice(List<PriceListPerCustomer> priceLists, ProductListPerCustomer plpc, Date startDate, Date endDate,
			int invoiceFrequencyNumber, boolean withCustomerPrice, boolean withPriceLists, boolean withChangesPerWeek, boolean onlyFirst,
			List<GenericRentPrice> customerPrices) throws ServerArchipelException {
		List<GenericRentPrice> prices = new ArrayList<>();
		String changes = withChangesPerWeek ? "" : " and CHANGESPERWEEK is null";
		// Given customer prices are taken as they are, without the frequency or date filters of
		// the query.
		if (withCustomerPrice) {
			if (customerPrices != null) {
				prices.addAll(customerPrices);
			} else {
				// Own rows must match the line and frequency number and have started on or before
				// the end date, newest first.
				for (Object[] row : DbUtils.queryRows("select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, CHANGESPERWEEK from CUSTOMERRENTPRICE where PRODUCTLISTPERCUSTOMER_ID = ? "
						+ "and INVOICEFREQUENCYNUMBER = ? and STARTDATE <= ?" + changes + " order by STARTDATE desc", plpc.getID(), invoiceFrequencyNumber, endDate)) {
					prices.add(readRentPrice(row, new CustomerRentPrice()));
				}
			}
		}
		// Lists are tried only when no customer price was found, in the given order; the first
		// list with rows ends the search.
		if (prices.isEmpty() && withPriceLists && priceLists != null) {
			for (PriceListPerCustomer list : priceLists) {
				for (Object[] row : DbUtils.queryRows("select GENERALRENTPRICE_ID, PRICE, STARTDATE, CHANGESPERWEEK from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? "
						+ "and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) and INVOICEFREQUENCYNUMBER = ? and STARTDATE <= ?" + changes + " order by STARTDATE desc",
						list.getGeneralPriceList().getID(), idOf(plpc.getProduct()), idOf(plpc.getSizeDefinition()), invoiceFrequencyNumber, endDate)) {
					GenericRentPrice price = readRentPrice(row, new GenericRentPrice());
					price.setGeneralPriceList(list.getGeneralPriceList());
					prices.add(price);
				}
				if (!prices.isEmpty()) {
					break;
				}
			}
		}
		// onlyFirst keeps only the first, newest row, in a new list rather than a view of prices.
		return onlyFirst && prices.size() > 1 ? new ArrayList<>(prices.subList(0, 1)) : prices;
	}
}
