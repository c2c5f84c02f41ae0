/*
 * Answers product questions with direct SQL through DbUtils and, for fully loaded objects, through
 * the persistence beans that Main.getBean returns. Most methods are read-only lookups that build
 * lightweight objects holding only an ID and a code. updateAutosoilForPLPC writes, and
 * canDeleteProductSize throws with a message that composePSFMErrorMessage builds from the tables
 * where a size is used. No state is kept between calls.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** The product rules that the product manager and the stock counting share: sizes, finishing methods and their use. */
@Service
public class ProductService extends GenericService {

	/**
	 * The automatic soil quantities of the product list entry of the distribution point's product
	 * line follow its rent: the fixed rent of its active standard delivery lines plus its rental
	 * quantity adjustments.
	 */
	public void updateAutosoilForPLPC(long productListPerDistributionPointID) throws ServerArchipelException {
		// The distribution point line leads to the customer line. -1 is passed as the default, and
		// any ID at or below 0 ends the method with nothing changed.
		long plpcID = DbUtils.queryLong(-1, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
				productListPerDistributionPointID);
		if (plpcID <= 0) {
			return;
		}
		// Delivery lines count only while DATEINACTIVE is empty or still after the database's
		// current date. The adjustments are summed per distribution point line, not per customer
		// line, and 0 is passed as the default for each sum.
		long quantity = DbUtils.queryLong(0, "select sum(FIXEDRENTQUANTITY) from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? "
				+ "and (DATEINACTIVE is null or DATEINACTIVE > current_date)", plpcID)
				+ DbUtils.queryLong(0, "select sum(QUANTITY) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", productListPerDistributionPointID);
		// Negative totals are stored as 0: 10 fixed rent plus -15 in adjustments gives -5, which
		// is written as 0. The update changes every AUTOSOILQUANTITY row of the customer line and
		// adds no row when there is none.
		DbUtils.update("update AUTOSOILQUANTITY set QUANTITY = ? where PRODUCTLISTPERCUSTOMER_ID = ?", Math.max(quantity, 0), plpcID);
	}

	/** Each size gets the size billing group that its size definition has, or the standard one. */
	public void setSizeBillingGroupForProductSize(List<ProductSize> productSizes) throws ServerArchipelException {
		// Each ProductSize is changed in place, and an empty list does nothing. Its own ID is
		// passed as the size definition ID, because a ProductSize's ID is the size's ID.
		for (ProductSize ps : productSizes) {
			long productID = ps.getProduct() != null ? ps.getProduct().getID() : -1;
			ps.setSizeBillingGroup(getDefaultSizeBillingGroupForProductSize(productID, ps.getID()));
		}
	}

