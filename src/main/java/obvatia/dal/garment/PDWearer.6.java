package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.garment.DTOCustomerProductSizeFinishingMethodPrice;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WearerInventoryDTO;
import obvatia.dto.ra.WorkOrderDTO;
import obvatia.dto.ra.WorkOrderLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSMobileUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {
	private PDCustomer pdCustomer;

	private PDWearerInventory pdWearerInventory;

	private PDTaxGroup pdTaxGroup;

	private PDSizeDefinition pdSizeDefinition;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void changeWearerPassword(long wearerId, String newPassword) throws ServerArchipelException {
		// The connection belongs to the current transaction and is not closed here, only the
		// statement. Commit and rollback are left to the caller.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update WEARER set PASSWORD = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? where WEARER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Only the encrypted form of the password is written, never the plain text.
			stmt.setString(idx++, ABSCripto.encryptPassword(newPassword));
			stmt.setTimestamp(idx++, now);
			// TIMESTAMP and SYSTEMUSER_ID record when the row was changed and by which system
			// user, as in the email update below.
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, wearerId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void changeWearerEmail(long wearerId, String newEmail) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The address is stored as given. No format or null check is done here.
			String sqlStatement = "update wearer set emailaddress = ?, timestamp = ?, systemuser_id = ? where wearer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt.setString(idx++,newEmail);
			stmt.setTimestamp(idx++, now);
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, wearerId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}	
	

	private boolean hasModuleLossChargePercentage() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
	}

	
	/**
	 * Builds one WearerDTO per wearer, with its inventories and open or recently completed work
	 * orders, for the given customers. An empty or null customer list returns an empty list
	 * without querying. The row walk depends on the ORDER BY W.WEARER_ID in the query: rows of one
	 * wearer must arrive together, or the same wearer would be added twice.
	 */
	public List<WearerDTO> getAllWearersAndWearerInventoriesForRA(List<Long> customerIDList, Date minRouteDate, long routeControlID,
			int showWoForLastXDays, double raVersion) throws ServerArchipelException {
		if (customerIDList == null || customerIDList.isEmpty()) {
			return new ArrayList<WearerDTO>();
		}

		Connection con = Transaction.getConnection();
		ArrayList<WearerDTO> wearersDTO = new ArrayList<WearerDTO>();
		// Sentinels with ID -1 make the first row always start a new wearer and a new work order,
		// since database IDs are compared against -1.
		WearerDTO prevWearer = new WearerDTO();
		prevWearer.setWearerID(-1L);
		WorkOrderDTO prevWO = new WorkOrderDTO();
		prevWO.setId(-1L);
		long prevCustomerID = -1;
		Customer prevCustomer = new Customer();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// If the setting cannot be read it stays 0, which leaves out the GL block, its binds and
		// the percentage discount.
		int budgetProtectionGLPPerc = 0;
		try {
			budgetProtectionGLPPerc = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
		} catch (Exception e1) {
			ExceptionHandlerServer.handleWithLogOnly(e1, "Error reading system setting BUDGETPROTECTIONGLPPERC");
		}

		List<DTOCustomerProductSizeFinishingMethodPrice> prices = getReplacementPricesForDistinctCustomerProductSizeFm(customerIDList, minRouteDate);

		try {
			// MAIN SELECT

			String sqlStatement = "with WORKORDERS as\r\n"
					+ " (select WE.WEAREREMPLOYMENT_ID,\r\n"
					+ "         WO.WORKORDER_ID,\r\n"
					+ "         WO.WORKORDERNUMBER,\r\n"
					+ "         WO.CUSTOMER_LINK_ID,\r\n"
					+ "         WO.STATUS_ID,\r\n"
					+ "         WO.REASONCODE_ID           WO_REASONCODE_ID,\r\n"
					+ "         WOL.WORKORDERLINE_ID,\r\n"
					+ "         WOL.PRODUCT_LINK_ID,\r\n"
					+ "         WOL.SIZEDEFINITION_LINK_ID,\r\n"
					+ "         WOL.FINISHINGMETHOD_ID,\r\n"
					+ "         WOL.REASONCODE_ID          WOL_REASONCODE_ID,\r\n"
					+ "         WOL.QUANTITYORDERED,\r\n"
					+ "         WOL.QUANTITYCANCELLED,\r\n"					
					+ "         WOL.QUANTITYFILLED\r\n"
					+ "    from WORKORDER WO, WORKORDERLINE WOL, WEAREREMPLOYMENT WE\r\n"
					+ "   where WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n"
					+ "     and WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"
					+ "     and ((WO.STATUS_ID in (?, ?, ?, ?, ?)) or\r\n"
					+ "         ((WO.STATUS_ID in (?) and (WO.COMPLETIONDATE >= sysdate - ?)))))"
					+ (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0 ?  ", GL as "
							+ "\t\t(select PLPCBP.GARMENTLOSSPERCENTAGE,"
							+ "          WITEMP.WEARERINVENTORY_ID,"
							+ "         case"
							+ "            when PLPC.SIZEDEFINITION_ID = ? then"
							+ "             1"
							+ "            else"
							+ "             0"
							+ "          end"
							+ "     from PRODUCTLISTPERCUSTOMER PLPC"
							+ "     join PLPCBUDGETPROTECTION PLPCBP"
							+ "       on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPCBP.PRODUCTLISTPERCUSTOMER_ID,"
							+ "    WEARERINVENTORY WITEMP, WEAREREMPLOYMENT WE, WEARER W"
							+ "    where WITEMP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID"
							+ "      and WE.WEARER_ID = W.WEARER_ID"
							+ "      and W.CUSTOMER_ID = PLPC.CUSTOMER_ID"
							+ "      and "
							+ prepareConditionsForSqlInSplitted("PLPC.CUSTOMER_ID", customerIDList.size())
							+ "     and PLPC.PRODUCT_ID = WITEMP.PRODUCT_ID"
							+ "      and (PLPC.SIZEDEFINITION_ID = WITEMP.SIZEDEFINITION_ID or"
							+ "          PLPC.SIZEDEFINITION_ID = ?)"
							+ "      and PLPC.FINISHINGMETHOD_ID = WITEMP.FINISHINGMETHOD_ID"
							+ "      and PLPCBP.GARMENTLOSS = ?"
							+ "      and PLPCBP.GARMENTLOSSPERCENTAGE > 0"
							+ "      and (PLPC.DATEINACTIVE >  ?)"
							+ "      and (PLPC.DATEACTIVE <=  ?)"
							+ "    order by WITEMP.WEARERINVENTORY_ID, 3) " : "")
					
					
					+ " select W.WEARER_ID,"
					+ "        WEMP.WEAREREMPLOYMENT_ID,"
					+ "        W.CUSTOMER_ID,"
					+ "        W.WEARERNUMBER,"
					+ "        W.FULLNAME,"
					+ "        W.FIRSTNAME,"
					+ "        W.EMBLEMNAME,"
					+ "        W.REMARK,"
					+ "        W.CUSTOMEREMPLOYEENUMBER,"
					+ "        W.SEX,"
					+ "        W.DATEACTIVE,"
					+ "        W.DATEINACTIVE,"
					+ "        DIP.DEPARTMENT_ID,"
					+ "        WEMP.WEARERFUNCTION_ID,"
					+ "        WEMP.LOCKER_ID,"
					+ "        L.BANK,"
					+ "        L.LOCKER,"
					+ "        WI.WEARERINVENTORY_ID,"
					+ "        WI.WEAREREMPLOYMENT_ID,"
					+ "        WI.PRODUCT_ID,"
					+ "        WI.SIZEDEFINITION_ID,"
					+ "        WI.FINISHINGMETHOD_ID,"
					+ "        WI.EMBLEMTEMPLATE_ID,"
					+ "        WI.REMARK,"
					+ "        WI.MAXINVENTORY,"
					+ "        WI.CIRCINVENTORY,"
					+ "        WI.CHANGESPERWEEK,"
					+ "        WI.DATEACTIVE,"
					+ "        WI.DATEINACTIVE,"
					+ "        WI.FREEOFCHARGEQTY,"
					+ getGLPercStatement(budgetProtectionGLPPerc)
					+ "       WI.SPECIALGRADE_ID,\r\n"
					+ "       WO.WORKORDER_ID,\r\n" + "       WO.WORKORDERNUMBER,\r\n"
					+ "       WO.CUSTOMER_LINK_ID,\r\n" + "       WO.STATUS_ID,\r\n" + "       WO.WO_REASONCODE_ID WO_REASONCODE_ID,\r\n"
					+ "       WO.WORKORDERLINE_ID,\r\n" + "       WO.PRODUCT_LINK_ID,\r\n" + "       WO.SIZEDEFINITION_LINK_ID,\r\n"
					+ "       WO.FINISHINGMETHOD_ID,\r\n" + "       WO.WOL_REASONCODE_ID WOL_REASONCODE_ID,\r\n" + "       WO.QUANTITYORDERED,\r\n"
					+ "       WO.QUANTITYCANCELLED,\r\n" + "       WO.QUANTITYFILLED,\r\n"
					+ "       WI.FREEOFCHARGEQTY\r\n" + "  from WEAREREMPLOYMENT WEMP"
					+ "   left outer join WEARERFUNCTION WF" + "     on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID"
					+ "   left outer join LOCKER L" + "     on WEMP.LOCKER_ID = L.LOCKER_ID"
					+ "   left outer join WEARERINVENTORY WI"
					+ "     on WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID"
					+ "    and (WI.DATEINACTIVE > ? or\r\n" + "       (WI.DATEINACTIVE <= ? and\r\n"
					// inactive inventory is only considered for 90 days
					+ "       WI.DATEINACTIVE >= ? - 90 and\r\n"
					+ "       (select sum(WI.CIRCINVENTORY)\r\n" + "            from WEARERINVENTORY WI\r\n"
					+ "           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n"
					+ "  left outer join WORKORDERS WO\r\n"
					+ "    on WEMP.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_ID, \r\n"
					+ "  WEARER W,  DISTRIBUTIONPOINT DIP, DEPARTMENT DEP" 
					+ "  WHERE WEMP.WEARER_ID = W.WEARER_ID"
					+ "    AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
					+ "    AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
					+ "    AND WEMP.SEQUENCENUMBER = 1 " 
					+ "    AND DEP.CUSTOMER_ID = W.CUSTOMER_ID" 
					+ "    AND (W.DATEINACTIVE >  ? or\r\n"
					+ "       (W.DATEINACTIVE <=  ? and\r\n"
					+ "\t\t\t\tW.DATEINACTIVE >= ( ? - 90) and\r\n"
					+ "       (select sum(WI.CIRCINVENTORY)\r\n"
					+ "            from WEARERINVENTORY WI\r\n"
					+ "           where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n"
					+ "   AND " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList.size())
					+ " group by W.WEARER_ID," 
					+ "           WEMP.WEAREREMPLOYMENT_ID,"
					+ "           W.CUSTOMER_ID," 
					+ "           W.WEARERNUMBER," 
					+ "           W.FULLNAME,"
					+ "           W.FIRSTNAME," 
					+ "           W.EMBLEMNAME," 
					+ "           W.REMARK,"
					+ "           W.CUSTOMEREMPLOYEENUMBER," 
					+ "           W.SEX," 
					+ "           W.DATEACTIVE,"
					+ "           W.DATEINACTIVE," 
					+ "           DIP.DEPARTMENT_ID," + "           WEMP.WEARERFUNCTION_ID,"
					+ "           WEMP.LOCKER_ID," + "           L.BANK," + "           L.LOCKER,"
					+ "           WI.WEARERINVENTORY_ID," + "           WI.WEAREREMPLOYMENT_ID,"
					+ "           WI.PRODUCT_ID," + "           WI.SIZEDEFINITION_ID,"
					+ "           WI.FINISHINGMETHOD_ID," + "           WI.EMBLEMTEMPLATE_ID,"
					+ "           WI.REMARK," + "           WI.MAXINVENTORY," + "           WI.CIRCINVENTORY,"
					+ "           WI.CHANGESPERWEEK," + "           WI.DATEACTIVE," + "           WI.DATEINACTIVE,"
					+ "           WI.FREEOFCHARGEQTY,\r\n" + "          WI.SPECIALGRADE_ID,\r\n"
					+ "          WO.WORKORDER_ID,\r\n" + "          WO.WORKORDERNUMBER,\r\n"
					+ "          WO.CUSTOMER_LINK_ID,\r\n" + "          WO.STATUS_ID,\r\n"
					+ "          WO.WO_REASONCODE_ID,\r\n" + "          WO.WORKORDERLINE_ID,\r\n"
					+ "          WO.PRODUCT_LINK_ID,\r\n" + "          WO.SIZEDEFINITION_LINK_ID,\r\n"
					+ "          WO.FINISHINGMETHOD_ID,\r\n" + "          WO.WOL_REASONCODE_ID,\r\n"
					+ "          WO.QUANTITYORDERED,\r\n" + "          WO.QUANTITYCANCELLED,\r\n"
					+ "          WO.QUANTITYFILLED\r\n"
					+ " ORDER BY W.WEARER_ID ASC "

			;

			stmt = con.prepareStatement(sqlStatement);
			long sizeStartID = pdSizeDefinition.getSizeStarID();
			// Status IDs are looked up by the codes "05" to "30". The first five fill the
			// open-status IN list. "30" is combined with the showWoForLastXDays window on
			// COMPLETIONDATE.
			long workOrderWaitForApproveStatusID = appServerCache.getStatusID("WO", "05", getSession().getLocale());
			long workOrderNewStatusID = appServerCache.getStatusID("WO", "10", getSession().getLocale());
			long workOrderPickedStatusID = appServerCache.getStatusID("WO", "15", getSession().getLocale());
			long workOrderInProgressStatusID = appServerCache.getStatusID("WO", "20", getSession().getLocale());
			long workOrderInProgressWithPriorityStatusID = appServerCache.getStatusID("WO", "25", getSession().getLocale());
			long workOrderCompletedStatusID = appServerCache.getStatusID("WO", "30", getSession().getLocale());
			int index = 1;
			stmt.setLong(index++, workOrderWaitForApproveStatusID);
			stmt.setLong(index++, workOrderNewStatusID);
			stmt.setLong(index++, workOrderPickedStatusID);
			stmt.setLong(index++, workOrderInProgressStatusID);
			stmt.setLong(index++, workOrderInProgressWithPriorityStatusID);
			stmt.setLong(index++, workOrderCompletedStatusID);
			// Number of days subtracted from sysdate. Completed work orders older than this are
			// excluded.
			stmt.setInt(index++, showWoForLastXDays);			
			// The GL block is only added to the SQL under this same condition, so its binds must
			// be set only here. They follow the WORKORDERS binds, in text order: size id for the
			// CASE, one per customer ID, size id again, GARMENTLOSS = "Y", then DATEINACTIVE and
			// DATEACTIVE, both set to minRouteDate.
			if (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
				stmt.setLong(index++, sizeStartID);
				for (int i = 0; i < customerIDList.size(); i++) {
					stmt.setLong(index++, customerIDList.get(i));
				}
				stmt.setLong(index++, sizeStartID);
				stmt.setString(index++, "Y");
				stmt.setDate(index++, minRouteDate);
				stmt.setDate(index++, minRouteDate);				
			}
			// One size id is bound here, after the GL binds and before the date binds, at the
			// position where the getGLPercStatement text sits in the select list. This must stay
			// in step with whatever placeholders that statement adds.
			if (hasModuleLossChargePercentage()) {
				stmt.setLong(index++, sizeStartID);
			}
			
			// Six date binds in the order they appear in the query text: WI.DATEINACTIVE >, <=, >=
			// date - 90, then the same three for W.DATEINACTIVE. Adding or removing a date
			// condition in either block shifts every later placeholder, including the customer IDs
			// below.
			for (int i = 1; i <= 6; i++) {
				stmt.setDate(index++, minRouteDate);
			}
			for (int i = 0; i < customerIDList.size(); i++) {
				stmt.setLong(index++, customerIDList.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				long wearerID = rs.getLong(idx++); // 1
				if (wearerID != prevWearer.getWearerID()) {
					WearerDTO wearer = new WearerDTO();
					wearer.setWearerID(wearerID);
					wearer.setWearerEmploymentID(rs.getLong(idx++)); // 2
					wearer.setCustomerID(rs.getLong(idx++)); // 3
					wearer.setWearerNumber(rs.getLong(idx++)); // 4
					wearer.setFullName(rs.getString(idx++)); // 5
					wearer.setFirstName(rs.getString(idx++)); // 6
					wearer.setEmblemName(rs.getString(idx++)); // 7
					wearer.setRemark(rs.getString(idx++)); // 8
					wearer.setAdminNumber(rs.getString(idx++)); // 9
					wearer.setGender(rs.getString(idx++)); // 10
					wearer.setDateActive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
					wearer.setDateInactive(ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion));
					wearer.setDepartmentID(rs.getLong(idx++)); // 13
					wearer.setFunctionID(rs.getLong(idx++)); // 14
					wearer.setLockerID(rs.getLong(idx++)); // 15
					wearer.setBankCode(rs.getString(idx++)); // 16
					wearer.setLockerCode(rs.getString(idx++)); // 17
					
					wearersDTO.add(wearer);
					prevWearer = wearer;
					// The customer is fetched again only when the customer ID changes from the
					// previous wearer. Rows are ordered by wearer, not customer, so alternating
					// customers cause repeated lookups.
					if (prevCustomerID != wearer.getCustomerID()) {
						prevCustomer = pdCustomer.getCustomerMinimalInfoForPDA(wearer.getCustomerID());
						prevCustomerID = prevCustomer.getID();
					}
				} else {
					// Same wearer as the previous row, so columns 2 to 17 repeat. Skipping 16
					// lands idx on column 18, the inventory ID. Column 1 was already read.
					idx += 16;
				}
				// a null inventory ID means the row only carries work order data
				long wearerInventoryID = rs.getLong(idx++);
				// wasNull refers to the last getLong, so it must be checked right after reading
				// the ID. A null ID comes from the left outer join when the employment has no
				// matching inventory.
				if (!rs.wasNull()) {
					WearerInventoryDTO wi = new WearerInventoryDTO();
					wi.setWearerInventoryID(wearerInventoryID); // 18
					wi.setCustomerID(prevWearer.getCustomerID());
					wi.setWearerID(prevWearer.getWearerID());
					wi.setWearerEmploymentID(rs.getLong(idx++)); // 19
					wi.setProductID(rs.getLong(idx++)); // 20
					wi.setSizeID(rs.getLong(idx++)); // 21
					wi.setFinishingMethodID(rs.getLong(idx++)); // 22
					wi.setEmblemTemplateID(rs.getLong(idx++)); // 23
					wi.setRemark(rs.getString(idx++)); // 24
					wi.setMaxInv(rs.getInt(idx++)); // 25
					wi.setCircInv(rs.getInt(idx++)); // 26
					wi.setChangesPerWeek(rs.getInt(idx++)); // 27
					wi.setDateActive(
							ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion)); // 28
					wi.setDateInactive(
							ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(idx++, LocalDate.class), MobileAppCode.RA, raVersion)); // 29
					wi.setFreeOfChargeQty(rs.getInt(idx++)); // 30
					double replacementPrice = getReplacementPrice(prices, wi);
					if (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
						double percentage = rs.getDouble(idx++);
						if (percentage > 0) {
							// The garment loss percentage reduces the replacement price. For
							// example, a price of 50.0 with 20 percent gives 50.0 * 0.8 = 40.0. A
							// zero or negative percentage leaves the price unchanged.
							wi.setReplacementPrice(replacementPrice * ((100.0 - percentage) / 100.0));
						}								
						else {
							wi.setReplacementPrice(replacementPrice);
						}
					} else {
						wi.setReplacementPrice(replacementPrice);
					}
					wi.setSpecialGradeId(rs.getLong(idx++));
					
					wi.setWearerInvModifications(pdWearerInventory.getAllModificationsPerWearerInvForRA(wearerInventoryID));
					// The state tax flag is set only when the customer has both a country and a
					// state. Otherwise it keeps the DTO's default.
					if (prevCustomer.getCountry() != null && prevCustomer.getStates() != null) {
						wi.setSuppressStateTaxLoss(
								"Y".equals(pdTaxGroup.getSuppressStateTaxForProductTaxGroup(prevCustomer.getCountry().getID(), wi.getProductID(), prevCustomer.getStates().getID())));
					}
					
					// Only inventories with a positive max, circulating or free-of-charge quantity
					// are attached. Their modifications and tax flag are still loaded before this
					// check.
					if (wi.getMaxInv() > 0 || wi.getCircInv() > 0 || wi.getFreeOfChargeQty() > 0) {
						prevWearer.getWearerInventoriesList().add(wi);
					}
				} else {
					// skip the inventory columns
					if (hasModuleBudgetProtection() && budgetProtectionGLPPerc > 0) {
						// The 14 inventory columns after the ID, plus the GL percentage column
						// when budget protection is active. The skip width must match the columns
						// read in the branch above.
						idx += 15;
					}
					else {
						idx += 14;
					}
				}

				long workOrderID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					// Each work order line produces its own row, so consecutive rows repeat the
					// work order header. The header is created once, and the 4 repeated header
					// columns are skipped afterwards. prevWO starts at -1 so that the first work
					// order always creates a header.
					if (workOrderID != prevWO.getId()) {
						WorkOrderDTO workOrder = new WorkOrderDTO();
						workOrder.setId(workOrderID);
						workOrder.setWorkOrderNumber(rs.getLong(idx++));
						workOrder.setCustomerID(rs.getLong(idx++));
						workOrder.setStatusID(rs.getLong(idx++));
						workOrder.setReasonCodeID(rs.getLong(idx++));
						workOrder.setWearerID(prevWearer.getWearerID());
						prevWearer.getWorkOrderList().add(workOrder);
						prevWO = workOrder;
					} else {
						idx += 4;
					}
					long workOrderLineID = rs.getLong(idx++);
					// A work order with no lines would have been dropped by the inner join in
					// WORKORDERS. The null check still guards rows where the outer join found no
					// work order data.
					if (!rs.wasNull()) {
						WorkOrderLineDTO workOrderLine = new WorkOrderLineDTO();
						workOrderLine.setId(workOrderLineID);
						workOrderLine.setWorkOrderID(prevWO.getId());
						workOrderLine.setProductID(rs.getLong(idx++));
						workOrderLine.setSizeID(rs.getLong(idx++));
						workOrderLine.setFinishingMethodID(rs.getLong(idx++));
						workOrderLine.setReasonCodeID(rs.getLong(idx++));
						workOrderLine.setQtyOrdered(rs.getInt(idx++));
						workOrderLine.setQtyCancelled(rs.getInt(idx++));
						workOrderLine.setQtyFilled(rs.getInt(idx++));
						prevWO.getWorkOrderLineList().add(workOrderLine);
					}
				}
			}
			return wearersDTO;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearersDTO;
	}	


}
