/*
 * Reads and writes general discount lists in GENERALDISCOUNTLIST, together with their discount
 * lines held in one of three detail tables picked by price type: 1 wash, 2 rent, 5 weight. The
 * inherited CREATE, STORE, LOAD and REMOVE statements are bound by createOrStore and loadInfo.
 * Discount lines are written after each create or store, and loadDetails reads them back. The
 * ratification methods list pending discount lines as DTOPriceRatification rows, then either
 * confirm them by moving ratificationstartdate into startdate or delete them. All statements run
 * on the connection from Transaction.getConnection().
 */
package obvatia.dal.price;

import obvatia.bl.PersistentObject;
import obvatia.bl.price.GeneralDiscountList;
import obvatia.bl.price.GeneralRentDiscount;
import obvatia.bl.price.GeneralWashDiscount;
import obvatia.bl.price.GeneralWeightDiscount;
import obvatia.bl.price.PriceUpdates;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.price.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralDiscountList extends PersistenceDelegate<GeneralDiscountList> {

	//create statement members
			
	 {
		// The column order here fixes the bind order in createOrStore. On create the new id is
		// parameter 1 and the six data columns follow, seven values in all.
		CREATE	= "insert into GENERALDISCOUNTLIST (generaldiscountlist_id, pricetype, code, description, active, systemuser_id, timestamp) "
					+ "values (" + getParams(7) + ")"; 
				
		// The id sits in the where clause after the six set columns, so createOrStore binds it
		// last on store, as parameter 7.
		STORE	= "update GENERALDISCOUNTLIST set pricetype = ?, code = ?, description = ?, active = ?,  systemuser_id = ?, timestamp = ? "
					+ "where generaldiscountlist_id = ?"; 
		
		// The id is selected as column 1, but loadInfo starts reading at column 2 because the
		// caller already set the id on the object.
		LOAD	= "select generaldiscountlist_id, pricetype, code, description, active, systemuser_id, timestamp from GENERALDISCOUNTLIST " 
					+ "where generaldiscountlist_id = ? ";
		
		REMOVE	= "delete from GENERALDISCOUNTLIST where generaldiscountlist_id = ? ";
	}		

	/**
	 * Only price types 1, 2 and 5 have their lines written. For any other type the lines are not
	 * saved. All three branches make the same call; the type only decides whether a save happens.
	 */
	@Override
	public void actionsAfterStorePO(GeneralDiscountList obj) throws ServerArchipelException {
		GeneralDiscountList gdl = obj;
		switch (gdl.getPriceType()) {
		case 1:
			genericStoreAll(gdl.getID(), gdl.getDiscountLines());
			break;
		case 2:
			genericStoreAll(gdl.getID(), gdl.getDiscountLines());
			break;		
		case 5:
			genericStoreAll(gdl.getID(), gdl.getDiscountLines());
			break;		
		}
	}

	/**
	 * Runs after createOrStore has put the newly generated id on the object, so the lines are
	 * written under the new list id.
	 */
	@Override
	protected void actionsAfterCreatePO(GeneralDiscountList obj) throws ServerArchipelException {
		actionsAfterStorePO(obj);
		
	}
	
	/**
	 * Builds the select, adds a WHERE clause only when the criteria produce one, and orders by
	 * CODE. If an exception reaches the handler before the list is allocated and the handler
	 * returns, the result is null rather than an empty list.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT GENERALDISCOUNTLIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP FROM GENERALDISCOUNTLIST";
			String sqlWhere = getSQLWhere(sc);			
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" WHERE "+ sqlWhere);		
			}
			sqlStatement = sqlStatement.concat(" ORDER BY CODE ");

			stmt = con.prepareStatement(sqlStatement);
			// Values are bound only when a where clause was added; without one the statement has
			// no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);						
			}

			rs = stmt.executeQuery();
			long id;
			GeneralDiscountList generaldiscountlist;
			// getFetchSize is only a sizing hint for the initial capacity; the list still grows
			// with each row read.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next() ){
				id = rs.getLong(1);
				generaldiscountlist = new GeneralDiscountList(id);

				generaldiscountlist.setPriceType(rs.getShort(2));
				generaldiscountlist.setCode(rs.getString(3));
				generaldiscountlist.setDescription(rs.getString(4));
				// Active is stored as a 'Y'/'N' string. Any other value, null included, maps to
				// false.
				generaldiscountlist.setActive(("Y".equals(rs.getString(5))) ? true : false);
				generaldiscountlist.setSystemUserID(rs.getLong(6));
				generaldiscountlist.setTimestamp(rs.getTimestamp(7));

				al.add(generaldiscountlist);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt); 
		}
		return al;				
	}	

	/**
	 * Binds the id into the LOAD statement. When no row matches, it throws SQLException with
	 * vendor code 1403 instead of leaving the object unfilled.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, GeneralDiscountList po)
			throws Exception {

		ResultSet rs = null;
		try {		
			GeneralDiscountList generaldiscountlist = po;
			stmt.setLong(1, generaldiscountlist.getID());

			rs = stmt.executeQuery();
			if (!rs.next()) 
				throw new SQLException("", "", 1403);

			generaldiscountlist.setPriceType(rs.getShort(2));
			generaldiscountlist.setCode(rs.getString(3));
			generaldiscountlist.setDescription(rs.getString(4));
			generaldiscountlist.setActive(("Y".equals(rs.getString(5))) ? true : false);
			generaldiscountlist.setSystemUserID(rs.getLong(6));
			generaldiscountlist.setTimestamp(rs.getTimestamp(7));
		}
		finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Picks the detail class for the lines from the price type, so getPriceType must already be
	 * loaded. For types other than 1, 2 and 5 the discount lines are left unchanged.
	 */
	@Override
	public void loadDetails(GeneralDiscountList po)
			throws ServerArchipelException {
		GeneralDiscountList generaldiscountlist = po;
		switch (generaldiscountlist.getPriceType()) {
		case 1:
			generaldiscountlist.setDiscountLines(genericLoadAll(generaldiscountlist.getID(), GeneralWashDiscount.class) );	
			break;
		case 2:
			generaldiscountlist.setDiscountLines(genericLoadAll(generaldiscountlist.getID(), GeneralRentDiscount.class) );
			break;
		case 5:
			generaldiscountlist.setDiscountLines(genericLoadAll(generaldiscountlist.getID(), GeneralWeightDiscount.class) );
			break;
		}

	}

	/**
	 * Shared binder for the CREATE and STORE statements. index advances with each bind so the same
	 * code fills positions 2..7 on create and 1..6 on store. The timestamp is taken from the
	 * clock, not from the object. On store it returns 0, since id keeps its initial value.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception{

		long id = 0;
		int index = 1;		
		GeneralDiscountList generaldiscountlist = (GeneralDiscountList)po;


		if (createOperation) {
			// The new id is set on the object before executeUpdate, so actionsAfterCreatePO can
			// later write the lines under it.
			id = getTableNextID(Transaction.getConnection(), "GENERALDISCOUNTLIST");
			stmt.setLong(index++,id);
			po.setID(id);
		}
		stmt.setInt(index++, generaldiscountlist.getPriceType());
		stmt.setString(index++, generaldiscountlist.getCode());
		stmt.setString(index++, generaldiscountlist.getDescription());
		stmt.setString(index++, generaldiscountlist.isActive() ? "Y" : "N");
		stmt.setLong(index++,sysUserID);		
		stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation) //aggiungo id (part of where)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();
		// On create the row count is not checked. On store, zero rows means no list with this id
		// exists, reported with the same 1403 code that loadInfo uses.
		if (!createOperation && rows==0) { 
			throw new SQLException("", "", 1403);
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, GeneralDiscountList po,
					   long sysUserID) throws Exception {
		return createOrStore(stmt,po,sysUserID,true);	
	}

	@Override
	public void store(PreparedStatement stmt, GeneralDiscountList po,
					  long sysUserID) throws Exception {
		createOrStore(stmt,po,sysUserID,false);
	}

	/**
	 * Only the priceType and active properties map to columns; any other property throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {

		if (property.equals("priceType"))
			return "PRICETYPE";
		if (property.equals("active"))
			return "ACTIVE";
		throw new IllegalArgumentException("Wrong property : " + property);
	}	

	/**
	 * A positive priceType selects one sub-query. Zero or a negative value joins all three with
	 * UNION ALL. A generalPriceListID of zero or less means no list filter.
	 */
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		

		List<DTOPriceRatification> resultList = Collections.emptyList();		
		
		String sqlStatement = null;
		
		if (priceType > 0) {
			switch (priceType) {
			case 1:
				sqlStatement = getSQLStatementForWashPrice(generalPriceListID);
				break;
			case 2:
				sqlStatement = getSQLStatementForRentPrice(generalPriceListID);
				break;
			case 5:
				sqlStatement = getSQLStatementForWeightPrice(generalPriceListID);
				break;
			}
		} else {
			StringBuilder sb = new StringBuilder();
			// Each sub-query is wrapped in parentheses, and the \r\n line breaks end the leading
			// SQL line comment in the wash query before the select begins.
			sb.append("(").append(getSQLStatementForWashPrice(generalPriceListID)).append(")\r\n");
			sb.append("union all\r\n");
			sb.append("(").append(getSQLStatementForRentPrice(generalPriceListID)).append(")\r\n");
			sb.append("union all\r\n");
			sb.append("(").append(getSQLStatementForWeightPrice(generalPriceListID)).append(")\r\n");
			sqlStatement = sb.toString();
		}
		
		try {
				stmt = con.prepareStatement(sqlStatement);				
				int idx = 1;
				// The session language is bound into each description sub-select so descriptions
				// come back in the user's language.
				long languageID = getSession().getCurrentLanguage().getID();
				if (priceType > 0) {
					switch (priceType) {
					case 1:
						mapParametersForWashPrice(stmt, idx, generalPriceListID, languageID);
						break;
					case 2:
						mapParametersForRentPrice(stmt, idx, generalPriceListID, languageID);
						break;
					case 5:
						mapParametersForWeightPrice(stmt, idx, generalPriceListID, languageID);
						break;
					}
				} else {
					// In the union the binders must run in the same order as the sub-queries, each
					// starting at the index the previous one returned. With list id 7: wash uses
					// 1..6, rent 7..12, weight 13..16. With id 0: wash 1..5, rent 6..10, weight
					// 11..13.
					idx = mapParametersForWashPrice(stmt, idx, generalPriceListID, languageID);
					idx = mapParametersForRentPrice(stmt, idx, generalPriceListID, languageID);
					mapParametersForWeightPrice(stmt, idx, generalPriceListID, languageID);
				}
				
				rs = stmt.executeQuery();

				// The empty list from Collections.emptyList cannot be added to, so a fresh list
				// replaces it only after the query runs. A handled SQLException before this point
				// returns the empty list.
				resultList = new ArrayList();	
				
				while (rs.next() ) {
					// All three sub-queries return the same 17 columns in the same order. That is
					// needed for UNION ALL and lets one loop read every row whatever its price
					// type.
					idx = 1;
					DTOPriceRatification gp = new DTOPriceRatification();
					gp.setPriceListType(rs.getInt(idx++));
					gp.setID(rs.getLong(idx++));
					gp.setCustomerNumber(rs.getString(idx++));
					gp.setCustomerName(rs.getString(idx++));
					gp.setPrice(rs.getDouble(idx++));
					gp.setRatificationStartDate(rs.getDate(idx++));
					gp.setCreationUser(rs.getString(idx++));
					gp.setCreationTimestamp(rs.getTimestamp(idx++));
					gp.setSystemUser(rs.getString(idx++));
					gp.setTimestamp(rs.getTimestamp(idx++));

					//read the positions 11 to 17 for product, sizedef, fin.method, soil
					gp.setProductCode(rs.getString(idx++));
					gp.setProductDescription(rs.getString(idx++));
					gp.setSizeCode(rs.getString(idx++));
					gp.setSizeDescription(rs.getString(idx++));
					gp.setFinishingMethodCode(rs.getString(idx++));
					gp.setFinishingMethodDescription(rs.getString(idx++));
					// Wash and rent rows select '' for soil, so soil is false for them. Only
					// weight rows can give true, from gwgd.soil.
					gp.setSoil(("Y".equals(rs.getString(idx++))) ? true : false);
					resultList.add(gp);							
				}

			} catch (SQLException sqlex) {
				ExceptionHandlerServer.handle(sqlex);
			} finally {
				DbUtils.close(rs, stmt);			
			} 				
		return resultList;
	}


	/**
	 * Returns only wash lines whose startdate equals the bound date. mapParametersForWashPrice
	 * binds ABSDateUtils.getABSMaxDate() there, and confirmRatification overwrites startdate, so
	 * confirmed lines stop being listed.
	 */
	private String getSQLStatementForWashPrice(long generalPriceListID) {
		//working on discounts
		return "--working on discounts\r\n"
				+ "select gdl.pricetype,\r\n" + 
				"       gwd.generalwashdiscount_id,\r\n" + //this is the id for storing the price in the right table
				"       gdl.code,\r\n" + 
				"       gdl.description,\r\n" + //column 4
				"       gwd.discount,\r\n" + 
				"       gwd.ratificationstartdate,\r\n" + 
				"       (select su.username\r\n" + 
				"          from systemuser su\r\n" + 
				"         where su.systemuser_id = gwd.creationuser_id),\r\n" + 
				"       gwd.creationtimestamp,\r\n" + 
				"       (select su.username\r\n" + 
				"          from systemuser su\r\n" + 
				"         where su.systemuser_id = gwd.systemuser_id),\r\n" +
				"       gwd.timestamp,\r\n" + 
				//product
				"       (select p.code from product p where p.product_id = gwd.product_id) p_code,\r\n" + 
				getCFsDescriptionSubSelect("gwd.product_id", "product") + ",\r\n" +
				"       (select sd.code\r\n" + 
				"          from sizedefinition sd\r\n" + 
				"         where sd.sizedefinition_id = gwd.sizedefinition_id) sd_code,\r\n" + 
				getCFsDescriptionSubSelect("gwd.sizedefinition_id", "sizedefinition") + ",\r\n" +
				"       (select fm.code\r\n" + 
				"          from finishingmethod fm\r\n" + 
				"         where fm.finishingmethod_id = gwd.finishingmethod_id) fm_code,\r\n" + 
				getCFsDescriptionSubSelect("gwd.finishingmethod_id", "finishingmethod") + ",\r\n" +
				"       '' soil\r\n" + 
				"  from generaldiscountlist gdl, generalwashdiscount gwd\r\n" + 
				" where gwd.generaldiscountlist_id = gdl.generaldiscountlist_id\r\n" + 
				"   and gdl.pricetype = ?\r\n" + 
				"   and gwd.startdate = ?\r\n" + 
				getSQLWhereForRatification(generalPriceListID);
	}

	/**
	 * Binds one languageID for each of the three description sub-selects, in the order they
	 * appear, then the price type 1, the startdate value and the optional list id. It returns the
	 * next free index.
	 */
	private int mapParametersForWashPrice(PreparedStatement stmt, int idx, long generalPriceListID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setInt(idx++, 1);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID);
		return idx;
	}

	/**
	 * Same column layout and filters as the wash query, reading from generalrentdiscount.
	 */
	private String getSQLStatementForRentPrice(long generalPriceListID) {
		//working on discounts
		return "select gdl.pricetype,\r\n" + 
				"       grd.generalrentdiscount_id,\r\n" + //this is the id for storing the price in the right table
				"       gdl.code,\r\n" + 
				"       gdl.description,\r\n" + 
				"       grd.discount,\r\n" + 
				"       grd.ratificationstartdate,\r\n" + 
				"       (select su.username\r\n" + 
				"          from systemuser su\r\n" + 
				"         where su.systemuser_id = grd.creationuser_id),\r\n" + 
				"       grd.creationtimestamp,\r\n" + 
				"       (select su.username\r\n" + 
				"          from systemuser su\r\n" + 
				"         where su.systemuser_id = grd.systemuser_id),\r\n" + 
				"       grd.timestamp,\r\n" + 
				//product
				"       (select p.code from product p where p.product_id = grd.product_id) p_code,\r\n" + 
				getCFsDescriptionSubSelect("grd.product_id", "product") + ",\r\n" + 
				"       (select sd.code\r\n" + 
				"          from sizedefinition sd\r\n" + 
				"         where sd.sizedefinition_id = grd.sizedefinition_id) sd_code,\r\n" + 
				getCFsDescriptionSubSelect("grd.sizedefinition_id", "sizedefinition") + ",\r\n" + 
				"       (select fm.code\r\n" + 
				"          from finishingmethod fm\r\n" + 
				"         where fm.finishingmethod_id = grd.finishingmethod_id) fm_code,\r\n" +
				getCFsDescriptionSubSelect("grd.finishingmethod_id", "finishingmethod") + ",\r\n" +
				"       '' soil\r\n" + 
				"  from generaldiscountlist gdl, generalrentdiscount grd\r\n" + 
				" where grd.generaldiscountlist_id = gdl.generaldiscountlist_id\r\n" + 
				"   and gdl.pricetype = ?\r\n" + 
				"   and grd.startdate = ?\r\n" + 
				getSQLWhereForRatification(generalPriceListID);
	}

	/**
	 * Same binding sequence as for wash, with price type 2.
	 */
	private int mapParametersForRentPrice(PreparedStatement stmt, int idx, long generalPriceListID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setLong(idx++, languageID);
		stmt.setInt(idx++, 2);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID);
		return idx;
	}
	
	/**
	 * Puts the weighing category code and description in the product columns and blanks the size
	 * and finishing columns, keeping the 17-column layout. Only one description sub-select is used
	 * here.
	 */
	private String getSQLStatementForWeightPrice(long generalPriceListID) {
		//working on discounts
		return "select gdl.pricetype,\r\n" + 
				"       gwgd.generalweightdiscount_id,\r\n" + //this is the id for storing the price in the right table
				"       gdl.code,\r\n" + 
				"       gdl.description,\r\n" + //column 4
				"       gwgd.discount,\r\n" + //column 5
				"       gwgd.ratificationstartdate,\r\n" + 
				"       (select su.username\r\n" + 
				"          from systemuser su\r\n" + 
				"         where su.systemuser_id = gwgd.creationuser_id),\r\n" + //column 7
				"       gwgd.creationtimestamp,\r\n" + //column 8 
				"       (select su.username\r\n" + 
				"          from systemuser su\r\n" + 
				"         where su.systemuser_id = gwgd.systemuser_id),\r\n" + //column 9 
				"       gwgd.timestamp,\r\n" + //column 10 
				//weighing category
				"       (select w.code\r\n" + 
				"          from weighingcategory w\r\n" + 
				"         where w.weighingcategory_id = gwgd.weighingcategory_id) w_code,\r\n" + //column 11
				getCFsDescriptionSubSelect("gwgd.weighingcategory_id", "weighingcategory") + ",\r\n" + //column 12
				"       '' sd_code,\r\n" + //column 13 
				"       '' sd_desc,\r\n" + //column 14 
				"       '' fm_code,\r\n" + //column 15
				"       '' fm_desc,\r\n" + //column 16 
				"       gwgd.soil\r\n" + //column 17
				"  from generaldiscountlist gdl, generalweightdiscount gwgd\r\n" + 
				" where gwgd.generaldiscountlist_id = gdl.generaldiscountlist_id\r\n" + 
				"   and gdl.pricetype = ?\r\n" + 
				"   and gwgd.startdate = ?\r\n" +
				getSQLWhereForRatification(generalPriceListID);
	}

	/**
	 * Binds only one languageID, matching the single description sub-select in the weight query,
	 * then price type 5, the startdate value and the optional list id.
	 */
	private int mapParametersForWeightPrice(PreparedStatement stmt, int idx, long generalPriceListID, long languageID) throws SQLException {
		stmt.setLong(idx++, languageID);
		stmt.setInt(idx++, 5);
		stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
		idx = mapParametersWhereForRatification(stmt, idx, generalPriceListID);
		return idx;
	}


	/**
	 * Must use the same id > 0 test as mapParametersWhereForRatification, or the placeholder count
	 * and the bound values would not match.
	 */
	private String getSQLWhereForRatification(long generalPriceListID) {
		String sqlWhere = "";
		if (generalPriceListID > 0) {
			sqlWhere = sqlWhere.concat("   and gdl.generaldiscountlist_id = ?\r\n");
		}
		return sqlWhere;
	}

	/**
	 * Binds the list id only when the filter clause was added and returns the unchanged index
	 * otherwise. With id 7 and idx 6 it binds position 6 and returns 7.
	 */
	private int mapParametersWhereForRatification(PreparedStatement stmt, int idx, long generalPriceListID) throws SQLException {
		if (generalPriceListID > 0) {
			stmt.setLong(idx++, generalPriceListID);
		}
		return idx;
	}

	/**
	 * For each DTO, the price list type chooses the detail table (1 WASH, 2 RENT, 5 WEIGHT) and
	 * the row is updated by its line id. startdate takes the stored ratificationstartdate, and the
	 * current user and time are recorded both as ratifier and as last modifier.
	 */
	public void confirmRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String tableName = "";
		try {
			for (DTOPriceRatification gp : prices) {

				switch (gp.getPriceListType()) {
				case 1:
					tableName = "WASH";
					break;
				case 2:
					tableName =  "RENT";
					break;
				case 5:
					tableName =  "WEIGHT";
					break;
				}
				
				String sqlStatement = "update general" + tableName + "discount gp \r\n"
						+ "   set gp.startdate             = gp.ratificationstartdate,\r\n"
						+ "       gp.ratificationuser_id   = ?,\r\n"
						+ "       gp.ratificationtimestamp = ?,\r\n"
						+ "       gp.systemuser_id         = ?,\r\n"
						+ "       gp.timestamp             = ? \r\n"
						+ " where gp.general" + tableName + "discount_id = ?\r\n";

				// A new statement is prepared for every DTO because the table name is part of the
				// SQL text. The one from the previous iteration is closed here, and the last one
				// in finally.
				DbUtils.close(stmt);

				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, getSysUserID());
				// LocalDateTime.now() is called separately for the ratification timestamp and the
				// modification timestamp, so the two values can differ slightly.
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx++, gp.getID());

				try {
					stmt.executeUpdate();
				} catch (SQLException e) {
					int sqlErrorCode = e.getErrorCode();
					switch (sqlErrorCode) {
					//these are the oracle error codes for overlapping time periods
					case 1:
					// For these codes the failing row is described by a localized message with its
					// price list type code and ratification start date, thrown as
					// ServerArchipelException with the SQLException as cause. Any other code is
					// rethrown to the outer handler.
					case -1:
						String msg = getResourceBundle("PriceRatification_Res").getString("msgOverlappingDiscounts") + " " +
								PriceUpdates.getPriceListTypeCode(gp.getPriceListType(), getSession().getLocale()) + ", " +
								getResourceBundle("PriceRatification_Res").getString("msgRatificationStartDate") + " " +
								String.valueOf(gp.getRatificationStartDate());
						throw new ServerArchipelException(msg, e);
					default:
						throw e;
					}
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * Deletes each discount line by id from the table chosen by its price list type, preparing a
	 * new statement per DTO as confirmRatification does. Any exception goes to
	 * ExceptionHandlerServer.
	 */
	public void deleteForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String tableName = "";
		try {
			for (DTOPriceRatification gp : prices) {

				switch (gp.getPriceListType()) {
				case 1:
					tableName = "WASH";
					break;
				case 2:
					tableName =  "RENT";
					break;
				case 5:
					tableName =  "WEIGHT";
					break;
				}
				
				String sqlStatement = "delete from general" + tableName + "discount gp \r\n"
						+ " where gp.general" + tableName + "discount_id = ?\r\n";

				DbUtils.close(stmt);

				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, gp.getID());

				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	
	
    /**
     * Loads the discount lists linked to a contract through contractdiscountlist, reading each
     * list's discount lines with loadDetails, one more query per list. An exception passed to the
     * handler leaves whatever lists were read so far.
     */
    public List<GeneralDiscountList> loadBothDiscountlists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
     	List<GeneralDiscountList> all = new ArrayList<GeneralDiscountList>();
		// Taken once as a date without time, so both bounds of the active check compare against
		// the same day.
		Date today = Date.valueOf(LocalDate.now());

    	try {
    		String sqlStatement = "  select cpl.generaldiscountlist_id, gpl.pricetype, gpl.code, gpl.description,          gpl.active, gpl.systemuser_id, gpl.timestamp          from contractdiscountlist cpl, GENERALDISCOUNTLIST gpl          where  cpl.contract_id = ? and           gpl.generaldiscountlist_id =  cpl.generaldiscountlist_id  ";
    		
    		// ActivePriceListCond is handled here and removed from the caller's SelectionCriteria
    		// before getSQLWhere runs. The caller's criteria object is changed as a side effect.
    		boolean filterOnActivePriceList = false;
    		//need to check if we need the filter for active pricelists
    		//the Active Condition is called internally
    		//hence we need to remove the condition from SelectionCriteria
    		SelectionCriteria.ConditionObject co = sc.getConditionForField("ActivePriceListCond");
    		if (co != null) {
    			// The condition's value is cast to Boolean, so any other value type fails with
    			// ClassCastException.
    			filterOnActivePriceList = (Boolean)co.getValue();
    			//remove the condition from SelectionCriteria
    			sc.removeCondition(co);
    		}
    		
    		//if we need to filter on active pricelists, add additional restrictions to the sql statement
    		if (filterOnActivePriceList) {
    			// A list counts as active when its flag is 'Y' and today lies between the contract
    			// link's startdate and enddate, both bounds included.
    			sqlStatement += "\n   and (gpl.active = 'Y' and  cpl.startdate <= ? and ? <= cpl.enddate ) ";

    		}

    		String sqlWhere = getSQLWhere(sc);
    		if (sqlWhere != null) {
    			// The base statement already has a WHERE clause, so the criteria are joined with
    			// AND.
    			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
    		}

    		stmt = con.prepareStatement(sqlStatement);

    		int idx = 1;

    		// Bind order follows the SQL text: contract id, then today twice when the active
    		// filter is on, then the criteria values starting at idx (2 or 4).
    		stmt.setLong(idx++, contractID); //contract id

    		if (filterOnActivePriceList) {
    			stmt.setDate(idx++, today);
    			stmt.setDate(idx++, today);
    		}
    		
    		if (sqlWhere != null)
    			doBindVariables(idx, stmt, sc);
    		
    		rs = stmt.executeQuery();
    		while (rs.next()) {

    			idx = 1;
    			GeneralDiscountList gpl = new GeneralDiscountList(rs.getLong(idx++));
    			gpl.setPriceType(rs.getShort(idx++));
    			gpl.setCode(rs.getString(idx++));
    			gpl.setDescription(rs.getString(idx++));
    			gpl.setActive(("Y".equals(rs.getString(idx++))) ? true : false);            
    			gpl.setSystemUserID(rs.getLong(idx++));
    			gpl.setTimestamp(rs.getTimestamp(idx++));
    			// Discount lines are loaded right after the header columns are read, because
    			// loadDetails needs the price type to pick the line class.
    			loadDetails(gpl);
    			all.add(gpl);
    		}

    	} catch (SQLException e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		DbUtils.close(rs, stmt);
    	} 
    	return all;
    }

}
