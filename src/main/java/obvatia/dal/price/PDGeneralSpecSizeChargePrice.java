/*
 * Reads and writes charge prices per product and size that belong to a general price list, stored
 * in GENERALSPECSIZECHARGEPRICE. List queries join product and size codes and session-language
 * descriptions, and mark each row that holds the latest start date not in the future for its
 * product and size. A "memoryCheck" condition in the selection criteria is removed and switches to
 * lighter DTO-based rows. Inserts and updates share one binder whose parameter order must follow
 * the SQL handed to the superclass, while dynamicGetCollection builds its column list from the
 * criteria and can return a single count.
 */
package obvatia.dal.price;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GeneralSpecSizeChargePrice;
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
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for price rows whose parent is a general price list; getParentID links each
 * row to that list.
 */
@Repository
public class PDGeneralSpecSizeChargePrice extends PDPOChild<GeneralSpecSizeChargePrice>{

	/**
	 * The SQL builders are static because a constructor may call only static methods inside its
	 * super(...) call, before the instance exists.
	 */
	public PDGeneralSpecSizeChargePrice() {
		super( getSQLInsert(  ), getSQLUpdate(  ), getSQLDelete(  ) );
	}



	/**
	 * The CTE keeps, per product and size, the latest start date that is not in the future, and
	 * the outer join marks the row with that date. Example: one product and size with start dates
	 * 10 and 3 days ago and one 5 days ahead; the CTE keeps the date 3 days ago, so only that row
	 * gets COLSEL 1 and the other two get 0 through NVL.
	 */
	private String getSQLInfoCollection() {
		// Bind order: price list (VIEW_MAXST), price list, product language, size language
		return "with VIEW_MAXST as\r\n" +
				" (select GSSCP.PRODUCT_ID,\r\n" +
				"         GSSCP.SIZEDEFINITION_ID,\r\n" +
				"         '1' COLSEL,\r\n" +
				"         max(GSSCP.STARTDATE) MAXSTARTDATE\r\n" +
				"    from GENERALSPECSIZECHARGEPRICE GSSCP\r\n" +
				"   where GSSCP.STARTDATE <= sysdate\r\n" +
				"     and GSSCP.GENERALPRICELIST_ID = ?\r\n" +
				"   group by GSSCP.PRODUCT_ID, GSSCP.SIZEDEFINITION_ID, '1')\r\n" +
				"select A.GENERALSPECSIZECHARGEPRICE_ID,\r\n" +
				"       A.GENERALPRICELIST_ID,\r\n" +
				"       A.PRODUCT_ID,\r\n" +
				"       PRODUCT.CODE,\r\n" +
				"       PRDESC.DESCRIPTION,\r\n" +
				"       A.SIZEDEFINITION_ID,\r\n" +
				"       SIZEDEFINITION.CODE,\r\n" +
				"       SDDESC.DESCRIPTION,\r\n" +
				"       A.STARTDATE,\r\n" +
				"       A.PRICE,\r\n" +
				"       A.SYSTEMUSER_ID,\r\n" +
				"       A.TIMESTAMP,\r\n" +
				"       NVL(VIEW1.COLSEL, 0)\r\n" +
				"  from GENERALSPECSIZECHARGEPRICE A\r\n" +
				"  left outer join VIEW_MAXST VIEW1\r\n" +
				"    on A.PRODUCT_ID = VIEW1.PRODUCT_ID\r\n" +
				"   and A.SIZEDEFINITION_ID = VIEW1.SIZEDEFINITION_ID\r\n" +
				"   and A.STARTDATE = VIEW1.MAXSTARTDATE, PRODUCT,\r\n" +
				" SIZEDEFINITION, PRODUCT_DESC PRDESC, SIZEDEFINITION_DESC SDDESC\r\n" +
				" where A.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
				"   and A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID\r\n" +
				"   and A.GENERALPRICELIST_ID = ?\r\n" +
				"   and PRDESC.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
				"   and PRDESC.LANGUAGE_ID = ?\r\n" +
				"   and SDDESC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID\r\n" +
				"   and SDDESC.LANGUAGE_ID = ?";
	}