	/** The size billing group of the size definition, else the standard group. */
	public SizeBillingGroup getDefaultSizeBillingGroupForProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		// Only an ID above 0 counts as a group. Anything else, including the -1 default, falls
		// back to the standard group.
		long groupID = DbUtils.queryLong(-1, "select SIZEBILLINGGROUP_ID from SIZEDEFINITION where SIZEDEFINITION_ID = ?", sizeDefinitionID);
		if (groupID > 0) {
			// This branch builds a new object on every call and has the persistence bean fill it.
			SizeBillingGroup group = new SizeBillingGroup(groupID);
			Main.getBean(PDSizeBillingGroup.class).load(group);
			return group;
		}
		return Main.getBean(PDSizeBillingGroup.class).getStandardSizeBillingGroup();
	}

	/** The sizes of the product other than "*". */
	public List<ProductSize> getAllSizeDefinitionsForProductWithoutStar(long productID) throws ServerArchipelException {
		List<ProductSize> result = new ArrayList<>();
		// The size code '*' is left out. Sizes sort by their sequence number and, for equal
		// numbers, by code.
		for (Object[] row : DbUtils.queryRows("select SD.SIZEDEFINITION_ID, SD.CODE, PS.SEQUENCENUMBER from PRODUCTSIZE PS join SIZEDEFINITION SD "
				+ "on SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID where PS.PRODUCT_ID = ? and SD.CODE <> '*' order by PS.SEQUENCENUMBER, SD.CODE", productID)) {
			// Each result holds only the ID, the code, the sequence and a Product with just its ID
			// set, not a fully loaded size.
			ProductSize ps = new ProductSize(((Number) row[0]).longValue());
			ps.setCode((String) row[1]);
			ps.setProduct(new Product(productID));
			// A missing sequence becomes 0, and a larger value is narrowed to short, so anything
			// above 32767 wraps.
			ps.setSequenceNumber(row[2] == null ? 0 : ((Number) row[2]).shortValue());
			result.add(ps);
		}
		return result;
	}

	/** The finishing methods of the product. */
	public List<ProductFinishingMethod> getAllFinishingMethodsForProduct(long productID) throws ServerArchipelException {
		return Main.getBean(PDProductFinishingMethod.class).loadAll(productID);
	}

	/** The finishing methods of the product that are not special charges. */
	public List<ProductFinishingMethod> getAllFinishingMethodsForProductWithoutSpecialCharge(long productID) throws ServerArchipelException {
		List<ProductFinishingMethod> result = new ArrayList<>();
		// One count query per finishing method keeps the order that loadAll gives. A method with
		// no FINISHINGMETHOD row counts 0 and stays in the list.
		for (ProductFinishingMethod pfm : getAllFinishingMethodsForProduct(productID)) {
			if (DbUtils.queryLong(0, "select count(*) from FINISHINGMETHOD where FINISHINGMETHOD_ID = ? and SPECIALCHARGE = 'Y'", pfm.getID()) == 0) {
				result.add(pfm);
			}
		}
		return result;
	}

	/** The code of the business unit that rents out the customer's product list entry (the customer's own one when it has none and that is asked), or "" when there is none. */
	public String getBusinessUnitRentForPLPC(long customerID, long productID, long sizeID, long finishingmethodID, boolean defaultWhenNoRent) throws ServerArchipelException {
		// With defaultWhenNoRent, the join falls back to the customer's default business unit when
		// the line has no rent business unit; without it, such lines drop out. A line with no size
		// or no finishing method matches any size or method asked for.
		List<Object[]> rows = DbUtils.queryRows("select BU.CODE from PRODUCTLISTPERCUSTOMER PLPC join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = "
				+ (defaultWhenNoRent ? "coalesce(PLPC.RENTBUSINESSUNIT_ID, C.DEFAULTBUSINESSUNIT_ID)" : "PLPC.RENTBUSINESSUNIT_ID")
				+ " where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and (PLPC.SIZEDEFINITION_ID is null or PLPC.SIZEDEFINITION_ID = ?) "
				+ "and (PLPC.FINISHINGMETHOD_ID is null or PLPC.FINISHINGMETHOD_ID = ?)", customerID, productID, sizeID, finishingmethodID);
		// Only the first row is used, and the query sets no order, so among several matching lines
		// the one whose unit is returned is not fixed here.
		return rows.isEmpty() ? "" : (String) rows.get(0)[0];
	}

	/**
	 * The finishing methods of the product that the client may get: those set for the client, else
	 * those on the customer's product list. The descriptions are the codes.
	 */
	public List<FinishingMethod> getFinishingMethodsPerProductForClientFilter(long customerID, long productID, WebLanguagesDTO webLanguages, long clientID) throws ServerArchipelException {
		// Any CLIENTFINISHINGMETHOD row for the client switches to the client's list, cut down to
		// the methods linked to the product. With no such row, the customer's product list
		// decides.
		boolean clientFilter = DbUtils.queryLong(0, "select count(*) from CLIENTFINISHINGMETHOD where CLIENT_ID = ?", clientID) > 0;
		String sql = clientFilter
				? "select distinct FM.FINISHINGMETHOD_ID, FM.CODE from CLIENTFINISHINGMETHOD CF join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CF.FINISHINGMETHOD_ID "
						+ "join PRODUCTFINISHINGMETHOD PFM on PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PFM.PRODUCT_ID = ? where CF.CLIENT_ID = ? order by FM.CODE"
				: "select distinct FM.FINISHINGMETHOD_ID, FM.CODE from PRODUCTLISTPERCUSTOMER PLPC join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID "
						+ "where PLPC.PRODUCT_ID = ? and PLPC.CUSTOMER_ID = ? order by FM.CODE";
		List<FinishingMethod> result = new ArrayList<>();
		// The second parameter follows the chosen query: the client ID for the client list and the
		// customer ID otherwise.
		for (Object[] row : DbUtils.queryRows(sql, productID, clientFilter ? clientID : customerID)) {
			FinishingMethod fm = new FinishingMethod(((Number) row[0]).longValue());
			fm.setCode((String) row[1]);
			// The description gets the code as well, so callers that show descriptions see codes.
			fm.setDescription((String) row[1]);
			result.add(fm);
		}
		return result;
	}

	/** Whether the customer has active products of one of the types of merchandise on its product list. */
	public boolean hasActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes) throws ServerArchipelException {
		// Returns false before any SQL for a null or empty type list, which also avoids an empty
		// IN list.
		if (allowedMerchandiseTypes == null || allowedMerchandiseTypes.isEmpty()) {
			return false;
		}
		// The customer ID goes first and the types follow in list order, matching the order of the
		// placeholders in the SQL.
		List<Object> params = new ArrayList<>();
		params.add(customerID);
		params.addAll(allowedMerchandiseTypes);
		return DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER PLPC join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID where PLPC.CUSTOMER_ID = ? "
				+ "and P.ACTIVE = 'Y' and P.TYPEOFMERCHANDISE in (" + PersistenceDelegate.getParams(allowedMerchandiseTypes.size()) + ")", params.toArray()) > 0;
	}

	/** Throws when the size of the product is still used by product lists or items. */
	public void canDeleteProductSize(ProductSize productSize) throws ServerArchipelException {
		// Only customer product lists and unique items are checked here. The other tables that
		// composePSFMErrorMessage knows about are passed as false.
		long productID = productSize.getProduct() != null ? productSize.getProduct().getID() : -1;
		boolean inPlpc = DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", productID, productSize.getID()) > 0;
		boolean inItems = DbUtils.queryLong(0, "select count(*) from UNIQUEITEM where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", productID, productSize.getID()) > 0;
		if (inPlpc || inItems) {
			// For a size used in both tables, the message ends with the size code, the found-in
			// text and " PRODUCTLISTPERCUSTOMER UNIQUEITEM".
			throw new ServerArchipelException(getResourceBundle().getString("msgCannot_delete_all") + " " + productSize.getCode() + " "
					+ getResourceBundle().getString("msgfound_in") + composePSFMErrorMessage(inPlpc, false, false, false, inItems, false, false));
		}
	}

	/** The names of the tables that a product size or finishing method was found in, each after a space. */
	public String composePSFMErrorMessage(boolean inProductListPerCustomer, boolean inProductListPerDistribPoint, boolean inDeliveryVariations,
			boolean inWearerInventory, boolean inUniqueItems, boolean inStandardDeliveries, boolean inWorkOrders) {
		StringBuilder s = new StringBuilder();
		// The names and flags are parallel arrays in parameter order, so a new table must be added
		// to both at the same index.
		String[] names = { "PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERDISTRIBPOINT", "DELIVERYVARIATIONS", "WEARERINVENTORY", "UNIQUEITEM", "STANDARDDELIVERYLINE", "WORKORDERLINE" };
		boolean[] found = { inProductListPerCustomer, inProductListPerDistribPoint, inDeliveryVariations, inWearerInventory, inUniqueItems, inStandardDeliveries, inWorkOrders };
		// For example, with only inProductListPerCustomer and inUniqueItems true the result is "
		// PRODUCTLISTPERCUSTOMER UNIQUEITEM", and with all flags false it is an empty string.
		for (int i = 0; i < names.length; i++) {
			if (found[i]) {
				s.append(' ').append(names[i]);
			}
		}
		return s.toString();
	}
}
