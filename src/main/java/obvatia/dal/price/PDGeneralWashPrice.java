/*
 * Reads and writes rows of the GENERALWASHPRICE table, each a price for one product, size
 * definition, finishing method and price type within a general price list, with a start date plus
 * ratification and audit columns. Single rows go through the insert, update and delete statements
 * handed to the PDPOChild base class and through LOAD; the store, create and load hooks bind or
 * read parameters in the exact column order of those statements. List queries build
 * GeneralWashPrice objects from shared SQL text, either as full domain objects or as lighter
 * DTO-backed ones. Helper queries return the distinct products, sizes, finishing methods and price
 * types used in a list. Every query runs on the connection held by Transaction and closes only its
 * own statement and result set, and most methods pass SQL failures to ExceptionHandlerServer
 * instead of throwing them directly.
 */
package obvatia.dal.price;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GeneralWashPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.price.DTOGenericPriceList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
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
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository. Apart from the statement texts set in the constructor it
 * keeps no state of its own, and it reads the current language and user from the session on each
 * call.
 */
@Repository
public class PDGeneralWashPrice extends PDPOChild<GeneralWashPrice> {

	/**
	 * The insert lists 13 columns, and the update sets 12 columns plus the ID in its where clause,
	 * so binders must follow exactly these orders: create and buildPriceForInsert bind the ID
	 * first, while store binds it last. The creation user and creation timestamp columns are read
	 * by LOAD but never written here.
	 */
	public PDGeneralWashPrice() {
		super("insert into GENERALWASHPRICE (generalwashprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id, price "
				+ ",startdate, PRICETYPE, systemuser_id, timestamp, ratificationstartdate, ratificationuser_id, ratificationtimestamp) values (" + getParams(13) + ")",

				"update GENERALWASHPRICE set generalpricelist_id = ?, product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?, "
						+ "\tprice = ?, startdate = ?, PRICETYPE = ?, systemuser_id = ?, timestamp = ?, ratificationstartdate = ?, ratificationuser_id = ?, ratificationtimestamp = ? "
						+ "  where generalwashprice_id = ? ",

				"delete from GENERALWASHPRICE where generalwashprice_id = ?");

		// LOAD returns 15 columns. load skips the first one, the ID it already bound, and reads
		// the rest by position starting at column 2.
		LOAD = "select generalwashprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id, price "
				+ "\t, startdate, PRICETYPE, systemuser_id, timestamp, ratificationstartdate, ratificationuser_id, ratificationtimestamp, creationuser_id, creationtimestamp from GENERALWASHPRICE"
				+ " where generalwashprice_id = ? ";
	}

	/**
	 * The parent ID is taken from the price's own general price list, so that list must be set
	 * before an update.
	 */
	@Override
	public void store(PreparedStatement stmt, GeneralWashPrice obj, long sysUserID) throws Exception {
		store(stmt, obj.getGeneralPriceList().getID(), obj, sysUserID);
	}

	/**
	 * Binds the update's 13 parameters in statement order. systemuser_id and timestamp are stamped
	 * with the caller's user and the current server time, not with the values held by the price. A
	 * ratification user ID of 0 is written as SQL NULL; load reads it back through getLong, which
	 * yields 0 for NULL, so 0 and NULL stand for the same state.
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, GeneralWashPrice obj, long sysUserID) throws SQLException {

		GeneralWashPrice gwp = obj;

		int idx = 1;

		stmt.setLong(idx++, parentID);
		stmt.setLong(idx++, gwp.getProduct().getID());
		stmt.setLong(idx++, gwp.getSizeDefinition().getID());
		stmt.setLong(idx++, gwp.getFinishingMethod().getID());
		stmt.setDouble(idx++, gwp.getPrice());
		stmt.setDate(idx++, gwp.getStartDate());
		stmt.setInt(idx++, gwp.getPriceType());

		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setDate(idx++, gwp.getRatificationStartDate());
		if (gwp.getRatificationUserID() != 0) {
			stmt.setLong(idx++, gwp.getRatificationUserID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setTimestamp(idx++, gwp.getRatificationTimestamp());

		// The ID fills the last placeholder, the where clause; idx is 13 here after twelve
		// increments.
		stmt.setLong(idx, obj.getID());
		int rows = stmt.executeUpdate();

		// No updated row means the ID is not in the table. This is reported as an SQLException
		// with vendor code 1403, the same code load uses for a missing row.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Fills the given price in place from its row. The price list, product, size definition and
	 * finishing method are replaced with new objects built from the stored IDs, and
	 * genericLoadInfo is then called on the last three.
	 */
	@Override
	public void load(GeneralWashPrice obj) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		long sysUserID = 0;
		ResultSet rs = null;
		int idx = 1;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			GeneralWashPrice gwp = obj;

			idx = 1;

