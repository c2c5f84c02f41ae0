/*
 * Reads and writes PRICELISTPERCUSTOMER rows through JDBC statements on the connection of the
 * current Transaction. Each row ties a customer to a price type, a priority, an optional general
 * price list and an active date range. The inherited PersistenceDelegate code runs the CREATE,
 * LOAD, STORE and REMOVE strings set in the constructor and calls create, store and loadInfo to
 * bind and read their columns. Most other public methods prepare, bind, run and close their own
 * statement: copying a master account's lists to its sub-accounts, renumbering priorities,
 * following contract changes, and listing, confirming or deleting customer prices awaiting
 * ratification. Failures are passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.price;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Customer;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.price.PriceUpdates;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.price.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository. The inherited members CREATE, LOAD, STORE, REMOVE,
 * LOCK_AND_GET_UPD_INFO, TABLENAME and TABLENAME_ID are filled in by the constructor and used by
 * the PersistenceDelegate machinery.
 */
@Repository
public class PDPriceListPerCustomer extends PersistenceDelegate<PriceListPerCustomer> {
	/**
	 * Used only by loadDetails, to fill the contract customer that links the loaded customer to
	 * the contract of its contract price list.
	 */
	private PDContractCustomer pdContractCustomer;
	/**
	 * Asked for the IMAGECARE, CUSTOMERINSURANCEPRICEPRODUCT and BUDGETPROTECTION modules. These
	 * decide which rows getCollection keeps, which table existsCustomerSpecificPrice counts for
	 * price type 9, and whether getDuplicateProductList adds its budget protection part.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Finds the contract price list through which a general price list applies to a customer on
	 * one date. The customer must be linked to the contract, and both the contract customer and
	 * the contract price list must cover the date, start inclusive and end exclusive.
	 * getContractPriceList binds its six placeholders in the order customer, date, date, general
	 * price list, date, date.
	 */
	private static final String sqlStatementCPL = "SELECT C.CONTRACT_ID, C.CODE, C.DESCRIPTION, " 
					+ "CPL.CONTRACTPRICELIST_ID, CPL.AGREED " 
				 + " FROM CONTRACT C, CONTRACTCUSTOMER CC, CONTRACTPRICELIST CPL " 
				 + " WHERE C.CONTRACT_ID = CC.CONTRACT_ID AND CC.CUSTOMER_LINK_ID = ? AND "
				 + " CC.STARTDATE <= ? AND CC.ENDDATE > ? AND "
				 + " CPL.GENERALPRICELIST_ID = ? AND CPL.CONTRACT_ID = CC.CONTRACT_ID AND "
				 + " CPL.STARTDATE <= ? and CPL.ENDDATE > ? ";

	/**
	 * Fills the SQL strings and table names that the inherited persistence code runs. The
	 * placeholder and column order of each string is fixed by the binding in create, store and
	 * loadInfo, so a change here must be mirrored there.
	 */
	public PDPriceListPerCustomer() {
		// Twelve placeholders in column order. Both create and addPriceListOfMA bind them in
		// exactly this order, so a new column has to be added here and in both binders.
		CREATE = "insert into PRICELISTPERCUSTOMER (pricelistpercustomer_id, customer_id, pricetype, generalpricelist_id, "
				+"priority, dateactive, dateinactive, systemuser_id, timestamp, priceIndexCode, priceUpdateLockDate, pricecoefficient) "
				+"values ("+getParams(12)+")";

		// The scalar sub-select in the twelfth column gives the ID of the master account's list
		// with the same price type, priority and general price list. It is NULL when there is none
		// or when the customer's MASTERACCOUNT equals 1, and loadInfo reads only whether it is
		// NULL. The sub-select may return at most one row, or the query fails.
		LOAD = "select A.PRICELISTPERCUSTOMER_ID, A.CUSTOMER_ID, A.PRICETYPE, A.GENERALPRICELIST_ID, A.PRIORITY, "
			+ "A.DATEACTIVE, A.DATEINACTIVE, A.SYSTEMUSER_ID, A.TIMESTAMP, a.priceIndexCode, a.priceUpdateLockDate, "
				+"(SELECT PLC.PRICELISTPERCUSTOMER_ID FROM PRICELISTPERCUSTOMER  PLC WHERE  " 
				+" PLC.CUSTOMER_ID = C.MASTERACCOUNT_ID AND  " 
				+" C.MASTERACCOUNT <> 1 AND  " 
				+" PLC.PRICETYPE = A.PRICETYPE AND PLC.PRIORITY = A.PRIORITY AND PLC.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID "
				+"), A.PRICECOEFFICIENT "
				+"from PRICELISTPERCUSTOMER A , CUSTOMER C where A.PRICELISTPERCUSTOMER_ID = ? and A.CUSTOMER_ID = C.CUSTOMER_ID ";

		// Deletes by primary key only. deletePriceListOfMA also prepares this statement once for
		// each sub-account list it removes.
		REMOVE = "delete from PRICELISTPERCUSTOMER where pricelistpercustomer_id = ?";
		// Eleven SET values followed by the ID in the WHERE clause. store binds the ID last, at
		// position twelve.
		STORE =	"update PRICELISTPERCUSTOMER "
				+"set CUSTOMER_ID = ?, PRICETYPE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, "
				+"DATEACTIVE = ?, DATEINACTIVE= ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, priceIndexCode = ?, priceUpdateLockDate = ?, pricecoefficient = ? "
				+"where PRICELISTPERCUSTOMER_ID = ? ";

		// Selects the row FOR UPDATE together with its last changing user and timestamp, so the
		// row stays locked until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp " + "from PRICELISTPERCUSTOMER "
				+"where pricelistpercustomer_id = ? for update ";

		TABLENAME = "PRICELISTPERCUSTOMER";
		TABLENAME_ID = "PRICELISTPERCUSTOMER_ID";


	}

