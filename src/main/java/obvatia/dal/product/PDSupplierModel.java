/*
 * Persists SupplierModel objects to the SUPPLIERMODEL table and queries them back through plain
 * JDBC, using the connection already open in the current Transaction. The constructor fills the
 * inherited SQL templates, and create, store and loadInfo bind or read parameters in exactly the
 * column order those templates list. The list queries build their SQL text at run time, then bind
 * values in the same order the placeholders were added. After a create or store, the linked
 * ordering and price terms are saved, and loadDetails reads them back together with the supplier
 * and its currency.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SelectionCriteria.ConditionObject;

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

/**
 * Registered as a Spring repository, so the persistence layer can look up one instance as the
 * delegate for SupplierModel.
 */
@Repository
public class PDSupplierModel extends PersistenceDelegate<SupplierModel> {

	
	public PDSupplierModel() {
		
		// This column order is shared by CREATE and LOAD, so loadInfo's read positions and
		// createOrStore's bind positions depend on it: the ID is first and TIMESTAMP is ninth.
		TABLE_FIELDS = 
			"SUPPLIERMODEL_ID, "    + //1
			"SUPPLIER_ID, "         + //2
			"CODE, "                + //3
			"DESCRIPTION, "         + //4			
			"REMARK, "              + //5			
			"DATEACTIVE, "          + //6
			"DATEINACTIVE, "        + //7
			"SYSTEMUSER_ID, "       + //8
			"TIMESTAMP "              //9
		;
		
		// getParams(9) supplies one value slot for each of the nine TABLE_FIELDS columns, which
		// createOrStore fills in order when createOperation is true.
		CREATE = "INSERT INTO SUPPLIERMODEL (" + TABLE_FIELDS + ") VALUES"
			+ " (" + getParams(9) + ")";
		;

		LOAD = "SELECT " + TABLE_FIELDS + " FROM SUPPLIERMODEL WHERE SUPPLIERMODEL_ID = ? ";
		
		// The ID comes last, in the WHERE clause, so createOrStore binds the eight SET values at
		// positions 1 to 8 and the ID at position 9.
		STORE = "UPDATE SUPPLIERMODEL SET SUPPLIER_ID = ?, CODE = ?, DESCRIPTION = ?, REMARK = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ "WHERE SUPPLIERMODEL_ID = ?";
		;

		REMOVE = "DELETE FROM SUPPLIERMODEL WHERE SUPPLIERMODEL_ID = ? ";

		// FOR UPDATE locks the selected row until the transaction ends, while the user and
		// timestamp of the last write are read.
		LOCK_AND_GET_UPD_INFO = 
			"SELECT SYSTEMUSER_ID, TIMESTAMP FROM SUPPLIERMODEL WHERE SUPPLIERMODEL_ID = ? FOR UPDATE ";
		;
				
		// Row numbers 4 and 5 match the cases for SYSTEMUSER_ID and TIMESTAMP in
		// getDBColumnNameByIndex, and the columns[4] and columns[5] checks in
		// dynamicGetCollection.
		additionalColumnsByRowNum = new Object[][] { 
			{ 4, "SM.SYSTEMUSER_ID"},
			{ 5, "SM.TIMESTAMP"},
		};
	}

	/*****************************************************************************/
	/*****************************************************************************/

	@Override
	public List<SupplierModel> getCollectionForSearchField(SelectionCriteria sc)
		throws ServerArchipelException {
		
		//get supplier models with supplier info, used for search field		
		return getCollection(sc);
	}
	
	/*****************************************************************************/
	/*****************************************************************************/

