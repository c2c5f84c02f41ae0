package obvatia.dal.garment;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOCustomerProductSizeFinishingMethodPrice;
import obvatia.dto.garment.DTONewWearerForMUA;
import obvatia.dto.mua.request.RepairScanRequestDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {

	public List<UniqueItemNonPool> getUniqueItemForRepairScan(
			boolean useSecondaryId,
			RepairScanRequestDTO request,
			long wearerLanguageID,
			long customerLanguageID
			) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<UniqueItemNonPool> uniqueItemsForRepair = new ArrayList<>();

		try
		{
			// when no full id code is given, only the last five characters are matched
			String sqlStmtForSecondaryID = "union select UI.UNIQUEITEM_ID as UNIQUEITEM_ID,\t\t"
					+ "SUI.SECONDARYID      as IDCODE, \t"
					+ "UI.STATUS_ID         as STATUS_ID, \t"
					+ "UI.PRODUCT_ID        as PRODUCT_ID, \t"
					+ "UI.SIZEDEFINITION_ID as SIZEDEFINITION_ID"
					+ "    from SECONDARYUNIQUEITEM SUI, UNIQUEITEM UI"
					+ "   where UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID and "
					+ (request.isFullIDCode() ? " SUI.SECONDARYID = ?"
							: " SUBSTR(SUI.SECONDARYID, LENGTH(SUI.SECONDARYID) - 4, 5) = ?");

			// Bind order must follow the text: primary id code, then the secondary id code only
			// when the union is appended, then the wearer id. Changing the union or CTE order
			// means changing the binds at 90-96 too.
			String sqlStatement = "with UNIQUEITEMSFORIDCODE as (select UI.UNIQUEITEM_ID as UNIQUEITEM_ID,"
					+ "         UI.PRIMARYID     as IDCODE,"
					+ "         UI.STATUS_ID     as STATUS_ID,"
					+ "         UI.PRODUCT_ID    as PRODUCT_ID,"
					+ "         UI.SIZEDEFINITION_ID as SIZEDEFINITION_ID"
					+ "    from UNIQUEITEM UI where "
					+ (request.isFullIDCode() ? " UI.PRIMARYID = ? "
							: " SUBSTR(UI.PRIMARYID, LENGTH(UI.PRIMARYID) - 4, 5) = ?")
					+ (useSecondaryId ? sqlStmtForSecondaryID : "")
					+ ")select UNIQUEITEMSFORIDCODE.UNIQUEITEM_ID, UNIQUEITEMSFORIDCODE.STATUS_ID, UNIQUEITEMSFORIDCODE.IDCODE, UNIQUEITEMSFORIDCODE.PRODUCT_ID, "
					// descriptions in the wearer language, falling back to the customer language
					+ "coalesce ((select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UNIQUEITEMSFORIDCODE.PRODUCT_ID AND PD.LANGUAGE_ID = "
					+ wearerLanguageID
					+ "), (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UNIQUEITEMSFORIDCODE.PRODUCT_ID AND PD.LANGUAGE_ID = "
					+ customerLanguageID
					+ ")), coalesce ((select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = UNIQUEITEMSFORIDCODE.SIZEDEFINITION_ID AND SDD.LANGUAGE_ID ="
					+ wearerLanguageID
					+ "), \r\n"
					+ "        (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = UNIQUEITEMSFORIDCODE.SIZEDEFINITION_ID AND SDD.LANGUAGE_ID ="
					+ customerLanguageID
					+ "))"
					+ "   from UNIQUEITEMSFORIDCODE, UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARERINVENTORY WI"
					+ "  where UNIQUEITEMSFORIDCODE.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
					+ "   and UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\t\t"
					+ "and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID \t\t"
					+ "and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > sysdate)"
					+ "    and WE.WEARER_ID = ? ";
			// The language ids are placed in the text rather than bound, so only the id code and
			// wearer id are parameters.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setString(index++, request.getIdCode());
			if (useSecondaryId)
			{
				stmt.setString(index++, request.getIdCode());
			}
			stmt.setLong(index, request.getWearerID());

			rs = stmt.executeQuery();

			// Only items in wearer inventory that is not yet inactive and that belongs to the
			// given wearer are returned. An id code matching both a primary and a secondary id can
			// still produce several rows.
			while (rs.next())
			{
				index = 1;

				// Columns are read by position: UNIQUEITEM_ID, STATUS_ID, IDCODE, PRODUCT_ID,
				// product description, size description. IDCODE comes from the secondary id for
				// rows from the union, yet it is still stored as the primary id.
				UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(index++));
				ui.setStatus(new Status(rs.getLong(index++)));
				ui.setPrimaryID(rs.getString(index++));

				Product product = new Product(rs.getLong(index++));
				product.setDescription(rs.getString(index++));
				ui.setProduct(product);

				// Only the description is set; the size definition id is not in the select list.
				SizeDefinition sd = new SizeDefinition();
				sd.setDescription(rs.getString(index));
				ui.setSizeDefinition(sd);

				uniqueItemsForRepair.add(ui);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return uniqueItemsForRepair;
	}

	public List<DTONewWearerForMUA> loadNewWearers(
			List<Long> wearerIDs
			) throws ServerArchipelException
	{
		List<DTONewWearerForMUA> listDTO = new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select "
					+ " W.WEARER_ID,"
					+ " W.WEARERNUMBER,"
					+ " W.CUSTOMER_ID,"
					+ " C.CUSTOMERNUMBER,"
					+ " C.NAME,"
					+ " C.CRMCUSTOMERNUMBER,"
					+ " C.LANGUAGE_ID, "
					+ " D.DESCRIPTION,"
					+ " W.FULLNAME,"
					+ " W.EMAILADDRESS,"
					+ " W.EMAILSTATUS,"
					+ " W.PASSWORD"
					+ " from WEARER W"
					+ " join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID"
					+ " JOIN WEAREREMPLOYMENT WE ON WE.WEARER_ID = W.WEARER_ID"
					+ " JOIN DISTRIBUTIONPOINT DP ON DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID\r\n" + 
					" JOIN DEPARTMENT D ON D.DEPARTMENT_ID = DP.DEPARTMENT_ID where "
					+ prepareConditionsForSqlInSplitted("W.WEARER_ID", wearerIDs, wearerIDs.size());
			// One row is returned per employment of each wearer, so a wearer with several
			// employments appears more than once in the list.
			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				int index = 1;

				DTONewWearerForMUA dto = new DTONewWearerForMUA();
				dto.setWearerID(rs.getLong(index++));
				dto.setWearerNumber(rs.getLong(index++));
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setCustomerCRMNumber(rs.getString(index++));
				dto.setCustomerLanguageID(rs.getLong(index++));
				dto.setDepartmentDescription(rs.getString(index++));
				dto.setWearerFullName(rs.getString(index++));
				dto.setEmailAddress(rs.getString(index++));
				dto.setEmailStatus(rs.getInt(index++));
				// The stored password column is decrypted before it is put in the DTO.
				dto.setPassword(ABSCripto.decryptPassword(rs.getString(index)));
				listDTO.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return listDTO;
	}

	public List<DTOCustomerProductSizeFinishingMethodPrice> getReplacementPricesForDistinctCustomerProductSizeFm(
			List<Long> customerIDList,
			Date minRouteDate
			) throws ServerArchipelException
	{
		List<DTOCustomerProductSizeFinishingMethodPrice> prices = new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// The price function is evaluated at sysdate, not at minRouteDate. The left outer join
			// means a wearer with no matching inventory still yields a group with null product,
			// size and finishing method. getLong then reads these as 0.
			String sqlStatement = "select X.CUSTOMER_ID,\r\n" + 
					"       X.PRODUCT_ID,\r\n" + 
					"       X.SIZEDEFINITION_ID,\r\n" + 
					"       X.FINISHINGMETHOD_ID,\r\n" + 
					"       PACK_PRICE.REPLACEMENT_PRICE(X.CUSTOMER_ID,\r\n" + 
					"                                    X.PRODUCT_ID,\r\n" + 
					"                                    X.SIZEDEFINITION_ID,\r\n" + 
					"                                    X.FINISHINGMETHOD_ID,\r\n" + 
					"                                    sysdate) REPLACEPRICE\r\n" + 
					"  from (select W.CUSTOMER_ID,\r\n" + 
					"               WI.PRODUCT_ID,\r\n" + 
					"               WI.SIZEDEFINITION_ID,\r\n" + 
					"               WI.FINISHINGMETHOD_ID\r\n" + 
					"          from WEAREREMPLOYMENT WEMP\r\n" + 
					"          left outer join WEARERINVENTORY WI\r\n" + 
					"            on WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\r\n" + 
					"           and ((WI.DATEINACTIVE > ?) or\r\n" + 
					"               (WI.DATEINACTIVE <= ? and WI.DATEINACTIVE >= ? and\r\n" + 
					"               (select sum(WI.CIRCINVENTORY)\r\n" + 
					"                    from WEARERINVENTORY WI\r\n" + 
					"                   where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0)),\r\n" + 
					"         WEARER W\r\n" + 
					"         where WEMP.WEARER_ID = W.WEARER_ID\r\n" + 
					"           and WEMP.SEQUENCENUMBER = 1\r\n" + 
					"           and " + prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) + "" + 
					"           and ((W.DATEINACTIVE > ?) or\r\n" + 
					"               (W.DATEINACTIVE <= ? and W.DATEINACTIVE >= ? and\r\n" + 
					"               (select sum(WI.CIRCINVENTORY)\r\n" + 
					"                    from WEARERINVENTORY WI\r\n" + 
					"                   where WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) > 0))\r\n" + 
					"         group by W.CUSTOMER_ID,\r\n" + 
					"                  WI.PRODUCT_ID,\r\n" + 
					"                  WI.SIZEDEFINITION_ID,\r\n" + 
					"                  WI.FINISHINGMETHOD_ID) X\r\n";
			// All six parameters are the same minRouteDate: three for the inventory join
			// condition, then three for the wearer filter, in that order. A row inactive on or
			// before that date is kept only while the employment's summed CIRCINVENTORY is above
			// zero.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);
			stmt.setDate(index++, minRouteDate);

			rs = stmt.executeQuery();

			while (rs.next())
			{

				index = 1;

				DTOCustomerProductSizeFinishingMethodPrice price = new DTOCustomerProductSizeFinishingMethodPrice();
				price.setCustomerID(rs.getLong(index++));
				price.setProductID(rs.getLong(index++));
				price.setSizeID(rs.getLong(index++));
				price.setFinishingMethodID(rs.getLong(index++));
				// Reads the REPLACEPRICE column; a null price reads as 0.0.
				price.setPrice(rs.getDouble(index));
				prices.add(price);
			}


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return prices;
	}

	public boolean isDummyForPoolByWearerId(long wearerId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select W.DUMMYFORPOOL \n"
					+ "  from WEARER W \n"
					+ "  where W.WEARER_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index, wearerId);

			rs = stmt.executeQuery();

			if(!rs.next())
				return false;

			// index is still 1 here, so it reads the only column. A missing wearer, a null flag or
			// any value other than Y/y gives false.
			return "Y".equalsIgnoreCase(rs.getString(index));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public boolean existDummyForPoolWearerGD(long customerId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// Only whether at least one row exists matters; the wearer id is not read.
			String sqlStatement = "select W.WEARER_ID\r\n"
					+ "  from WEARER W\r\n"
					+ " where W.DUMMYFORPOOL = 'Y'\r\n"
					+ "   and W.CUSTOMER_ID = ?\r\n"
					// customer with Garment Dispenser
					+ "   and exists (select 1\r\n"
					+ "          from CUSTOMERGARMENTDISPENSER CGD\r\n"
					+ "         where CGD.CUSTOMER_ID = W.CUSTOMER_ID\r\n"
					+ "           and CGD.INTERFACE in (5, 6))\r\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index, customerId);

			rs = stmt.executeQuery();

			if(!rs.next())
				return false;

			return true;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public long getFirstPoolWearerID(long customerId) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// Any one matching pool wearer is returned when several exist, since no ordering is
			// given. Wearers without an inactive date fail the DATEINACTIVE > SYSDATE test.
			String sqlStatement = "select W.WEARER_ID \n"
					+ "  from WEARER W \n"
					+ "  join WEAREREMPLOYMENT WE \n"
					+ "    on WE.WEARER_ID = W.WEARER_ID \n"
					+ " where W.DUMMYFORPOOL = 'Y' \n"
					+ "   and W.DATEINACTIVE > SYSDATE \n"
					+ "   and WE.GARMENTDISPENSER_ID is not null \n"
					+ "   and W.CUSTOMER_ID = ? FETCH FIRST 1 ROWS ONLY";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index, customerId);

			rs = stmt.executeQuery();

			// -1 means no active pool wearer with a garment dispenser exists for the customer.
			if(!rs.next())
				return -1;

			return rs.getLong(index);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Check if the wearer prep charge or embleme charge on first invoice value is
	 * 'Yes' (Y) and if no wearer is installed for the parameterized WearerEmployment
	 * 
	 * @param wearerEmploymentID identifier for wearer employment
	 * @param prepOrEmblemCharge if true then we want to check the
	 * NOEMBLEMCHARGE1STINVOICE, otherwise we check the NOPREPCHARGE1STINVOICE
	 * @param checkFirstServiceDate - if true then check first service date for
	 * customer, otherwise don't check
	 * @return true if the charge has to be discarded, false otherwise
	 * @throws ServerArchipelException when the database access fails
	 */
	public boolean hasToDiscardPrepOrEmblemChargeOnFirstWearerInvoice(
			long wearerEmploymentID, boolean prepOrEmblemCharge, boolean checkFirstServiceDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int idx = 1;
		boolean result = false;

		try
		{
			// first, check if requested
			String sqlWhereClauseFirstServiceDate = "";

			if (checkFirstServiceDate)
			{
				// conditioned since the wearer should not be created after first customer service
				sqlWhereClauseFirstServiceDate = " and W.CREATIONDATE <= nvl(C.FIRSTSERVICEDATE, ?)";
			}

			// nvl turns a missing CUSTOMERGARMENTCHARGES row into 'N', so no charge is discarded
			// without that row. NO_WEARER_INSTALLED is 'Y' only when INSTALLDATE is null.
			String sqlStatement = "select nvl(" + (prepOrEmblemCharge ? "CGC.NOEMBLEMCHARGE1STINVOICE" : "CGC.NOPREPCHARGE1STINVOICE") + ", 'N') as NO_CHARGE_ON_1STINVOICE, "
					+ "                  nvl2(W.INSTALLDATE, 'N', 'Y') as NO_WEARER_INSTALLED "
					+ "             from WEAREREMPLOYMENT WE "
					+ "             join WEARER W on W.WEARER_ID = WE.WEARER_ID "
					+ "             join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID "
					+ "        left join CUSTOMERGARMENTCHARGES CGC on CGC.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "            where W.DATEACTIVE <= ? and ? <= W.DATEINACTIVE "
					+ "          " + sqlWhereClauseFirstServiceDate + " "
					+ "              and WE.WEAREREMPLOYMENT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			idx = 1;
			Date currentDate = Date.valueOf(LocalDate.now());

			// These first two binds are the active-range check on today; the optional max date
			// follows, and the employment id is always last.
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);

			if (checkFirstServiceDate)
			{
				// conditioned since the wearer should not be created after first customer service
				stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
			}

			stmt.setLong(idx++, wearerEmploymentID);

			rs = stmt.executeQuery();

			// The result becomes true if any returned row has both flags Y, and it is never reset
			// to false.
			while (rs.next())
			{
				idx = 1;
				boolean noChargeOn1stInvoice = "Y".equals(rs.getString(idx++));
				boolean notWearerInstalled = "Y".equals(rs.getString(idx));
				// at least one wearer should not be installed
				if (noChargeOn1stInvoice && notWearerInstalled)
					result = true;
			}
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Set the install date of a wearer without install date to the invoice date,
	 * when the invoice has an extended line with a positive amount for that wearer
	 * 
	 * @param invoice, invoice header
	 * @return the wearer number of the updated wearer, -1 if no wearer was updated
	 * @throws ServerArchipelException when the database access fails
	 */
	public long updateWearerInstallDate(InvoiceHeader invoice) throws ServerArchipelException {
	  	Connection con = Transaction.getConnection();
	  	PreparedStatement stmt = null;
	  	ResultSet rs = null;
	
	  	try
	  	{
	  		// The types bound at 507-508 restrict which invoice line types count. The amount
	  		// tested is the adjusted amount when an adjustment reason exists, else the plain
	  		// amount. It must be greater than zero.
	  		String sqlStatement = "select W.WEARER_ID, W.WEARERNUMBER from WEARER W "
	  						   + "           where W.INSTALLDATE is null "
	  				               + "             and exists (select 1 "
	  				               + "                           from INVOICELINE IL "
	  				               + "                           join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
	  				               + "                           join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
	  				               + "                           join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID "
	  				               + "                            and WE.WEARER_ID = W.WEARER_ID "
	  				               + "                          where IL.INVOICEHEADER_ID = ? "
	  				               + "                            and ILT.TYPE in (?,?) "
	  				               + "                            and IL.EXTEND = 'Y' "
	  				               + "                            and (case when IL.ADJUSTMENTREASON_ID is not null "
	  				               + "                                      then IL.ADJUSTEDAMOUNT "
	  				               + "                                      else IL.AMOUNT "
	  				               + "                                  end) > 0)";
	  	 stmt = con.prepareStatement(sqlStatement);
	
	  	 int idx = 1;
	  	 long wearerID;
	  	 long wearerNumber;
	
	  	 stmt.setLong(idx++, invoice.getID());
	  	 stmt.setInt(idx++, 1);
	  	 stmt.setInt(idx, 2);
	
	  	 rs = stmt.executeQuery();
	
	  	 // Only the first matching wearer is updated even if several qualify.
	  	 if (rs.next())
	  	 {
	  		idx = 1;
	  		wearerID = rs.getLong(idx++);
	  		wearerNumber = rs.getLong(idx);
	
	  		sqlStatement = "update WEARER W_INSTALLDATE "
	  				     + "             set INSTALLDATE = ?, "
	  				     + "                 SYSTEMUSER_ID = ?, "
	  				     + "                 TIMESTAMP = ? "
	  				     + "           where W_INSTALLDATE.WEARER_ID = ?";
	  		// The select statement is closed before stmt is reassigned, because the finally block
	  		// only closes the last statement.
	  		DbUtils.close(stmt);
	
	  		stmt = con.prepareStatement(sqlStatement);
	
	  		idx = 1;
	  		stmt.setDate(idx++, invoice.getInvoiceDate());
	  		// The update records the current session user and time alongside the install date.
	  		stmt.setLong(idx++, getSession().getSysUserProfile().getID());
	  		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	  		stmt.setLong(idx, wearerID);
	
	  		stmt.executeUpdate();
	  		return wearerNumber; // wearer number
	  	 }
	  	}
	  	catch (SQLException e)
	  	{
	  		ExceptionHandlerServer.handle(e);
	  	}
	  	finally
	  	{
	  		DbUtils.close(rs, stmt);
	  	}
	  	return -1;
	}
}