	/**
	 * Returns every price row of one price list with product and size objects that carry code and
	 * description. Extra conditions from the criteria are ANDed onto the fixed query.
	 */
	@SuppressWarnings( "unchecked" )
	public List<GeneralSpecSizeChargePrice> getInfoCollection( long generalPriceListID,
			SelectionCriteria sc )
			throws ServerArchipelException {

		if ( sc != null ) {
			// The condition is a flag, not a filter: it is removed from the caller's criteria
			// before delegating, so getSQLWhere never turns it into SQL and the caller's object is
			// changed.
			SelectionCriteria.ConditionObject co = sc.getConditionForField( "memoryCheck" );
			if ( co != null ) {
				sc.removeCondition( co );
				return getInfoCollectionMemoryImprove( generalPriceListID, sc );
			}
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GeneralSpecSizeChargePrice> al = null;
		getSession().getCurrentLanguage().getID();

		try {
			String sqlStatement = getSQLInfoCollection();
			String sqlWhere = getSQLWhere( sc );

			// Conditions from the criteria are appended after the language filter. Their
			// placeholders therefore come after the four fixed ones, which is why binding below
			// starts at 5.
			if ( sqlWhere != null ) {
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
			}

			sqlStatement = sqlStatement + "ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE, A.STARTDATE DESC";
			stmt = con.prepareStatement( sqlStatement );

			// Both price-list placeholders get the same ID, so the CTE and the outer rows come
			// from the same list and the flag cannot match a row of another list.
			stmt.setLong( 1, generalPriceListID );
			stmt.setLong( 2, generalPriceListID );
			stmt.setLong( 3, getSession().getCurrentLanguage().getID() );
			stmt.setLong( 4, getSession().getCurrentLanguage().getID() );

			if ( sqlWhere != null )
				this.doBindVariables( 5, stmt, sc );
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; the list still grows to hold
			// every row.
			al = new ArrayList<GeneralSpecSizeChargePrice>( rs.getFetchSize() );

			while ( rs.next() ) {

				int idx = 1;
				// Column reads must follow the select list of getSQLInfoCollection exactly,
				// because idx only counts positions.
				GeneralSpecSizeChargePrice gwp = new GeneralSpecSizeChargePrice( rs.getLong( idx++ ) );
				gwp.setGeneralPriceList( new GeneralPriceList( rs.getLong( idx++ ) ) );

				Product product = new Product( rs.getLong( idx++ ) );
				product.setCode( rs.getString( idx++ ) );
				// Each object is given a list with a single description in the current session
				// language, since the query joins only that language.
				DescriptionObject dob = new DescriptionObject( 'U', getSession().getCurrentLanguage(), rs.getString(
						idx++ ) );
				ArrayList descr = new ArrayList();
				descr.add( dob );
				product.setAllDescriptions( descr );
				gwp.setProduct( product );
				SizeDefinition size = new SizeDefinition( rs.getLong( idx++ ) );
				size.setCode( rs.getString( idx++ ) );
				dob = new DescriptionObject( 'U', getSession().getCurrentLanguage(), rs.getString( idx++ ) );
				descr = new ArrayList();
				descr.add( dob );
				size.setAllDescriptions( descr );
				gwp.setSizeDefinition( size );
				gwp.setStartDate( rs.getDate( idx++ ) );
				gwp.setPrice( rs.getDouble( idx++ ) );
				gwp.setSystemUserID( rs.getLong( idx++ ) );
				gwp.setTimestamp( rs.getTimestamp( idx++ ) );
				// The last column is 1 only when the CTE matched this product, size and start
				// date, and 0 otherwise.
				gwp.setLastActiveDefinedPrice( rs.getInt( idx++ ) == 1 );
				al.add( gwp );
			}
		} catch ( SQLException e ) {
			// If the handler returns instead of throwing, the method goes on and returns al, which
			// is null when the failure came before the list was created.
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}

		return al;
	}

	/**
	 * Same query and binding as getInfoCollection, but each row holds DTOCodeDesc and
	 * DTOGenericPriceList values in place of full Product, SizeDefinition and GeneralPriceList
	 * objects. Any Exception, not only SQLException, is passed to the handler.
	 */
	@SuppressWarnings( "unchecked" )
	protected List<GeneralSpecSizeChargePrice> getInfoCollectionMemoryImprove( long generalPriceListID,
			SelectionCriteria sc )
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GeneralSpecSizeChargePrice> al = null;
		try {
			String sqlStatement = getSQLInfoCollection();
			String sqlWhere = getSQLWhere( sc );

			if ( sqlWhere != null ) {
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
			}

			sqlStatement = sqlStatement + "ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE, A.STARTDATE DESC";
			stmt = con.prepareStatement( sqlStatement );

			stmt.setLong( 1, generalPriceListID );
			stmt.setLong( 2, generalPriceListID );
			stmt.setLong( 3, getSession().getCurrentLanguage().getID() );
			stmt.setLong( 4, getSession().getCurrentLanguage().getID() );

			if ( sqlWhere != null )
				doBindVariables( 5, stmt, sc );
			rs = stmt.executeQuery();
			al = new ArrayList<GeneralSpecSizeChargePrice>();

			while ( rs.next() ) {

				int idx = 1;
				// Column order is the same as in getInfoCollection; only the objects built from
				// the columns differ.
				GeneralSpecSizeChargePrice gwp = new GeneralSpecSizeChargePrice( rs.getLong( idx++ ), false );
				gwp.setDTOGeneralPriceList( new DTOGenericPriceList( rs.getLong( idx++ ) ) );
				gwp.setProduct( new DTOCodeDesc( rs.getLong( idx++ ), rs.getString( idx++ ), new DescriptionObject( 'U',
						getSession().getCurrentLanguage(),
						rs.getString( idx++ ) ) ) );
				gwp.setSizeDefinition( new DTOCodeDesc( rs.getLong( idx++ ), rs.getString( idx++ ),
						new DescriptionObject( 'U',
								getSession()
										.getCurrentLanguage(),
								rs.getString( idx++ ) ) ) );
				gwp.setStartDate( rs.getDate( idx++ ) );
				gwp.setPrice( rs.getDouble( idx++ ) );
				gwp.setSystemUserID( rs.getLong( idx++ ) );
				gwp.setTimestamp( rs.getTimestamp( idx++ ) );
				gwp.setLastActiveDefinedPrice( rs.getInt( idx++ ) == 1 );
				if ( !al.add( gwp ) )
					break;
			}
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}

		return al;
	}

