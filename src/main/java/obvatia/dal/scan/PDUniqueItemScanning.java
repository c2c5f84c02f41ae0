/*
 * Looks up garment items by a scanned code that may match either the item's primary ID or one of
 * its secondary IDs, and turns the query rows into domain objects. getUniqueItemByIDCode runs the
 * shared UNIQUEITEM_SQL_STRING and maps each row through buildUniqueItemFromResultSet, which reads
 * columns strictly by position and hands a fixed 17-column block to a pool or non-pool helper.
 * getUniqueItemInfoForBundleAssembly runs a second query and fills a single bundle-assembly DTO
 * from its first row. Both methods take the connection from Transaction, bind the current session
 * language for translated descriptions, route errors to ExceptionHandlerServer and close the
 * result set and statement in finally.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.bundle.UniqueItemInfoForBundleAssemblyQueryDTO;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemScanning implements IPersistenceDelegateBasic {

	/**
	 * The ITEMS CTE collects item IDs whose primary or secondary ID equals the code; UNION drops
	 * duplicates, so an item matching both ways yields one row. There are five placeholders in
	 * this order: primary ID, secondary ID, then the language for product, size and finishing
	 * method descriptions. The select list order is a contract with buildUniqueItemFromResultSet
	 * and its helpers, so adding or moving a column shifts every later index.
	 */
	private static final String UNIQUEITEM_SQL_STRING =
										"		with ITEMS as\n" +
										"		 (select UI.UNIQUEITEM_ID\n" +
										"			from UNIQUEITEM UI\n" +
										"		 where UI.PRIMARYID = ?\n" +
										"		union\n" +
										"		select SUI.UNIQUEITEM_ID\n" +
										"			from SECONDARYUNIQUEITEM SUI\n" +
										"		 where SUI.SECONDARYID = ?)\n" +
										"	select UI.POOLITEM,\n" +
										"		 UI.UNIQUEITEM_ID,\n" +
										"		 UI.BUSINESSUNIT_ID,\n" +
										"		 UI.STATUS_ID,\n" +
										"		 UI.STAY_ID,\n" +
										"		 S.STAYTYPE,\n" +
										"		 S.STAYNR,\n" +
										"		 UI.LASTINSCANDATE,\n" +
										"		 UI.LASTOUTSCANDATE,\n" +
										"		 UI.PREVSTAY_ID,\n" +
										"		 UINP.WEAREREMPLOYMENT_ID,\n" +
										"		 WE.DISTRIBUTIONPOINT_ID,\n" +
										"		 WE.DELIVERYPOINT_ID,\n" +
										"		 WE.FLAG_ID,\n" +
										"		 WE.FLAGSTARTDATE,\n" +
										"		 WE.LOCKER_ID,\n" +
										"		 WE.GARMENTDISPENSER_ID,\n" +
										"		 W.WEARER_ID,\n" +
										"		 W.FULLNAME,\n" +
										"		 W.WEARERNUMBER,\n" +
										"		 W.FLAG_ID,\n" +
										"		 W.FLAGSTARTDATE,\n" +
										"		 W.CUSTOMER_ID,\n" +
										"		 UINP.FREEEXTRAGARMENT,\n" +
										"		 UINP.WEARERINVENTORY_ID,\n" +
										"		 UI.DISTRIBUTIONPOINT_ID,\n" +
										"		 UI.LASTDISTRIBUTIONPOINT_LINK_ID,\n" +
										"		 UI.RELATEDCUSTOMER_ID,\n" +
										"		 UI.WASHESTOTAL,\n" +
										"		 UI.REWASHTOTAL,\n" +
										"		 UI.REPAIRSTOTAL,\n" +
										"		 UI.REPLACEMENTWORKORDER_ID,\n" +
										"		 UI.SUBSTITUTEFORPRODUCT_ID,\n" +
										"		 UI.SUBSTITUTEFORSIZEDEFINITION_ID,\n" +
										"		 UI.RESIDUALVALUE,\n" +
										"		 UI.RESIDUALVALUEAMOUNT,\n" +
										"		 UI.STARTRENTFROM,\n" +
										"		 UI.UNRELATEDLOAN_ID,\n" +
										"		 UI.CUSTOMEROWNED,\n" +
										"		 P.PRODUCT_ID,\n" +
										"		 P.CODE,\n" +
										"		 (select PDESC.DESCRIPTION\n" +
										"			from PRODUCT_DESC PDESC\n" +
										"		 where PDESC.PRODUCT_ID = P.PRODUCT_ID\n" +
										"		 and PDESC.LANGUAGE_ID = ?),\n" +
										"		 P.WASHINGPROCESS_ID,\n" +
										"		 P.TREATMENTCHECKSCHEME_ID,\n" +
										"		 P.TYPEOFMERCHANDISE,\n" +
										"		 P.MAXWASHES,\n" +
										"		 P.FABRIC_ID,\n" +
										"		 P.COLOR_ID,\n" +
										"		 P.MAXIMUMNUMBEROFREPAIRS,\n" +
										"		 P.SUPPLIER_ID,\n" +
										"		 SZ.SIZEDEFINITION_ID,\n" +
										"		 SZ.CODE,\n" +
										"		 (select SZDESC.DESCRIPTION\n" +
										"			from SIZEDEFINITION_DESC SZDESC\n" +
										"		 where SZDESC.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\n" +
										"		 and SZDESC.LANGUAGE_ID = ?),\n" +
										"		 FM.FINISHINGMETHOD_ID,\n" +
										"		 FM.CODE,\n" +
										"		 FM.COLOR,\n" +
										"		 (select FMDESC.DESCRIPTION\n" +
										"			from FINISHINGMETHOD_DESC FMDESC\n" +
										"		 where FMDESC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
										"		 and FMDESC.LANGUAGE_ID = ?),\n" +
										"		 UI.PRIMARYID,\n" +
										"		 (select SUI.SECONDARYID\n" +
										"			from SECONDARYUNIQUEITEM SUI\n" +
										"		 where SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID)\n" +
										"	 from ITEMS\n" +
										"	 join UNIQUEITEM UI\n" +
										"		 on UI.UNIQUEITEM_ID = ITEMS.UNIQUEITEM_ID\n" +
										"	 join PRODUCT P\n" +
										"		 on UI.PRODUCT_ID = P.PRODUCT_ID\n" +
										"	 join SIZEDEFINITION SZ\n" +
										"		 on SZ.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID\n" +
										"	 left outer join FINISHINGMETHOD FM\n" +
										"		 on FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID\n" +
										"	 join STAY S\n" +
										"		 on S.STAY_ID = UI.STAY_ID\n" +
										"	 left outer join UNIQUEITEMNONPOOL UINP\n" +
										"		 on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
										"	 left outer join WEAREREMPLOYMENT WE\n" +
										"		 on WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID\n" +
										"	 left outer join WEARER W\n" +
										"		 on WE.WEARER_ID = W.WEARER_ID\n";

	/**
	 * <p>
	 *     Use this method to get {@link UniqueItem}s by either of their two ID codes, primary or secondary.
	 *     Fields that are not needed are not populated.
	 * </p>
	 */
	public List<UniqueItem> getUniqueItemByIDCode(String idCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<UniqueItem> uniqueItemList = new ArrayList<>();

		try {
			// Only the result set and statement are passed to DbUtils.close below; the connection
			// stays with Transaction.
			stmt = Transaction.getConnection().prepareStatement(UNIQUEITEM_SQL_STRING);
			int index = 1;
			stmt.setString(index++, idCode);
			stmt.setString(index++,idCode);
			// One language ID is bound three times, once for each description subquery
			// (placeholders 3 to 5).
			final long languageID = ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index,languageID);

			rs = stmt.executeQuery();

			// Several rows are possible when the code is one item's primary ID and another item's
			// secondary ID.
			while(rs.next()) {
				uniqueItemList.add(buildUniqueItemFromResultSet(rs));
			}
			// loadLastDistributionPoint is called per item only after every row has been read and
			// mapped.
			for (UniqueItem uniqueItem : uniqueItemList) {
				PDUniqueItem.loadLastDistributionPoint(uniqueItem);
			}
		} catch (Exception ex) {
			// If the handler returns instead of throwing, the method still returns the list built
			// up to the failure.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItemList;
	}

	/**
	 * Reads one row purely by column position, matching the select list: 1 POOLITEM, 2
	 * UNIQUEITEM_ID, through 10 PREVSTAY_ID, then the 17-column wearer and distribution point
	 * block (11 to 27), then 28 RELATEDCUSTOMER_ID up to 59 for the secondary ID. Because JDBC
	 * getLong returns 0 for SQL NULL, nullable references are checked with wasNull and left unset
	 * instead of getting an object with ID 0.
	 */
	private static UniqueItem buildUniqueItemFromResultSet(final ResultSet rs) throws SQLException {
		UniqueItem uniqueItem;
		long id;
		int index = 1;
		final int type = rs.getInt(index++);
		// POOLITEM 2 marks a non-pool item
		if (type == 2){
			uniqueItem = new UniqueItemNonPool();
		} else {
			// Any other POOLITEM value, including 0 read from a NULL column, produces a pool item.
			uniqueItem = new UniqueItemPool();
		}
		uniqueItem.setPoolItem(type);

		uniqueItem.setID(rs.getLong(index++));
		uniqueItem.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
		uniqueItem.setStatus(new Status(rs.getLong(index++)));

		uniqueItem.setStay(new Stay(rs.getLong(index++)));
		uniqueItem.getStay().setStayType(rs.getShort(index++));
		uniqueItem.getStay().setStayNr(rs.getInt(index++));

		uniqueItem.setLastInScanDate(rs.getTimestamp(index++));
		uniqueItem.setLastOutScanDate(rs.getTimestamp(index++));
		// PREVSTAY_ID (column 10) is nullable, so a previous stay is set only when present.
		id = rs.getLong(index++);
		if (!rs.wasNull()){
			uniqueItem.setPrevStay(new Stay(id));
		}

		// Both helpers consume exactly 17 columns and return the next index, so either branch
		// leaves index at 28, RELATEDCUSTOMER_ID.
		if (uniqueItem instanceof UniqueItemNonPool uniqueItemNonPool){
			index = fillAttributesForUniqueItemNonPool(rs, uniqueItemNonPool, index);
		} else {
			index = fillAttributesForUniqueItemPool(rs, index, (UniqueItemPool)uniqueItem);
		}

		id = rs.getLong(index++);
		if (!rs.wasNull()){
			uniqueItem.setRelatedCustomer(new Customer(id));
		}

		uniqueItem.setWashesTotal(rs.getInt(index++));
		uniqueItem.setRewashTotal(rs.getInt(index++));
		uniqueItem.setRepairsTotal(rs.getInt(index++));
		id = rs.getLong(index++);
		if (!rs.wasNull()){
			uniqueItem.setReplacementWorkOrder(new WorkOrder(id));
		}

		id = rs.getLong(index++);
		if (!rs.wasNull()){
			uniqueItem.setSubstituteProduct(new Product(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()){
			uniqueItem.setSubstituteSizeDefinition(new SizeDefinition(id));
		}

		// getDouble and getInt give 0 for NULL, so absent residual values or rent start read as
		// zero.
		uniqueItem.setResidualValue(rs.getDouble(index++));
		uniqueItem.setResidualValueAmount(rs.getDouble(index++));
		uniqueItem.setStartRentFrom(rs.getInt(index++));
		id = rs.getLong(index++);
		if (!rs.wasNull()){
			uniqueItem.setUnrelatedLoan(new UnrelatedLoan(id));
		}

		// Only the exact string "Y" means true; "N", any other text or NULL give false.
		uniqueItem.setCustomerOwned("Y".equals(rs.getString(index++)));

		// PRODUCT and SIZEDEFINITION are inner joins, so their ID columns (40 and 51) are read
		// without null checks.
		uniqueItem.setProduct(new Product(rs.getLong(index++)));
		uniqueItem.getProduct().setCode(rs.getString(index++));
		uniqueItem.getProduct().setDescription(rs.getString(index++));
		uniqueItem.getProduct().setWashingProcess(new WashingProcess(rs.getLong(index++)));
		id = rs.getLong(index++);
		if (!rs.wasNull()){
			uniqueItem.getProduct().setTreatmentCheckScheme((new TreatmentCheckScheme(id)));
		}
		uniqueItem.getProduct().setTypeOfMerchandise(rs.getInt(index++));
		uniqueItem.getProduct().setMaxWashes(rs.getInt(index++));
		uniqueItem.getProduct().setFabric(new Fabric(rs.getLong(index++)));
		uniqueItem.getProduct().setColor(new Color(rs.getLong(index++)));
		uniqueItem.getProduct().setMaximumNumberOfRepairs(rs.getInt(index++));
		uniqueItem.getProduct().setSupplier(new Supplier(rs.getLong(index++)));

		uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
		uniqueItem.getSizeDefinition().setCode(rs.getString(index++));
		uniqueItem.getSizeDefinition().setDescription(rs.getString(index++));

		// FINISHINGMETHOD is a left outer join, so column 54 can be NULL together with its code,
		// color and description (55 to 57).
		id = rs.getLong(index++);
		if (!rs.wasNull()){
			uniqueItem.setFinishingMethod(new FinishingMethod(id));

			uniqueItem.getFinishingMethod().setCode(rs.getString(index++));
			uniqueItem.getFinishingMethod().setColor(rs.getString(index++));
			uniqueItem.getFinishingMethod().setDescription(rs.getString(index++));
		} else {
			// skip code, color and description of the missing finishing method
			index += 3;
		}

		// Column 58 is PRIMARYID; the secondary ID at 59 is the last column, so the index is not
		// advanced further.
		uniqueItem.setPrimaryID(rs.getString(index++));
		uniqueItem.setSecondaryID(rs.getString(index));

		return uniqueItem;
	}


	/**
	 * Consumes the same 17 columns as the non-pool helper: it skips the 15 wearer columns (11 to
	 * 25) and reads the two item-level distribution point IDs (26 and 27), returning 28 when
	 * called with 11.
	 */
	private static int fillAttributesForUniqueItemPool(final ResultSet rs, final int index, final UniqueItemPool uniqueItem)
		throws SQLException {

		int idx = index;
		long id;

		// Skip the 15 wearer related columns that only apply to non-pool items
		idx += 15;

		// Both distribution point columns are nullable and stay unset when empty; the second comes
		// from LASTDISTRIBUTIONPOINT_LINK_ID.
		id = rs.getLong(idx++);
		if (!rs.wasNull()){
			uniqueItem.setDistributionPoint(new DistributionPoint(id));
		}

		id = rs.getLong(idx++);
		if (!rs.wasNull()){
			uniqueItem.setLastDistributionPointInfo(new DistributionPoint(id));
		}

		return idx;
	}

	/**
	 * Reads columns 11 to 25 (employment, wearer, free-extra flag, inventory) and then skips the
	 * pool-only columns 26 and 27, so it returns 28 when called with 11, the same as the pool
	 * helper.
	 */
	private static int fillAttributesForUniqueItemNonPool(final ResultSet rs, final UniqueItemNonPool uniqueItemNonPool,
													final int index) throws SQLException {
		int idx = index;
		long id;

		// The employment, its distribution point, the wearer, its customer and the wearer
		// inventory are created unconditionally; a NULL in these left-joined columns yields an
		// object with ID 0.
		uniqueItemNonPool.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
		uniqueItemNonPool.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		id = rs.getLong(idx++);
		if (!rs.wasNull()){
			uniqueItemNonPool.getWearerEmployment().setDeliveryPoint(new DeliveryPoint(id));
		}
		id = rs.getLong(idx++);
		if (!rs.wasNull()){
			uniqueItemNonPool.getWearerEmployment().setFlag(new Flag(id));
		}
		// getDate returns null for an empty flag start date, so the setter may receive null.
		uniqueItemNonPool.getWearerEmployment().setFlagStartDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		if (!rs.wasNull()){
			uniqueItemNonPool.getWearerEmployment().setLocker(new Locker(id));
		}
		id = rs.getLong(idx++);
		if (!rs.wasNull()){
			uniqueItemNonPool.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(id));
		}

		uniqueItemNonPool.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
		uniqueItemNonPool.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
		uniqueItemNonPool.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
		id = rs.getLong(idx++);
		if (!rs.wasNull()){
			uniqueItemNonPool.getWearerEmployment().getWearer().setFlag(new Flag(id));
		}
		uniqueItemNonPool.getWearerEmployment().getWearer().setFlagStartDate(rs.getDate(idx++));
		uniqueItemNonPool.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(idx++)));

		// FREEEXTRAGARMENT is true only for the exact value "Y".
		uniqueItemNonPool.setFreeExtraGarment("Y".equals(rs.getString(idx++)));
		uniqueItemNonPool.setWearerInventory(new WearerInventory(rs.getLong(idx++)));
		// Skip the two pool-only distribution point columns
		idx += 2;
		return idx;
	}


	/**
	 * Returns null when the code matches no item; when it matches several, only the first row
	 * returned is used.
	 */
	public UniqueItemInfoForBundleAssemblyQueryDTO getUniqueItemInfoForBundleAssembly(final String idCode)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(getUniqueItemInfoSQL());
			int index = 1;
			stmt.setString(index++, idCode);
			stmt.setString(index++, idCode);
			final long languageID = ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID();
			stmt.setLong(index++,languageID);
			stmt.setLong(index++,languageID);
			// Today's date fills both bounds of the customer product list activity check, which is
			// 'Y' only when DATEACTIVE is on or before today and DATEINACTIVE is after today. For
			// example, a window ending today gives 'N'.
			final Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(index++,currentDate);
			stmt.setDate(index,currentDate);

			rs = stmt.executeQuery();
			// A missing row returns null directly; the finally block still closes the statement.
			if (!rs.next()){
				return null;
			}
			// index was used for parameter binding and is reset to read columns 1 to 27 in select
			// order.
			index = 1;
			UniqueItemInfoForBundleAssemblyQueryDTO uniqueItemInfo = new UniqueItemInfoForBundleAssemblyQueryDTO();
			uniqueItemInfo.setUniqueItemID(rs.getLong(index++));
			uniqueItemInfo.setBusinessUnitID(rs.getLong(index++));
			uniqueItemInfo.setPoolItem(rs.getInt(index++));
			final Stay stay = new Stay(rs.getLong(index++));
			stay.setStayType(rs.getShort(index++));
			stay.setStayNr(rs.getInt(index++));
			uniqueItemInfo.setStay(stay);
			// getLong and getInt return 0 when the item has no previous stay.
			uniqueItemInfo.setPrevStayID(rs.getLong(index++));
			uniqueItemInfo.setPrevStayNumber(rs.getInt(index++));

			final Product product = new Product(rs.getLong(index++));
			product.setPack("Y".equals(rs.getString(index++)));
			product.setActive("Y".equals(rs.getString(index++)));
			product.setCode(rs.getString(index++));
			product.setDescription(rs.getString(index++));
			uniqueItemInfo.setProduct(product);

			final SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
			sizeDefinition.setCode(rs.getString(index++));
			sizeDefinition.setDescription(rs.getString(index++));
			uniqueItemInfo.setSizeDefinition(sizeDefinition);

			// The finishing method is always created; a NULL FINISHINGMETHOD_ID gives ID 0.
			uniqueItemInfo.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));

			// CUSTOMER is left-joined on RELATEDCUSTOMER_ID, so an item without a related customer
			// gets ID 0, number 0 and a null name.
			final Customer customer = new Customer(rs.getLong(index++));
			customer.setNumber(rs.getLong(index++));
			customer.setName(rs.getString(index++));
			uniqueItemInfo.setCustomer(customer);

			uniqueItemInfo.setCustomerOwned("Y".equals(rs.getString(index++)));
			uniqueItemInfo.setCurrentUniqueBundleID(rs.getLong(index++));
			uniqueItemInfo.setItemTotalWashes(rs.getInt(index++));
			uniqueItemInfo.setMaxWashes(rs.getInt(index++));
			uniqueItemInfo.setBundleSize(rs.getInt(index++));
			uniqueItemInfo.setProhibitDeliveryFlags("Y".equals(rs.getString(index++)));
			uniqueItemInfo.setActivePLPC("Y".equals(rs.getString(index)));

			return uniqueItemInfo;
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Builds the bundle-assembly query with six placeholders: two for the scanned code, two for
	 * the description language, and two for today's date. MAX_WASHES and BUNDLE_SIZE prefer the
	 * customer product list value when the item has a related customer and that value is above
	 * zero. For example, PLPC.MAXWASHES 50 against P.MAXWASHES 80 gives 50, while 0 falls back to
	 * 80. The inner join on PRODUCTSIZE drops items that have no product-size row. Matching PLPC
	 * on FINISHINGMETHOD_ID never succeeds for a NULL finishing method, so such items always use
	 * the product values. PROHIBIT_DELIVERY_FLAGS is 'Y' when any flag on the item prohibits
	 * delivery.
	 */
	private static String getUniqueItemInfoSQL() {
		return "with ITEMS as\n" +
				" (select UI.UNIQUEITEM_ID\n" +
				"    from UNIQUEITEM UI\n" +
				"   where UI.PRIMARYID = ?\n" +
				"  union\n" +
				"  select SUI.UNIQUEITEM_ID\n" +
				"    from SECONDARYUNIQUEITEM SUI\n" +
				"   where SUI.SECONDARYID = ?)\n" +
				"select UI.UNIQUEITEM_ID,\n" +
				"       UI.BUSINESSUNIT_ID,\n" +
				"       UI.POOLITEM,\n" +
				"       UI.STAY_ID,\n" +
				"       S.STAYTYPE,\n" +
				"       S.STAYNR,\n" +
				"       UI.PREVSTAY_ID,\n" +
				"       (select SS.STAYNR from STAY SS where SS.STAY_ID = UI.PREVSTAY_ID) PREVSTAY_NUMBER,\n" +
				"       P.PRODUCT_ID,\n" +
				"       P.PACK,\n" +
				"       P.ACTIVE,\n" +
				"       P.CODE,\n" +
				"       (select PDESC.DESCRIPTION\n" +
				"          from PRODUCT_DESC PDESC\n" +
				"         where PDESC.PRODUCT_ID = P.PRODUCT_ID\n" +
				"           and PDESC.LANGUAGE_ID = ?) PRODUCT_DESC,\n" +
				"       SZ.SIZEDEFINITION_ID,\n" +
				"       SZ.CODE,\n" +
				"       (select SZDESC.DESCRIPTION\n" +
				"          from SIZEDEFINITION_DESC SZDESC\n" +
				"         where SZDESC.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\n" +
				"           and SZDESC.LANGUAGE_ID = ?) SIZE_DESC,\n" +
				"       UI.FINISHINGMETHOD_ID,\n" +
				"       UI.RELATEDCUSTOMER_ID,\n" +
				"       C.CUSTOMERNUMBER,\n" +
				"       C.NAME,\n" +
				"       UI.CUSTOMEROWNED,\n" +
				"       UI.CURRENTUNIQUEBUNDLE_ID,\n" +
				"       UI.WASHESTOTAL,\n" +
				"       case\n" +
				"         when UI.RELATEDCUSTOMER_ID is not null and PLPC.MAXWASHES > 0 then\n" +
				"          PLPC.MAXWASHES\n" +
				"         else\n" +
				"          P.MAXWASHES\n" +
				"       end as MAX_WASHES,\n" +
				"       case\n" +
				"         when UI.RELATEDCUSTOMER_ID is not null and\n" +
				"              PLPC.CUSTOMBUNDLESIZE > 0 then\n" +
				"          PLPC.CUSTOMBUNDLESIZE\n" +
				"         else\n" +
				"          PS.PACKINGAMOUNT\n" +
				"       end as BUNDLE_SIZE,\n" +
				"       case\n" +
				"         when exists (select 1\n" +
				"                 from UNIQUEITEMFLAG UIF\n" +
				"                 join FLAG F\n" +
				"                   on F.FLAG_ID = UIF.FLAG_ID\n" +
				"                where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
				"                  and F.PROHIBITDELIVERY = 'Y') then\n" +
				"          'Y'\n" +
				"         else\n" +
				"          'N'\n" +
				"       end as PROHIBIT_DELIVERY_FLAGS,\n" +
				"       case\n" +
				"         when PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? then\n" +
				"          'Y'\n" +
				"         else\n" +
				"          'N'\n" +
				"       end as PLPC_ACTIVE\n" +
				"  from ITEMS\n" +
				"  join UNIQUEITEM UI\n" +
				"    on UI.UNIQUEITEM_ID = ITEMS.UNIQUEITEM_ID\n" +
				"  join PRODUCT P\n" +
				"    on UI.PRODUCT_ID = P.PRODUCT_ID\n" +
				"  join SIZEDEFINITION SZ\n" +
				"    on SZ.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID\n" +
				"  join PRODUCTSIZE PS\n" +
				"    on PS.PRODUCT_ID = P.PRODUCT_ID\n" +
				"   and PS.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID\n" +
				"  join STAY S\n" +
				"    on S.STAY_ID = UI.STAY_ID\n" +
				"  left join PRODUCTLISTPERCUSTOMER PLPC\n" +
				"    on PLPC.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID\n" +
				"   and PLPC.PRODUCT_ID = UI.PRODUCT_ID\n" +
				"   and PLPC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID\n" +
				"   and PLPC.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID\n" +
				"  left join CUSTOMER C\n" +
				"    on C.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID\n";
	}
}
