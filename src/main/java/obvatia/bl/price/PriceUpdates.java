/*
 * Raises prices by inserting new dated copies of price lines instead of editing them in place.
 * updatePrices turns its range arguments into a Filter of SQL conditions and bound values on a
 * table named GENERAL or CUSTOMER, then a type suffix, then PRICE. raisePrices picks, per price
 * list and key, the line in force just before the start date, and copyWithPrice copies it column
 * by column, passing PRICE or PRICEPERMINUTE through raise. raiseGeneralPriceList and
 * updatePricePerChain follow the same path one list at a time; updatePricePerChain then also sets
 * the list's index code and lock date. All statements use Transaction.getConnection().
 */
package obvatia.bl.price;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import obvatia.bl.Main;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.stereotype.Service;

/**
 * Price updates of price lists: the names of the price list types (1 wash, 2 rent, 3 replacement,
 * 4 sales, 5 weight, 6 repair, 7 emblem, 9 insurance, 10 special charge, 12 special size charge,
 * 13 container rent, 14 container delivery, 15 container return credit, 16 service event).
 * An update gives each current price line that the selection takes a new line from the start
 * date on, its price raised by the percentage and/or the fixed amount.
 */
@Service
public class PriceUpdates {

	/**
	 * Base name of the resource bundle that getPriceListTypeCode reads; its keys are priceListType
	 * followed by the type number.
	 */
	public static final String BUNDLE_NAME = "PriceUpdates_Res";