	/**
	 * Takes the next ID from getTableNextID, stores it on obj so that the caller sees it, binds
	 * all twelve CREATE placeholders and executes the insert. A null general price list is written
	 * as SQL NULL, and several queries below pick out such rows with GENERALPRICELIST_ID is null
	 * or NVL(...,0) = 0. The timestamp is the local time of the call, and sysUserID is recorded as
	 * the changing user.
	 */
	@Override
	public long create(PreparedStatement stmt, PriceListPerCustomer obj, long sysUserID) throws Exception {
		PriceListPerCustomer priceListPerCustomer = obj;
		long id = 0;
		id = getTableNextID(Transaction.getConnection(), "PRICELISTPERCUSTOMER");
		// Position 1 is bound here and again, with the same value, by the first idx++ below. This
		// lets the counter start at 1 and follow the column order.
		stmt.setLong(1, id);
		obj.setID(id);

		int idx = 1;
		stmt.setLong(idx++, priceListPerCustomer.getID());
		stmt.setLong(idx++, priceListPerCustomer.getCustomer().getID());
		stmt.setShort(idx++, priceListPerCustomer.getPriceType());
		if (priceListPerCustomer.getGeneralPriceList() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else {
			stmt.setLong(idx++, priceListPerCustomer.getGeneralPriceList().getID());
		}
		stmt.setShort(idx++, priceListPerCustomer.getPriority());
		stmt.setDate(idx++, priceListPerCustomer.getDateActive());
		stmt.setDate(idx++, priceListPerCustomer.getDateInactive());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(idx++, priceListPerCustomer.getPriceIndexCode());
		stmt.setDate(idx++, priceListPerCustomer.getPriceUpdateLockDate());
		// The last parameter uses idx without incrementing it, which makes twelve positions in
		// all.
		stmt.setDouble(idx, priceListPerCustomer.getPriceCoefficient());
		stmt.execute();
		return priceListPerCustomer.getID();
	}

	/**
	 * Binds the eleven SET values in STORE order, then the row ID, and runs the update. Zero
	 * affected rows means no row has that ID. This is reported as an SQLException with vendor code
	 * 1403, the same code loadInfo raises when LOAD finds nothing.
	 */
	@Override
	public void store(PreparedStatement stmt, PriceListPerCustomer obj, long sysUserID) throws Exception {
		PriceListPerCustomer priceListPerCustomer = obj;
		int rows = 0;
		int idx = 1;
		stmt.setLong(idx++, priceListPerCustomer.getCustomer().getID());
		stmt.setShort(idx++, priceListPerCustomer.getPriceType());
		if (priceListPerCustomer.getGeneralPriceList() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		else {
			stmt.setLong(idx++, priceListPerCustomer.getGeneralPriceList().getID());
		}
		stmt.setShort(idx++, priceListPerCustomer.getPriority());
		stmt.setDate(idx++, priceListPerCustomer.getDateActive());
		stmt.setDate(idx++, priceListPerCustomer.getDateInactive());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(idx++, priceListPerCustomer.getPriceIndexCode());
		stmt.setDate(idx++, priceListPerCustomer.getPriceUpdateLockDate());
		stmt.setDouble(idx++, priceListPerCustomer.getPriceCoefficient());
		stmt.setLong(idx++, obj.getID());

		// executeUpdate returns the number of changed rows, and only the zero case is checked.
		rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Binds the ID to LOAD and copies one row onto obj. The parameter counter doubles as the
	 * column counter: after the ID is bound it is 2, which is the CUSTOMER_ID column, so column 1
	 * (the known ID) is skipped. Only the customer's ID is set here; loadDetails loads the
	 * customer itself.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, PriceListPerCustomer obj) throws Exception {
		ResultSet rs = null ;
		try {
			int idx = 1;
			PriceListPerCustomer priceListPerCustomer = obj;
			long generalPriceID;
			stmt.setLong(idx++, priceListPerCustomer.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);

			priceListPerCustomer.setCustomer(new Customer(rs.getLong(idx++)));
			priceListPerCustomer.setPriceType(rs.getShort(idx++));
			// getLong returns 0 for NULL, so wasNull is what tells a row without a general price
			// list from one with a real ID.
			generalPriceID = rs.getLong(idx++);
			priceListPerCustomer.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceID));
			priceListPerCustomer.setPriority(rs.getShort(idx++));
			priceListPerCustomer.setDateActive(rs.getDate(idx++));
			priceListPerCustomer.setDateInactive(rs.getDate(idx++));
			priceListPerCustomer.setSystemUserID(rs.getLong(idx++));
			priceListPerCustomer.setTimestamp(rs.getTimestamp(idx++));
			priceListPerCustomer.setPriceIndexCode(rs.getString(idx++));
			priceListPerCustomer.setPriceUpdateLockDate(rs.getDate(idx++));
			// Column 12 is the master account sub-select. Its value is discarded; only whether it
			// was NULL is used.
			rs.getLong(idx++);
			priceListPerCustomer.setInheritMAPriceList(!rs.wasNull()); //if inheritMAPriceID is non null => the MA has a price with the same priority and pricetype => price should be inherited from MA
			// idx now points at column 13, PRICECOEFFICIENT, the final column. A NULL coefficient
			// reads as 0.0.
			priceListPerCustomer.setPriceCoefficient(rs.getDouble(idx));
		}
		finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Completes an object loaded by loadInfo, in a fixed order: the customer, then the general
	 * price list if there is one, then the contract price list in force on the list's active date,
	 * and finally the contract customer record. The last step needs the contract from the step
	 * before it, and it is skipped when no contract price list covers the date.
	 */
	@Override
	public void loadDetails(PriceListPerCustomer obj) throws ServerArchipelException {
		PriceListPerCustomer priceListPerCustomer = obj;
		genericLoadInfo(priceListPerCustomer.getCustomer());
		if (priceListPerCustomer.getGeneralPriceList() != null) {
			genericLoadInfo(priceListPerCustomer.getGeneralPriceList());

			loadContractListPerCustomer(priceListPerCustomer);
			if (priceListPerCustomer.getGeneralPriceList().getContractPriceList() != null) {
				ContractCustomer contractCustomer = new ContractCustomer();
				contractCustomer.setContractID(priceListPerCustomer.getGeneralPriceList().getContractPriceList().getContract().getID());
				contractCustomer.setCustomerID(priceListPerCustomer.getCustomer().getID());
				// getUnique is given a ContractCustomer that holds only the contract and customer
				// IDs. The same object is then attached to the contract price list.
				pdContractCustomer.getUnique(contractCustomer);
				priceListPerCustomer.getGeneralPriceList().getContractPriceList().setContractCustomer(contractCustomer);				
			}
		}
	}

	/**
	 * Runs without the active-only filter, so every row matching sc is returned.
	 */
	@Override
	public List<PriceListPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, false);
	}
	
	/**
	 * Prepares sqlStatementCPL for one lookup and stores the result on the general price list: the
	 * matching contract price list, or null when no contract covers the list's active date. The
	 * caller must make sure the general price list is not null. The statement is closed here after
	 * the single use.
	 */
	protected void loadContractListPerCustomer(PriceListPerCustomer priceListPerCustomer) throws ServerArchipelException {
		PreparedStatement stmtCPL = null;
		try {
			Connection con = Transaction.getConnection();
			
			stmtCPL = con.prepareStatement(sqlStatementCPL);
			priceListPerCustomer.getGeneralPriceList().setContractPriceList(
					getContractPriceList(stmtCPL, priceListPerCustomer.getCustomer().getID(), 
							priceListPerCustomer.getDateActive(), priceListPerCustomer.getGeneralPriceList().getID()));
					 
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmtCPL);
		}
		
	}
	
	/**
	 * Builds one query that joins each price list per customer with its customer, adds the
	 * active-only filter and the conditions from sc, and maps the rows. sqlStatementCPL is
	 * prepared once up front and rebound for each row by getContractPriceList, so all contract
	 * lookups share one statement. Rows come ordered by customer number, priority and active date.
	 * If a failure is handled before the query returns, the list stays null.
	 */
	public List<PriceListPerCustomer> getCollection(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCPL = null;
		ResultSet rs = null;
		List<PriceListPerCustomer> resultArrayList = null;
		String sqlStatement = null;
		// The module flags are read once per call, before the loop, and are used only to drop
		// insurance rows.
		boolean hasImageCare = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
		boolean hasCustomerInsurancePriceProduct = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERINSURANCEPRICEPRODUCT);
		boolean hasBudgetProtection = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
		try {
			String sqlStatementCPL = PDPriceListPerCustomer.sqlStatementCPL;
			stmtCPL = con.prepareStatement(sqlStatementCPL);
			
			// The row loop reads this column order by position: eleven list columns, then customer
			// number, name, insurance price type, master account ID, the inherit flag (column 16,
			// which is not read), and the master account sub-select as column 17.
			String sqlColumns = "SELECT A.PRICELISTPERCUSTOMER_ID, A.CUSTOMER_ID, A.PRICETYPE, A.GENERALPRICELIST_ID, "
							+" A.PRIORITY, A.DATEACTIVE, A.DATEINACTIVE, "
							+" A.SYSTEMUSER_ID, A.TIMESTAMP, A.priceIndexCode, A.priceUpdateLockDate, C.CUSTOMERNUMBER, C.NAME, C.INSURANCEPRICETYPE, " 
							+" C.MASTERACCOUNT_ID, C.INHERITMAPRICELIST ," 
							+" (SELECT PLC.PRICELISTPERCUSTOMER_ID FROM PRICELISTPERCUSTOMER  PLC WHERE " 
							+" PLC.CUSTOMER_ID = C.MASTERACCOUNT_ID AND " 
							+" C.MASTERACCOUNT <> 1 AND " 
							+" PLC.PRICETYPE = A.PRICETYPE AND PLC.PRIORITY = A.PRIORITY AND PLC.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID ) ";
			String sqlTables = " FROM PRICELISTPERCUSTOMER A , CUSTOMER C ";
			String whereCondition = " C.CUSTOMER_ID = A.CUSTOMER_ID ";
			// With onlyActive, the two extra placeholders come before any placeholders from sc, so
			// they are bound first: today's date and 'Y' for C.ACTIVE. BETWEEN makes both the
			// active date and the inactive date inclusive.
			if (onlyActive) {
				whereCondition = whereCondition.concat(" AND ? between A.DATEACTIVE AND A.DATEINACTIVE AND C.ACTIVE = ? ");
			}
			// getSQLWhere returns null when sc adds no condition. The base condition that joins
			// customer and list is kept in either case.
			String sqlWhere = getSQLWhere(sc);
		
			sqlStatement = sqlColumns + sqlTables;
					if (sqlWhere != null) {
						sqlStatement = sqlStatement.concat("WHERE " + whereCondition + " AND " + sqlWhere);
					} else {
						sqlStatement = sqlStatement.concat("WHERE " + whereCondition);
					}
					sqlStatement = sqlStatement.concat(" ORDER BY C.CUSTOMERNUMBER, " + "A.PRIORITY, A.DATEACTIVE ");

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (onlyActive) {
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				stmt.setString(index++, "Y");
			}
			// doBindVariables starts at index. That is 3 when the active-only values took
			// positions 1 and 2, and 1 otherwise.
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
			}
			
			rs = stmt.executeQuery();

			// The fetch size only sets the initial capacity of the list.
			resultArrayList = new ArrayList<PriceListPerCustomer>(rs.getFetchSize());
			PriceListPerCustomer priceListPerCustomer = null;
			Customer customer = null;
			int idx = 1;
			long generalPriceID;
			// Each general price list is loaded once per call. Rows with the same ID share one
			// instance, so changes to it show in every row that uses it. A list with usage 1 is
			// loaded again for each row, because each row keeps its own contract price list.
			Map<Long, GeneralPriceList> generalPriceListByIdCache = new HashMap<>();
			while (rs.next()) {
				idx = 1;
				priceListPerCustomer = new PriceListPerCustomer(rs.getLong(idx++));
				customer = new Customer(rs.getLong(idx++));
				priceListPerCustomer.setPriceType(rs.getShort(idx++));
				generalPriceID = rs.getLong(idx++);
				priceListPerCustomer.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceID));
				priceListPerCustomer.setPriority(rs.getShort(idx++));
				priceListPerCustomer.setDateActive(rs.getDate(idx++));
				priceListPerCustomer.setDateInactive(rs.getDate(idx++));
				priceListPerCustomer.setSystemUserID(rs.getLong(idx++));
				priceListPerCustomer.setTimestamp(rs.getTimestamp(idx++));
				priceListPerCustomer.setPriceIndexCode(rs.getString(idx++));
				priceListPerCustomer.setPriceUpdateLockDate(rs.getDate(idx++));
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
				int insuranceType = rs.getInt(idx++);
				//at least one specific insurance price product has to be selected to add customer to list
				if (!hasImageCare && !hasCustomerInsurancePriceProduct && !hasBudgetProtection 
						&& priceListPerCustomer.getPriceType() == 9
						&& insuranceType == 0) {
					// Example: with none of the three modules, a row of price type 9 whose
					// customer has insurance price type 0 is dropped. The same row is kept once
					// any one module is present or the customer's insurance type is not 0.
					continue;
				}
				// The customer is attached only after the filter, so a skipped row builds nothing
				// further.
				priceListPerCustomer.setCustomer(customer);
				if (priceListPerCustomer.getGeneralPriceList() != null) {
					if (!generalPriceListByIdCache.containsKey(priceListPerCustomer.getGeneralPriceList().getID())) {
						genericLoadInfo(priceListPerCustomer.getGeneralPriceList());
						generalPriceListByIdCache.put(priceListPerCustomer.getGeneralPriceList().getID(), priceListPerCustomer.getGeneralPriceList());
					} else if (generalPriceListByIdCache.get(priceListPerCustomer.getGeneralPriceList().getID()).getUsage() == 1) {
						genericLoadInfo(priceListPerCustomer.getGeneralPriceList());
					} else {
						priceListPerCustomer.setGeneralPriceList(generalPriceListByIdCache.get(priceListPerCustomer.getGeneralPriceList().getID()));
					}	
					// Only usage 1 lists get a contract price list. It is looked up for this row's
					// customer and active date with the shared statement, and is null when no
					// contract covers that date.
					if (priceListPerCustomer.getGeneralPriceList().getUsage() == 1) {
						priceListPerCustomer.getGeneralPriceList().setContractPriceList(
								getContractPriceList(stmtCPL, customer.getID(), 
										priceListPerCustomer.getDateActive(), priceListPerCustomer.getGeneralPriceList().getID()));
					}
				}
				// last column: price list of the master account with same price type, priority and general price list
				rs.getLong(idx + 2);
				priceListPerCustomer.setInheritMAPriceList(!rs.wasNull());
				resultArrayList.add(priceListPerCustomer);
			}
		}
		catch (ServerArchipelException | SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Both statements and the result set are closed together, whether or not an exception
			// occurred.
			DbUtils.close(rs, stmt, stmtCPL);
		}
		return resultArrayList;
	}

	/**
	 * True if customer specific prices exist for the customer and the price list type
	 */
	public boolean existsCustomerSpecificPrice(long customerId, int priceListType) throws ServerArchipelException {
		boolean exists = false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = null;
			String tableName = null;
			// Each handled price list type does one of two things. Where the price table reaches
			// the customer through a link table, it builds a full count query. Otherwise it only
			// names a table that carries CUSTOMER_ID directly, and the generic query after the
			// switch turns that name into a count.
			switch (priceListType) {
			case 1:
			case 2:
				// Types 1 and 2 share one query shape: type 2 counts rent prices and type 1 counts
				// wash prices, both reached through PRODUCTLISTPERCUSTOMER.
				String tableWashOrRent = (priceListType == 2)?"CUSTOMERRENTPRICE":"CUSTOMERWASHPRICE";
				sqlStatement = new StringBuilder()
					.append("select count(P." + tableWashOrRent + "_ID)\n")
					.append("  from " + tableWashOrRent + " P\n")
					.append("  join PRODUCTLISTPERCUSTOMER PC\n")
					.append("    on P.PRODUCTLISTPERCUSTOMER_ID = PC.PRODUCTLISTPERCUSTOMER_ID\n")
					.append("   and PC.CUSTOMER_ID = ?").toString();
				break;
			case 3:
				tableName = "CUSTOMERREPLACEMENTPRICE";
				break;
			case 4:
				tableName = "CUSTOMERSALESPRICE";
				break;
			case 5:
				sqlStatement = new StringBuilder()
					.append("select count(P.CUSTOMERWEIGHTPRICE_ID)\n")
					.append("  from CUSTOMERWEIGHTPRICE P\n")
					.append("  join WEIGHINGCATEGPERCUSTOMER W\n")
					.append("    on P.WEIGHINGCATEGPERCUSTOMER_ID = W.WEIGHINGCATEGPERCUSTOMER_ID\n")
					.append("   and W.CUSTOMER_ID = ?").toString();
				break;
			case 6:
				tableName = "CUSTOMERREPAIRPRICE";
				break;
			case 7:
				sqlStatement = new StringBuilder()
					.append("select count(ETLP.EMBLEMTEMPLATELINEPRICE_ID)\n")
					.append("  from EMBLEMTEMPLATELINEPRICE ETLP\n")
					.append("  join EMBLEMTEMPLATELINE ETL\n")
					.append("    on ETLP.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID\n")
					.append("  join EMBLEMTEMPLATE ET\n")
					.append("    on ETL.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n")
					.append(" where ET.CUSTOMER_ID = ?").toString();
				break;
			// Type 9 counts the image care table when that module is present and the insurance
			// table otherwise. tableName is set as well as the query, so the generic statement
			// below replaces the query with an equivalent count.
			case 9:
				tableName = (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE)?"CUSTOMERIMAGECAREPRICE":"CUSTOMERINSURANCEPRICE");
				sqlStatement = " select count(" + tableName + "_ID) from " + tableName + " where CUSTOMER_ID = ?";
				break;
			case 10:
				sqlStatement = new StringBuilder()
					.append("select count(SPECIALCHARGE_ID)\n")
					.append("  from CUSTOMERSPECIALCHARGEPRICE\n")
					.append(" where CUSTOMER_ID = ?").toString();
				break;
			case 13:
				sqlStatement = new StringBuilder()
					.append("select count(CCRP.CUSTOMERCONTAINERRENTPRICE_ID)\n")
					.append(" from CUSTOMERCONTAINERRENTPRICE CCRP\n")
					.append(" join CONTAINERBILLPERCUSTOMER CBC\n")
					.append(" on CCRP.CONTAINERBILLPERCUSTOMER_ID = CBC.CONTAINERBILLPERCUSTOMER_ID\n")
					.append(" where CBC.CUSTOMER_ID = ?").toString();
				break;
			case 14:
				sqlStatement = new StringBuilder()
					.append("select count(CCDP.CUSTOMERCONTAINERDELPRICE_ID)\n")
					.append(" from CUSTOMERCONTAINERDELPRICE CCDP\n")
					.append(" join CONTAINERBILLPERCUSTOMER CBC\n")
					.append(" on CCDP.CONTAINERBILLPERCUSTOMER_ID = CBC.CONTAINERBILLPERCUSTOMER_ID\n")
					.append(" where CBC.CUSTOMER_ID = ?").toString();
				break;
			case 15:
				sqlStatement = new StringBuilder()
					.append("select count(CCRC.CUSTOMERCONTAINERRETCREDIT_ID)\n")
					.append("  from CUSTOMERCONTAINERRETCREDIT CCRC\n")
					.append("  join CONTAINERBILLPERCUSTOMER CBC\n")
					.append("    on CCRC.CONTAINERBILLPERCUSTOMER_ID = CBC.CONTAINERBILLPERCUSTOMER_ID\n")
					.append(" where CBC.CUSTOMER_ID = ?").toString();
				break;
			case 16:
				sqlStatement = new StringBuilder()
					.append("select count(CUSTOMERSERVICEEVENTPRICE_ID)")
					.append(" from CUSTOMERSERVICEEVENTPRICE")
					.append(" where CUSTOMER_ID = ?").toString();
				break;
			case 17:
				tableName = "CUSTOMERCONTAINERREPPRICE";
				break;
			}
			// Types 3, 4, 6, 9 and 17 reach this branch. For example, type 4 gives SELECT
			// COUNT(CUSTOMERSALESPRICE_ID) FROM CUSTOMERSALESPRICE WHERE CUSTOMER_ID = ?.
			if (tableName != null) {
				sqlStatement = "SELECT COUNT(" + tableName + "_ID) FROM " + tableName + " WHERE CUSTOMER_ID = ?";
			}
			
			// price list type not handled: always return true
			if (sqlStatement == null)
				return true;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			// A count query returns one row. exists becomes true for a count of 1 or more, and
			// stays false if the handler returns after a failure.
			if (rs.next()) {
				exists = rs.getInt(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return exists;
	}

	/**
	 * Rebinds all six placeholders of sqlStatementCPL on the caller's statement, so the caller
	 * owns and closes that statement and may reuse it for many lookups; only the result set is
	 * closed here. dateActive fills all four date slots. When several contract price lists match,
	 * the first row returned wins. Returns null when nothing matches or after a handled failure.
	 */
	public ContractPriceList getContractPriceList(PreparedStatement stmt, long customerID, Date dateActive, long generalPriceListID) 
			throws ServerArchipelException {
		ResultSet rs = null;
		try {
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, dateActive);
			stmt.setDate(index++, dateActive);

			stmt.setLong(index++, generalPriceListID);
			stmt.setDate(index++, dateActive);
			stmt.setDate(index++, dateActive);

			rs = stmt.executeQuery(); 

			if (!rs.next())
				return null;
			Contract contract = new Contract(rs.getLong(1));
			contract.setCode(rs.getString(2));
			contract.setDescription(rs.getString(3));
			ContractPriceList cpl = new ContractPriceList(rs.getLong(4));
			// Only the value 'Y' marks the contract price list as agreed; any other value, NULL
			// included, reads as not agreed.
			cpl.setAgreed("Y".equals(rs.getString(5)));
			cpl.setContract(contract);
			return cpl;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}	
		finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Maps the properties allowed in selection criteria to qualified columns, and throws
	 * IllegalArgumentException for any other name. A is the price-list-per-customer alias in
	 * getCollection and getPriceListsPerContractCustomer. contractID maps to the cpl alias, which
	 * only queries that join CONTRACTPRICELIST as cpl provide, such as
	 * getPriceListsPerContractCustomer. A null property throws NullPointerException at the first
	 * test.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if (property.equals("generalPriceListID"))
			return "A.GENERALPRICELIST_ID";
		else
			if (property.equals("customer_id"))
				return "A.CUSTOMER_ID";
			else
				if ("dateactive".equals(property))
					return "A.DATEACTIVE";
				else
					if ("dateinactive".equals(property))
						return "A.DATEINACTIVE";
					else
						if (property.equals("contractID"))
							return "cpl.CONTRACT_ID";
						else 
							throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Properties that start with "customer." are resolved by PDCustomer after the prefix is
	 * removed; for example, customer.name is passed on as name. All other properties go to the
	 * local mapping above.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.startsWith("customer."))
			return PDCustomer.getDBColumnByPropertyName(property.substring("customer.".length()));
		else
			return getDBColumnByPropertyName(property);
	}

	/**
	 * Copies the master account's price list plpc to each of its sub-accounts and reports progress
	 * and messages to proxyPL and the log file. It refuses to run when the master account has a
	 * list of the same price type without a general price list. Otherwise each sub-account row is
	 * checked: a link to the same general price list is reported as a warning, a different list at
	 * the same priority as an error, and any other case gets a new row with plpc's values. plpc
	 * must carry a general price list.
	 */
	public void addPriceListOfMA(ABSResourceBundle res, ScheduledProcessLogFile log, ProxyCallbackProgressListener proxyPL,
			PriceListPerCustomer plpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtInsert = null;
		ResultSet rs = null;
		String msgError = "";
		int index = 1; 
		try {
			// the master account must not have a customer specific price list of this price type
			String sqlStatement = "select plpc.pricelistpercustomer_id "
					+ "from pricelistpercustomer plpc "
					+ "where plpc.customer_id = ?  "
					+ "and nvl(plpc.generalpricelist_id, 0) = 0 "
					+ "and plpc.pricetype = ? ";
			// nvl(...,0) = 0 treats both NULL and 0 as "no general price list", so either form
			// blocks the copy.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, plpc.getCustomer().getID());
			stmt.setInt(index, plpc.getPriceType());
			rs = stmt.executeQuery();

			// On a match, the message is written to the log and to the listener as an error, and
			// the method returns without touching any sub-account.
			if (rs.next()) {
				msgError = getResourceBundle().getString("msgMAPriceAlreadyDefined") + "\r\n" + 
						getResourceBundle().getString("msgMANoStartProcedure");
				log.addMessageLine(msgError);
				proxyPL.setErrorMessage(msgError);
				return;
			} else {
				// The first statement and result set are closed before the variables are reused
				// for the sub-account query, because the finally block closes only the last pair.
				DbUtils.close(rs, stmt);

				// Lists every sub-account (master account ID equal to plpc's customer, the master
				// itself excluded), left-joined to its lists of the same price type that use the
				// same general price list or the same priority. A sub-account without such a list
				// appears once with NULL list columns; one with several matches appears several
				// times. Rows are sorted by customer number, general price list and priority.
				sqlStatement = "select c.customer_id, c.customernumber, c.name, plpc.pricelistpercustomer_id, plpc.generalpricelist_id,  plpc.priority  from customer c left outer join pricelistpercustomer plpc on (plpc.customer_id = c.customer_id and    plpc.pricetype = ? and  (plpc.generalpricelist_id = ? or plpc.priority = ?))   where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id   order by c.customernumber, plpc.generalpricelist_id,  plpc.priority ";

				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setShort(index++, plpc.getPriceType());
				stmt.setLong(index++, plpc.getGeneralPriceList().getID());
				stmt.setShort(index++, plpc.getPriority());
				stmt.setLong(index, plpc.getCustomer().getID());
				rs = stmt.executeQuery();

				// The fetch size of the result set is given to the progress bar as its number of
				// sub-units, and is reused as maxCount below.
				proxyPL.setNoOfSubunitsBar(rs.getFetchSize());

				int countResult = 0;
				int maxCount = rs.getFetchSize();
				// saveCustID holds the customer of the last skipped row, so that several joined
				// rows of one sub-account produce a single warning or error message. It starts at
				// 0.
				long saveCustID = 0;
				while (rs.next()) {
				//check if there is already a price list for the sub account with same price list
				//if price list is equal, price list already linked
					if (rs.getLong(4) > 0) {
						long id4 = rs.getLong(5);
						// The sub-account already uses the same general price list, so it is
						// counted on the bar, reported as a warning and skipped.
						if (!rs.wasNull() && id4 == plpc.getGeneralPriceList().getID()) {                            
							if (saveCustID != rs.getLong(1)) {
								proxyPL.setWarningMessage(getResourceBundle().getString("msgMAPriceConnected") +
										" " + rs.getLong(2) + " " + rs.getString(3));
								log.addMessageLine(getResourceBundle().getString("msgMAPriceConnected") +
										" " + rs.getLong(2) + " " + rs.getString(3));
							}
							proxyPL.incrementSubUnitsBar();
							saveCustID = rs.getLong(1);
							continue;
						} else {
							short priority = rs.getShort(6);
							// A different general price list at the same priority would clash, so
							// the row is skipped and reported as an error. When neither condition
							// holds, control falls through to the insert.
							if (priority == plpc.getPriority()) {
								if (saveCustID != rs.getLong(1)) {
									proxyPL.setErrorMessage(getResourceBundle().getString("msgMAPricePriorityExist") +
											" " + rs.getLong(2) + " " + rs.getString(3));

									log.addMessageLine(getResourceBundle().getString("msgMAPricePriorityExist") +
											" " + rs.getLong(2) + " " + rs.getString(3));
								}
								proxyPL.incrementSubUnitsBar();
								saveCustID = rs.getLong(1);
								continue;
							}
						}
					}
						//add price list
					if (stmtInsert != null) stmtInsert.close();
						stmtInsert = con.prepareStatement(CREATE);
						index = 1;
						stmtInsert.setLong(index++, getTableNextID(con, "PRICELISTPERCUSTOMER"));
						stmtInsert.setLong(index++, rs.getLong(1));
						stmtInsert.setShort(index++, plpc.getPriceType());
						stmtInsert.setLong(index++, plpc.getGeneralPriceList().getID());
						stmtInsert.setShort(index++, plpc.getPriority());
						stmtInsert.setDate(index++, plpc.getDateActive());
						stmtInsert.setDate(index++, plpc.getDateInactive());
						stmtInsert.setLong(index++, getSysUserID());
						stmtInsert.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
						stmtInsert.setString(index++, plpc.getPriceIndexCode());
						stmtInsert.setDate(index++, plpc.getPriceUpdateLockDate());
						stmtInsert.setDouble(index, plpc.getPriceCoefficient());

						stmtInsert.execute();
						proxyPL.setMessage(getResourceBundle().getString("msgMAPriceAdded") +
								" " + rs.getLong(2) + " " + rs.getString(3));
						log.addMessageLine(getResourceBundle().getString("msgMAPriceAdded") +
								" " + rs.getLong(2) + " " + rs.getString(3));
						// countResult counts inserts only; skipped rows move the bar without
						// raising it.
						countResult++;
						proxyPL.incrementSubUnitsBar();
					}
				// Pads the progress bar. The loop runs from countResult up to and including
				// maxCount; for example, with maxCount 10 and 3 inserts it moves the bar 8 more
				// times.
				for (; countResult <= maxCount; countResult++) {
					proxyPL.incrementSubUnitsBar();
				}
			}
		}
		catch (ProcessCancelledException | SQLException e) {
			// Cancellation and SQL errors are shown on the listener and written to the log before
			// they are passed to the exception handler.
			proxyPL.setErrorMessage(e.getMessage());
			log.addMessageLine(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt, stmtInsert);
		}   
	}

	/**
	 * Removes, from each sub-account of plpc's customer, the list that matches plpc exactly: same
	 * price type, same general price list (or none), same priority, and the same active and
	 * inactive dates. Sub-accounts without such a list are reported as warnings, and each deletion
	 * is logged.
	 */
	public void deletePriceListOfMA(ABSResourceBundle res, ScheduledProcessLogFile log, ProxyCallbackProgressListener proxyPL,
			PriceListPerCustomer plpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtDelete = null;
		ResultSet rs = null;
		String msgError = "";
		int countExported = 0;
		
		String sqlStatement = "";
		try {
			if (plpc.getGeneralPriceList() != null) {
	// With a general price list, the join matches that ID. Without one, the second variant matches
	// NULL or 0 instead and has one placeholder fewer.
	sqlStatement = "select c.customer_id, c.customernumber, c.name, plpc.pricelistpercustomer_id, plpc.generalpricelist_id, "
			+ " plpc.priority  from customer c left outer join pricelistpercustomer plpc on  "
			+ "(plpc.customer_id = c.customer_id and  "
			+ "plpc.pricetype = ? and  plpc.generalpricelist_id = ? and plpc.priority = ? and  "
			+ " plpc.dateactive = ? and plpc.dateinactive = ? ) "
			+ " where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id  order by c.customernumber ";
			} else {
				sqlStatement = "select c.customer_id, c.customernumber, c.name, plpc.pricelistpercustomer_id, plpc.generalpricelist_id, "
						+ " plpc.priority  from customer c left outer join pricelistpercustomer plpc on  "
						+ "(plpc.customer_id = c.customer_id and  "
						+ "plpc.pricetype = ? and  nvl(plpc.generalpricelist_id, 0) = 0 and plpc.priority = ? and  "
						+ " plpc.dateactive = ? and plpc.dateinactive = ? ) "
						+ " where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id  order by c.customernumber ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setShort(index++, plpc.getPriceType());
			// The general price list ID is bound only for the first variant. The later positions
			// therefore shift by one and line up with whichever statement was prepared.
			if (plpc.getGeneralPriceList() != null) {
			stmt.setLong(index++, plpc.getGeneralPriceList().getID());
			}
			stmt.setShort(index++, plpc.getPriority());
			stmt.setDate(index++, plpc.getDateActive());
			stmt.setDate(index++,plpc.getDateInactive());
			stmt.setLong(index++, plpc.getCustomer().getID());
			
			rs = stmt.executeQuery();	
			int countResult = 0;
			int countMax = rs.getFetchSize();
			proxyPL.setNoOfSubunitsBar(rs.getFetchSize());

			while (rs.next()) {
				 // Column 4 is NULL when the left join found no matching list for this
				 // sub-account.
				 long id4 = rs.getLong(4);
				 if (!rs.wasNull()) {
					 // REMOVE is prepared anew for each deletion after the previous statement is
					 // closed. The finally block closes the last one.
					 if (stmtDelete != null) stmtDelete.close();
					 stmtDelete = con.prepareStatement(REMOVE);
					 stmtDelete.setLong(1, id4);
					 stmtDelete.execute();
					 // Deletions are reported through the listener's error-message channel and
					 // also logged.
					 proxyPL.setErrorMessage(getResourceBundle().getString("msgMACustomer") +
								" " + rs.getLong(2) + " " + rs.getString(3) + " " + 
								getResourceBundle().getString("msgMAPriceDeleted"));

						log.addMessageLine(getResourceBundle().getString("msgMACustomer") +
								" " + rs.getLong(2) + " " + rs.getString(3) + " " + 
								getResourceBundle().getString("msgMAPriceDeleted"));
				 } else {
					 proxyPL.setWarningMessage(getResourceBundle().getString("msgMACustomer") +
								" " + rs.getLong(2) + " " + rs.getString(3) + " " + 
								getResourceBundle().getString("msgMAPriceNotDefined"));
						log.addMessageLine(getResourceBundle().getString("msgMACustomer") +
								" " + rs.getLong(2) + " " + rs.getString(3) + " " + 
								getResourceBundle().getString("msgMAPriceNotDefined"));
					}
				 proxyPL.incrementSubUnitsBar();
			}
			// Pads the progress bar. countResult starts at 0 here, so the loop moves the bar
			// countMax + 1 more times.
			for (; countResult <= countMax; countResult++) {
				proxyPL.incrementSubUnitsBar();
			}
		}
		catch (ProcessCancelledException | SQLException e) {
			proxyPL.setErrorMessage("Error : " + e.getMessage());
			log.addMessageLine("Error : " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt, stmtDelete);
		}
	}

	/**
	 * Applies a change to a master account's list, from plpcOld to plpc, to each sub-account. If
	 * the price type or priority changed and the sub-account already holds a list with the new
	 * type and priority, that sub-account is reported as an error and left alone. Otherwise its
	 * list matching the old type, priority and general price list (or none) gets plpc's priority
	 * and dates. A sub-account without such a list is reported as a warning.
	 */
	public void updatePriceListOfMA(ABSResourceBundle res, ScheduledProcessLogFile log, ProxyCallbackProgressListener proxyPL,
			PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpdate = null;
		PreparedStatement stmtSubSelect = null;
		ResultSet rs = null;
		ResultSet rsSubSelect = null;
		String msgError = "";
		int countExported = 0;
	
		try {
			// The scalar sub-select in column 4 gives the sub-account's list with plpc's new price
			// type and priority, or NULL when there is none. It may return at most one row.
			String sqlStatement = "select c.customer_id, c.customernumber, c.name, " +
					" (select plpc.pricelistpercustomer_id " + 
					" from pricelistpercustomer plpc " +
					" where plpc.customer_id = c.customer_id and " + 
					" plpc.pricetype = ? and plpc.priority = ?) from customer c " +
					" where c.masteraccount_id = ? and c.customer_id <> c.masteraccount_id " + 
					" order by c.customernumber ";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setShort(1, plpc.getPriceType());
			stmt.setShort(2, plpc.getPriority());
			stmt.setLong(3, plpc.getCustomer().getID());
			rs = stmt.executeQuery();
			proxyPL.setNoOfSubunitsBar(rs.getFetchSize());

			int countResult = 0;
			int maxCount = rs.getFetchSize();

			while (rs.next()) {
				long id4 = rs.getLong(4);
				// Example: the priority changes from 3 to 4, and a sub-account already has a list
				// at priority 4 for this type; moving its old list would clash, so that
				// sub-account is reported and skipped. When type and priority are unchanged,
				// column 4 does not matter.
				if ((plpc.getPriceType() != plpcOld.getPriceType() ||  plpc.getPriority() != plpcOld.getPriority()) && 
						!rs.wasNull()) {                
					proxyPL.setErrorMessage(getResourceBundle().getString("msgMAPricePriorityExist") +
							" " + rs.getLong(2) + " " + rs.getString(3));
					log.addMessageLine(getResourceBundle().getString("msgMAPricePriorityExist") +
							" " + rs.getLong(2) + " " + rs.getString(3));
				} else {
					// The lookup uses the old values, because the sub-account's list still carries
					// them. As in deletePriceListOfMA, the variant without a general price list
					// has one placeholder fewer, and position 4 is bound only when plpcOld has
					// one.
					if (plpcOld.getGeneralPriceList() != null) {	
						sqlStatement = "select plpc.pricelistpercustomer_id,  plpc.priority , plpc.pricetype from pricelistpercustomer plpc "
							+ " where plpc.customer_id = ? and  (plpc.pricetype = ? and plpc.priority = ? "
							+ "and plpc.generalpricelist_id = ? ) ";
					} else {
						sqlStatement = "select plpc.pricelistpercustomer_id,  plpc.priority , plpc.pricetype from pricelistpercustomer plpc "
								+ " where plpc.customer_id = ? and  (plpc.pricetype = ? and plpc.priority = ? "
								+ "and nvl(plpc.generalpricelist_id, 0) = 0) ";
					}
					if (stmtSubSelect != null) stmtSubSelect.close();
					stmtSubSelect = con.prepareStatement(sqlStatement);
					stmtSubSelect.setLong(1, rs.getLong(1));
					stmtSubSelect.setShort(2, plpcOld.getPriceType());
					stmtSubSelect.setShort(3, plpcOld.getPriority());
					if (plpcOld.getGeneralPriceList() != null) {
						stmtSubSelect.setLong(4, plpcOld.getGeneralPriceList().getID());
					}
					rsSubSelect = stmtSubSelect.executeQuery();
					if (rsSubSelect.next()) {
						long id1 = rsSubSelect.getLong(1);
						if (!rs.wasNull()) {
							// Only priority, dates, user and timestamp are written. The price type
							// and general price list of the sub-account's list stay as they are.
							if (stmtUpdate != null) stmtUpdate.close();
							stmtUpdate = con.prepareStatement("update PRICELISTPERCUSTOMER "
									+ "set   "
									+ "PRIORITY = ?, DATEACTIVE = ?, DATEINACTIVE= ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
									+ " where PRICELISTPERCUSTOMER_ID = ? ");
							stmtUpdate.setShort(1, plpc.getPriority());
							stmtUpdate.setDate(2, plpc.getDateActive());
							stmtUpdate.setDate(3, plpc.getDateInactive());
							stmtUpdate.setLong(4, getSysUserID());
							stmtUpdate.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
							stmtUpdate.setLong(6, id1);

							stmtUpdate.execute();
							proxyPL.setMessage(getResourceBundle().getString("msgMACustomer") +
									" " + rs.getLong(2) + " " + rs.getString(3) + ": " +
									getResourceBundle().getString("msgMAPriceUpdated"));
							log.addMessageLine(getResourceBundle().getString("msgMACustomer") +
									" " + rs.getLong(2) + " " + rs.getString(3) + ": " +
									getResourceBundle().getString("msgMAPriceUpdated"));
						}
					} else {
						proxyPL.setWarningMessage(getResourceBundle().getString("msgMACustomer") +
								" " + rs.getLong(2) + " " + rs.getString(3) + ": " + 
								getResourceBundle().getString("msgMAPriceNotDefined"));
						log.addMessageLine(getResourceBundle().getString("msgMACustomer") +
								" " + rs.getLong(2) + " " + rs.getString(3) + ": " +
								getResourceBundle().getString("msgMAPriceNotDefined"));
					}
					// Only rows that passed the clash check raise countResult and move the bar
					// here.
					proxyPL.incrementSubUnitsBar();
					countResult++;
				}
			}
			// Pads the bar from countResult up to and including maxCount, as in addPriceListOfMA.
			for (; countResult <= maxCount; countResult++) {
				proxyPL.incrementSubUnitsBar();
			}
		}
		catch (ProcessCancelledException | SQLException e) {
			proxyPL.setErrorMessage(e.getMessage());
			log.addMessageLine(e.getMessage());
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Errors raised while closing are passed to the handler inside the finally block.
			try {
				DbUtils.close(rs, stmt);
				DbUtils.close(rsSubSelect, stmtSubSelect);
				if (stmtSubSelect != null) stmtSubSelect.close();
				DbUtils.close(stmtUpdate);
			}
			catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}
	
	/**
	 * Sets the start date of the price lists per customer of the general price list that start before
	 * the new contract price list start date.
	 * 
	 * @param generalPriceListID
	 * @param newContractPriceListStartDate
	 * @throws ServerArchipelException
	 */
	public void updatePriceListPerCustomerForContractPriceListStartDate(long generalPriceListID, Date newContractPriceListStartDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpdate = null;

		try {
			// Rows whose active date is before the new start date are moved up to that date; rows
			// that start on or after it are left alone. The new date is bound twice, as the new
			// value and as the comparison bound.
			String sqlStatement = "update pricelistpercustomer pc \n"
					+ "set pc.dateactive = ?, pc.systemuser_id = ?, pc.timestamp = ? \n"
					+ "where pc.generalpricelist_id = ? and pc.dateactive < ? ";

			stmtUpdate = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmtUpdate.setDate(idx++, newContractPriceListStartDate);
			stmtUpdate.setLong(idx++, getSysUserID());
			stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmtUpdate.setLong(idx++, generalPriceListID);
			stmtUpdate.setDate(idx++, newContractPriceListStartDate);

			stmtUpdate.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtUpdate);
		}
	}

	/**
	 * Tells whether the customer has a price list per customer whose inactive date lies after
	 * today and whose general price list is active ('Y') and holds a wash, rent or sales price for
	 * the product. The active date is not checked. A sizeDefinitionID or finishingMethodID of -1
	 * or less drops that filter, and the sales part never filters on finishing method. Returns
	 * true as soon as one row exists.
	 */
	public boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		Date today = Date.valueOf(LocalDate.now());
		
		try {
			// The SQL text and the binding below must contain the same optional filters in the
			// same order. Example: a size ID given and no finishing method give eight
			// placeholders: product, size, product, size, product, size, customer, today.
			stmt = con.prepareStatement("select plc.customer_id\n" +
										"from pricelistpercustomer plc, generalpricelist gp, (select w.generalpricelist_id from generalwashprice w where w.product_id = ? " +
																			(sizeDefinitionID > -1 ? " and w.sizedefinition_id = ? " : " ") +
																			(finishingMethodID > -1 ? " and w.finishingmethod_id = ? " : " ") +
										"\n                                                       union all\n" +
										"                                                      select r.generalpricelist_id from generalrentprice r where r.product_id = ? " + 
																	 		(sizeDefinitionID > -1 ? " and r.sizedefinition_id = ? " : " ") +
																	 		(finishingMethodID > -1 ? " and r.finishingmethod_id = ? " : " ") +
										"\n                                                       union all\n" +
										"                                                      select s.generalpricelist_id from generalsalesprice s where s.product_id = ? " + 
																	 		(sizeDefinitionID > -1 ? " and s.sizedefinition_id = ? " : " ") +
																	 		" ) pp \n" +
										" where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
										"      gp.generalpricelist_id = pp.generalpricelist_id and\n" +
										"      gp.active = 'Y' and \n" +
										"      plc.customer_id = ? and \n" +
										"      ? < plc.dateinactive");
			int index = 1;
			stmt.setLong(index++, productID);
			if (sizeDefinitionID > -1)
				stmt.setLong(index++, sizeDefinitionID);
			if (finishingMethodID > -1)
				stmt.setLong(index++, finishingMethodID);

			stmt.setLong(index++, productID);
			if (sizeDefinitionID > -1)
				stmt.setLong(index++, sizeDefinitionID);
			if (finishingMethodID > -1)
				stmt.setLong(index++, finishingMethodID);

			stmt.setLong(index++, productID);
			if (sizeDefinitionID > -1)
				stmt.setLong(index++, sizeDefinitionID);

			stmt.setLong(index++, customerID);
			stmt.setDate(index++, today);

			rs = stmt.executeQuery();
			if (rs.next())
				result = true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}

	/**
	 * Returns price lists per customer together with their general price list and the contract
	 * price list that shares their general price list, price type and priority. The rows are
	 * filtered by sc and ordered by price type and code. Customer, price type and priority of the
	 * list itself are not set. The result is empty when nothing matches, and null if a failure is
	 * handled before the list exists.
	 */
	public List<PriceListPerCustomer> getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PriceListPerCustomer> al = null;
		try {
			String sqlStatement = new StringBuilder() 
				.append("select A.Pricelistpercustomer_Id, A.dateactive, A.dateinactive, A.systemuser_id, A.timestamp,  \n" )
				.append("       gpl.generalpricelist_id, gpl.pricetype, gpl.code, gpl.description, gpl.usage,\n" )
				.append("       cpl.contractpricelist_id, cpl.agreed\n")
				.append(" from pricelistpercustomer A , contractpricelist cpl, generalpricelist gpl\n")
				.append("   where A.generalpricelist_id = cpl.generalpricelist_id\n")
				.append("     and A.generalpricelist_id = gpl.generalpricelist_id \n")
				.append(" \t\t\tAND NVL(CPL.GENERALPRICELIST_ID, -1) = NVL (A.GENERALPRICELIST_ID, -1) ")
				.append("   \tAND A.PRICETYPE = CPL.PRICETYPE ")
				.append("   \tAND A.PRIORITY = CPL.PRIORITY").toString();
			String sqlWhere = getSQLWhere(sc);
	
			// Conditions from sc are appended with AND, because the fixed part already has a WHERE
			// clause. They may use the A, cpl and gpl aliases.
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
				
			sqlStatement = sqlStatement + "   order by gpl.pricetype, gpl.code  ";
			
			stmt = con.prepareStatement(sqlStatement);
				  
			// Criteria values are bound from position 1, since the fixed part has no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList<PriceListPerCustomer>();
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(idx++));
				plc.setDateActive(rs.getDate(idx++));
				plc.setDateInactive(rs.getDate(idx++));
				plc.setSystemUserID(rs.getLong(idx++));
				plc.setTimestamp(rs.getTimestamp(idx++));
				plc.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
				plc.getGeneralPriceList().setPriceType(rs.getInt(idx++));
				plc.getGeneralPriceList().setCode(rs.getString(idx++));
				plc.getGeneralPriceList().setDescription(rs.getString(idx++));
				plc.getGeneralPriceList().setUsage(rs.getInt(idx++));
				// Each row gets a new ContractPriceList, because each row also builds its own
				// GeneralPriceList.
				plc.getGeneralPriceList().setContractPriceList(new ContractPriceList(rs.getLong(idx++)));
				plc.getGeneralPriceList().getContractPriceList().setAgreed("Y".equals(rs.getString(idx++)));
				al.add(plc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * True when a list links this customer and price type to gpl_id. Only the first row is read,
	 * and -1 marks "not found".
	 */
	public boolean existsCustAndPriceTypeAndPriceListCodeCombination(long cust_id, int priceType, long gpl_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long prlpc = -1L;
		try {
			String sqlStatement = " select prlpc.pricelistpercustomer_id\n"
								+ "  from pricelistpercustomer prlpc\n"
								+ " where prlpc.generalpricelist_id = ?\n"
								+ "   and prlpc.customer_id = ?\n"
								+ "   and prlpc.pricetype = ?  "; 
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gpl_id);
			stmt.setLong(2, cust_id);
			stmt.setInt(3, priceType);
			rs = stmt.executeQuery();
			if (rs.next())
				prlpc = rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return prlpc != -1L;

	}
	/**
	 * @param setting  defines if this is for completing settings for customer or not
	 */
	public int getFirstPriorityNotUsed(long cust_id, int priceType, boolean setting) throws ServerArchipelException {
		// Returns the lowest priority, from the start value up to 99, that the customer has not
		// used for this price type. Example: used priorities 1, 2 and 4 with setting false give 3;
		// used priorities 2 and 3 with setting true give 4. When the customer has no lists, or
		// every priority from the start to 99 is taken, the start value itself is returned.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int priority = -1;
		ArrayList usedPriorities = new ArrayList();
		int index = 1;
		try {
			String sqlStatement = " select prlpc.priority \n"
								+ "  from pricelistpercustomer prlpc \n"
								+ " where prlpc.customer_id = ? \n"
								+ "   and prlpc.pricetype = ? \n"
								+ "   order by prlpc.priority asc";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cust_id);
			stmt.setInt(2, priceType);
			rs = stmt.executeQuery(); 
			// Collects every used priority. The search below checks each candidate by scanning the
			// whole list.
			while (rs.next()) 
				usedPriorities.add(rs.getInt(1));

			if (setting) index = 2; //when completing settings the search starts at priority 2
			Iterator it = null;
			int pr = index;
			boolean existsPriority = false;
			if (usedPriorities != null && usedPriorities.isEmpty() == false) {
				for (int i = index; i <= 99; i++) {
					it = usedPriorities.iterator();
					existsPriority = false;
					while (it.hasNext()) {
						pr = (Integer) it.next();
						if (i == pr) {
							existsPriority = true;
							break;
						}
					}
					if (!existsPriority) { 
						return i;
					}
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return index;

	}

	/**
	 * Finds the customer's list of this price type that is in force on dateActive: active on or
	 * before that date and inactive after it. A gpl_id of -1 or less selects the list without a
	 * general price list (NULL or 0); otherwise that general price list must match and is bound as
	 * parameter 5. Only the ID, customer, type, priority and dates are filled, the first row wins,
	 * and null means no match.
	 */
	public PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id, Date dateActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long prlpc = -1L;
		
		try {
			String sqlStatement ="select plp.pricelistpercustomer_id,\n"
								+"       plp.customer_id,\n"
								+"       plp.pricetype,\n"
								+"       plp.priority,\n"
								+"       plp.dateactive,\n"
								+"       plp.dateinactive \n"
								+"from pricelistpercustomer plp\n"
								+"where \n"
								+"plp.dateactive <= ?\n"
								+"and plp.dateinactive >?\n"
								+"and plp.customer_id = ?\n"
								+"and plp.pricetype = ?\n"
								+ (gpl_id <= -1L?"and nvl(plp.generalpricelist_id,0)=0":"and plp.generalpricelist_id = ?\n");			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, dateActive);
			stmt.setDate(2, dateActive);
			stmt.setLong(3, cust_id);
			stmt.setInt(4, priceType);			
			if (gpl_id > -1L)
				stmt.setLong(5, gpl_id);			
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			PriceListPerCustomer plp = new PriceListPerCustomer(rs.getLong(1));
			plp.setCustomer(new Customer(rs.getLong(2)));
			plp.setPriceType(rs.getShort(3));
			plp.setPriority(rs.getShort(4));
			plp.setDateActive(rs.getDate(5));
			plp.setDateInactive(rs.getDate(6));
			return plp;	
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	
	/**
	 * Sets a new price index code, a new price update lock date or both on one row, and always
	 * records the current user and time. A null argument leaves its column unchanged, because both
	 * its SET part and its parameter are left out. With both arguments null, only the user and
	 * timestamp change.
	 */
	public void updatePriceListPerCustomer(long priceListPerCutomer_id, String newPriceIndexCode, Date newLockDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpdate = null;

		try {
			String sqlStatement = "update pricelistpercustomer pc set "
															+(newPriceIndexCode != null ? "priceindexcode = ?, ":"")
															+(newLockDate != null ? "priceupdatelockdate = ?, ":"")
															+"pc.systemuser_id = ?, pc.timestamp = ? \n"
															+"where pc.priceListPerCustomer_id = ? ";

			stmtUpdate = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The binding order mirrors the SET clause: code, lock date, user, timestamp, ID, with
			// each optional value bound only when it is present.
			if (newPriceIndexCode != null)
				stmtUpdate.setString(idx++, newPriceIndexCode);
			if (newLockDate != null)
				stmtUpdate.setDate(idx++, newLockDate);
			stmtUpdate.setLong(idx++, getSysUserID());
			stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmtUpdate.setLong(idx++, priceListPerCutomer_id);

			stmtUpdate.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtUpdate);
		}
	}

	/**
	 * Moves every price list per customer of this general price list and price type into the
	 * priority range from 90 upward. Rows are read in ascending priority: a priority below 90
	 * becomes 90, and a priority of 90 or more goes up by one. Example: priorities 5, 12, 90 and
	 * 91 become 90, 90, 91 and 92. Rows are grouped by their new priority, and each group is
	 * written with one UPDATE over an IN list.
	 */
	public void disconnectPriceListFromContract(long gpl_ID, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpdate = null;
		HashMap priceListPerPriority = null;
		ArrayList priceLists = null;
		ResultSet rs = null;
		short priority = 0;
		long pricelistpercustomer_id = -1L;
		
		try {
			String sqlGetPriceLists = "select plc.pricelistpercustomer_id, plc.priority\n"
									+ "  from pricelistpercustomer plc\n"
									+ " where plc.generalpricelist_id = ?\n"
									+ "   and plc.pricetype = ?\n"
									+ " order by plc.priority asc\n";
			stmtUpdate = con.prepareStatement(sqlGetPriceLists);

			int idx = 1;
			
			stmtUpdate.setLong(idx++, gpl_ID);
			stmtUpdate.setInt(idx++, priceType);
			rs = stmtUpdate.executeQuery();
			while (rs.next()) {
				pricelistpercustomer_id = rs.getLong(1);
				priority = rs.getShort(2);
				if (priority >= 90)
					priority ++;
				else 
					priority = 90;
				// The map is keyed by the boxed short priority, which is why the Short cast
				// matches when the keys are read back below.
				if (priceListPerPriority == null) priceListPerPriority = new HashMap();
				if (!priceListPerPriority.containsKey(priority))
					priceListPerPriority.put(priority, new ArrayList());			
				((ArrayList)priceListPerPriority.get(priority)).add(pricelistpercustomer_id);
			}
			// The query statement is closed here because the same variable is reused for the
			// updates.
			rs.close();
			stmtUpdate.close();

		    String sqlStatement = "";
			String inClause = "";
			if (priceListPerPriority != null && priceListPerPriority.isEmpty() == false) {
		    	Iterator itCostCenterReportLinesPerPrice = priceListPerPriority.keySet().iterator();
				while (itCostCenterReportLinesPerPrice.hasNext()) {
					priority = (Short)itCostCenterReportLinesPerPrice.next();
					priceLists = (ArrayList)priceListPerPriority.get(priority);
					// prepareConditionsForSqlInSplitted builds the condition on
					// pricelistpercustomer_id for the size of the group. Its placeholders follow
					// the three SET values, so the IDs are bound from position 4 onward.
					inClause = prepareConditionsForSqlInSplitted("pricelistpercustomer_id", priceLists.size());
					try {
						if (priceLists != null && priceLists.isEmpty() == false) {
				          sqlStatement = "          update pricelistpercustomer pc  \n"
						                +"          set pc.priority = ?, pc.systemuser_id = ?, pc.timestamp = ?  \n"
				          				+" where " + inClause;										
				          
						  idx = 1;								  
							
				          stmtUpdate = con.prepareStatement(sqlStatement); 
						  stmtUpdate.setInt(idx++, priority);
						  stmtUpdate.setLong(idx++, getSysUserID());
						  stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				          
				          for (Iterator itVar = priceLists.iterator(); itVar.hasNext();) {
				        	  stmtUpdate.setLong(idx++, ((Long) itVar.next()).longValue());	  
		   				  }

				          stmtUpdate.executeUpdate();
					      rs.close();
					      stmtUpdate.close();
						}
						
					} catch (Exception e) {
						// A failing group is passed to the handler on its own, inside the loop,
						// before the next group is processed.
						ExceptionHandlerServer.handle(e);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtUpdate);
		}
	}

	/**
	 * True when any list of this price type uses gpl_id and either has no inactive date or has one
	 * after today. Only the first row is read.
	 */
	public boolean isPriceListInUseByCustomers(long gpl_id, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long prlpc = -1L;
		try {
			String sqlStatement = "select plp.pricelistpercustomer_id\n"
								+ "from pricelistpercustomer plp\n"
								+ "where ( (plp.dateinactive is NULL) or ((plp.dateinactive is not NULL) and ? < plp.dateinactive ) ) \n"
								+ "and plp.pricetype = ? \n"
								+ "and plp.generalpricelist_id = ? \n";
			Date currentdate = Date.valueOf(LocalDate.now());
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, currentdate);
			stmt.setInt(2, priceType);
			stmt.setLong(3, gpl_id);
			rs = stmt.executeQuery();
			if (rs.next())
				prlpc = rs.getLong(1);
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return prlpc != -1L;

	}
	
	/**
	 * Lists the customer prices awaiting ratification for the dialog. A positive priceType selects
	 * one of eight statements (types 1 to 6, 10 and 106); zero or less joins all eight with UNION
	 * ALL. Every statement yields the same 28 columns, with unused ones filled by 0 or an empty
	 * string, so one loop reads them all. The currency, customer and user-group filters apply to
	 * each part.
	 */
	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOPriceRatification> resultList = Collections.emptyList(); 
		String sqlStatement = null;
		// The SQL parts and the binders below are chosen by matching switches, and in the union
		// case they are joined in the same order, so each part's placeholders line up with its
		// binder. A new type has to be added to both switches and to the union.
		if (priceType > 0) {
			switch (priceType) {
				case 1:
					sqlStatement = getSQLStatementForWashPrice(customerID, currencyID);
					break;
				case 2:
					sqlStatement = getSQLStatementForRentPrice(customerID, currencyID);
					break;
				case 3:
					sqlStatement = getSQLStatementForReplacementPrice(customerID, currencyID);
					break;
				case 4:
					sqlStatement = getSQLStatementForSalesPrice(customerID, currencyID);
					break;
				case 5:
					sqlStatement = getSQLStatementForWeightPrice(customerID, currencyID);
					break;
				case 6:
					sqlStatement = getSQLStatementForRepairPrice(customerID, currencyID);
					break;
				case 10:
					sqlStatement = getSQLStatementForSpecialChargePrice(customerID, currencyID);
					break;
				case 106:
					sqlStatement = getSQLStatementForResidentialRentPrice(customerID, currencyID);
					break;
			}
		}
		else {
			StringBuilder sb = new StringBuilder();
			sb.append("(").append(getSQLStatementForWashPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");
			sb.append("(").append(getSQLStatementForRentPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");
			sb.append("(").append(getSQLStatementForReplacementPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");
			sb.append("(").append(getSQLStatementForSalesPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");
			sb.append("(").append(getSQLStatementForWeightPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");
			sb.append("(").append(getSQLStatementForRepairPrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");
			sb.append("(").append(getSQLStatementForSpecialChargePrice(customerID, currencyID)).append(")\r\n");
			sb.append("union all\r\n");
			sb.append("(").append(getSQLStatementForResidentialRentPrice(customerID, currencyID)).append(")\r\n");
			sqlStatement = sb.toString();
		}
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			// The current session's language ID is bound into each description sub-select.
			long languageID = getSession().getCurrentLanguage().getID();
			if (priceType > 0) {
				switch (priceType) {
					case 1:
						idx = mapParametersForWashPrice(stmt, idx, customerID, currencyID, languageID);
						break;
					case 2:
						idx = mapParametersForRentPrice(stmt, idx, customerID, currencyID, languageID);
						break;
					case 3:
						idx = mapParametersForReplacementPrice(stmt, idx, customerID, currencyID, languageID);
						break;
					case 4:
						idx = mapParametersForSalesPrice(stmt, idx, customerID, currencyID, languageID);
						break;
					case 5:
						idx = mapParametersForWeightPrice(stmt, idx, customerID, currencyID, languageID);
						break;
					case 6:
						idx = mapParametersForRepairPrice(stmt, idx, customerID, currencyID, languageID);
						break;
					case 10:
						idx = mapParametersForSpecialChargePrice(stmt, idx, customerID, currencyID, languageID);
						break;
					case 106:
						idx = mapParametersForResidentialRentPrice(stmt, idx, customerID, currencyID, languageID);
						break;
				}
			}
			else {
				// idx is passed through the binders, so each part continues at the position where
				// the previous one stopped.
				idx = mapParametersForWashPrice(stmt, idx, customerID, currencyID, languageID);
				idx = mapParametersForRentPrice(stmt, idx, customerID, currencyID, languageID);
				idx = mapParametersForReplacementPrice(stmt, idx, customerID, currencyID, languageID);
				idx = mapParametersForSalesPrice(stmt, idx, customerID, currencyID, languageID);
				idx = mapParametersForWeightPrice(stmt, idx, customerID, currencyID, languageID);
				idx = mapParametersForRepairPrice(stmt, idx, customerID, currencyID, languageID);
				idx = mapParametersForSpecialChargePrice(stmt, idx, customerID, currencyID, languageID);
				idx = mapParametersForResidentialRentPrice(stmt, idx, customerID, currencyID, languageID);
			}
			rs = stmt.executeQuery();
			
			resultList = new ArrayList<DTOPriceRatification>();
			// Columns are read by position, so every getSQLStatementFor method must keep this
			// column order.
			while (rs.next()) {
				idx = 1;
				DTOPriceRatification gp = new DTOPriceRatification();
				gp.setPriceListType(rs.getInt(idx++));
				gp.setID(rs.getLong(idx++));
				gp.setCustomerNumber(rs.getString(idx++));
				gp.setCustomerName(rs.getString(idx++));
				gp.setCurrencyCode(rs.getString(idx++));
				gp.setPrice(rs.getDouble(idx++));
				gp.setRatificationStartDate(rs.getDate(idx++));
				gp.setCreationUser(rs.getString(idx++));
				gp.setCreationTimestamp(rs.getTimestamp(idx++));
				gp.setSystemUser(rs.getString(idx++));
				gp.setTimestamp(rs.getTimestamp(idx++));
				gp.setProductCode(rs.getString(idx++));
				gp.setProductDescription(rs.getString(idx++));
				gp.setSizeCode(rs.getString(idx++));
				gp.setSizeDescription(rs.getString(idx++));
				gp.setFinishingMethodCode(rs.getString(idx++));
				gp.setFinishingMethodDescription(rs.getString(idx++));
				gp.setPriceType(rs.getInt(idx++));
				gp.setChangesPerWeek(rs.getInt(idx++));
				gp.setTypeOfRent(rs.getInt(idx++));
				gp.setInvoiceFrequencyNumber(rs.getInt(idx++));
				gp.setVolumePrice(rs.getInt(idx++));
				gp.setPercentage(rs.getDouble(idx++));
				gp.setMinimumAmount(rs.getDouble(idx++));
				gp.setMaximumAmount(rs.getDouble(idx++));
				gp.setPricePerMinute(rs.getDouble(idx++));
				gp.setSelectableFor(rs.getInt(idx++));
				// soil is true only for 'Y'. Only weight prices carry a real value; the other
				// parts yield an empty string, which reads as false.
				gp.setSoil("Y".equals(rs.getString(idx++)));
				
				resultList.add(gp);
			}
		}
		catch (SQLException sqlex) {
			ExceptionHandlerServer.handle(sqlex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return resultList;
	}

	/**
	 * Wash price rows: type 1, with product, size and finishing method from PRODUCTLISTPERCUSTOMER
	 * and the wash price's own price type. The start date placeholder is bound to the maximum
	 * date, so only prices whose start date holds that value are listed. The placeholders are the
	 * three description sub-selects, then the start date, then those of
	 * getSQLWhereForRatification.
	 */
	private String getSQLStatementForWashPrice(long customerID, long currencyID) {
		return "select 1,\r\n"
				+ "       cwp.customerwashprice_id,\r\n"
				+ "       c.customernumber,\r\n"
				+ "       c.name,\r\n"
				+ "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n"
				+ "       cwp.price,\r\n"
				+ "       cwp.ratificationstartdate,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = cwp.creationuser_id),\r\n"
				+ "       cwp.creationtimestamp,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = cwp.systemuser_id),\r\n"
				+ "       cwp.timestamp,\r\n"
				+ "       (select p.code from product p where p.product_id = plpc.product_id) p_code,\r\n"
				+ getCFsDescriptionSubSelect("plpc.product_id", "product") + ",\r\n"
				+ "       (select sd.code\r\n"
				+ "          from sizedefinition sd\r\n"
				+ "         where sd.sizedefinition_id = plpc.sizedefinition_id) sd_code,\r\n"
				+ getCFsDescriptionSubSelect("plpc.sizedefinition_id", "sizedefinition") + ",\r\n"
				+ "       (select fm.code\r\n"
				+ "          from finishingmethod fm\r\n"
				+ "         where fm.finishingmethod_id = plpc.finishingmethod_id) fm_code,\r\n"
				+ getCFsDescriptionSubSelect("plpc.finishingmethod_id", "finishingmethod") + ",\r\n"
				+ "       cwp.pricetype,\r\n"
				+ "       0 changesperweek,\r\n"
				+ "       0 typeofrent,\r\n"
				+ "       0 invoicefrequencynumber,\r\n"
				+ "       0 volumeprice,\r\n"
				+ "       0 percentage,\r\n"
				+ "       0 minimumAmount,\r\n"
				+ "       0 maximumAmount,\r\n"
				+ "       0 priceperminute,\r\n"
				+ "       0 selectableFor,\r\n"
				+ "       '' soil\r\n"
				+ "  from customerwashprice cwp, productlistpercustomer plpc, customer c\r\n"
				+ " where cwp.productlistpercustomer_id = plpc.productlistpercustomer_id\r\n"
				+ "   and plpc.customer_id = c.customer_id\r\n"
				+ "   and cwp.startdate = ?\r\n"
				+ getSQLWhereForRatification(customerID, currencyID);
	}
	
	/**
	 * Binds in text order: a language ID for each of the three description sub-selects, the
	 * maximum date for the start date, then the ratification filters. Returns the next free
	 * position.
	 */
	private int mapParametersForWashPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		
		return idx;
	}
	
	/**
	 * Rent price rows: type 2, with changes per week, type of rent and invoice frequency number.
	 * Otherwise laid out like wash prices, with price type 0.
	 */
	private String getSQLStatementForRentPrice(long customerID, long currencyID) {
		return "select 2,\r\n"
				+ "       crp.customerrentprice_id,\r\n"
				+ "       c.customernumber,\r\n"
				+ "       c.name,\r\n"
				+ "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n"
				+ "       crp.price,\r\n"
				+ "       crp.ratificationstartdate,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = crp.creationuser_id),\r\n"
				+ "       crp.creationtimestamp,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = crp.systemuser_id),\r\n"
				+ "       crp.timestamp,\r\n"
				+ "       (select p.code from product p where p.product_id = plpc.product_id) p_code,\r\n"
				+ getCFsDescriptionSubSelect("plpc.product_id", "product") + ",\r\n"
				+ "       (select sd.code\r\n"
				+ "          from sizedefinition sd\r\n"
				+ "         where sd.sizedefinition_id = plpc.sizedefinition_id) sd_code,\r\n"
				+ getCFsDescriptionSubSelect("plpc.sizedefinition_id", "sizedefinition") + ",\r\n"
				+ "       (select fm.code\r\n"
				+ "          from finishingmethod fm\r\n"
				+ "         where fm.finishingmethod_id = plpc.finishingmethod_id) fm_code,\r\n"
				+ getCFsDescriptionSubSelect("plpc.finishingmethod_id", "finishingmethod") + ",\r\n"
				+ "       0 pricetype,\r\n"
				+ "       crp.changesperweek,\r\n"
				+ "       crp.typeofrent,\r\n"
				+ "       crp.invoicefrequencynumber,\r\n"
				+ "       0 volumeprice,\r\n"
				+ "       0 percentage,\r\n"
				+ "       0 minimumAmount,\r\n"
				+ "       0 maximumAmount,\r\n"
				+ "       0 priceperminute,\r\n"
				+ "       0 selectableFor,\r\n"
				+ "       '' soil\r\n"
				+ "  from customerrentprice crp, productlistpercustomer plpc, customer c\r\n"
				+ " where crp.productlistpercustomer_id = plpc.productlistpercustomer_id\r\n"
				+ "   and plpc.customer_id = c.customer_id\r\n"
				+ "   and crp.startdate = ?\r\n"
				+ getSQLWhereForRatification(customerID, currencyID);
	}
	
	/**
	 * Same binding as for wash prices: three language IDs, the maximum date, then the filters.
	 */
	private int mapParametersForRentPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		
		return idx;
	}
	
	/**
	 * Replacement price rows: type 3. Product and size come from the price row itself and the
	 * finishing method columns are empty, so there are only two description sub-selects.
	 */
	private String getSQLStatementForReplacementPrice(long customerID, long currencyID) {
		return "select 3,\r\n"
				+ "       crpp.customerreplacementprice_id,\r\n"
				+ "       c.customernumber,\r\n"
				+ "       c.name,\r\n"
				+ "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n"
				+ "       crpp.price,\r\n"
				+ "       crpp.ratificationstartdate,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = crpp.creationuser_id),\r\n"
				+ "       crpp.creationtimestamp,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = crpp.systemuser_id),\r\n"
				+ "       crpp.timestamp,\r\n"
				+ "       (select p.code from product p where p.product_id = crpp.product_id) p_code,\r\n"
				+ getCFsDescriptionSubSelect("crpp.product_id", "product") + ",\r\n"
				+ "       (select sd.code\r\n"
				+ "          from sizedefinition sd\r\n"
				+ "         where sd.sizedefinition_id = crpp.sizedefinition_id) sd_code,\r\n"
				+ getCFsDescriptionSubSelect("crpp.sizedefinition_id", "sizedefinition") + ",\r\n"
				+ "       '' fm_code,\r\n"
				+ "       '' fm_desc,\r\n"
				+ "       0 pricetype,\r\n"
				+ "       0 changesperweek,\r\n"
				+ "       0 typeofrent,\r\n"
				+ "       0 invoicefrequencynumber,\r\n"
				+ "       0 volumeprice,\r\n"
				+ "       0 percentage,\r\n"
				+ "       0 minimumAmount,\r\n"
				+ "       0 maximumAmount,\r\n"
				+ "       0 priceperminute,\r\n"
				+ "       0 selectableFor,\r\n"
				+ "       '' soil\r\n"
				+ "  from customerreplacementprice crpp, customer c\r\n"
				+ " where crpp.customer_id = c.customer_id\r\n"
				+ "   and crpp.startdate = ?\r\n"
				+ getSQLWhereForRatification(customerID, currencyID);
	}
	
	/**
	 * Two language IDs, matching the two description sub-selects of replacement prices.
	 */
	private int mapParametersForReplacementPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		
		return idx;
	}
	
	/**
	 * Sales price rows: type 4, with product, size and volume price from the price row; there is
	 * no finishing method.
	 */
	private String getSQLStatementForSalesPrice(long customerID, long currencyID) {
		return "select 4,\r\n"
				+ "       csp.customersalesprice_id,\r\n"
				+ "       c.customernumber,\r\n"
				+ "       c.name,\r\n"
				+ "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n"
				+ "       csp.price,\r\n"
				+ "       csp.ratificationstartdate,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = csp.creationuser_id),\r\n"
				+ "       csp.creationtimestamp,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = csp.systemuser_id),\r\n"
				+ "       csp.timestamp,\r\n"
				+ "       (select p.code from product p where p.product_id = csp.product_id) p_code,\r\n"
				+ getCFsDescriptionSubSelect("csp.product_id", "product") + ",\r\n"
				+ "       (select sd.code\r\n"
				+ "          from sizedefinition sd\r\n"
				+ "         where sd.sizedefinition_id = csp.sizedefinition_id) sd_code,\r\n"
				+ getCFsDescriptionSubSelect("csp.sizedefinition_id", "sizedefinition") + ",\r\n"
				+ "       '' fm_code,\r\n"
				+ "       '' fm_desc,\r\n"
				+ "       0 pricetype,\r\n"
				+ "       0 changesperweek,\r\n"
				+ "       0 typeofrent,\r\n"
				+ "       0 invoicefrequencynumber,\r\n"
				+ "       csp.volumeprice,\r\n"
				+ "       0 percentage,\r\n"
				+ "       0 minimumAmount,\r\n"
				+ "       0 maximumAmount,\r\n"
				+ "       0 priceperminute,\r\n"
				+ "       0 selectableFor,\r\n"
				+ "       '' soil\r\n"
				+ "  from customersalesprice csp, customer c\r\n"
				+ " where csp.customer_id = c.customer_id\r\n"
				+ "   and csp.startdate = ?\r\n"
				+ getSQLWhereForRatification(customerID, currencyID);
	}
	
	/**
	 * Two language IDs, as for replacement prices.
	 */
	private int mapParametersForSalesPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		
		return idx;
	}
	
	/**
	 * Weight price rows: type 5. The weighing category code and description fill the product
	 * columns, and soil holds the only real value in the last column.
	 */
	private String getSQLStatementForWeightPrice(long customerID, long currencyID) {
		return "select 5,\r\n"
				+ "       cwgp.customerweightprice_id,\r\n"
				+ "       c.customernumber,\r\n"
				+ "       c.name,\r\n"
				+ "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n"
				+ "       cwgp.price,\r\n"
				+ "       cwgp.ratificationstartdate,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = cwgp.creationuser_id),\r\n"
				+ "       cwgp.creationtimestamp,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = cwgp.systemuser_id),\r\n"
				+ "       cwgp.timestamp,\r\n"
				+ "       (select w.code\r\n"
				+ "          from weighingcategory w\r\n"
				+ "         where w.weighingcategory_id = wcpc.weighingcategory_id) w_code,\r\n"
				+ getCFsDescriptionSubSelect("wcpc.weighingcategory_id", "weighingcategory") + ",\r\n"
				+ "       '' sd_code,\r\n"
				+ "       '' sd_desc,\r\n"
				+ "       '' fm_code,\r\n"
				+ "       '' fm_desc,\r\n"
				+ "       0 pricetype,\r\n"
				+ "       0 changesperweek,\r\n"
				+ "       0 typeofrent,\r\n"
				+ "       0 invoicefrequencynumber,\r\n"
				+ "       0 volumeprice,\r\n"
				+ "       0 percentage,\r\n"
				+ "       0 minimumAmount,\r\n"
				+ "       0 maximumAmount,\r\n"
				+ "       0 priceperminute,\r\n"
				+ "       0 selectableFor,\r\n"
				+ "       cwgp.soil\r\n"
				+ "  from customerweightprice cwgp, weighingcategpercustomer wcpc, customer c\r\n"
				+ " where cwgp.weighingcategpercustomer_id = wcpc.weighingcategpercustomer_id\r\n"
				+ "   and wcpc.customer_id = c.customer_id\r\n"
				+ "   and cwgp.startdate = ?\r\n"
				+ getSQLWhereForRatification(customerID, currencyID);
	}
	
	/**
	 * One language ID, for the weighing category description.
	 */
	private int mapParametersForWeightPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		
		return idx;
	}
	
	/**
	 * Repair price rows: type 6. The repair type, joined directly as rt, fills the product columns
	 * and supplies selectable-for, and the price row supplies the price per minute.
	 */
	private String getSQLStatementForRepairPrice(long customerID, long currencyID) {
		return "select 6,\r\n"
				+ "       crep.customerrepairprice_id,\r\n"
				+ "       c.customernumber,\r\n"
				+ "       c.name,\r\n"
				+ "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n"
				+ "       crep.price,\r\n"
				+ "       crep.ratificationstartdate,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = crep.creationuser_id),\r\n"
				+ "       crep.creationtimestamp,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = crep.systemuser_id),\r\n"
				+ "       crep.timestamp,\r\n"
				+ "       rt.code rt_code,\r\n"
				+ getCFsDescriptionSubSelect("crep.repairtype_id", "repairtype") + ",\r\n"
				+ "       '' sd_code,\r\n"
				+ "       '' sd_desc,\r\n"
				+ "       '' fm_code,\r\n"
				+ "       '' fm_desc,\r\n"
				+ "       0 pricetype,\r\n"
				+ "       0 changesperweek,\r\n"
				+ "       0 typeofrent,\r\n"
				+ "       0 invoicefrequencynumber,\r\n"
				+ "       0 volumeprice,\r\n"
				+ "       0 percentage,\r\n"
				+ "       0 minimumAmount,\r\n"
				+ "       0 maximumAmount,\r\n"
				+ "       crep.priceperminute,\r\n"
				+ "       rt.selectablefor,\r\n"
				+ "       '' soil\r\n"
				+ "  from customerrepairprice crep, repairtype rt, customer c\r\n"
				+ " where crep.repairtype_id = rt.repairtype_id\r\n"
				+ "\t\tand crep.customer_id = c.customer_id\r\n"
				+ "   and crep.startdate = ?\r\n"
				+ getSQLWhereForRatification(customerID, currencyID);
	}
	
	/**
	 * One language ID, for the repair type description.
	 */
	private int mapParametersForRepairPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		
		return idx;
	}
	
	/**
	 * Special charge price rows: type 10. The special charge fills the product columns, and
	 * percentage, minimum amount and maximum amount are filled.
	 */
	private String getSQLStatementForSpecialChargePrice(long customerID, long currencyID) {
		return "select 10,\r\n"
				+ "       cscp.customerspecialchargeprice_id,\r\n"
				+ "       c.customernumber,\r\n"
				+ "       c.name,\r\n"
				+ "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n"
				+ "       cscp.price,\r\n"
				+ "       cscp.ratificationstartdate,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = cscp.creationuser_id),\r\n"
				+ "       cscp.creationtimestamp,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = cscp.systemuser_id),\r\n"
				+ "       cscp.timestamp,\r\n"
				+ "       (select sc.code\r\n"
				+ "          from specialcharge sc\r\n"
				+ "         where sc.specialcharge_id = cscp.specialcharge_id) sc_code,\r\n"
				+ getCFsDescriptionSubSelect("cscp.specialcharge_id", "specialcharge") + ",\r\n"
				+ "       '' sd_code,\r\n"
				+ "       '' sd_desc,\r\n"
				+ "       '' fm_code,\r\n"
				+ "       '' fm_desc,\r\n"
				+ "       0 pricetype,\r\n"
				+ "       0 changesperweek,\r\n"
				+ "       0 typeofrent,\r\n"
				+ "       0 invoicefrequencynumber,\r\n"
				+ "       0 volumeprice,\r\n"
				+ "       cscp.percentage,\r\n"
				+ "       cscp.minimumAmount,\r\n"
				+ "       cscp.maximumAmount,\r\n"
				+ "       0 priceperminute,\r\n"
				+ "       0 selectableFor,\r\n"
				+ "       '' soil\r\n"
				+ "  from customerspecialchargeprice cscp, customer c\r\n"
				+ " where cscp.customer_id = c.customer_id\r\n"
				+ "   and cscp.startdate = ?\r\n"
				+ getSQLWhereForRatification(customerID, currencyID);
	}
	
	/**
	 * One language ID, for the special charge description.
	 */
	private int mapParametersForSpecialChargePrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		
		return idx;
	}
	
	/**
	 * Residential rent price rows: type 106. Product, size and finishing method come from the
	 * price row. The ID column is spelled CUSTOMERRESIDENTALRENTPRICE_ID, while the table is
	 * CUSTOMERRESIDENTIALRENTPRICE.
	 */
	private String getSQLStatementForResidentialRentPrice(long customerID, long currencyID) {
		return "select 106,\r\n"
				+ "       crrp.customerresidentalrentprice_id,\r\n"
				+ "       c.customernumber,\r\n"
				+ "       c.name,\r\n"
				+ "       (select cr.code from currency cr where c.currency_id = cr.currency_id),\r\n"
				+ "       crrp.price,\r\n"
				+ "       crrp.ratificationstartdate,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = crrp.creationuser_id),\r\n"
				+ "       crrp.creationtimestamp,\r\n"
				+ "       (select su.username\r\n"
				+ "          from systemuser su\r\n"
				+ "         where su.systemuser_id = crrp.systemuser_id),\r\n"
				+ "       crrp.timestamp,\r\n"
				+ "       (select p.code from product p where p.product_id = crrp.product_id) p_code,\r\n"
				+ getCFsDescriptionSubSelect("crrp.product_id", "product") + ",\r\n"
				+ "       (select sd.code\r\n"
				+ "          from sizedefinition sd\r\n"
				+ "         where sd.sizedefinition_id = crrp.sizedefinition_id) sd_code,\r\n"
				+ getCFsDescriptionSubSelect("crrp.sizedefinition_id", "sizedefinition") + ",\r\n"
				+ "       (select fm.code\r\n"
				+ "          from finishingmethod fm\r\n"
				+ "         where fm.finishingmethod_id = crrp.finishingmethod_id) fm_code,\r\n"
				+ getCFsDescriptionSubSelect("crrp.finishingmethod_id", "finishingmethod") + ",\r\n"
				+ "       0 pricetype,\r\n"
				+ "       0 changesperweek,\r\n"
				+ "       0 typeofrent,\r\n"
				+ "       0 invoicefrequencynumber,\r\n"
				+ "       0 volumeprice,\r\n"
				+ "       0 percentage,\r\n"
				+ "       0 minimumAmount,\r\n"
				+ "       0 maximumAmount,\r\n"
				+ "       0 priceperminute,\r\n"
				+ "       0 selectableFor,\r\n"
				+ "       '' soil\r\n"
				+ "  from customerresidentialrentprice crrp, customer c\r\n"
				+ " where crrp.customer_id = c.customer_id\r\n"
				+ "   and crrp.startdate = ?\r\n"
				+ getSQLWhereForRatification(customerID, currencyID);
	}
	
	/**
	 * Three language IDs, as for wash prices.
	 */
	private int mapParametersForResidentialRentPrice(PreparedStatement stmt, int idx, long customerID, long currencyID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, customerID, currencyID);
		
		return idx;
	}
	
	/**
	 * Appends the filters shared by all parts. A positive currencyID keeps customers of that
	 * currency, and a positive customerID keeps only that customer. Without a customer, it keeps
	 * active customers that the user group may see through the customer's default business unit,
	 * or through the process or invoice business unit of one of its activities.
	 */
	private String getSQLWhereForRatification(long customerID, long currencyID) {
		StringBuilder sb = new StringBuilder();
		if (currencyID > 0) {
			sb.append("   and c.currency_id = ?\r\n");
		}
		if (customerID > 0) {
			sb.append("   and c.customer_id = ?\r\n");
		}
		else {
			sb.append("   and c.active = ?\r\n");
			sb.append("   and (exists (select 1\r\n");
			sb.append("                  from businessunitsperusergroup buug\r\n");
			sb.append("                 where buug.businessunit_id = c.defaultbusinessunit_id\r\n");
			sb.append("                   and buug.usergroup_id = ?) \r\n");
			sb.append("        or exists\r\n");
			sb.append("        (select 1\r\n");
			sb.append("           from customeractivities ca, businessunitsperusergroup buug\r\n");
			sb.append("          where ca.customer_id = c.customer_id\r\n");
			sb.append("            and ((buug.businessunit_id = ca.processbusinessunit_id) or\r\n");
			sb.append("                (buug.businessunit_id = ca.invoicebusinessunit_id))\r\n");
			sb.append("            and buug.usergroup_id = ?))\r\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Must bind exactly what getSQLWhereForRatification produced for the same arguments, in the
	 * same order: currency, then customer, or else 'Y' and the session user's group ID twice.
	 * Example: currency 0 and customer 0 bind three values.
	 */
	private int mapParametersWhereForRatification(PreparedStatement stmt, int idx, long customerID, long currencyID) throws SQLException {
		if (currencyID > 0) {
			stmt.setLong(idx++, currencyID);
		}
		if (customerID > 0) {
			stmt.setLong(idx++, customerID);
		}
		else {
			stmt.setString(idx++, "Y");
			stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
		}
		
		return idx;
	}

	/**
	 * For each price, copies the ratification start date into the start date in the customer price
	 * table of its type, and records the current user as ratifier and changer with the current
	 * time. The table comes from the type: for example, type 4 gives customerSALESprice with the
	 * ID column customerSALESprice_id. Prices are handled in list order, and the first failure
	 * ends the loop.
	 */
	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String tableName = "";
		try {
			for (DTOPriceRatification gp : prices) {
				tableName = switch (gp.getPriceListType()) {
					case 1 -> "WASH";
					case 2 -> "RENT";
					case 3 -> "REPLACEMENT";
					case 4 -> "SALES";
					case 5 -> "WEIGHT";
					case 6 -> "REPAIR";
					case 10 -> "SPECIALCHARGE";
					case 106 -> "RESIDENTIALRENT";
					// An unknown type keeps the previous iteration's table name, or the empty
					// string for the first price.
					default -> tableName;
				};
				
				String sqlStatement = "update customer" + tableName + "price gp \r\n"
						+ "   set gp.startdate             = gp.ratificationstartdate,\r\n"
						+ "       gp.ratificationuser_id   = ?,\r\n"
						+ "       gp.ratificationtimestamp = ?,\r\n"
						+ "       gp.systemuser_id         = ?,\r\n"
						+ "       gp.timestamp             = ? \r\n"
						// the residential rent price's ID column is CUSTOMERRESIDENTALRENTPRICE_ID
						+ " where gp.customer" + tableName.replace("RESIDENTIALRENT", "RESIDENTALRENT") + "price_id = ?\r\n";
				// The previous iteration's statement is closed before a new one is prepared,
				// because the table can differ from price to price.
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx++, gp.getID());
				
				try {
					stmt.executeUpdate();
				}
				catch (SQLException e) {
					int sqlErrorCode = e.getErrorCode();
					// Error code 1 or -1 from the update becomes an overlapping-prices message
					// that names the price type and ratification start date. Any other SQL error
					// is rethrown unchanged.
					if (sqlErrorCode == 1 || sqlErrorCode == -1) {
						String msg = getResourceBundle("PriceRatification_Res").getString("msgOverlappingPrices") + " " + 
								PriceUpdates.getPriceListTypeCode(gp.getPriceListType(), getSession().getLocale())	+ ", " +
								getResourceBundle("PriceRatification_Res").getString("msgRatificationStartDate") + " "	+ gp.getRatificationStartDate();
						throw new ServerArchipelException(msg, e);
					}
					throw e;
					
				}
				
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Deletes each listed price from the customer price table of its type, using the same
	 * type-to-table mapping as confirmRatification. The first failing delete ends the loop.
	 */
	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String tableName = "";

		try {
			for (DTOPriceRatification gp : prices) {
				tableName = switch (gp.getPriceListType()) {
					case 1 -> "WASH";
					case 2 -> "RENT";
					case 3 -> "REPLACEMENT";
					case 4 -> "SALES";
					case 5 -> "WEIGHT";
					case 6 -> "REPAIR";
					case 10 -> "SPECIALCHARGE";
					case 106 -> "RESIDENTIALRENT";
					default -> tableName;
				};

				String sqlStatement = "delete from customer" + tableName + "price gp \r\n"
						// the residential rent price's ID column is CUSTOMERRESIDENTALRENTPRICE_ID
						+ " where gp.customer" + tableName.replace("RESIDENTIALRENT", "RESIDENTALRENT") + "price_id = ?\r\n";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, gp.getID());

				stmt.executeUpdate();
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * @return the price lists per customer of the contract customer that are still active at the contract termination date
	 * @throws ServerArchipelException
	 */
	public List<PriceListPerCustomer> getAllPriceListsPerCustomersForTerminatedContract(Contract contract, ContractPriceList cpl, ContractCustomer cc) 
			throws ServerArchipelException {
		// Delegates with the contract customer's customer ID and the contract's termination date
		// as the minimum inactive date.
		return getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(cc.getCustomerID(), contract.getTerminationDate());
	}
	
	/**
	 * @return the price lists per customer with a general price list whose inactive date is not before the given date
	 * @throws ServerArchipelException
	 */
	public List<PriceListPerCustomer> getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(long customerId, 
			 Date plcMinDateInactive) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<PriceListPerCustomer> priceListPerCustomer = new ArrayList<PriceListPerCustomer>();
		
		try {
			
			// NVL(..., -1) <> -1 keeps only rows that have a general price list, and the
			// inactive-date bound is inclusive. Only the ID and active date are filled, which is
			// what the extended and terminated contract updates read.
			sqlStatement = "\tselect plc.pricelistpercustomer_id, " + 
					"plc.dateactive " + 
					"   from pricelistpercustomer plc " + 
					"  where plc.customer_id = ? " + 
					" \t and nvl(plc.generalpricelist_id, -1) <> -1 " + 
					"    and plc.dateinactive >= ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerId);
			stmt.setDate(index++, plcMinDateInactive);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index2 = 1;
				PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(index2++));
				plc.setDateActive(rs.getDate(index2++));
				priceListPerCustomer.add(plc);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return priceListPerCustomer;
	}
	
	/**
	 * Extends one price list per customer to a new inactive date, never earlier than its active
	 * date: the later of the converted new end date and the list's active date is used. The WHERE
	 * clause repeats that value, so a list that already ends on or after it is left as it is; the
	 * update can only lengthen a list.
	 */
	public void updatePriceListsPerCustomersForExtendedContract (PriceListPerCustomer priceListPerCustomer, long newEndDateLong) 
			throws  ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
			sqlStatement = "\tupdate pricelistpercustomer plc " + 
					"    set plc.dateinactive = ?, plc.systemuser_id = ?, plc.timestamp = ? " + 
					"  where plc.pricelistpercustomer_id = ? " + 
					"    and plc.dateinactive < ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The same clamped date is computed twice, once for the SET value and once for the
			// comparison in the WHERE clause.
			stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, priceListPerCustomer.getDateActive()) >= 0 ? 
					newEndDate : priceListPerCustomer.getDateActive());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, priceListPerCustomer.getID());
			stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, priceListPerCustomer.getDateActive()) >= 0 ? 
					newEndDate : priceListPerCustomer.getDateActive());
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets the inactive date of one list to the later of the new end date and its active date. It
	 * has no lengthen-only condition, so it can also shorten the list.
	 */
	public void updatePriceListsPerCustomersForTerminatedContract (PriceListPerCustomer priceListPerCustomer, long newEndDateLong) 
			throws  ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
				Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
			sqlStatement = "\tupdate pricelistpercustomer plc " + 
					"    set plc.dateinactive = ?, plc.systemuser_id = ?, plc.timestamp = ? " + 
					"  where plc.pricelistpercustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, priceListPerCustomer.getDateActive()) >= 0 ? 
					newEndDate : priceListPerCustomer.getDateActive());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, priceListPerCustomer.getID());
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Deletes the customer's lists that match the contract price list's general price list, price
	 * type and priority and whose inactive date is on or after the end date. NVL on both sides
	 * compares a missing general price list as -1. The argument comes from
	 * cpl.getGeneralPriceList().getID(), so cpl must carry a general price list.
	 */
	public void removePriceListPerCustomerForCPLAndCustomer(ContractPriceList cpl, long customerID, long endDateLong) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "delete from pricelistpercustomer plc  where nvl(plc.generalpricelist_id, -1) = nvl(?, -1)    and plc.pricetype = ?    and plc.priority = ?    and plc.customer_id = ?    and plc.dateinactive >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, cpl.getGeneralPriceList().getID());
			stmt.setShort(index++, cpl.getPriceType());
			stmt.setShort(index++, cpl.getPriority());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
	
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Ends the customer's lists with the contract price list's general price list and price type
	 * whose inactive date is on or after the end date. Their inactive date becomes the end date,
	 * or their own active date when that comes later. Unlike the delete above, priority is not
	 * part of the match.
	 */
	public void updatePriceListPerCustomerForCPLAndCustomer(ContractPriceList cpl, long customerID, long endDateLong)  
			throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// The end date is bound three times: twice in the CASE and once as the lower bound in
			// the WHERE clause.
			String sqlStatement = "update pricelistpercustomer plc    set plc.dateinactive = case                             when ? < plc.dateactive then                              plc.dateactive                             else                              ?                           end,        plc.systemuser_id = ?,        plc.timestamp     = ?  where nvl(plc.generalpricelist_id, -1) = nvl(?, -1)    and plc.pricetype = ?    and plc.customer_id = ?    and plc.dateinactive >= ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, cpl.getGeneralPriceList().getID());
			stmt.setShort(index++, cpl.getPriceType());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(endDateLong));
	
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns the distinct price types of contract price lists whose end date lies after the
	 * database's current time, in the order the database returns them.
	 */
	public List<Integer> getAllPriceTypeAvailable() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<Integer> priceTypes = new ArrayList<Integer>();
		
		try {
			
			sqlStatement = "select distinct cpl.pricetype " + 
					"  from contractpricelist cpl " + 
					" where cpl.enddate > sysdate ";
			
			
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				priceTypes.add(rs.getInt(1));
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return priceTypes;
	}
	
	/**
	 * Loads the customer's lists that match the contract's contract price lists by general price
	 * list (NULL compared as -1) and whose price type equals the general price list's type. The
	 * contract price list dates and agreed flag are included. Returns null instead of a list when
	 * a failure is handled.
	 */
	public List<PriceListPerCustomer> populatePriceListsPerContractTable(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PriceListPerCustomer> contractPriceLists = new ArrayList<PriceListPerCustomer>();
		try {
			String sqlStatement = "select plc.pricelistpercustomer_id,        plc.generalpricelist_id,        gpl.code,        gpl.description, \t\t\t\tcpl.contractpricelist_id, \t\t\t\tcpl.startdate, \t\t\t\tcpl.enddate, \t\t\t\tcpl.agreed,        plc.pricetype,        plc.priority,        plc.dateactive,        plc.dateinactive,        plc.systemuser_id,        plc.timestamp   from contractpricelist cpl   left outer join generalpricelist gpl     on cpl.generalpricelist_id = gpl.generalpricelist_id,  pricelistpercustomer plc  where plc.customer_id = ?    and cpl.contract_id = ?    and nvl(cpl.generalpricelist_id, -1) = nvl(plc.generalpricelist_id, -1)    and plc.pricetype = gpl.pricetype ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, contractID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(idx++));
				plc.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
				plc.getGeneralPriceList().setCode(rs.getString(idx++));
				plc.getGeneralPriceList().setDescription(rs.getString(idx++));
				plc.getGeneralPriceList().setContractPriceList(new ContractPriceList(rs.getLong(idx++)));
				plc.getGeneralPriceList().getContractPriceList().setStartDate(rs.getDate(idx++));
				plc.getGeneralPriceList().getContractPriceList().setEndDate(rs.getDate(idx++));
				plc.getGeneralPriceList().getContractPriceList().setAgreed("Y".equals(rs.getString(idx++)));
				plc.setPriceType(rs.getShort(idx++));
				plc.setPriority(rs.getShort(idx++));
				plc.setDateActive(rs.getDate(idx++));
				plc.setDateInactive(rs.getDate(idx++));
				plc.setSystemUserID(rs.getLong(idx++));
				plc.setTimestamp(rs.getTimestamp(idx++));
				contractPriceLists.add(plc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractPriceLists;
	}
	
	/**
	 * Sets one row's inactive date to the converted new end date exactly as given, without
	 * clamping it to the active date.
	 */
	public void updatePriceListsPerCustomersEndDate(long priceListPerCustomerID, long newEndDateLong) 
			throws  ServerArchipelException {
				Connection con = Transaction.getConnection();
				PreparedStatement stmt = null;
				String sqlStatement = null;
				try {
					Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
					sqlStatement = "\tupdate pricelistpercustomer plc " + 
							"    set plc.dateinactive = ?, plc.systemuser_id = ?, plc.timestamp = ? " + 
							"  where plc.pricelistpercustomer_id = ? ";
					stmt = con.prepareStatement(sqlStatement);
					int index = 1;
					stmt.setDate(index++, newEndDate); 
					stmt.setLong(index++, getSession().getSysUserProfile().getID());
					stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
					stmt.setLong(index++, priceListPerCustomerID);
					stmt.executeUpdate();
				} catch (SQLException e) {
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(stmt);
				}
			}
	
	/**
	 * Returns every row for this general price list and customer. Customer and general price list
	 * are set from the arguments, not read back. Returns null when a failure is handled.
	 */
	public ArrayList<PriceListPerCustomer> getPriceListPerCustomerForProcessing(long generalPriceListID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PriceListPerCustomer> contractPriceLists = new ArrayList<PriceListPerCustomer>();
		try {
			String sqlStatement = "select PLC.PRICELISTPERCUSTOMER_ID," + 
					"       PLC.PRICETYPE," + 
					"       PLC.PRIORITY," + 
					"       PLC.DATEACTIVE," + 
					"       PLC.DATEINACTIVE," + 
					"       PLC.PRICEINDEXCODE," + 
					"       PLC.PRICEUPDATELOCKDATE," + 
					"       PLC.TIMESTAMP," + 
					"       PLC.SYSTEMUSER_ID" + 
					"  from PRICELISTPERCUSTOMER PLC" + 
					" where PLC.GENERALPRICELIST_ID = ?" + 
					"   and PLC.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, generalPriceListID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				PriceListPerCustomer plc = new PriceListPerCustomer(rs.getLong(idx++));
				plc.setCustomer(new Customer(customerID));
				plc.setPriceType(rs.getShort(idx++));
				plc.setPriority(rs.getShort(idx++));
				plc.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
				plc.setDateActive(rs.getDate(idx++));
				plc.setDateInactive(rs.getDate(idx++));
				plc.setPriceIndexCode(rs.getString(idx++));
				plc.setPriceUpdateLockDate(rs.getDate(idx++));
				plc.setTimestamp(rs.getTimestamp(idx++));
				plc.setSystemUserID(rs.getLong(idx));
				contractPriceLists.add(plc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractPriceLists;
	}
	
	/**
	 * True when the customer has any list of this price type, with or without a general price
	 * list.
	 */
	public boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long prlpc = -1L;
		try {
			String sqlStatement = " select prlpc.pricelistpercustomer_id " +
					"from pricelistpercustomer prlpc " +
					"where prlpc.customer_id = ? " +
					"and prlpc.pricetype = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setInt(2, priceType);
			rs = stmt.executeQuery();
			if (rs.next())
				prlpc = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return prlpc != -1L;
	}
	
	/**
	 * Finds the first free priority at or above the larger of priority and minValue. It looks at
	 * the customer's priorities for this price type between minValue and minValue + 9, and the
	 * ascending scan raises the candidate each time it equals a used value. Example: priority 3,
	 * minValue 1 and used 1, 3, 4, 6 go 3, then 4, then 5, so 5 is returned. The result is at
	 * least 1.
	 */
	public short getAvailablePriorityForCustomerAndPriceType(long customerID, short priceType, short priority, int minValue) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		short availablePriority = (short) Integer.max(priority, minValue);
		
		try {
			
			sqlStatement = "\tselect PLC.PRIORITY\n" + 
					"  from PRICELISTPERCUSTOMER PLC\n" + 
					" where PLC.CUSTOMER_ID = ?\n" + 
					"   and PLC.PRICETYPE = ?\n" + 
					"   and PLC.PRIORITY >= ? \n" + 
					"   and PLC.PRIORITY <= (? + 9) \n" + 
					" order by PLC.PRIORITY";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setShort(index++, priceType);
			stmt.setInt(index++, minValue);
			stmt.setInt(index++, minValue);
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				if (availablePriority == rs.getShort(1)) {
					availablePriority++;
				}
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return (short) Integer.max(availablePriority, 1);
	}
	
	/**
	 * Returns the ID of the first row with the same customer, price type and general price list,
	 * or -1 when no row is found or a failure is handled. When the list has no general price list,
	 * the third parameter is bound as SQL NULL.
	 */
	@Override
	public long getUnique(PriceListPerCustomer plc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = new StringBuilder()
					.append("SELECT PLC.PRICELISTPERCUSTOMER_ID ")
					.append("  FROM PRICELISTPERCUSTOMER PLC ")
					.append(" WHERE PLC.CUSTOMER_ID = ? ")
					.append("   AND PLC.PRICETYPE = ? ")
					.append("   AND PLC.GENERALPRICELIST_ID = ? ").toString();
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plc.getCustomer().getID());
			stmt.setInt(2, plc.getPriceType());
			if (plc.getGeneralPriceList() != null) {
				stmt.setLong(3, plc.getGeneralPriceList().getID());				
			} else {
				stmt.setNull(3, Types.NUMERIC);
			}

			rs = stmt.executeQuery();
			if(!rs.next()) {
				return -1;
			}

			return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1L;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * True when PRICELISTUSERGROUP has a row for this general price list and user group. False
	 * when there is none or a failure is handled.
	 */
	public boolean hasAccessForUserGroup(long gpl_id, long userGrpId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long prlpc = -1L;
		try {
			String sqlStatement = "SELECT plug.generalpricelist_id FROM PRICELISTUSERGROUP PLUG \r\n" + 
					"WHERE PLUG.GENERALPRICELIST_ID = ? AND PLUG.USERGROUP_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gpl_id);
			stmt.setLong(2, userGrpId);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when the customer has a type 9 list without a general price list that is in force
	 * today, with both date bounds inclusive.
	 */
	public boolean existsCustomerSpecificInsurancePriceList(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select 1\n" + 
					"  from PRICELISTPERCUSTOMER PRPC\n" + 
					" where PRPC.DATEINACTIVE >= ?\n" + 
					"   and PRPC.DATEACTIVE <= ?\n" + 
					"   and PRPC.GENERALPRICELIST_ID is null\n" + 
					"   and PRPC.PRICETYPE = ?\n" + 
					"   and PRPC.CUSTOMER_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setInt(index++, 9);
			stmt.setLong(index,  customerID);
			
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Deletes all of the customer's lists with this general price list and its price type,
	 * whatever their priority and dates.
	 */
	public void removePriceListPerCustomerForContractCustomer(GeneralPriceList gpl, long customerID) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "delete from pricelistpercustomer plc  where nvl(plc.generalpricelist_id, -1) = nvl(?, -1)    and plc.pricetype = ?    and plc.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, gpl.getID());
			stmt.setInt(index++, gpl.getPriceType());
			stmt.setLong(index++, customerID);
	
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * True when the customer has any list of this type with a NULL general price list, whatever
	 * its dates.
	 */
	public boolean existsCustomerSpecificPriceListPerCustomerForType(long customerID, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select 1\n" + 
					"  from PRICELISTPERCUSTOMER PRPC\n" + 
					" where PRPC.PRICETYPE = ?\n" + 
					"   and PRPC.CUSTOMER_ID = ?\n" +
					"\t\tand PRPC.GENERALPRICELIST_ID is null";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setInt(index++, priceType);
			stmt.setLong(index, customerID);
			
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the priority of the customer's list of this type without a general price list that
	 * is in force on currentDate, with both bounds inclusive. Returns 0 when none is found, and
	 * the first row wins when there are several.
	 */
	public int getPriorityForActiveCustomerSpecificList(long customerID, int priceType, Date currentDate) throws ServerArchipelException {
		int customerSpecificPriority = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sql = "select PLC.PRIORITY   from PRICELISTPERCUSTOMER PLC  where PLC.CUSTOMER_ID = ?    and PLC.PRICETYPE = ?    and PLC.GENERALPRICELIST_ID is null    and PLC.DATEACTIVE <=  ?    and PLC.DATEINACTIVE >= ? ";
			
			stmt = con.prepareStatement(sql);
			
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index, currentDate);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				customerSpecificPriority = rs.getInt(1);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return customerSpecificPriority;
	}
	
	/**
	 * Returns the price index code of the customer's list of this type without a general price
	 * list. Returns an empty string when no such row exists or a failure is handled, and null when
	 * the row exists but its code is NULL.
	 */
	public String getPriceIndexCodeForCustomerAndPriceType(long customerId, int priceType) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select PLC.PRICEINDEXCODE \n"
					+ "  from PRICELISTPERCUSTOMER PLC \n" 
					+ " where PLC.CUSTOMER_ID = ? \n" 
					+ "   and PLC.GENERALPRICELIST_ID is null \n" 
					+ "   and PLC.PRICETYPE = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerId);
			stmt.setInt(idx, priceType);
			rs = stmt.executeQuery();
			if (!rs.next())
				return "";
			return rs.getString(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
	}
	
	/**
	 * Sets the inactive date to yesterday for the customer's lists that are inactive only after
	 * today and whose general price list code equals the code of a contract other than contractID
	 * whose contract customer link ended before today. Returns the number of rows updated, or 0
	 * when a failure is handled.
	 */
	public int updateInactiveDateOldPriceListPerCustomer(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpdate = null;
		String sqlStatement = "update PRICELISTPERCUSTOMER                     set DATEINACTIVE = ?                   where PRICELISTPERCUSTOMER_ID in (                               select prlpc.PRICELISTPERCUSTOMER_ID                                 from PRICELISTPERCUSTOMER prlpc                                 join GENERALPRICELIST gpl on gpl.GENERALPRICELIST_ID = prlpc.GENERALPRICELIST_ID                                 join CONTRACTCUSTOMER cc on cc.CUSTOMER_LINK_ID = prlpc.CUSTOMER_ID                                 join CONTRACT co on co.CONTRACT_ID = cc.CONTRACT_ID                                where prlpc.CUSTOMER_ID = ?                                  and co.CODE = gpl.CODE                                  and cc.ENDDATE < ?                                  and prlpc.DATEINACTIVE > ?                                  and co.CONTRACT_ID != ?)";

		try {
			stmtUpdate = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// Binds, in order: yesterday as the new inactive date, the customer, today twice for
			// the two date comparisons, and the contract to exclude.
			stmtUpdate.setDate(idx++, ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), -1));
			stmtUpdate.setLong(idx++, customerID);
			stmtUpdate.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmtUpdate.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmtUpdate.setLong(idx, contractID);
			
			return stmtUpdate.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtUpdate);
		}
		return 0;
	}
	
	/**
	 * Returns every priority the customer uses for this price type, ascending and with duplicates.
	 * The list is empty when there are none or when a failure is handled.
	 */
	public List<Integer> getListOfPrioritesAscending(long custID, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> usedPriorities = new ArrayList<Integer>();

		try {
			String sqlStatement = "select PRLPC.PRIORITY\r\n" + 
					"  from PRICELISTPERCUSTOMER PRLPC\r\n" + 
					" where PRLPC.CUSTOMER_ID = ?\r\n" + 
					"   and PRLPC.PRICETYPE = ?\r\n" + 
					" order by PRLPC.PRIORITY asc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			stmt.setInt(2, priceType);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				usedPriorities.add(rs.getInt(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return usedPriorities;
	}
	
	/**
	 * Returns the customer's list of this price type without a general price list (NULL or 0),
	 * with ID, customer, type, priority and dates, or null when none exists. Dates are not
	 * checked, so with several such lists the first row returned wins.
	 */
	public PriceListPerCustomer getCustomerSpecificPriceList(long customerID, int priceType) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select PLP.PRICELISTPERCUSTOMER_ID,\r\n" + 
					"       PLP.CUSTOMER_ID,\r\n" + 
					"       PLP.PRICETYPE,\r\n" + 
					"       PLP.PRIORITY,\r\n" + 
					"       PLP.DATEACTIVE,\r\n" + 
					"       PLP.DATEINACTIVE\r\n" + 
					"  from PRICELISTPERCUSTOMER PLP\r\n" + 
					" where PLP.CUSTOMER_ID = ?\r\n" + 
					"   and PLP.PRICETYPE = ?\r\n" + 
					"   and NVL(PLP.GENERALPRICELIST_ID, 0) = 0\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setInt(2, priceType);
			
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
				
			PriceListPerCustomer priceListPerCustomer = new PriceListPerCustomer(rs.getLong(1));
			priceListPerCustomer.setCustomer(new Customer(rs.getLong(2)));
			priceListPerCustomer.setPriceType(rs.getShort(3));
			priceListPerCustomer.setPriority(rs.getShort(4));
			priceListPerCustomer.setDateActive(rs.getDate(5));
			priceListPerCustomer.setDateInactive(rs.getDate(6));
			return priceListPerCustomer;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Moves the active date from oldStartDate to newStartDate for the lists of the contract
	 * customer's linked customer, but only for rows whose active date equals oldStartDate exactly.
	 * The join through CONTRACTPRICELIST only requires that the contract have a contract price
	 * list.
	 */
	public void updatePriceListsPerCustomersStartDate(ContractCustomer contractCustomer, Date newStartDate, Date oldStartDate) 
			throws  ServerArchipelException {
				Connection con = Transaction.getConnection();
				PreparedStatement stmt = null;
				String sqlStatement = null;
				try {
					sqlStatement = "update PRICELISTPERCUSTOMER PLCU\r\n" + 
							"   set PLCU.DATEACTIVE = ?, \r\n" + 
							"       PLCU.SYSTEMUSER_ID = ?, \r\n" + 
							"       PLCU.TIMESTAMP = ?\r\n" + 
							"   where PLCU.PRICELISTPERCUSTOMER_ID in (\r\n" + 
							"       select PLC.PRICELISTPERCUSTOMER_ID\r\n" + 
							"       from PRICELISTPERCUSTOMER PLC\r\n" + 
							"       inner join CONTRACTCUSTOMER CC\r\n" + 
							"           on PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n" + 
							"       inner join CONTRACTPRICELIST CPL\r\n" + 
							"           on CC.CONTRACT_ID = CPL.CONTRACT_ID\r\n" + 
							"       where CC.CONTRACTCUSTOMER_ID = ?\r\n" + 
							"       and PLC.DATEACTIVE = ?)\r\n";
					stmt = con.prepareStatement(sqlStatement);
					int index = 1;
					stmt.setDate(index++, newStartDate); 
					stmt.setLong(index++, getSession().getSysUserProfile().getID());
					stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
					stmt.setLong(index++, contractCustomer.getID());
					stmt.setDate(index++, oldStartDate);
					stmt.executeUpdate();
				} catch (SQLException e) {
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(stmt);
				}
			}
	
	/**
	 * Collects the products that appear in the general wash, sales, rent or replacement prices of
	 * the contract's price lists and for which the customer already has customer prices of the
	 * same kind; budget protection prices are added when that module is present. Each entry is the
	 * price type label followed directly by the product code, for example Wash followed by the
	 * code. UNION removes duplicate pairs across the parts.
	 */
	public List<String> getDuplicateProductList(Customer customer, Contract contract) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> productCodeList = new ArrayList<String>();
		boolean hasBudgetProtection = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
		try {
			String sqlStatement = "   select distinct 'Wash' as PRICETYPE, CODE\n" + 
					"     from GENERALWASHPRICE GWP\n" + 
					"     join CONTRACTPRICELIST CPL on GWP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\tand CPL.CONTRACT_ID = ?\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\tand exists\n" + 
					" \t\t\t(select CUSTOMERWASHPRICE_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\tfrom CUSTOMERWASHPRICE CWP\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\tjoin PRODUCTLISTPERCUSTOMER PLPC on CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\twhere GWP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\tand PLPC.CUSTOMER_ID = ?)\n" + 
					"join PRODUCT P on GWP.PRODUCT_ID = P.PRODUCT_ID\n" + 
					"union\n" + 
					"\tselect distinct 'Sales' as PRICETYPE, CODE\n" + 
					"\t\t\tfrom GENERALSALESPRICE GSP\n" + 
					"\t\t\tjoin CONTRACTPRICELIST CPL on GSP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand CPL.CONTRACT_ID = ?\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand exists\n" + 
					"\t\t\t\t(select CUSTOMERSALESPRICE_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\tfrom CUSTOMERSALESPRICE CSP\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\tjoin PRODUCTLISTPERCUSTOMER PLPC on CSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand CSP.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\twhere GSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\tand PLPC.CUSTOMER_ID = ?)\n" + 
					"\tjoin PRODUCT P on GSP.PRODUCT_ID = P.PRODUCT_ID\n" + 
					"\t\tunion\n" + 
					"\t\t\tselect distinct 'Rent' as\tPRICETYPE, CODE\n" + 
					"  \t\t\tfrom GENERALRENTPRICE GRP\n" + 
					"\t\tjoin CONTRACTPRICELIST CPL on GRP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID\n" + 
					"                            \t\t\tand CPL.CONTRACT_ID = ?\n" + 
					"                            \t\t\tand exists\n" + 
					" \t\t\t\t\t(select CUSTOMERRENTPRICE_ID\n" + 
					"                            \tfrom CUSTOMERRENTPRICE CRP\n" + 
					"                            \tjoin PRODUCTLISTPERCUSTOMER PLPC on CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
					"                            where GRP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"                            and PLPC.CUSTOMER_ID = ?)\n" + 
					"\tjoin PRODUCT P on GRP.PRODUCT_ID = P.PRODUCT_ID\n" + 
					"\t\tunion\n" + 
					"\tselect distinct 'Replacement' as PRICETYPE, CODE\n" + 
					"  \t\t\tfrom GENERALREPLACEMENTPRICE GRPP\n" + 
					"  \t\t\tjoin CONTRACTPRICELIST CPL on GRPP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand CPL.CONTRACT_ID = ?\n" + 
					"                            \t\t\tand\texists\n" + 
					" \t\t\t\t\t\t(select CUSTOMERREPLACEMENTPRICE_ID\n" + 
					"                             from CUSTOMERREPLACEMENTPRICE CRPP\n" + 
					"                            \tjoin PRODUCTLISTPERCUSTOMER PLPC on CRPP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"                                                            \tand CRPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" + 
					"                             \t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand CRPP.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" + 
					"                            where GRPP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"                            \tand PLPC.CUSTOMER_ID = ?)\n" + 
					"  \t\t join PRODUCT P on GRPP.PRODUCT_ID = P.PRODUCT_ID\n";
		
		// The budget protection part adds two more placeholders, which are bound only under the
		// same module check.
		if (hasBudgetProtection) {
			sqlStatement = sqlStatement.concat(
				   "\tunion\n" + 
					"\tselect distinct 'Budget Protection' as PRICETYPE, CODE\n" + 
					"\t\tfrom GENERALBGPROTECTIONPRICE GSP\n" + 
					"\t\tjoin CONTRACTPRICELIST CPL on GSP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand CPL.CONTRACT_ID = ?\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand exists\n" + 
					"\t (select CUSTOMERBGPROTECTIONPRICE_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t from CUSTOMERBGPROTECTIONPRICE CSP\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t join PRODUCTLISTPERCUSTOMER PLPC on CSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere GSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand PLPC.CUSTOMER_ID = ?)\n" + 
					"\t\tjoin PRODUCT P on GSP.PRODUCT_ID = P.PRODUCT_ID\n" );
		}
			
			// Each part takes the contract ID and then the customer ID, in the order of the parts.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contract.getID());
			stmt.setLong(index++, customer.getID());
			stmt.setLong(index++, contract.getID());
			stmt.setLong(index++, customer.getID());
			stmt.setLong(index++, contract.getID());
			stmt.setLong(index++, customer.getID());
			stmt.setLong(index++, contract.getID());
			stmt.setLong(index++, customer.getID());
			if (hasBudgetProtection) {
				stmt.setLong(index++, contract.getID());
				stmt.setLong(index, customer.getID());
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				String priceType = rs.getString(1);
				String productCode = rs.getString(2);
				productCodeList.add(priceType + productCode);
			}
			
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return productCodeList;
	}
	
	/**
	 * Returns the codes of general price lists used by the contract's contract price lists that
	 * ended before now, where the customer's list for the same general price list is inactive only
	 * after now. DISTINCT removes duplicate codes.
	 */
	public List<String> getDuplicateInactivePriceListsForContract(Customer customer, Contract contract) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> priceListCodeList = new ArrayList<String>();
		try {
			String sqlStatement = "select distinct CODE\n" + 
					"\t\t\tfrom GENERALPRICELIST GPL\n" + 
					"\t\t\tjoin PRICELISTPERCUSTOMER PLPC on GPL.GENERALPRICELIST_ID = PLPC.GENERALPRICELIST_ID\n" + 
					"\t\t\tjoin CONTRACTPRICELIST CPL on PLPC.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID\n" + 
					"\t\twhere CPL.ENDDATE < sysdate\n" + 
					"\t\t\tand PLPC.DATEINACTIVE > sysdate\n" + 
					" \t\tand CPL.CONTRACT_ID = ?\n" + 
					" \t\tand PLPC.CUSTOMER_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contract.getID());
			stmt.setLong(index, customer.getID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				String priceListCode = rs.getString(1);
				priceListCodeList.add(priceListCode);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return priceListCodeList;
	}
}