	@Override
	public List<SupplierModel> getCollection(SelectionCriteria sc)
		throws ServerArchipelException {

		//get the connection opened at middletier
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SupplierModel> al = null;

		try {
			// The join to SUPPLIER fills each model's supplier number and name in the same query,
			// so no extra query per row is needed.
			String sqlStatement = "SELECT " +
					"SM.SUPPLIERMODEL_ID, " +    //1
					"SM.SUPPLIER_ID, " +         //2
					"S.SUPPLIERNUMBER, " +       //3
					"S.NAME, " +                 //4				
					"SM.CODE, " +                //5
					"SM.DESCRIPTION, " +         //6				
					"SM.REMARK, " +             //7				
					"SM.DATEACTIVE, " +          //8
					"SM.DATEINACTIVE, " +        //9
					"SM.SYSTEMUSER_ID, " +       //10
					"SM.TIMESTAMP " +			   //11
				"FROM SUPPLIERMODEL SM, SUPPLIER S " +
				"WHERE SM.SUPPLIER_ID = S.SUPPLIER_ID ";

			// The criteria's WHERE text is appended with AND after the join condition, so the join
			// is always kept.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (sqlWhere != null) {
				// The criteria conditions are the only placeholders in this statement, so binding
				// starts at position 1.
				doBindVariables(index, stmt, sc);
			}
			
			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity of the list and does not limit how
			// many rows are read.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				SupplierModel supplierModel = new SupplierModel();

				// The reads below follow the SELECT list: supplier ID at 2, name at 4, timestamp
				// at 11.
				index = 1;
				supplierModel.setID(rs.getLong(index++));
				supplierModel.setSupplier(new Supplier(rs.getLong(index++)));
				supplierModel.getSupplier().setSupplierNumber(rs.getInt(index++));
				supplierModel.getSupplier().setName(rs.getString(index++));				
				supplierModel.setCode(rs.getString(index++));
				supplierModel.setDescription(rs.getString(index++));				
				supplierModel.setRemark(rs.getString(index++));				
				supplierModel.setDateActive(rs.getDate(index++));
				supplierModel.setDateInactive(rs.getDate(index++));
				supplierModel.setSystemUserID(rs.getLong(index++));
				supplierModel.setTimestamp(rs.getTimestamp(index++));
				
				al.add(supplierModel);
				
			}
			
		} catch (Exception e) {
			// If ExceptionHandlerServer.handle returns normally, the method still returns al,
			// which is null when the failure came before the query ran.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/*****************************************************************************/
	/*****************************************************************************/
	
	@SuppressWarnings("rawtypes")
	@Override
	public List dynamicGetCollection(SelectionCriteria sc)
		throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			
			// "1 = 1" lets every later filter be appended as " AND ..." without checking whether a
			// filter came before it.
			String sqlStatement = " FROM SUPPLIERMODEL SM" + 
				" WHERE 1 = 1";
			
			ConditionObject co = null;
			
			long supplierID = -1;
			
			// The special filters are taken out of the criteria one by one. Each value is kept in
			// a local and its condition is removed, so getSQLWhere and doBindVariables only handle
			// the remaining generic conditions. A value of -1 means no filter.
			co = sc.getConditionForField("SUPPLIER");
			if (sc != null && co != null) {
				supplierID = ((Long) co.getValue()).longValue();
				sc.removeCondition(co);
			}

			long smID = -1;
			
			co = sc.getConditionForField("SUPPLIERMODEL");
			if (sc != null && co != null) {
				smID = ((Long) co.getValue()).longValue();
				sc.removeCondition(co);
			}
			
			long aggSupplierProductID = -1;
			
			co = sc.getConditionForField("AGGSUPPLIERPRODUCT");
			if (sc != null && co != null) {
				aggSupplierProductID = ((Long) co.getValue()).longValue();
				sc.removeCondition(co);
			}
			
			long laundryProductID = -1;
			
			co = sc.getConditionForField("LAUNDRYPRODUCT");
			if (sc != null && co != null) {
				laundryProductID = ((Long) co.getValue()).longValue();
				sc.removeCondition(co);
			}			

			long laundryProductSizeID = -1;
			
			co = sc.getConditionForField("LAUNDRYPRODUCTSIZE");
			if (sc != null && co != null) {
				laundryProductSizeID = ((Long) co.getValue()).longValue();
				sc.removeCondition(co);
			}
			
			// onlyActive stays false when the condition is absent, so inactive models are returned
			// by default.
			boolean onlyActive = false;
			co = sc.getConditionForField("onlyactive");
			if (co != null) {
				onlyActive = ((Boolean) co.getValue()).booleanValue();
				sc.removeCondition(co);
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);	
			
			// Each special filter is added only for an ID greater than zero. The order in which
			// they are added must match the order of the setLong calls below.
			if (supplierID > 0)
				sqlStatement = sqlStatement.concat(" AND SM.SUPPLIER_ID = ? ");

			if (smID > 0)
				sqlStatement = sqlStatement.concat(" AND SM.SUPPLIERMODEL_ID = ? ");				
			
			if (aggSupplierProductID > 0)
				sqlStatement = sqlStatement.concat("AND EXISTS " +   //start filter for agg sup product
					  "(SELECT ASP.AGGSUPPLIERPRODUCT_ID " +
					     "FROM AGGSUPPLIERPRODUCT ASP " +
					    "WHERE ASP.AGGSUPPLIERPRODUCT_ID = ? "    +
					      "AND ASP.SUPPLIERMODEL_ID = SM.SUPPLIERMODEL_ID) ");					
			
			// The size filter sits inside the laundry product subquery, so a size ID on its own,
			// without a product ID, adds no condition. Example: product 12 with size 3 adds two
			// placeholders in the order product, size; product 12 alone adds one.
			if (laundryProductID > 0)
				sqlStatement = sqlStatement.concat("AND EXISTS " +   //start filter for laundry pr
					"(SELECT 1 " +
				      "FROM PRODSIZEAGGSUPPLPRODSIZE PSPASPS " +
				     "WHERE PSPASPS.PRODUCT_ID = ? " +
				    (laundryProductSizeID > 0 ?
					  "AND PSPASPS.SIZEDEFINITION_ID = ? " : "") +
				       "AND EXISTS " +
				            "(SELECT 1 " +
				               "FROM AGGSUPPLIERPRODUCTSIZE ASPS " +
				              "WHERE ASPS.AGGSUPPLIERPRODUCTSIZE_ID = " +
				                     "PSPASPS.AGGSUPPLIERPRODUCTSIZE_ID " +
				                "AND EXISTS " +
				                      "(SELECT 1 " +
				                         "FROM AGGSUPPLIERPRODUCT ASP " +
				                        "WHERE ASP.AGGSUPPLIERPRODUCT_ID = " +
				                              "ASPS.AGGSUPPLIERPRODUCT_ID " +
				                          "AND ASP.SUPPLIERMODEL_ID = " +
				                              "SM.SUPPLIERMODEL_ID))) ");	
			
			// Active means DATEACTIVE on or before now and DATEINACTIVE on or after now, so both
			// ends of the range are inclusive.
			if (onlyActive) {
				sqlStatement = sqlStatement.concat(" AND SM.DATEACTIVE <= ? AND " +
					"SM.DATEINACTIVE >= ?");
			}
			
			// Columns 4 and 5 (SYSTEMUSER_ID and TIMESTAMP) are optional. The result of
			// getVisibleColumns decides whether they are read from each row.
			int nrCols = 8;
			boolean[] columns = getVisibleColumns(sc, nrCols);
			getOrdereredColumns(sc, nrCols);
			getVisibleAdditionalColumns(sc);
			
			// These five columns are always selected and read first, in this order. Optional
			// columns follow them.
			String fixedColumns = "SM.SUPPLIERMODEL_ID, " +
				"SM.CODE, " +
				"SM.DESCRIPTION, " +
				"SM.DATEACTIVE, " +
				"SM.DATEINACTIVE ";
			
			// The FROM and WHERE text built above is handed to the helper together with the fixed
			// columns and the SM.SUPPLIERMODEL_ID key, and the helper returns the SQL that is
			// actually run.
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "SM.SUPPLIERMODEL_ID", this);
			
			stmt = con.prepareStatement(sqlToExecute);
			int index = 1;
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
			}
			
			// getNoConditions counts only the conditions left after the special filters were
			// removed. Example: two generic conditions fill positions 1 and 2, so the supplier ID
			// goes to position 3.
			index += sc.getNoConditions();
			
			if (supplierID > 0)
				stmt.setLong(index++, supplierID);
			
			if (smID > 0)
				stmt.setLong(index++, smID);			
			
			if (aggSupplierProductID > 0)
				stmt.setLong(index++, aggSupplierProductID);
			
			if (laundryProductID > 0)
				stmt.setLong(index++, laundryProductID);
			
			// the size filter is only part of the laundry product filter
			if (laundryProductID > 0 && laundryProductSizeID > 0)
				stmt.setLong(index++, laundryProductSizeID);
			
			if (onlyActive) {
				// Both placeholders take the current moment, so the model must be active at the
				// time of the query.
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			}
			// This is called after every filter value has been bound.
			doBindRowLoadVariables(stmt, sc);
			
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			// A count select returns a single-element list with the count. If no row comes back,
			// the loop below finds nothing and the list stays empty.
			if (isCountSelect(sc)) {
				if (rs.next()) {
					al.add(rs.getLong(1)); // return only the total count, no details
					return al;
				}
			}
			while (rs.next()) {
				SupplierModel supplierModel = new SupplierModel();

				index = 1;
				supplierModel.setID(rs.getLong(index++));				
				supplierModel.setCode(rs.getString(index++));
				supplierModel.setDescription(rs.getString(index++));
				supplierModel.setDateActive(rs.getDate(index++));
				supplierModel.setDateInactive(rs.getDate(index++));
				// index advances only when an optional column is present. If SYSTEMUSER_ID is
				// hidden, TIMESTAMP is read from position 6 instead of 7.
				if (columns[4]) // SYSTEMUSER_ID
					supplierModel.setSystemUserID(rs.getLong(index++));
				if (columns[5]) // TIMESTAMP
					supplierModel.setTimestamp(rs.getTimestamp(index++));
				
				// Runs one extra query per row to attach the supplier's ID, number and name. The
				// result is null when no supplier row matches.
				supplierModel.setSupplier(getSupplierInfo(supplierModel.getID()));
				
				al.add(supplierModel);

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/*****************************************************************************/
	/*****************************************************************************/
	
	@Override
	public String getDBColumnNameByIndex(int index) {
		
		String s;
		// Indexes 0 to 3 match the fixed columns after the ID, and 4 and 5 match the optional
		// columns. Any other index yields an empty string.
		switch (index) {
		case 0 : s = "SM.CODE"; break;
		case 1 : s = "SM.DESCRIPTION"; break;
		case 2 : s = "SM.DATEACTIVE"; break;
		case 3 : s = "SM.DATEINACTIVE"; break;
		case 4 : s = "SM.SYSTEMUSER_ID"; break;
		case 5 : s = "SM.TIMESTAMP"; break;
		default: s = ""; break;
		}
		
		return s;
	}
	
	/*****************************************************************************/
	/*****************************************************************************/
	
	@Override
	public String getDBColumnByProperty(String property) {
		
		// Maps a property name from the criteria to the qualified column used in SQL.
		// "filterForSupplier" shares the SUPPLIER column. An unknown name throws
		// IllegalArgumentException rather than returning null.
		if (property.equals("SUPPLIERMODEL")) {
			return "SM.SUPPLIERMODEL_ID";
		}
		if (property.equals("SUPPLIERMODELCODE")) {
			return "SM.CODE";
		}
		if (property.equals("SUPPLIERMODELDESCRIPTION")) {
			return "SM.DESCRIPTION";
		} 
		else if (property.equals("SUPPLIER") || "filterForSupplier".equals(property)) {
			return "SM.SUPPLIER_ID";
		}
		else if (property.equals("STARTDATE")) {
			return "SM.STARTDATE";
		}		
		else if (property.equals("REMARK")) {
			return "SM.REMARK";
		}
		else if (property.equals("DATEACTIVE")) {
			// The ASP and PSAS prefixes are the aliases that
			// getSupplierModelCollectionForPurchaseOrderLine uses for AGGSUPPLIERPRODUCT and
			// PRODSIZEAGGSUPPLPRODSIZE.
			return "ASP.DATEACTIVE";
		}
		else if (property.equals("DATEINACTIVE")) {
			return "ASP.DATEINACTIVE";
		}
		else if (property.equals("LAUNDRYPRODUCT")) {
			return "PSAS.PRODUCT_ID";
		}
		else if (property.equals("LAUNDRYPRODUCTSIZE")) {
			return "PSAS.SIZEDEFINITION_ID";
		}		
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/*****************************************************************************/
	/*****************************************************************************/
	
	@Override
	public void loadInfo(PreparedStatement stmt, SupplierModel obj)
		throws Exception {
		
		SupplierModel supplierModel = obj;
		ResultSet rs = null;

		try {
			//set primary key for select stmt
			stmt.setLong(1, supplierModel.getID());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				// The empty message and SQLState with vendor code 1403 signal a missing row to the
				// caller.
				throw new SQLException("", "", 1403); // ORA-01403 no data found
			}

			// Reading starts at column 2 because column 1 is the ID the object already holds.
			int index = 2;       				       // SUPPLIERMODEL_ID - 1
			supplierModel.setSupplier(new Supplier(rs.getLong(index++)));
			supplierModel.setCode(rs.getString(index++));
			supplierModel.setDescription(rs.getString(index++));
			supplierModel.setRemark(rs.getString(index++));
			supplierModel.setDateActive(rs.getDate(index++));
			supplierModel.setDateInactive(rs.getDate(index++));
			supplierModel.setSystemUserID(rs.getLong(index++));
			supplierModel.setTimestamp(rs.getTimestamp(index++));
		} finally {
			// Only the result set is closed here. The statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/*****************************************************************************/
	/*****************************************************************************/
	
	@Override
	public void loadDetails(SupplierModel obj) throws ServerArchipelException {
		
		// The order matters here. The supplier is loaded before its currency is read, then the two
		// term lists are queried with the model's ID as the SUPPLIERMODEL condition.
		SupplierModel supplierModel = obj;
		
		// load supplier info
		genericLoadInfo(supplierModel.getSupplier());

		// load currency info
		genericLoadInfo(supplierModel.getSupplier().getCurrency());
		
		//load supplier ordering terms
		SelectionCriteria scOT = new SelectionCriteria();
		// Each term query gets its own SelectionCriteria holding the same SUPPLIERMODEL condition.
		scOT.addCondition("SUPPLIERMODEL", 1,
			supplierModel.getID(), 9);		
		supplierModel.setAllSupplierOrderingTerms(
			genericGetAll(scOT, AggSupplierOrderingTerms.class));
		
		//load supplier pricing terms
		SelectionCriteria scPT = new SelectionCriteria();
		scPT.addCondition("SUPPLIERMODEL", 1,
			supplierModel.getID(), 9);		
		supplierModel.setAllSupplierPricingTerms(
			genericGetAll(scPT, AggSupplierPriceTerms.class));		
	}
	
	/*****************************************************************************/
	/*****************************************************************************/

	@Override
	public long create(PreparedStatement stmt, SupplierModel po, long sysUserID)
		throws Exception {

		// Returns the new ID generated in createOrStore.
		return createOrStore(stmt, po, sysUserID, true);
	}

	/*****************************************************************************/
	/*****************************************************************************/

	@Override
	public void store(PreparedStatement stmt, SupplierModel po, long sysUserID)
		throws Exception {

		// The ID returned by createOrStore (always 0 on a store) is discarded.
		createOrStore(stmt, po, sysUserID, false);
	}

	/*****************************************************************************/
	/*****************************************************************************/

	private long createOrStore(PreparedStatement stmt, PersistentObject po, 
		long sysUserID, boolean createOperation) throws Exception {
	
		// id stays 0 on a store, so only create returns a real ID.
		long id = 0;
		SupplierModel supplierModel = (SupplierModel) po;

		int index = 1;

		if (createOperation) { 
			
			// The new ID is bound at position 1 and also written back to the object, so later
			// steps such as actionsAfterCreatePO see it.
			id = getTableNextID(Transaction.getConnection(), "SUPPLIERMODEL");
			stmt.setLong(index++, id);
			po.setID(id);
		}

		// Positions continue from the index above. They start at 2 for CREATE (after the ID) and
		// at 1 for STORE, which matches the two templates.
		stmt.setLong(index++, supplierModel.getSupplier().getID());
		stmt.setString(index++, supplierModel.getCode());
		stmt.setString(index++, supplierModel.getDescription());
		stmt.setString(index++, supplierModel.getRemark());
		stmt.setDate(index++, supplierModel.getDateActive());
		stmt.setDate(index++, supplierModel.getDateInactive());
		// Every write stamps the acting user and the current time, whatever values the object
		// held.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();

		// An update that matches no row is reported as the same 1403 no-data error that loadInfo
		// uses, while an insert reports nothing.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403); // ORA-01403 NO DATA FOUND

		return id;
	}

	/*****************************************************************************/
	/*****************************************************************************/
	
	@Override
	protected void actionsAfterCreatePO(SupplierModel obj)
			throws ServerArchipelException {
		
		SupplierModel supplierModel = obj;
		
		// save supplier ordering terms
		List<AggSupplierOrderingTerms> supplierOrderingTerms = supplierModel.getAllSupplierOrderingTerms();
		// The term lists are saved only after the model row exists. Here -1 is passed as the first
		// argument, whereas actionsAfterStorePO passes the model's ID.
		genericStoreAll(-1, supplierOrderingTerms);
		
		// save supplier pricing terms
		List<AggSupplierPriceTerms> supplierPricingTerms = supplierModel.getAllSupplierPricingTerms();
		genericStoreAll(-1, supplierPricingTerms);
		
	}
	
	/*****************************************************************************/
	/*****************************************************************************/
	
	@Override
	protected void actionsAfterStorePO(SupplierModel obj)
			throws ServerArchipelException {
		
		SupplierModel supplierModel = obj;
		
		// save supplier ordering terms
		List<AggSupplierOrderingTerms> supplierOrderingTerms = supplierModel.getAllSupplierOrderingTerms();
		// The model's existing ID is passed to each save.
		genericStoreAll(supplierModel.getID(), supplierOrderingTerms);
		
		// save supplier pricing terms
		List<AggSupplierPriceTerms> supplierPricingTerms = supplierModel.getAllSupplierPricingTerms();
		genericStoreAll(supplierModel.getID(), supplierPricingTerms);
	}
	
	/*****************************************************************************/
	/*****************************************************************************/
	
	public Supplier getSupplierInfo(long supplierModelID) throws ServerArchipelException {

		// get the connection opened at middletier
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Supplier supplier = null;
		
		try {
			// The supplier is found through the model's SUPPLIER_ID, so only the model ID is
			// needed.
			String sqlStatement = 
				  " SELECT S.SUPPLIER_ID, S.SUPPLIERNUMBER, S.NAME \n"
				+ "  FROM SUPPLIER S, SUPPLIERMODEL SM \n"
				+ " WHERE S.SUPPLIER_ID = SM.SUPPLIER_ID \n"
				+ "   AND SM.SUPPLIERMODEL_ID = ? ";			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, supplierModelID);
			rs = stmt.executeQuery();
							
			// Only the first matching row is used. The method returns null when the model ID has
			// no row.
			if (rs.next()) {
				supplier = new Supplier(rs.getLong(1));
				supplier.setSupplierNumber(rs.getInt(2));
				supplier.setName(rs.getString(3));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return supplier;
	}
	
	/*****************************************************************************/
	/*****************************************************************************/
	
	public List<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(SelectionCriteria condition)
		throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The list is created before the try, so the method returns an empty list, never null,
		// when nothing matches.
		List<SupplierModel> result = new ArrayList<>();
		
		try {
			// The model is reached through supplier product, product size and product-size link
			// rows, so one model can match several times. DISTINCT returns it once. The supplier
			// filter is on AGGSUPPLIERPRODUCT, not on the model.
			String sqlStatement = 
				" SELECT DISTINCT SM.SUPPLIERMODEL_ID,\n" + //1
                "                 SM.SUPPLIER_ID,\n"      + //2
                "                 SM.CODE,\n"             + //3
                "                 SM.DESCRIPTION,\n"      + //4
                "                 SM.REMARK,\n"           + //5
                "                 SM.DATEACTIVE,\n"       + //6
                "                 SM.DATEINACTIVE,\n"     + //7
                "                 SM.SYSTEMUSER_ID,\n"    + //8
                "                 SM.TIMESTAMP\n"         + //9
                "  FROM SUPPLIERMODEL            SM,\n"   +
                "       AGGSUPPLIERPRODUCT       ASP,\n"  +
                "       AGGSUPPLIERPRODUCTSIZE   ASPS,\n" +
                "       PRODSIZEAGGSUPPLPRODSIZE PSAS\n"  +
                " WHERE SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID\n" +
                "   AND ASP.SUPPLIER_ID = ?\n"                        + 
                "   AND ASP.DATEACTIVE <= ?\n"                        +
                "   AND ASP.DATEINACTIVE > ?\n"                       +
                "   AND ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID\n"          +
                "   AND ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSAS.AGGSUPPLIERPRODUCTSIZE_ID\n" +
                "   AND PSAS.PRODUCT_ID = ?\n"                                             +
                "   AND PSAS.SIZEDEFINITION_ID = ? ";
				
			ConditionObject co = null;
			
			long supplierID = -1;
			
			// The three filters are taken out of the criteria, and any other conditions in it are
			// ignored. A missing filter keeps -1 and is still bound.
			co = condition.getConditionForField("SUPPLIER");
			if (condition != null && co != null) {
				supplierID = ((Long) co.getValue()).longValue();
				condition.removeCondition(co);
			}

			long productID = -1;
			
			co = condition.getConditionForField("LAUNDRYPRODUCT");
			if (condition != null && co != null) {
				productID = ((Long) co.getValue()).longValue();
				condition.removeCondition(co);
			}			
			
			long sizeID = -1;
			
			co = condition.getConditionForField("LAUNDRYPRODUCTSIZE");
			if (condition != null && co != null) {
				sizeID = ((Long) co.getValue()).longValue();
				condition.removeCondition(co);
			}			
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, supplierID);
			// Today's date fills both date placeholders. A product line matches when DATEACTIVE is
			// on or before today and DATEINACTIVE is strictly after today, so a line whose
			// inactive date is today is excluded.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// Columns are read in SELECT order, 1 to 9.
				SupplierModel supplierModel = new SupplierModel(rs.getLong(index++));
				supplierModel.setSupplier(new Supplier(rs.getLong(index++)));
				supplierModel.setCode(rs.getString(index++));
				supplierModel.setDescription(rs.getString(index++));
				supplierModel.setRemark(rs.getString(index++));
				supplierModel.setDateActive(rs.getDate(index++));
				supplierModel.setDateInactive(rs.getDate(index++));
				supplierModel.setSystemUserID(rs.getLong(index++));
				supplierModel.setTimestamp(rs.getTimestamp(index++));
				
				result.add(supplierModel);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	/*****************************************************************************/
	/*****************************************************************************/	
	
	public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// UNION merges the checks at product level and at product-size level, so a single row
			// from either part is enough. Both parts take the model ID and the level value as
			// their two placeholders.
			String sqlStatement = 
			 " SELECT 1\n" +
				" FROM AGGSUPPLIERPRODUCT AGSP\n" +
					" WHERE AGSP.SUPPLIERMODEL_ID = ?\n" + 
					" AND AGSP.ORDERTERMSLEVEL = ?\n" +
					" UNION\n" +
					" SELECT 1\n" +
					" FROM AGGSUPPLIERPRODUCTSIZE AGSPS, AGGSUPPLIERPRODUCT AGSP\n" + 
					" WHERE AGSPS.AGGSUPPLIERPRODUCT_ID = AGSP.AGGSUPPLIERPRODUCT_ID\n" +
					" AND AGSP.SUPPLIERMODEL_ID = ?\n" +
					" AND AGSPS.ORDERTERMSLEVEL = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, supplierModelID);
			// The same level value 1 is bound for both parts of the UNION.
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, supplierModelID);
			stmt.setInt(idx++, 1);

			rs = stmt.executeQuery();
			
			// Only whether a row exists matters. The finally block still closes the result set and
			// statement after either return.
			if (!rs.next()) {
				return false;
			} else  {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only when ExceptionHandlerServer.handle returns normally after a
		// failure.
		return false;
	}
	
	
	/*****************************************************************************/
	/*****************************************************************************/	
	
	public boolean hasPriceTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Works like hasOrderingTermsLinkedToSupplierProducts but checks PRICETERMSLEVEL at
			// product level and at product-size level.
			String sqlStatement = 
			 " SELECT 1  \n" +
		    " FROM AGGSUPPLIERPRODUCT AGSP  \n" +
			 " WHERE AGSP.SUPPLIERMODEL_ID = ?  \n" + 
			 " AND AGSP.PRICETERMSLEVEL = ?  \n" +
			 " UNION  \n" +
			 " SELECT 1  \n" +
			 " FROM AGGSUPPLIERPRODUCTSIZE AGSPS, AGGSUPPLIERPRODUCT AGSP  \n" + 
			 " WHERE AGSPS.AGGSUPPLIERPRODUCT_ID = AGSP.AGGSUPPLIERPRODUCT_ID  \n" +
			 " AND AGSP.SUPPLIERMODEL_ID = ?  \n" +
			 " AND AGSPS.PRICETERMSLEVEL = ? ";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, supplierModelID);
			// The level placeholders take 1, as in the ordering-terms check.
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, supplierModelID);
			stmt.setInt(idx++, 1);

			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			} else  {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only when the exception handler returns without throwing.
		return false;
	}
}