	/** The name of the price list type in the language of the locale, else its number. */
	public static String getPriceListTypeCode(int priceListType, Locale locale) {
		// A null locale falls back to the JVM default locale, which is what updatePrices passes
		// for its progress message.
		ABSResourceBundle res = ABSResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale);
		String key = "priceListType" + priceListType;
		// A missing key gives the bare number, so for type 6 with no priceListType6 entry the
		// result is 6.
		return res.containsKey(key) ? res.getString(key) : String.valueOf(priceListType);
	}

	/** Conditions and their values, joined by and. */
	private static final class Filter {
		/**
		 * Starting from the always-true 1 = 1 lets every add put and in front of its condition
		 * without checking whether it is the first one, and it keeps an empty filter valid inside
		 * a where clause.
		 */
		private final StringBuilder sql = new StringBuilder("1 = 1");
		/**
		 * Holds the bound values in the order of the ? placeholders in sql. Each add must pass
		 * exactly as many values as its condition has placeholders, or every later value binds to
		 * the wrong placeholder.
		 */
		private final List<Object> values = new ArrayList<>();

		/**
		 * Returns the filter itself so calls can be chained, as raiseGeneralPriceList does with
		 * new Filter().add(...).
		 */
		Filter add(String condition, Object... conditionValues) {
			sql.append(" and ").append(condition);
			values.addAll(Arrays.asList(conditionValues));
			return this;
		}

		/** code between from and to (a missing bound is open), unless all are taken. */
		Filter range(boolean all, String codeExpression, Object from, Object to) {
			// A null or empty bound is left out, so from A with an empty to gives only code >= A.
			// Numeric bounds arrive boxed and are never null or empty, so they are always added
			// unless all is set.
			if (!all && from != null && !"".equals(from)) {
				add(codeExpression + " >= ?", from);
			}
			if (!all && to != null && !"".equals(to)) {
				add(codeExpression + " <= ?", to);
			}
			return this;
		}
	}

	/** The columns of the table, as its rows have them. */
	private static List<String> columnsOf(String table) throws ServerArchipelException {
		List<String> columns = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The where 1 = 0 condition returns no rows, but the result still carries the column
			// metadata. Each call runs this query again, because nothing is cached.
			stmt = Transaction.getConnection().prepareStatement("select * from " + table + " where 1 = 0");
			rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Names are upper-cased with Locale.ROOT so that comparing them with upper-case
				// constants such as PRODUCT_ID does not depend on the default locale.
				columns.add(md.getColumnName(i).toUpperCase(Locale.ROOT));
			}
		} catch (SQLException e) {
			// If the handler returns instead of throwing, the list is empty or partial, and
			// hasColumn then answers false.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return columns;
	}

	private static boolean hasColumn(String table, String column) throws ServerArchipelException {
		// updatePrices and sameKey use this to decide which conditions apply to the table at hand.
		return columnsOf(table).contains(column);
	}

	/** The price rounded to cents, raised by the percentage (when applied) and the fixed amount (when applied). */
	static double raise(double price, boolean applyPercentage, double percentage, boolean applyFixedAmount, double fixedAmount) {
		// The percentage is applied before the fixed amount, and a negative percentage lowers the
		// price. Example: 19.99 with 3 percent gives 19.99 * 103 / 100 = 20.5897, and adding a
		// fixed 0.50 gives 21.0897.
		double raised = applyPercentage ? price * (100 + percentage) / 100 : price;
		if (applyFixedAmount) {
			raised += fixedAmount;
		}
		// Rounding happens once, after both raises: 21.0897 * 100 = 2108.97, Math.round gives
		// 2109, so the result is 21.09.
		return Math.round(raised * 100) / 100.0;
	}

	/**
	 * Gives each price line of the table that the filter takes (alias P) and that is the newest of
	 * its price list or customer, product, size ... before the start date, a copy from the start
	 * date on with the raised price; returns the number of new lines.
	 */
	private int raisePrices(String table, Filter filter, Date startDate, boolean applyPercentage, double percentage, boolean applyFixedAmount, double fixedAmount,
			boolean raisePrice, boolean raisePricePerMinute) throws ServerArchipelException {
		// Takes each line P that the filter selects and that starts before the start date,
		// provided no other line N with the same price list and key starts after P and on or
		// before the start date. Example: lines of one product start on day 1 and day 60, and the
		// start date is day 150, so only the day 60 line is taken. If a line already starts on day
		// 150, no line of that key is taken, so running the same update twice adds nothing the
		// second time. The filter values bind first, then the start date twice.
		List<Long> ids = DbUtils.queryLongs("select P." + table + "_ID from " + table + " P where " + filter.sql + " and P.STARTDATE < ? and not exists (select 1 from "
				+ table + " N where N." + table + "_ID <> P." + table + "_ID and coalesce(N.GENERALPRICELIST_ID, -1) = coalesce(P.GENERALPRICELIST_ID, -1) "
				+ sameKey(table) + " and N.STARTDATE > P.STARTDATE and N.STARTDATE <= ?)", append(filter.values, startDate, startDate));
		int created = 0;
		// One timestamp is shared by every copy made in this run.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// With no current session, or no user profile, the copies are stamped with user 0.
		long sysUserID = ServerSessionMgr.getCurrentSession() == null || ServerSessionMgr.getCurrentSession().getSysUserProfile() == null ? 0
				: ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
		// Each line is copied with its own select and insert, and the count adds up what each
		// insert reports.
		for (Long id : ids) {
			created += copyWithPrice(table, id, startDate, applyPercentage, percentage, applyFixedAmount, fixedAmount, raisePrice, raisePricePerMinute, sysUserID, now);
		}
		return created;
	}

	private static Object[] append(List<Object> values, Object... more) {
		// Copies the filter's list so its own values stay unchanged. List.of rejects null
		// elements, so a null startDate throws a NullPointerException here.
		List<Object> all = new ArrayList<>(values);
		all.addAll(List.of(more));
		return all.toArray();
	}

	/** The key columns (beyond the price list) that the table has, compared between lines N and P. */
	private static String sameKey(String table) throws ServerArchipelException {
		StringBuilder sql = new StringBuilder();
		// Only the key columns the table actually has are compared, and each check runs its own
		// metadata query.
		for (String column : new String[] { "CUSTOMER_ID", "PRODUCTLISTPERCUSTOMER_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "SIZEBILLINGGROUP_ID", "FINISHINGMETHOD_ID",
				"CHANGESPERWEEK", "WEIGHINGCATEGORY_ID", "REPAIRTYPE_ID", "SPECIALCHARGE_ID", "PRICETYPE", "PRICECOMPONENT" }) {
			if (hasColumn(table, column)) {
				// Coalescing to -1 makes two nulls count as equal, so lines that both lack, for
				// example, a size still match each other.
				sql.append(" and coalesce(N.").append(column).append(", -1) = coalesce(P.").append(column).append(", -1)");
			}
		}
		return sql.toString();
	}

	/** Inserts a copy of the line with a new ID, the price and/or price per minute raised as asked and the start date (unless the line has one on that date already). */
	private int copyWithPrice(String table, long id, Date startDate, boolean applyPercentage, double percentage, boolean applyFixedAmount, double fixedAmount,
			boolean raisePrice, boolean raisePricePerMinute, long sysUserID, Timestamp now) throws ServerArchipelException {
		PreparedStatement select = null;
		PreparedStatement insert = null;
		ResultSet rs = null;
		try {
			Connection conn = Transaction.getConnection();
			select = conn.prepareStatement("select * from " + table + " where " + table + "_ID = ?");
			select.setLong(1, id);
			rs = select.executeQuery();
			// A line removed since the ID query is skipped and counts as 0.
			if (!rs.next()) {
				return 0;
			}
			ResultSetMetaData md = rs.getMetaData();
			StringBuilder columns = new StringBuilder();
			List<Object> values = new ArrayList<>();
			// Every column is copied in the order the metadata gives, so the insert needs no
			// knowledge of the table's layout.
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String column = md.getColumnName(i);
				Object value = rs.getObject(i);
				switch (column) {
					case "PRICE":
						// getDouble reads SQL null as 0, so a null price is raised from 0, which
						// leaves only the fixed amount when one is applied. When raisePrice is
						// false, the old value is copied unchanged.
						value = raisePrice ? raise(rs.getDouble(i), applyPercentage, percentage, applyFixedAmount, fixedAmount) : value;
						break;
					case "PRICEPERMINUTE":
						value = raisePricePerMinute ? raise(rs.getDouble(i), applyPercentage, percentage, applyFixedAmount, fixedAmount) : value;
						break;
					// The copy starts on the start date and has no end date; the source line
					// itself is not changed.
					case "STARTDATE":
						value = startDate;
						break;
					case "ENDDATE":
						value = null;
						break;
					// The user and the time recorded on the copy are the values fixed once in
					// raisePrices.
					case "SYSTEMUSER_ID":
						value = sysUserID;
						break;
					case "TIMESTAMP":
						value = now;
						break;
					default:
						// Only the table's own ID column, named after the table, gets a new ID.
						// All other IDs, such as the price list or product, stay those of the
						// source line.
						if (column.equals(table + "_ID")) {
							value = Main.getBean(PDGeneralPriceList.class).getTableNextID(table);
						}
				}
				columns.append(columns.length() == 0 ? "" : ", ").append(column);
				values.add(value);
			}
			// Columns and values were built in the same loop, so their orders match when they are
			// bound.
			insert = conn.prepareStatement("insert into " + table + " (" + columns + ") values (" + PersistenceDelegate.getParams(values.size()) + ")");
			DbUtils.bind(insert, values.toArray());
			// Returns the insert's row count, which raisePrices adds up.
			return insert.executeUpdate();
		} catch (SQLException e) {
			// If the handler returns, this line counts as 0 and the loop in raisePrices goes on
			// with the next line.
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, select, insert);
		}
	}

	private static void message(ProxyCallbackProgressListener proxyPL, String message) {
		// Without a listener the message is dropped.
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
	}

	/**
	 * Updates the prices of the price list type: the lines of the general price lists (by price
	 * list, price index and chain codes) or, else, the customers' own prices (by market segment,
	 * chain and customer number), of the products, sizes, finishing methods, weighing categories,
	 * repair types, changes per week and special charges in the ranges; inactive price lists only
	 * when asked.
	 */
	public void updatePrices(ProxyCallbackProgressListener proxyPL, int settingLogDestination, long absLogProcessJobID, long businessUnitID, boolean updateGeneralPriceList,
			int priceUpdateListType, boolean allPriceIndexCode, String fromPriceIndexCode, String toPriceIndexCode, boolean allPriceList, String fromPriceCode, String toPriceCode,
			boolean allMarketSegments, String fromMarketSegmentCode, String toMarketSegmentCode, boolean allChains, String fromChainCode, String toChainCode,
			boolean allCustomers, long minCustomerNumber, long maxCustomerNumber, boolean allProductGroups, boolean allProducts, boolean allSizes,
			boolean allFinishingMethods, boolean allWeighingCategories, boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges, boolean allWearerFunction,
			String fromProductGroupCode, String toProductGroupCode, String fromProductCode, String toProductCode, String fromSizeCode, String toSizeCode,
			String fromFinishingMethodCode, String toFinishingMethodCode, String fromWeighingCategoryCode, String toWeighingCategoryCode, long fromChanges, long toChanges,
			long fromFrequency, long toFrequency, String fromRepairType, String toRepairType, String fromSpecialChargeCode, String toSpecialChargeCode,
			String fromWearerFunctionCode, String toWearerFunctionCode, boolean updateFixedRepairPrice, boolean updatePerMinutePrice, boolean applyPercentage,
			double percentage, boolean applyFixedAmount, double fixedAmount, boolean applyCurrency, long currencyID, long startDate, boolean skipProduct,
			boolean excludeAniversary, boolean includeInactive, boolean canCommit, boolean allBudgetProtectionComponents, int fromBudgetProtectionComponent,
			int toBudgetProtectionComponent) throws ServerArchipelException {
		// The table depends on the target and the type: general lines when updateGeneralPriceList
		// is set, customer lines otherwise, with the suffix that PricesPDHelper gives for the
		// type.
		String table = (updateGeneralPriceList ? "GENERAL" : "CUSTOMER") + PricesPDHelper.getPriceTableSuffix(priceUpdateListType) + "PRICE";
		Filter filter = new Filter();
		if (updateGeneralPriceList) {
			// Limits lines to general price lists of this price type. A null ACTIVE counts as
			// active, and inactive lists are included only with includeInactive. Placeholders bind
			// in this order: the type, the price code range, the index code range, the chain
			// range, then the currency. Example: allPriceList false, allPriceIndexCode true,
			// allChains false and no currency give the type, fromPriceCode, toPriceCode,
			// fromChainCode, toChainCode. Lists without a chain pass only when all chains are
			// taken, because CH.CODE is null for them.
			filter.add("P.GENERALPRICELIST_ID in (select GPL.GENERALPRICELIST_ID from GENERALPRICELIST GPL left join CHAIN CH on CH.CHAIN_ID = GPL.CHAIN_ID where GPL.PRICETYPE = ?"
					+ (includeInactive ? "" : " and coalesce(GPL.ACTIVE, 'Y') = 'Y'")
					+ (allPriceList ? "" : " and GPL.CODE between ? and ?") + (allPriceIndexCode ? "" : " and GPL.PRICEINDEXCODE between ? and ?")
					+ (allChains ? "" : " and CH.CODE between ? and ?") + (applyCurrency ? " and GPL.CURRENCY_ID = ?" : "") + ")",
					applyCurrency ? append(Arrays.asList(rangeValues(priceUpdateListType, allPriceList, fromPriceCode, toPriceCode, allPriceIndexCode, fromPriceIndexCode,
							toPriceIndexCode, allChains, fromChainCode, toChainCode)), currencyID)
							: rangeValues(priceUpdateListType, allPriceList, fromPriceCode, toPriceCode, allPriceIndexCode, fromPriceIndexCode, toPriceIndexCode,
									allChains, fromChainCode, toChainCode));
		} else {
			// For customer lines the subquery selects customers by number, chain and market
			// segment. rangeValues gets no leading value here because there is no price type
			// condition.
			filter.add("P.CUSTOMER_ID in (select C.CUSTOMER_ID from CUSTOMER C left join CHAIN CH on CH.CHAIN_ID = C.CHAIN_ID left join MARKETSEGMENT MS "
					+ "on MS.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID where 1 = 1" + (allCustomers ? "" : " and C.CUSTOMERNUMBER between ? and ?")
					+ (allChains ? "" : " and CH.CODE between ? and ?") + (allMarketSegments ? "" : " and MS.CODE between ? and ?") + ")",
					rangeValues(null, allCustomers, minCustomerNumber, maxCustomerNumber, allChains, fromChainCode, toChainCode, allMarketSegments,
							fromMarketSegmentCode, toMarketSegmentCode));
		}
		// Each range below applies only when the table has the column, and it compares codes
		// looked up by a subquery. The product group is reached through the product.
		if (hasColumn(table, "PRODUCT_ID")) {
			filter.range(allProducts, "(select PR.CODE from PRODUCT PR where PR.PRODUCT_ID = P.PRODUCT_ID)", fromProductCode, toProductCode);
			filter.range(allProductGroups, "(select PG.CODE from PRODUCT PR join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PR.PRODUCTGROUP_ID where PR.PRODUCT_ID = P.PRODUCT_ID)",
					fromProductGroupCode, toProductGroupCode);
		}
		if (hasColumn(table, "SIZEDEFINITION_ID")) {
			filter.range(allSizes, "(select SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = P.SIZEDEFINITION_ID)", fromSizeCode, toSizeCode);
		}
		if (hasColumn(table, "FINISHINGMETHOD_ID")) {
			filter.range(allFinishingMethods, "(select FM.CODE from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = P.FINISHINGMETHOD_ID)", fromFinishingMethodCode,
					toFinishingMethodCode);
		}
		if (hasColumn(table, "WEIGHINGCATEGORY_ID")) {
			filter.range(allWeighingCategories, "(select WC.CODE from WEIGHINGCATEGORY WC where WC.WEIGHINGCATEGORY_ID = P.WEIGHINGCATEGORY_ID)", fromWeighingCategoryCode,
					toWeighingCategoryCode);
		}
		if (hasColumn(table, "REPAIRTYPE_ID")) {
			filter.range(allRepairTypes, "(select RT.CODE from REPAIRTYPE RT where RT.REPAIRTYPE_ID = P.REPAIRTYPE_ID)", fromRepairType, toRepairType);
		}
		if (hasColumn(table, "SPECIALCHARGE_ID")) {
			filter.range(allSpecialCharges, "(select SC.CODE from SPECIALCHARGE SC where SC.SPECIALCHARGE_ID = P.SPECIALCHARGE_ID)", fromSpecialChargeCode, toSpecialChargeCode);
		}
		if (hasColumn(table, "CHANGESPERWEEK")) {
			// A null CHANGESPERWEEK counts as 0. These bounds are longs, so both are always added
			// unless allChanges is set.
			filter.range(allChanges, "coalesce(P.CHANGESPERWEEK, 0)", fromChanges, toChanges);
		}
		// The invoice frequency has no all switch: a bound of 0 or less is left open, and when
		// both bounds are 0 or less the filter is skipped. Example: from 0 and to 4 give only <=
		// 4.
		if (hasColumn(table, "INVOICEFREQUENCYNUMBER") && (fromFrequency > 0 || toFrequency > 0)) {
			filter.range(false, "coalesce(P.INVOICEFREQUENCYNUMBER, 0)", fromFrequency > 0 ? fromFrequency : null, toFrequency > 0 ? toFrequency : null);
		}
		if (hasColumn(table, "PRICECOMPONENT")) {
			filter.range(allBudgetProtectionComponents, "P.PRICECOMPONENT", fromBudgetProtectionComponent, toBudgetProtectionComponent);
		}
		// repair prices (6): the fixed price and/or the price per minute, as asked
		int created = raisePrices(table, filter, ABSDateUtils.fromLongToDate(startDate), applyPercentage, percentage, applyFixedAmount, fixedAmount,
				priceUpdateListType != 6 || updateFixedRepairPrice, priceUpdateListType == 6 && updatePerMinutePrice);
		// The message is the type's name in the default locale followed by the number of new
		// lines.
		message(proxyPL, getPriceListTypeCode(priceUpdateListType, null) + ": " + created);
	}

	/** Gives each current price line of the general price list (of the price list type) a copy from the start date on, raised by the percentage; the number of new lines. */
	public int raiseGeneralPriceList(long generalPriceListID, int priceListType, Date startDate, double percentage) throws ServerArchipelException {
		// Applies the percentage only, never a fixed amount. PRICE is always raised, and
		// PRICEPERMINUTE is raised too when the type is 6.
		return raisePrices("GENERAL" + PricesPDHelper.getPriceTableSuffix(priceListType) + "PRICE", new Filter().add("P.GENERALPRICELIST_ID = ?", generalPriceListID),
				startDate, true, percentage, false, 0, true, priceListType == 6);
	}

	/** The leading value (when not null), then from and to of each (all, from, to) range that is not open. */
	private static Object[] rangeValues(Object first, Object... allFromTo) {
		List<Object> values = new ArrayList<>();
		// A null first value is left out; updatePrices relies on this for customer lines.
		if (first != null) {
			values.add(first);
		}
		// Reads the arguments as triples of all, from and to, and ignores a short group at the
		// end. Example: rangeValues(7, false, A, C, true, X, Y) gives 7, A, C.
		for (int i = 0; i + 2 < allFromTo.length; i += 3) {
			// Each all flag must be a Boolean, or the cast throws a ClassCastException.
			if (!(Boolean) allFromTo[i]) {
				values.add(allFromTo[i + 1]);
				values.add(allFromTo[i + 2]);
			}
		}
		return values.toArray();
	}

	/**
	 * Updates the chain price lists of the given lists (of the chains in the range) by the
	 * percentage from the start date on; the lists then follow the new price index code and are
	 * locked for updates until the new lock date.
	 */
	public void updatePricePerChain(ProxyCallbackProgressListener proxyPL, int settingLogDestination, long absLogProcessJobID, long businessUnitID,
			boolean updateChainPriceList, boolean allChains, String fromChainCode, String toChainCode, long currencyID, boolean allCustomers, long minCustomerNumber,
			long maxCustomerNumber, List<GeneralPriceList> priceLists, List<GeneralPriceList> availablePriceTypes, boolean allPriceIndexCode, String priceIndexCode,
			boolean applyPercentage, double percentage, Date startDate, String newPriceIndexCode, Date newLockDate, Date undoPriceUpdateDate, boolean skipProduct,
			boolean includeInactive, boolean canCommit) throws ServerArchipelException {
		int created = 0;
		for (GeneralPriceList priceList : priceLists) {
			// Returns the list's price type only if it is a chain list (CHAIN_ID set) within the
			// chain range, active unless includeInactive is set, and carrying the given index
			// code. A between with the same code at both ends means equal to that code.
			List<Object[]> rows = DbUtils.queryRows("select GPL.PRICETYPE from GENERALPRICELIST GPL left join CHAIN CH on CH.CHAIN_ID = GPL.CHAIN_ID where GPL.GENERALPRICELIST_ID = ? "
					+ "and GPL.CHAIN_ID is not null" + (allChains ? "" : " and CH.CODE between ? and ?") + (includeInactive ? "" : " and coalesce(GPL.ACTIVE, 'Y') = 'Y'")
					+ (allPriceIndexCode ? "" : " and GPL.PRICEINDEXCODE between ? and ?"), rangeValues(priceList.getID(), allChains, fromChainCode, toChainCode,
							allPriceIndexCode, priceIndexCode, priceIndexCode));
			// A list that fails these checks, or has no price type, is skipped, and its index code
			// and lock date stay unchanged.
			if (rows.isEmpty() || rows.get(0)[0] == null) {
				continue;
			}
			// The table comes from each list's own price type rather than from an argument, so one
			// call can update lists of different types.
			String table = "GENERAL" + PricesPDHelper.getPriceTableSuffix(((Number) rows.get(0)[0]).intValue()) + "PRICE";
			// Only the percentage is applied, never a fixed amount, and only PRICE is raised, even
			// for repair lists.
			created += raisePrices(table, new Filter().add("P.GENERALPRICELIST_ID = ?", priceList.getID()), startDate, applyPercentage, percentage, false, 0, true, false);
			if (updateChainPriceList) {
				// coalesce keeps the old index code or lock date when the new one is null. This
				// update runs even when no line was copied.
				DbUtils.update("update GENERALPRICELIST set PRICEINDEXCODE = coalesce(?, PRICEINDEXCODE), PRICEUPDATELOCKDATE = coalesce(?, PRICEUPDATELOCKDATE) "
						+ "where GENERALPRICELIST_ID = ?", newPriceIndexCode, newLockDate, priceList.getID());
			}
		}
		// The message is only the total count over all lists.
		message(proxyPL, String.valueOf(created));
	}
}