			stmt.setLong(idx++, gwp.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Column 1 is the ID that is already known, so reading starts at column 2 and
				// follows the LOAD column order.
				idx = 2;
				gwp.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
				gwp.setProduct(new Product(rs.getLong(idx++)));
				gwp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				gwp.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				gwp.setPrice(rs.getDouble(idx++));
				gwp.setStartDate(rs.getDate(idx++));
				gwp.setPriceType(rs.getInt(idx++));

				gwp.setSystemUserID(rs.getLong(idx++));
				gwp.setTimestamp(rs.getTimestamp(idx++));
				gwp.setRatificationStartDate(rs.getDate(idx++));
				gwp.setRatificationUserID(rs.getLong(idx++));
				gwp.setRatificationTimestamp(rs.getTimestamp(idx++));
				gwp.setCreationUserID(rs.getLong(idx++));
				gwp.setCreationTimestamp(rs.getTimestamp(idx++));
				genericLoadInfo(gwp.getProduct());
				genericLoadInfo(gwp.getSizeDefinition());
				genericLoadInfo(gwp.getFinishingMethod());
			} else {
				// A missing row raises the same vendor code 1403 as store; the catch below hands
				// it to ExceptionHandlerServer like any other failure.
				throw new SQLException("", "", 1403);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Only the result set and statement are closed; the connection obtained from
			// Transaction stays open.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Inserts using the price list taken from the object, binding all 13 insert columns with a
	 * newly drawn ID first. The ID is written to the object before the statement runs, so if
	 * execute fails the object still carries an ID that has no row.
	 */
	@Override
	public long create(PreparedStatement stmt, GeneralWashPrice obj, long sysUserID) throws Exception {

		GeneralWashPrice gwp = obj;

		int idx;
		long id = 0;

		id = getTableNextID(Transaction.getConnection(), "GENERALWASHPRICE");
		idx = 1;

		stmt.setLong(idx++, id);
		obj.setID(id);
		stmt.setLong(idx++, gwp.getGeneralPriceList().getID());
		stmt.setLong(idx++, gwp.getProduct().getID());
		stmt.setLong(idx++, gwp.getSizeDefinition().getID());
		stmt.setLong(idx++, gwp.getFinishingMethod().getID());
		stmt.setDouble(idx++, gwp.getPrice());
		stmt.setDate(idx++, gwp.getStartDate());
		stmt.setInt(idx++, gwp.getPriceType());

		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setDate(idx++, gwp.getRatificationStartDate());
		if (gwp.getRatificationUserID() != 0) {
			stmt.setLong(idx++, gwp.getRatificationUserID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The last placeholder uses idx without incrementing it, since idx is already 13 after the
		// twelve earlier binds.
		stmt.setTimestamp(idx, gwp.getRatificationTimestamp());

		stmt.execute();

		return id;
	}

	/**
	 * Same insert as the other create, but the caller supplies the parent price list ID.
	 * buildPriceForInsert binds it, and this method only executes.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, GeneralWashPrice obj, long sysUserID) throws SQLException {
		long id = buildPriceForInsert(stmt, parentID, obj, sysUserID);
		stmt.execute();
		return id;
	}

	/**
	 * Binds a new price to the insert statement, assigning it the next table ID.
	 * 
	 * @return the ID given to the price
	 */
	private long buildPriceForInsert(PreparedStatement stmt, long parentID, GeneralWashPrice obj, long sysUserID) throws SQLException {
		int idx;
		long id = 0;
		try {
			// A failure to draw the next ID is rethrown as an SQLException carrying a localized
			// message, so SQLException stays the method's only checked exception.
			id = getTableNextID(Transaction.getConnection(), "GENERALWASHPRICE");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		GeneralWashPrice gwp = obj;
		idx = 1;
		// The ID is bound first because the insert column list starts with generalwashprice_id. It
		// is also set on the object, so callers see it even when execution is deferred to a batch.
		stmt.setLong(idx++, id);
		obj.setID(id);
		stmt.setLong(idx++, parentID);
		stmt.setLong(idx++, gwp.getProduct().getID());
		stmt.setLong(idx++, gwp.getSizeDefinition().getID());
		stmt.setLong(idx++, gwp.getFinishingMethod().getID());
		stmt.setDouble(idx++, gwp.getPrice());
		stmt.setDate(idx++, gwp.getStartDate());
		stmt.setInt(idx++, gwp.getPriceType());

		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setDate(idx++, gwp.getRatificationStartDate());
		if (gwp.getRatificationUserID() != 0) {
			stmt.setLong(idx++, gwp.getRatificationUserID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// Nothing is executed here. This lets insertNewWashPrices add each bound row to a batch,
		// while create executes it immediately.
		stmt.setTimestamp(idx, gwp.getRatificationTimestamp());
		return id;
	}

	@Override
	public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {
		return null;
	}

	/**
	 * Returns the shared list query of 22 columns; getInfoCollection and
	 * getInfoCollectionMemoryImprove read them in this order. The order is: price and list IDs;
	 * ID, code and description for product, size and finishing method; start date, price and price
	 * type; the audit and ratification columns; and a final flag. Callers bind the current
	 * language ID to parameters 1 to 3, the placeholders of the three description sub-selects, and
	 * the general price list ID to parameter 4. The text ends with that bind and a trailing space,
	 * so further conditions and the order clause can be appended.
	 */
	private static String getSQLInfoCollection() {
		// The CASE yields 1 when the row's start date equals the latest start date not after the
		// database SYSDATE, among rows with the same price list, product, size, finishing method
		// and price type; otherwise it yields 0. For example, with start dates 30 days ago, 5 days
		// ago and 10 days ahead, only the row from 5 days ago gets 1. Two rows sharing that date
		// would both get 1.
		return "SELECT A.GENERALWASHPRICE_ID, A.GENERALPRICELIST_ID,  A.PRODUCT_ID,PRODUCT.CODE, " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ",  A.SIZEDEFINITION_ID,SIZEDEFINITION.CODE, "
				+ getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", A.FINISHINGMETHOD_ID,FINISHINGMETHOD.CODE, "
				+ getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
				+ ", A.STARTDATE, A.PRICE, A.PRICETYPE, A.SYSTEMUSER_ID, A.TIMESTAMP,  A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, \n"
				+ "A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP, CASE A.STARTDATE \n" + "                          WHEN  (SELECT MAX(GPS.STARTDATE)\n" + "                                FROM GENERALWASHPRICE GPS\n"
				+ "                                WHERE GPS.STARTDATE <= SYSDATE\n" + "                                AND GPS.PRODUCT_ID = PRODUCT.PRODUCT_ID\n"
				+ "                                AND GPS.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID\n" + "                                AND GPS.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID \n"
				+ "                                AND GPS.GENERALPRICELIST_ID =A.GENERALPRICELIST_ID\n" + "                                AND GPS.PRICETYPE = A.PRICETYPE \n"
				+ "                                ) \n" + "                           THEN 1\n" + "                           ELSE 0\n" + "                           END "
				+ "FROM GENERALWASHPRICE A ,PRODUCT, SIZEDEFINITION, FINISHINGMETHOD " + "WHERE A.PRODUCT_ID = PRODUCT.PRODUCT_ID " + "AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID "
				+ "AND A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " + "AND A.GENERALPRICELIST_ID = ? ";
	}

	/**
	 * Loads every price of one general price list with product, size and finishing method codes
	 * and current-language descriptions. Results are sorted by the three codes, newest start date
	 * first. When the criteria hold a memoryCheck condition, that condition is removed from the
	 * caller's criteria object and the DTO-based variant runs instead.
	 */
	public List<GeneralWashPrice> getInfoCollection(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException {

		if(sc != null){
			// The "memoryCheck" condition switches to the lighter DTO based loading
			SelectionCriteria.ConditionObject co = sc.getConditionForField("memoryCheck");
			if(co != null){
				sc.removeCondition(co);
				return getInfoCollectionMemoryImprove(generalPriceListID, sc);
			}
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GeneralWashPrice> al = null;
		long languageID = getSession().getCurrentLanguage().getID();

		try{

			String sqlStatement = getSQLInfoCollection();

			String sqlWhere = getSQLWhere(sc);

			// getSQLWhere may return null. In that case no extra condition is appended and no
			// further parameters are bound.
			if(sqlWhere != null){
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			//orderby
			String orderBy = "ORDER BY PRODUCT.CODE,SIZEDEFINITION.CODE,FINISHINGMETHOD.CODE ASC,A.STARTDATE DESC";
			// The order clause is appended without a leading space, so it relies on the text
			// before it ending in a space, as the base query does.
			sqlStatement = sqlStatement + orderBy;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, generalPriceListID);

			if(sqlWhere != null){
				// Criteria values start at parameter 5 because the first four are taken by the
				// three language IDs and the price list ID.
				doBindVariables(5, stmt, sc);
			}

			GeneralWashPrice gwp;

			rs = stmt.executeQuery();
			// The fetch size only serves as an initial capacity; the list still grows for any
			// number of rows.
			al = new ArrayList<>(rs.getFetchSize());

			int idx;
			while(rs.next()){
				idx = 1;
				gwp = new GeneralWashPrice(rs.getLong(idx++));
				gwp.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
				Product product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				// Each reference object gets a single description in the current session language,
				// because the query returns only that one description per object.
				DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				ArrayList descr = new ArrayList();
				descr.add(dob);
				product.setAllDescriptions(descr);
				gwp.setProduct(product);
				SizeDefinition size = new SizeDefinition(rs.getLong(idx++));
				size.setCode(rs.getString(idx++));
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				descr = new ArrayList();
				descr.add(dob);
				size.setAllDescriptions(descr);
				gwp.setSizeDefinition(size);
				FinishingMethod fin = new FinishingMethod(rs.getLong(idx++));
				fin.setCode(rs.getString(idx++));
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				descr = new ArrayList();
				descr.add(dob);
				fin.setAllDescriptions(descr);
				gwp.setFinishingMethod(fin);
				gwp.setStartDate(rs.getDate(idx++));
				gwp.setPrice(rs.getDouble(idx++));
				gwp.setPriceType(rs.getInt(idx++));

				gwp.setSystemUserID(rs.getLong(idx++));
				gwp.setTimestamp(rs.getTimestamp(idx++));
				gwp.setRatificationStartDate(rs.getDate(idx++));
				gwp.setRatificationUserID(rs.getLong(idx++));
				gwp.setRatificationTimestamp(rs.getTimestamp(idx++));
				gwp.setCreationUserID(rs.getLong(idx++));
				gwp.setCreationTimestamp(rs.getTimestamp(idx++));
				// Column 22, the CASE flag, marks the price currently in force for its
				// combination.
				gwp.setLastActiveDefinedPrice(rs.getInt(idx++) == 1 ? true : false);
				al.add(gwp);
			}
		}

		catch(SQLException e){
			// Only SQLException is handled here; other exceptions propagate to the caller.
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Same query as {@link #getInfoCollection(long, SelectionCriteria)}, but fills the prices with lighter DTOs.
	 * 
	 * @param generalPriceListID The general price list to load prices from
	 * @param sc Additional selection criteria
	 * @return List of general wash prices
	 * @throws ServerArchipelException
	 */
	protected List<GeneralWashPrice> getInfoCollectionMemoryImprove(long generalPriceListID, SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GeneralWashPrice> al = null;
		try{
			long languageID = getSession().getCurrentLanguage().getID();

			String sqlStatement = getSQLInfoCollection();

			String sqlWhere = getSQLWhere(sc);

			if(sqlWhere != null){
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			//orderby
			String orderBy = "ORDER BY PRODUCT.CODE,SIZEDEFINITION.CODE,FINISHINGMETHOD.CODE ASC,A.STARTDATE DESC";
			sqlStatement = sqlStatement + orderBy;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, generalPriceListID);
			if(sqlWhere != null){
				doBindVariables(5, stmt, sc);
			}

			GeneralWashPrice gwp;

			rs = stmt.executeQuery();

			al = new ArrayList<>();

			int idx;
			while(rs.next()){
				idx = 1;
				// This row is built with the two-argument constructor and the DTO setters. Each
				// reference becomes a DTOCodeDesc holding only its ID, code and one description.
				gwp = new GeneralWashPrice(rs.getLong(idx++), false);
				gwp.setDTOGeneralPriceList(new DTOGenericPriceList(rs.getLong(idx++)));
				// Java evaluates constructor arguments left to right, so the three idx++ reads
				// take the ID, code and description columns in that order.
				gwp.setProduct(new DTOCodeDesc(rs.getLong(idx++), rs.getString(idx++), new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++))));
				gwp.setSizeDefinition(new DTOCodeDesc(rs.getLong(idx++), rs.getString(idx++), new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++))));
				gwp.setFinishingMethod(new DTOCodeDesc(rs.getLong(idx++), rs.getString(idx++), new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++))));
				gwp.setStartDate(rs.getDate(idx++));
				gwp.setPrice(rs.getDouble(idx++));
				gwp.setPriceType(rs.getInt(idx++));

				gwp.setSystemUserID(rs.getLong(idx++));
				gwp.setTimestamp(rs.getTimestamp(idx++));
				gwp.setRatificationStartDate(rs.getDate(idx++));
				gwp.setRatificationUserID(rs.getLong(idx++));
				gwp.setRatificationTimestamp(rs.getTimestamp(idx++));
				gwp.setCreationUserID(rs.getLong(idx++));
				gwp.setCreationTimestamp(rs.getTimestamp(idx++));
				gwp.setLastActiveDefinedPrice(rs.getInt(idx++) == 1 ? true : false);
				al.add(gwp);
			}
		}
		catch(Exception e){
			// Every exception, not only SQLException, goes to the handler here.
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Delegates with no criteria, so all prices of the list are returned.
	 */
	@Override
	public List<GeneralWashPrice> loadAll(long customerID) throws ServerArchipelException {
		return loadAll(customerID, null);
	}

	/**
	 * The argument is passed to getInfoCollection as the general price list ID; it is not matched
	 * against any customer column.
	 */
	public List<GeneralWashPrice> loadAll(long customerID, SelectionCriteria sc) throws ServerArchipelException {
		return getInfoCollection(customerID, sc);
	}

	/**
	 * The parent of a wash price is its general price list, which must therefore be set on the
	 * object.
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		GeneralWashPrice gwp = (GeneralWashPrice) po;
		return gwp.getGeneralPriceList().getID();
	}

	/**
	 * Maps property names to column expressions over the list query's aliases A, PRODUCT,
	 * SIZEDEFINITION and FINISHINGMETHOD, so the results are valid only in a query with those
	 * aliases. Matching is exact and case sensitive, spaces included, and any unknown name throws
	 * IllegalArgumentException. property must not be null: the first test is null-safe, but the
	 * second calls property.equals.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if("Code" .equals(property)){
			return "PRODUCT.CODE";
		}else if(property.equals("productgroup_id")){
			// PRODUCTGROUP_ID is not selected by the list query, but it can still be used in
			// conditions because PRODUCT is joined there.
			return "PRODUCT.PRODUCTGROUP_ID";
		}else if("Size_Code" .equals(property)){
			return "SIZEDEFINITION.CODE";
		}else if("Finish_Method_Code" .equals(property)){
			return "FINISHINGMETHOD.CODE";
		}else if("Price" .equals(property)){
			return "A.PRICE";
		}else if("Start_Date" .equals(property)){
			return "A.STARTDATE";
		}else if(property.equals("ratificationstartdate")){
			return "A.RATIFICATIONSTARTDATE";
		}else if(property.equals("ratificationuser_id")){
			return "A.RATIFICATIONUSER_ID";
		}else if(property.equals("ratificationtimestamp")){
			return "A.RATIFICATIONTIMESTAMP";
		}else if(property.equals("creationuser_id")){
			return "A.CREATIONUSER_ID";
		}else if(property.equals("creationtimestamp")){
			return "A.CREATIONTIMESTAMP";
		}else if(property.equals("Code")){
			return "PRODUCT.CODE";
		}else if(property.equals("Description")){
			// Description resolves to a product description sub-select built with the current
			// language ID passed as text.
			return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
		}else if(property.equals("Size Code")){
			return "SIZEDEFINITION.CODE";
		}else if(property.equals("Finishing Method Code")){
			return "FINISHINGMETHOD.CODE";
		}else if(property.equals("Price")){
			return "A.PRICE";
		}else if(property.equals("Start Date")){
			return "A.STARTDATE";
		}else
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Retrieve a list of general wash prices, given a GeneralPriceList, a ProducListPerCustomer and a PriceType (standard or event).
	 * Size definition and/or Finishing method may be "ALL" (code = '*'), and in this case the price is the same.
	 * 
	 * @param priceList The general price list that contains the general prices
	 * @param plpc The product, size definition code and finishing method
	 * @param washPriceType The wash price type (standard or event)
	 * @return List of prices that match the input parameters
	 * @throws ServerArchipelException
	 */
	public List<GeneralWashPrice> getGeneralWashPriceList(PersistentObject priceList, ProductListPerCustomer plpc, int washPriceType) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GeneralWashPrice gwp;
		List<GeneralWashPrice> gwpList = new ArrayList<GeneralWashPrice>();
		
		try{
			//Prices of the exact size/finishing method or of the '*' ones
			String sqlStatement = "select GWP.GENERALWASHPRICE_ID,"
					+ "       GWP.PRICE,"
					+ "       GWP.STARTDATE "
					+ " from GENERALWASHPRICE GWP"
					+ " where GWP.GENERALPRICELIST_ID = ?"
					+ "   and GWP.PRICETYPE = ?"
					+ "   and GWP.PRODUCT_ID = ?"
					+ "   and (GWP.SIZEDEFINITION_ID = ? or"
					+ "       GWP.SIZEDEFINITION_ID ="
					+ "       (select SD.SIZEDEFINITION_ID"
					+ "           from SIZEDEFINITION SD"
					+ "          where SD.CODE = '*'))"
					+ "   and (GWP.FINISHINGMETHOD_ID = ? or"
					+ "       GWP.FINISHINGMETHOD_ID ="
					+ "       (select FM.FINISHINGMETHOD_ID"
					+ "           from FINISHINGMETHOD FM"
					+ "          where FM.CODE = '*'))";
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameters follow the text order: price list, price type, product, then the
			// requested size and finishing method IDs. For size S and finishing F, rows stored for
			// (S,F), ('*',F), (S,'*') and ('*','*') all match, while a row for another size does
			// not. The '*' look-ups use =, so each code table may hold at most one row with code
			// '*', or the scalar sub-select fails.
			stmt.setLong(1, priceList.getID());
			stmt.setInt(2, washPriceType);
			stmt.setLong(3, plpc.getProduct().getID());
			stmt.setLong(4, plpc.getSizeDefinition().getID());
			stmt.setLong(5, plpc.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			
			while(rs.next()){
				// Each match is labelled with the requested product, size and finishing method,
				// not with the '*' IDs actually stored. Only ID, price and start date are read;
				// price type and audit fields stay unset. No order is requested, so the list does
				// not tell exact matches from '*' matches or newer prices from older ones.
				gwp = new GeneralWashPrice(rs.getLong(1));
				gwp.setProduct(plpc.getProduct());
				gwp.setSizeDefinition(plpc.getSizeDefinition());
				gwp.setFinishingMethod(plpc.getFinishingMethod());
				gwp.setPrice(rs.getDouble(2));
				gwp.setStartDate(rs.getDate(3));
				// priceList must be a GeneralPriceList; any other type throws ClassCastException,
				// which the catch below hands to the handler.
				gwp.setGeneralPriceList((GeneralPriceList)priceList);
				
				gwpList.add(gwp);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return gwpList;
	}
	
	/**
	 * Delete from general wash prices all prices of a given product and size definition/finishing method combination, in the provided general price lists.
	 * 
	 * @param plpc Product and size definition/finishing method combination
	 * @param generalPriceList The general price lists involved in delete
	 * @throws ServerArchipelException
	 */
	public void removeAllGeneralWashPriceList(ProductListPerCustomer plpc, List<GeneralPriceList> generalPriceList) throws ServerArchipelException {

		// Returns without opening a statement when ABSCollectionsUtils reports the list as empty.
		if(ABSCollectionsUtils.isEmpty(generalPriceList)){
			return;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try{
			List<Long> ids = generalPriceList.stream().map(x -> x.getID()).collect(Collectors.toList());
			
			// The three bound parameters are product, size and finishing method; the price list
			// condition is appended from prepareConditionsForSqlInSplitted using all the list IDs.
			// Only exact ID matches are removed, so rows stored under the '*' size or finishing
			// method stay unless those are the IDs passed.
			String statement = "delete from GENERALWASHPRICE GWP\r\n" + 
					" where GWP.PRODUCT_ID = ?\r\n" + 
					"   and GWP.SIZEDEFINITION_ID = ?\r\n" + 
					"   and GWP.FINISHINGMETHOD_ID = ?\r\n" + 
					"   and " + prepareConditionsForSqlInSplitted("GENERALPRICELIST_ID", ids, ids.size());
			
			stmt = con.prepareStatement(statement);
			
			int index = 1;
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index, plpc.getFinishingMethod().getID());
			stmt.executeUpdate();
		}
		catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Check if a price with the same price list, product, size definition, finishing method, start date and price type already exists.
	 * 
	 * @param gwp The price to look for
	 * @return If such a price exists
	 * @throws ServerArchipelException
	 */
	public boolean priceAlreadyExists(GeneralWashPrice gwp) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "select 1"
				+ " from GENERALWASHPRICE"
				+ " where GENERALPRICELIST_ID = ?"
				+ " and PRODUCT_ID = ?"
				+ " and SIZEDEFINITION_ID = ?"
				+ " and FINISHINGMETHOD_ID = ?"
				+ " and STARTDATE = ?"
				+ " and PRICETYPE = ?";

		int idx = 1;

		try{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, gwp.getGeneralPriceList().getID());
			stmt.setLong(idx++, gwp.getProduct().getID());
			stmt.setLong(idx++, gwp.getSizeDefinition().getID());
			stmt.setLong(idx++, gwp.getFinishingMethod().getID());
			stmt.setDate(idx++, gwp.getStartDate());
			stmt.setInt(idx, gwp.getPriceType());
			rs = stmt.executeQuery();
			
			// Any matching row makes the result true. On an SQLException the handler runs and
			// false is returned, which looks the same as no match.
			return rs.next();
		}
		catch(SQLException e){
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Insert all provided prices in the database, all at once in a batch
	 * 
	 * @param washPriceList List of general wash prices
	 * @throws ServerArchipelException
	 */
	public void insertNewWashPrices(List<GeneralWashPrice> washPriceList) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try{			
			// One prepared insert is reused for all rows. Each loop pass draws a new ID, writes it
			// onto the price and queues the bound values, and a single executeBatch sends them
			// all.
			stmt = con.prepareStatement(CREATE);
			
			for(GeneralWashPrice washPrice : washPriceList) {
				// Each price's own general price list is used as its parent, and the session's
				// user profile as the writing user, so every price needs its list set.
				buildPriceForInsert(stmt, washPrice.getGeneralPriceList().getID(), washPrice, getSession().getSysUserProfile().getID());
				stmt.addBatch();
			}
			
			stmt.executeBatch();
		}
		catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Return the most active price (based on most recent start date) of a given general price list, for each product, size definition, finishing method and price type combination.
	 * 
	 * @param generalPriceListId The general price list to get active prices from
	 * @return List of general wash prices
	 * @throws ServerArchipelException
	 */
	public List<GeneralWashPrice> getGPLActivePricesForRevenueBands(long generalPriceListId) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GeneralWashPrice> washPriceList = new ArrayList<GeneralWashPrice>();
		GeneralWashPrice gwp;
		
		try {
			// After rows starting after today are dropped, rank() numbers each product, size,
			// finishing method and price type group by start date, newest first, so rank 1 is the
			// price in force today. For example, start dates 20 days ago and 3 days ago get ranks
			// 2 and 1, and a row starting 7 days ahead is excluded. Two rows sharing the newest
			// date both get rank 1 and are both returned.
			String sqlStatement = "with GWPRICE as\n" + 
					"      ( select GWP.GENERALWASHPRICE_ID,\n" + 
					"           GWP.PRODUCT_ID,\n" + 
					"           GWP.SIZEDEFINITION_ID,\n" + 
					"           GWP.FINISHINGMETHOD_ID,\n" + 
					"           GWP.PRICE,\n" + 
					"           rank() over (partition by\n" + 
					"           \tGWP.PRODUCT_ID,\n" + 
					"           \tGWP.SIZEDEFINITION_ID,\n" + 
					"           \tGWP.FINISHINGMETHOD_ID,\n" + 
					"           \tGWP.PRICETYPE order by GWP.STARTDATE desc) DATERANK,\n" + 
					"           GWP.PRICETYPE,\n" + 
					"           GWP.STARTDATE\n" + 
					"      from GENERALWASHPRICE GWP\n" + 
					"      where GWP.STARTDATE <= ?\n" + 
					"   and GWP.GENERALPRICELIST_ID = ?)\n" + 
					"      select G.GENERALWASHPRICE_ID,\n" + 
					"           G.PRODUCT_ID,\n" + 
					"           (select P.CODE from PRODUCT P where P.PRODUCT_ID = G.PRODUCT_ID),\n" + 
					"           G.SIZEDEFINITION_ID,\n" + 
					"           (select S.CODE from SIZEDEFINITION S where S.SIZEDEFINITION_ID = G.SIZEDEFINITION_ID),\n" + 
					"           G.FINISHINGMETHOD_ID,\n" + 
					"           (select F.CODE from FINISHINGMETHOD F where F.FINISHINGMETHOD_ID = G.FINISHINGMETHOD_ID),\n" + 
					"           G.PRICE,\n" + 
					"           G.PRICETYPE,\n" + 
					"           G.STARTDATE\n" + 
					"       from GWPRICE G where G.DATERANK = 1\n";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setFetchSize(100);
			int idx = 1;
			
			// Today comes from the JVM's local date, whereas the flag in getSQLInfoCollection
			// compares against the database SYSDATE.
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setLong(idx, generalPriceListId);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				idx = 1;
				
				// Codes come from scalar sub-selects; descriptions, audit and ratification fields
				// are not loaded.
				gwp = new GeneralWashPrice(rs.getLong(idx++));
				gwp.setGeneralPriceList(new GeneralPriceList(generalPriceListId));
				gwp.setProduct(new Product(rs.getLong(idx++)));
				gwp.getProduct().setCode(rs.getString(idx++));
				gwp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				gwp.getSizeDefinition().setCode(rs.getString(idx++));
				gwp.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				gwp.getFinishingMethod().setCode(rs.getString(idx++));
				gwp.setPrice(rs.getDouble(idx++));
				gwp.setPriceType(rs.getInt(idx++));
				gwp.setStartDate(rs.getDate(idx));
				
				washPriceList.add(gwp);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return washPriceList;
	}
	
	/**
	 * Get all product and their descriptions that exist in a given general price list.
	 * 
	 * @param generalPriceListID The general price list
	 * @return List of products
	 * @throws ServerArchipelException
	 */
	public List<Product> getProductsForGeneralPriceList(long generalPriceListID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> products = new ArrayList<Product>();
		Product product;
		
		try {
			
			// The CTE collects each product ID once, and the exists test keeps one output row per
			// product, ordered by code.
			String sqlStatement = "with PRODIDLIST as\n" + 
					" (select distinct GWP.PRODUCT_ID\n" + 
					"    from GENERALWASHPRICE GWP\n" + 
					"   where GWP.GENERALPRICELIST_ID = ?)\n" + 
					"select P.PRODUCT_ID,\n" + 
					"       P.CODE,\n" +
					getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + 
					"  from PRODUCT P\n" + 
					" where exists\n" + 
					" (select 1 from PRODIDLIST PP where PP.PRODUCT_ID = P.PRODUCT_ID)\n" + 
					" order by P.CODE";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// The price list ID fills the CTE's placeholder and the language ID fills the
			// description sub-select's, matching their order in the text.
			stmt.setLong(index++, generalPriceListID);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			
			while(rs.next()){
				index = 1;
				product = new Product(rs.getLong(index++));
				product.setCode(rs.getString(index++));
				
				List<DescriptionObject> descr = new ArrayList<DescriptionObject>();
				descr.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
				product.setAllDescriptions(descr);
				
				products.add(product);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return products;
	}
	
	/**
	 * Get all sizes and their descriptions that exist in a given general price list, for a given product.
	 * 
	 * @param generalPriceListID The general price list to search prices in
	 * @param productID The product to search for
	 * @return List of sizes for the given parameters
	 * @throws ServerArchipelException
	 */
	public List<SizeDefinition> getSizesForGeneralPriceList(long generalPriceListID, long productID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SizeDefinition> sizes = new ArrayList<SizeDefinition>();
		SizeDefinition size;
		
		try {
			// Same shape as the product query, narrowed to one product. There is no order clause,
			// so sizes come back in whatever order the database returns.
			String sqlStatement = "with SIZEIDLIST as\n" + 
					" (select distinct GWP.SIZEDEFINITION_ID\n" + 
					"    from GENERALWASHPRICE GWP\n" + 
					"   where GWP.GENERALPRICELIST_ID = ?\n" + 
					"     and GWP. PRODUCT_ID = ?)\n" + 
					"select S.SIZEDEFINITION_ID,\n" + 
					"       S.CODE,\n" +
					getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION") + 
					"  from SIZEDEFINITION S\n" + 
					" where exists\n" + 
					" (select 1 from SIZEIDLIST SL where SL.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID)";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, generalPriceListID);
			stmt.setLong(index++, productID);
			// The language ID is bound last because the description sub-select follows the CTE's
			// two placeholders.
			stmt.setLong(index, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				index = 1;
				
				size = new SizeDefinition(rs.getLong(index++));
				size.setCode(rs.getString(index++));
				
				List<DescriptionObject> descr = new ArrayList<DescriptionObject>();
				descr.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index)));
				size.setAllDescriptions(descr);
				
				sizes.add(size);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return sizes;
	}
	
	/**
	 * Get all finishing methods and their descriptions that exist in a given general price list, for a given product and size.
	 * 
	 * @param generalPriceListID The general price list to search prices in
	 * @param productID The product to search for
	 * @param sizeID The size {@link SizeDefinition} to search for
	 * @return List of finishing methods for the given parameters
	 * @throws ServerArchipelException
	 */
	public List<FinishingMethod> getFinishingMethodsForGeneralPriceList(long generalPriceListID, long productID, long sizeID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<FinishingMethod> finishingMethods = new ArrayList<FinishingMethod>();
		FinishingMethod finMethod;
		
		try {
			// Same shape as the size query, narrowed further to one size, again without an order
			// clause.
			String sqlStatement = "with FMIDLIST as\n" + 
					" (select distinct GWP.FINISHINGMETHOD_ID\n" + 
					"    from GENERALWASHPRICE GWP\n" + 
					"   where GWP.GENERALPRICELIST_ID = ?\n" + 
					"     and GWP.PRODUCT_ID = ?\n" + 
					"     and GWP.SIZEDEFINITION_ID = ?)\n" + 
					"select FM.FINISHINGMETHOD_ID,\n" + 
					"       FM.CODE,\n" +
					getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + 
					"  from FINISHINGMETHOD FM\n" + 
					" where exists\n" + 
					" (select 1 from FMIDLIST FML where FML.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID)";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, generalPriceListID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			// The language ID comes fourth, after the three CTE placeholders.
			stmt.setLong(index, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				index = 1;
				
				finMethod = new FinishingMethod(rs.getLong(index++));
				finMethod.setCode(rs.getString(index++));
				
				List<DescriptionObject> descr = new ArrayList<DescriptionObject>();
				descr.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index)));
				finMethod.setAllDescriptions(descr);
				
				finishingMethods.add(finMethod);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return finishingMethods;
	}
	
	/**
	 * Get all price types that exist in a given general price list, for a given product, size and finishing method.
	 * 
	 * @param generalPriceListID The general price list to search prices in
	 * @param productID The product to search for
	 * @param sizeID The size {@link SizeDefinition} to search for
	 * @param finishingMethodID The finishing method to search for
	 * @return List of price types for the given parameters
	 * @throws ServerArchipelException
	 */
	public List<Integer> getPriceTypesForGeneralPriceList(long generalPriceListID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> priceTypes = new ArrayList<Integer>();
		
		try {
			// Grouping by PRICETYPE returns each type once; no order is specified.
			String sqlStatement = "select GWP.PRICETYPE\n" + 
					"  from GENERALWASHPRICE GWP\n" + 
					" where GWP.GENERALPRICELIST_ID = ?\n" + 
					"   and GWP.PRODUCT_ID = ?\n" + 
					"   and GWP.SIZEDEFINITION_ID = ?\n" + 
					"   and GWP.FINISHINGMETHOD_ID = ?\n" + 
					" group by GWP.PRICETYPE";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, generalPriceListID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index, finishingMethodID);
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				index = 1;
				
				priceTypes.add(rs.getInt(index));
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return priceTypes;
	}
	
	/**
	 * Check if a certain general wash price belongs to a price list that has an active band.
	 * 
	 * @param priceID The general wash price to search for
	 * @return If a price belongs to an active band
	 * @throws ServerArchipelException
	 */
	public boolean isPriceBelongingToActiveBand(long priceID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Yields a row only when the price exists and its general price list has at least one
			// GENERALPRICELISTRPBAND row with ACTIVE = 'Y'. An unknown price ID therefore gives
			// false.
			String sqlStatement = "       select 1\n" + 
					"         from GENERALWASHPRICE GWP\n" + 
					"          where GWP.GENERALWASHPRICE_ID = ?\n" + 
					"          and exists\n" + 
					"        (select 1\n" + 
					"                 from GENERALPRICELISTRPBAND GRB\n" + 
					"                where GRB.GENERALPRICELIST_ID = GWP.GENERALPRICELIST_ID\n" + 
					"                  and GRB.ACTIVE = 'Y')\n";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, priceID);
			rs = stmt.executeQuery();
			return rs.next();
		}	
		catch(SQLException e){
			// An SQLException also ends in false after the handler runs, the same result as no
			// active band.
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Get all prices that have a start date on or after today
	 * 
	 * @param generalPriceListID The general price list to search prices in
	 * @return List of future general prices
	 * @throws ServerArchipelException
	 */
	public List<GeneralWashPrice> getPriceStartDateAfterToday(long generalPriceListID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GeneralWashPrice> washPriceList = new ArrayList<GeneralWashPrice>();
		GeneralWashPrice gwp;
		
		try {
			// Start dates equal to today count as well, since the comparison is >= against today's
			// local date.
			String sqlStatement = "      select G.PRODUCT_ID,\n" + 
					"             (select P.CODE from PRODUCT P where P.PRODUCT_ID = G.PRODUCT_ID),\n" + 
					"             G.SIZEDEFINITION_ID,\n" + 
					"             (select S.CODE from SIZEDEFINITION S where S.SIZEDEFINITION_ID = G.SIZEDEFINITION_ID),\n" + 
					"             G.FINISHINGMETHOD_ID,\n" + 
					"             (select F.CODE from FINISHINGMETHOD F where F.FINISHINGMETHOD_ID = G.FINISHINGMETHOD_ID),\n" + 
					"             G.PRICETYPE,\n" + 
					"             G.STARTDATE\n" + 
					"        from GENERALWASHPRICE G\n" + 
					"       where G.STARTDATE >= ?\n" + 
					"         and G.GENERALPRICELIST_ID = ?\n";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setFetchSize(100);
			int idx = 1;
			
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setLong(idx, generalPriceListID);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				idx = 1;
				
				// These objects have no ID and no price: the no-argument constructor is used, and
				// only the key columns, codes, price type and start date are read.
				gwp = new GeneralWashPrice();
				gwp.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
				gwp.setProduct(new Product(rs.getLong(idx++)));
				gwp.getProduct().setCode(rs.getString(idx++));
				gwp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				gwp.getSizeDefinition().setCode(rs.getString(idx++));
				gwp.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				gwp.getFinishingMethod().setCode(rs.getString(idx++));
				gwp.setPriceType(rs.getInt(idx++));
				gwp.setStartDate(rs.getDate(idx));
				
				washPriceList.add(gwp);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return washPriceList;
	}
}
