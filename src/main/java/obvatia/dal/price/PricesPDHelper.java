package obvatia.dal.price;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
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

	private boolean washCOGPriceSeparate;
	private boolean custIsUseProdSizeSurchargePricing;

	/** The table suffix of a price type (GENERAL<suffix>PRICE, CUSTOMER<suffix>PRICE). */
	static String getPriceTableSuffix(int priceType) {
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
		sc.addCondition("CUSTOMER_ID", 1, customer.getID(), 9);
		sc.addCondition("PRICETYPE", 1, priceType, 9);
		for (T list : PersistenceDelegate.getPersistenceDelegateByPO(listClass).getCollection(sc)) {
			Date from;
			Date to;
			if (list instanceof PriceListPerCustomer) {
				from = ((PriceListPerCustomer) list).getDateActive();
				to = ((PriceListPerCustomer) list).getDateInactive();
			} else {
				from = ((DiscountListPerCustomer) list).getDateActive();
				to = ((DiscountListPerCustomer) list).getDateInactive();
			}
			if ((from == null || !from.after(date)) && (to == null || !to.before(date))) {
				active.add(list);
			}
		}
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
		if (customer != null && readSpecialChargePrice(own,
				"select CUSTOMERSPECIALCHARGEPRICE_ID, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, STARTDATE from CUSTOMERSPECIALCHARGEPRICE "
				+ "where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? and STARTDATE <= ? order by STARTDATE desc", customer.getID(), specialCharge.getID(), date)) {
			own.setCustomer(customer);
			own.setSpecialCharge(specialCharge);
			return own;
		}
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
		String table = "GENERAL" + getPriceTableSuffix(priceType) + "PRICE";
		boolean withFinishingMethod = priceType == 1 || priceType == 2;
		String sql = "select " + table + "_ID, PRICE, STARTDATE from " + table + " where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? "
				+ "and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) "
				+ (withFinishingMethod ? "and (FINISHINGMETHOD_ID = ? or FINISHINGMETHOD_ID is null) " : "")
				+ "and STARTDATE <= ? order by SIZEDEFINITION_ID, STARTDATE desc";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int idx = 1;
			stmt.setLong(idx++, priceList.getID());
			stmt.setLong(idx++, plpc.getProduct() == null ? -1 : plpc.getProduct().getID());
			stmt.setLong(idx++, plpc.getSizeDefinition() == null ? -1 : plpc.getSizeDefinition().getID());
			if (withFinishingMethod) {
				stmt.setLong(idx++, plpc.getFinishingMethod() == null ? -1 : plpc.getFinishingMethod().getID());
			}
			stmt.setDate(idx, date);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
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
		for (PriceListPerCustomer list : priceLists) {
			if (list.getGeneralPriceList() != null) {
				GenericPrice price = findGeneralPrice(priceType, list.getGeneralPriceList(), plpc, date);
				if (price != null) {
					if (list.getPriceCoefficient() > 0) {
						price.setPrice(price.getPrice() * list.getPriceCoefficient());
					}
					return price;
				}
			}
		}
		return null;
	}
}