	@Override
	public List<GeneralSpecSizeChargePrice> loadAll( long customerID )
			throws ServerArchipelException {

		// Delegates with no criteria, so the full, non-DTO result of getInfoCollection is
		// returned.
		return loadAll( customerID, null );
	}

	public List<GeneralSpecSizeChargePrice> loadAll( long customerID,
			SelectionCriteria sc )
			throws ServerArchipelException {

		// The argument goes on as the price list ID, bound to both price-list placeholders.
		return getInfoCollection( customerID, sc );
	}

	/**
	 * Fills an object that already has its ID with its parent list, product code and description,
	 * size ID, start date, price, user and timestamp. The size gets only its ID, and the
	 * active-price flag is not set.
	 */
	@Override
	public void load( GeneralSpecSizeChargePrice generalSpecSizeChargePrice )
			throws ServerArchipelException {

		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = " select GSSCP.GENERALSPECSIZECHARGEPRICE_ID, " + "				 GSSCP.GENERALPRICELIST_ID, " + "				 GSSCP.PRODUCT_ID, "
					+ "				 P.CODE, "
					+ getCFsDescriptionSubSelect( "GSSCP.PRODUCT_ID", "PRODUCT" ) + ", "
					+ "				 GSSCP.SIZEDEFINITION_ID, " + "				 GSSCP.STARTDATE, "
					+ "				 GSSCP.PRICE, " + "				 GSSCP.SYSTEMUSER_ID, " + "				 GSSCP.TIMESTAMP  "
					+ "	from GENERALSPECSIZECHARGEPRICE GSSCP  " + "	join PRODUCT P on P.PRODUCT_ID = GSSCP.PRODUCT_ID " + "  where GSSCP.GENERALSPECSIZECHARGEPRICE_ID = ? ";

			stmt = con.prepareStatement( sqlStatement );
			// The description sub-select sits in the select list, ahead of the WHERE clause, so
			// its language placeholder is bound first and the row ID second.
			stmt.setLong( 1, getSession().getCurrentLanguage().getID() );
			stmt.setLong( 2, generalSpecSizeChargePrice.getID() );
			rs = stmt.executeQuery();

			// A missing row is reported with the same SQLException that createOrStore throws when
			// an update changes no row.
			if ( !rs.next() ) {
				throw new SQLException( "", "", 1403 );
			}

			// Starts at column 2 because column 1 is the ID the object already holds.
			index = 2;
			generalSpecSizeChargePrice.setGeneralPriceList( new GeneralPriceList( rs.getLong( index++ ) ) );
			generalSpecSizeChargePrice.setProduct( new Product( rs.getLong( index++ ) ) );
			generalSpecSizeChargePrice.getProduct().setCode( rs.getString( index++ ) );
			generalSpecSizeChargePrice.getProduct().addDescription( new DescriptionObject( 'X', getSession().getCurrentLanguage(), rs.getString( index++ ) ) );
			generalSpecSizeChargePrice.setSizeDefinition( new SizeDefinition( rs.getLong( index++ ) ) );
			generalSpecSizeChargePrice.setStartDate( rs.getDate( index++ ) );
			generalSpecSizeChargePrice.setPrice( rs.getDouble( index++ ) );
			generalSpecSizeChargePrice.setSystemUserID( rs.getLong( index++ ) );
			generalSpecSizeChargePrice.setTimestamp( rs.getTimestamp( index++ ) );
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}
	}

	/**
	 * Binds one row for insert or update and runs it. The statement must be prepared from
	 * getSQLInsert when createOperation is true and from getSQLUpdate otherwise, since positions
	 * follow those column lists. Returns the new ID on create and 0 on store.
	 */
	private long createOrStore( PreparedStatement stmt, long parentID,
			GeneralSpecSizeChargePrice generalSpecSizeChargePrice,
			long sysUserID, boolean createOperation )
			throws SQLException {

		long id = 0;
		int index = 1;

		if ( createOperation ) {
			try {
				// A failure to get the next ID is wrapped in an SQLException, the only checked
				// exception this method may throw.
				id = this.getTableNextID( "GENERALSPECSIZECHARGEPRICE" );
			} catch ( Exception ex ) {
				throw new SQLException( getResourceBundle( ).getString( "msgFail_to_get_nextID" ), ex );
			}

			generalSpecSizeChargePrice.setID( id );
			// Only the insert has the ID as its first column; for an update index stays at 1, so
			// the parent ID lands on the first SET placeholder.
			stmt.setLong( index++, generalSpecSizeChargePrice.getID() );
		}

		stmt.setLong( index++, parentID );
		stmt.setLong( index++, generalSpecSizeChargePrice.getProduct().getID() );
		stmt.setLong( index++, generalSpecSizeChargePrice.getSizeDefinition().getID() );
		stmt.setDate( index++, generalSpecSizeChargePrice.getStartDate() );
		stmt.setDouble( index++, generalSpecSizeChargePrice.getPrice() );
		stmt.setLong( index++, sysUserID );
		// The stored timestamp is always the current time, not the timestamp held by the object.
		stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
		// The update's WHERE placeholder is last. Example: an insert binds positions 1 to 8 with
		// the ID at 1, an update binds the seven SET values at 1 to 7 and the ID at 8.
		if ( !createOperation ) {
			// if the operation is Store
			stmt.setLong( index++, generalSpecSizeChargePrice.getID() );
		}

		int rows = stmt.executeUpdate();
		// Only updates are checked: zero changed rows means the ID no longer exists. An insert
		// result is not checked.
		if ( !createOperation && ( rows == 0 ) ) {
			throw new SQLException( "", "", 1403 );
		}

		return id;
	}

	@Override
	public long create( PreparedStatement stmt, long parentID,
			GeneralSpecSizeChargePrice generalspecsizechargeprice, long sysUserID )
			throws SQLException {

		return createOrStore( stmt, parentID, generalspecsizechargeprice,
				sysUserID, true );
	}

	@Override
	public void store( PreparedStatement stmt, long parentID,
			GeneralSpecSizeChargePrice generalspecsizechargeprice,
			long sysUserID )
			throws SQLException {

		createOrStore( stmt, parentID, generalspecsizechargeprice, sysUserID, false );
	}

	@Override
	public long getParentID( PersistentObject po ) {

		// The object must be a GeneralSpecSizeChargePrice with a price list set, or the cast or
		// the getID call fails.
		GeneralSpecSizeChargePrice generalSpecSizeChargePrice = (GeneralSpecSizeChargePrice) po;
		return generalSpecSizeChargePrice.getGeneralPriceList().getID();
	}

	/**
	 * Selects the raw columns of one price list, bound with the price list ID.
	 */
	private static String getSQLSelectAll() {
		return " select GENERALSPECSIZECHARGEPRICE_ID, "
				+ "GENERALPRICELIST_ID, "
				+ "PRODUCT_ID, "
				+ "SIZEDEFINITION_ID, "
				+ "STARTDATE, "
				+ "PRICE, "
				+ "SYSTEMUSER_ID, "
				+ "TIMESTAMP "
				+ " from GENERALSPECSIZECHARGEPRICE " + " where GENERALPRICELIST_ID = ? ";
	}

	/**
	 * getParams(8) must match the eight listed columns, which match the eight values bound in
	 * createOrStore on create.
	 */
	private static String getSQLInsert() {
		return " insert into GENERALSPECSIZECHARGEPRICE " + " (GENERALSPECSIZECHARGEPRICE_ID, "
				+ "GENERALPRICELIST_ID, "
				+ "PRODUCT_ID, "
				+ "SIZEDEFINITION_ID, "
				+ "STARTDATE, "
				+ "PRICE, "
				+ "SYSTEMUSER_ID, "
				+ "TIMESTAMP" + " ) " + " values ( " + getParams( 8 ) + " )";
	}

	/**
	 * The ID is in the WHERE clause, not the SET list, so an update never changes a row's ID.
	 */
	private static String getSQLUpdate() {
		return " update GENERALSPECSIZECHARGEPRICE  set " + " GENERALPRICELIST_ID = ?, "
				+ "PRODUCT_ID = ?, "
				+ "SIZEDEFINITION_ID = ?, "
				+ "STARTDATE = ?, " + "PRICE = ?, "
				+ "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? " + " where GENERALSPECSIZECHARGEPRICE_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from GENERALSPECSIZECHARGEPRICE" + " where GENERALSPECSIZECHARGEPRICE_ID = ? ";
	}

	/**
	 * Maps property names from selection criteria to SQL expressions that use the aliases A,
	 * PRODUCT and SIZEDEFINITION from the list and dynamic queries. Matching is case sensitive,
	 * and spaced and underscored spellings both work for size code and start date.
	 */
	@Override
	public String getDBColumnByProperty( String property ) {
		if ( property.equals( "GENERALPRICELIST_ID" ) ) {
			return "A.GENERALPRICELIST_ID";
		} else if ( property.equals( "Code" ) ) {
			return "PRODUCT.CODE";
		} else if ( property.equals( "Price" ) ) {
			return "A.PRICE";
		} else if ( property.equals( "productgroup_id" ) ) {
			return "PRODUCT.PRODUCTGROUP_ID";
		} else if ( "Description".equals( property ) ) {

			// This form writes the language ID into the sub-select as a literal, so a filter on
			// Description adds no placeholder for the language.
			return PersistenceDelegate.getCFsDescriptionSubSelect( "PRODUCT.PRODUCT_ID", "PRODUCT",
					String.valueOf( getSession().getCurrentLanguage().getID() ) );
		} else if ( "Size_Code".equals( property ) || "Size Code".equals( property ) ) {
			return "SIZEDEFINITION.CODE";
		} else if ( "Start_Date".equals( property ) || "Start Date".equals( property ) ) {
			return "A.STARTDATE";
		} else {

			// Any name not listed above throws, so every property a caller may filter on must be
			// mapped here.
			throw new IllegalArgumentException( "Wrong property : " + property );
		}
	}

	@Override
	public String getDBColumnNameByIndex( int index ) {
		String columnName = "";
		switch (index) {
		case 1:
			// The two description columns use the sub-select form with a language placeholder,
			// which dynamicGetCollection binds when the column is visible.
			columnName = getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT");
			break;

		case 3:
			columnName = getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION");
			break;

		case 4:
			columnName = "A.PRICE";
			break;
		case 6:
			columnName = "A.SYSTEMUSER_ID";
			break;
		case 7:
			columnName = "A.TIMESTAMP";
			break;
		default:
			break;
		}

		return columnName;
	}
	
	 @Override
	 @SuppressWarnings("unchecked")
	 public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 ArrayList al = new ArrayList();
		
		 try {
			 String sqlStatement = " from GENERALSPECSIZECHARGEPRICE A, PRODUCT, SIZEDEFINITION "
					 + " 	    where A.PRODUCT_ID = PRODUCT.PRODUCT_ID and"
					 + " 	    A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID";
			 // get rid of the memoryCheck CO
			 if (sc != null) {
				 SelectionCriteria.ConditionObject co = sc.getConditionForField("memoryCheck");
				 if(co != null)
					 sc.removeCondition(co);
			 }
			 String sqlWhere = getSQLWhere(sc);
			
			 if (sqlWhere != null) {
				 sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			 }
			
			 // Sorted by product code, size code, then start date with the newest first, as in the
			 // other list queries.
			 sqlStatement += " ORDER BY PRODUCT.CODE,SIZEDEFINITION.CODE ASC,A.STARTDATE DESC";

			 int nrCols =  15 ;
			 boolean[] columns = this.getVisibleColumns(sc, nrCols);

			 // last fixed column flags the currently active price (latest start date not in the future)
			 String fixedColumns = "A.GENERALSPECSIZECHARGEPRICE_ID, A.GENERALPRICELIST_ID, A.PRODUCT_ID, PRODUCT.CODE, A.SIZEDEFINITION_ID, SIZEDEFINITION.CODE as SIZECODE, " +
					 "A.STARTDATE," +
					 			"CASE  A.STARTDATE " +
			                          "WHEN " +
			                              " (SELECT MAX(GSSCP.STARTDATE) " +
			                               "FROM GENERALSPECSIZECHARGEPRICE GSSCP " +
			                               "WHERE GSSCP.STARTDATE <= SYSDATE " +
			                               "AND GSSCP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
			                               "AND GSSCP.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
			                               "AND GSSCP.GENERALPRICELIST_ID = A.GENERALPRICELIST_ID " +
			                               ") " +
			                           "THEN 1 " +
			                          "ELSE 0 " + 
			                 " END" ;
			
			 // Called without a null check, so the criteria must not be null here.
			 sc.setOrderedColumns(null);
			
			 String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "A.GENERALSPECSIZECHARGEPRICE_ID",this);
			
			 stmt = con.prepareStatement(sqlToExecute);
			 int idx = 1;
			 // Placeholders are bound in SQL order: language for the product description, then for
			 // the size description, then the filters, then the row-load values. In a count query
			 // no description columns are selected, so their language binds are skipped.
			 if (columns[1] && !isCountSelect(sc)) {
				 stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			 }
			
			 if (columns[3] && !isCountSelect(sc)) {
				 stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			 }
				
			 if (sqlWhere != null)
				 doBindVariables(idx, stmt, sc);


			 doBindRowLoadVariables(stmt,sc);

			
			 rs = stmt.executeQuery();
			
			 // For a count query the first column of the first row is the whole result; the loop
			 // below is skipped.
			 if (isCountSelect(sc) && rs.next()) {
				 al.add( rs.getLong( 1 ) );
				 return al;
			 }
			 while (rs.next()) {
				
				 // The eight fixed columns come first, then the visible optional columns in
				 // ascending index order, so each optional read depends on which flags are on.
				 idx = 1;
				 GeneralSpecSizeChargePrice gwp = new GeneralSpecSizeChargePrice(rs.getLong(idx++));
				 gwp.setDTOGeneralPriceList(new DTOGenericPriceList(rs.getLong(idx++)));
				 gwp.setProduct(new DTOCodeDesc(rs.getLong(idx++),rs.getString(idx++)));
				 gwp.setSizeDefinition(new DTOCodeDesc(rs.getLong(idx++),rs.getString(idx++)));
				 gwp.setStartDate(rs.getDate(idx++));
				 gwp.setLastActiveDefinedPrice(rs.getInt(idx++)==1);
				 if(columns[1]){
					 gwp.getDTOProduct().addDescription(new DescriptionObject('U',
							 getSession().getCurrentLanguage(),
							 rs.getString(idx++)));
				 }
				 if(columns[3]){
					 gwp.getDTOSizeDefinition().addDescription(new DescriptionObject('U',
							 getSession().getCurrentLanguage(),
							 rs.getString(idx++)));
				 }
				 if (columns[4])
					 gwp.setPrice(rs.getDouble(idx++));

				
				 if (columns[6])
					 gwp.setSystemUserID(rs.getLong(idx++));
				 if(columns[7])
					 gwp.setTimestamp(rs.getTimestamp(idx++));

				 // Rows are added in the order given by the ORDER BY clause above.
				 al.add(gwp);
			 }
		 } catch (SQLException e) {
			 ExceptionHandlerServer.handle(e);
		 } finally {
			 DbUtils.close(rs, stmt);
		 }
		 return al;
	 }

}
