/*
 * Maps laundry bag types between the LAUNDRYBAGTYPE table and LaundryBagType objects, using the
 * CREATE, STORE, REMOVE and LOAD statements that the constructor hands to the base delegate.
 * loadInfo and getCollection read rows positionally, with category, transport article and product
 * descriptions chosen by the session's current language. create and store write the row first and
 * then pass the type's own descriptions to the description helper. That helper must be bound to
 * the LAUNDRYBAGTYPE_DESC table in initialize before any description is loaded or stored.
 * getDBColumnByProperty translates the two supported filter property names into column names.
 */
package obvatia.dal.bag;

import obvatia.bl.DescriptionObject;
import obvatia.bl.bag.LaundryBagCategory;
import obvatia.bl.bag.LaundryBagType;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.laundrybag.LaundryBagTypeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDLaundryBagType extends PersistenceDelegate<LaundryBagType>
{
	/**
	 * Column names returned by getDBColumnByProperty when selection criteria filter on
	 * "bagcategory" or "active".
	 */
	public static final String	COL_LAUNDRYBAGCATEGORY_ID = "LAUNDRYBAGCATEGORY_ID";
	public static final String	COL_ACTIVE = "ACTIVE";

	/**
	 * Loads and stores the per-language descriptions keyed by the bag type ID; it only knows its
	 * table once initialize has run.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDLaundryBagType(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;

		CREATE = getSQLInsert();
		// STORE takes eleven parameters in the order of its SET list, with the ID last, and store
		// binds them in exactly that order. It leaves CREATIONSYSTEMUSER_ID and CREATIONTIMESTAMP
		// untouched, so the creation audit written by create survives updates.
		STORE = """
				update LAUNDRYBAGTYPE
				   set CODE = ?,
					 LAUNDRYBAGCATEGORY_ID = ?,
					 DEFAULTTAREWEIGHT = ?,
					 MAXCONTENTWEIGHT = ?,
					 MAXVOLUMEUNITS = ?,
					 ACTIVE = ?,
					 TRANSPORTARTICLE_ID = ?,
					 PRODUCT_LINK_ID = ?,
					 SYSTEMUSER_ID = ?,
					 TIMESTAMP = ?
				where LAUNDRYBAGTYPE_ID = ?
				""";
		REMOVE = "delete from LAUNDRYBAGTYPE where LAUNDRYBAGTYPE_ID = ? ";
		LOAD = getSQLSelectOneRecord();
	}		
	
	/**
	 * Runs after construction and injection, so the helper is configured before any load, create
	 * or store uses it.
	 */
	@PostConstruct
	public void initialize()
	{
		this.pdDescriptionObject.initialize("LAUNDRYBAGTYPE_DESC");		
	}
	
	/**
	 * loadInfo reads these columns by position: code 1, category description 2, tare 3, content 4,
	 * volume 5, active 6, transport article ID, code and description 7 to 9, product ID, code and
	 * description 10 to 12, then user 13 and timestamp 14. coalesce falls back to the category's
	 * factory description when it has no description in the requested language.
	 */
	private static String getSQLSelectOneRecord()
	{
		return
			"select LBT.CODE,\n"
			+ "\tcoalesce((select LBCD.DESCRIPTION\n"
			+ "from LAUNDRYBAGCATEGORY_DESC LBCD\n"
			+ "where LBCD.LAUNDRYBAGCATEGORY_ID = LBT.LAUNDRYBAGCATEGORY_ID and LBCD.LANGUAGE_ID = ?),\n"
			+ "(select LBC.FACTORYDESCRIPTION\n"
			+ "from LAUNDRYBAGCATEGORY LBC\n"
			+ "where LBC.LAUNDRYBAGCATEGORY_ID = LBT.LAUNDRYBAGCATEGORY_ID)),\n"
			+ "LBT.DEFAULTTAREWEIGHT,\n"
			+ "LBT.MAXCONTENTWEIGHT,\n"
			+ "LBT.MAXVOLUMEUNITS,\n"
			+ "LBT.ACTIVE,\n"
			+ "LBT.TRANSPORTARTICLE_ID,\n"
			+ "(select TA.CODE\n"
			+ "from TRANSPORTARTICLE TA\n"
			+ "where TA.TRANSPORTARTICLE_ID = LBT.TRANSPORTARTICLE_ID),\n"
			+ getCFsDescriptionSubSelect("LBT.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE") + ",\n"
			+ "LBT.PRODUCT_LINK_ID,\n"
			+ "(select PL.CODE\n"
			+ "from PRODUCT_LINK PL\n"
			+ "where PL.PRODUCT_LINK_ID = LBT.PRODUCT_LINK_ID),\n"
			+ getCFsDescriptionSubSelect("LBT.PRODUCT_LINK_ID", "PRODUCT_LINK") + ",\n"		
			+ "LBT.SYSTEMUSER_ID,\n"
			+ "LBT.TIMESTAMP\n"
			+ "from LAUNDRYBAGTYPE LBT\n"
			+ "where LBT.LAUNDRYBAGTYPE_ID = ?";
	}
	
	
	/**
	 * Unlike the single-record select, this one starts with the ID, reads ACTIVE before
	 * MAXVOLUMEUNITS and adds the creation user and time. getCollection reads columns in this
	 * order. "where 0 = 0" lets criteria be appended with " and ..." without checking for an
	 * existing WHERE.
	 */
	private static String getSQLSelectAll()
	{
		return "select LBT.LAUNDRYBAGTYPE_ID,\n"
		+ "	LBT.CODE,\n"
		+ "	COALESCE((select LBCD.DESCRIPTION\n"
		+ "from LAUNDRYBAGCATEGORY_DESC LBCD\n"
		+ "where LBCD.LAUNDRYBAGCATEGORY_ID = LBT.LAUNDRYBAGCATEGORY_ID and LBCD.LANGUAGE_ID = ?),\n"
		+ "(select LBC.FACTORYDESCRIPTION\n"
		+ "from LAUNDRYBAGCATEGORY LBC\n"
		+ "where LBC.LAUNDRYBAGCATEGORY_ID = LBT.LAUNDRYBAGCATEGORY_ID)),\n"
		+ "LBT.DEFAULTTAREWEIGHT,\n"
		+ "LBT.MAXCONTENTWEIGHT,\n"
		+ "LBT.ACTIVE,\n"
		+ "LBT.MAXVOLUMEUNITS,\n"
		+ "LBT.TRANSPORTARTICLE_ID,\n"
		+ "(select TA.CODE\n"
		+ "from TRANSPORTARTICLE TA\n"
		+ "where TA.TRANSPORTARTICLE_ID = LBT.TRANSPORTARTICLE_ID),\n"
		+ getCFsDescriptionSubSelect("LBT.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE")  + ",\n"
		+ "LBT.PRODUCT_LINK_ID,\n"
		+ "(select PL.CODE\n"
		+ "from PRODUCT_LINK PL\n"
		+ "where PL.PRODUCT_LINK_ID = LBT.PRODUCT_LINK_ID),\n"
		+ getCFsDescriptionSubSelect("LBT.PRODUCT_LINK_ID", "PRODUCT_LINK")  + ",\n"		
		+ "LBT.CREATIONSYSTEMUSER_ID,\n"
		+ "LBT.CREATIONTIMESTAMP,\n"
		+ "LBT.SYSTEMUSER_ID,\n"
		+ "LBT.TIMESTAMP\n"
		+ "from LAUNDRYBAGTYPE LBT\n"
		+ "where 0 = 0";
	}
	
	/**
	 * The thirteen placeholders match the thirteen listed columns, and create binds them in the
	 * same order.
	 */
	private static String getSQLInsert()
	{
		return " insert into LAUNDRYBAGTYPE  " +
					" (LAUNDRYBAGTYPE_ID, CODE, LAUNDRYBAGCATEGORY_ID, DEFAULTTAREWEIGHT, MAXCONTENTWEIGHT, MAXVOLUMEUNITS, ACTIVE, TRANSPORTARTICLE_ID, PRODUCT_LINK_ID, CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) " +
					" values ( " + getParams(13) +" )"; 			
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, LaundryBagType obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			LaundryBagType laundryBagType = obj;
			int index = 1;

			// The same language ID is bound three times: once for the category description and
			// once for each of the two description subselects. The type ID is then bound as the
			// fourth parameter.
			long lanuguageID = this.getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, lanuguageID);
			stmt.setLong(index++, lanuguageID);
			stmt.setLong(index++, lanuguageID);
			stmt.setLong(index, laundryBagType.getID());

			rs = stmt.executeQuery();

			// A missing row raises SQLException with vendor code 1403, the same code store uses
			// when no row is updated.
			if (!rs.next())
				throw new SQLException("", "", 1403);

			index = 1;
			laundryBagType.setCode(rs.getString(index++));

			// Only the category's description is filled, because this select does not read the
			// category ID.
			laundryBagType.setLaundryBagCategory(new LaundryBagCategory());
			laundryBagType.getLaundryBagCategory().setDescription(rs.getString(index++));

			laundryBagType.setDefaultTareWeight(rs.getDouble(index++));
			laundryBagType.setMaxContentWeight(rs.getDouble(index++));
			laundryBagType.setMaxVolumeUnits(rs.getDouble(index++));
			laundryBagType.setActive("Y".equals(rs.getString(index++)));

			// When the transport article ID is NULL, index += 2 skips its code and description
			// columns so later reads stay aligned. For example, with no article the ID is read at
			// 7, index moves from 8 to 10, and the product ID is read at 10 either way.
			long transportArticleID = rs.getLong(index++);
			if (!rs.wasNull())
			{
				TransportArticle ta = new TransportArticle(transportArticleID);
				ta.setCode(rs.getString(index++));
				// The description is attached under the session's current language, the same
				// language bound into the query.
				ta.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));

				laundryBagType.setTransportArticle(ta);
			}
			else
				index += 2;

			long productID = rs.getLong(index++);
			if (!rs.wasNull())
			{
				Product product = new Product(productID);
				product.setCode(rs.getString(index++)); 	
				product.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(),rs.getString(index++))); 	
				laundryBagType.setProduct (product); 	
			} 	
			else 	
				index += 2; 	

			laundryBagType.setSystemUserID(rs.getLong(index++));
			// Creation user and time are not part of this select and are left unset here; only
			// getCollection fills them.
			laundryBagType.setTimestamp (rs.getTimestamp(index));
			//load description objects
			laundryBagType.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(laundryBagType.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Builds the list select, appends any criteria, binds the language three times and then reads
	 * every row. Each row triggers its own description load. Exceptions go to
	 * ExceptionHandlerServer.handle, and whatever list was built so far is returned afterwards.
	 */
	@Override
	public List<LaundryBagType> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<LaundryBagType> list = new ArrayList<LaundryBagType>();
		try
		{
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement += " and " + sqlWhere;

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			long languageID = this.getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);

			// Criteria values start at parameter 4, after the three language parameters.
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				index = 1;
				LaundryBagType laundryBagType = new LaundryBagType(rs.getLong(index++));
				laundryBagType.setCode(rs.getString(index++));

				laundryBagType.setLaundryBagCategory(new LaundryBagCategory());
				laundryBagType.getLaundryBagCategory().setDescription(rs.getString(index++));

				laundryBagType.setDefaultTareWeight(rs.getDouble(index++));
				laundryBagType.setMaxContentWeight(rs.getDouble(index++));
				// ACTIVE is read before MAXVOLUMEUNITS here, matching getSQLSelectAll rather than
				// loadInfo.
				laundryBagType.setActive("Y".equals(rs.getString(index++)));
				laundryBagType.setMaxVolumeUnits(rs.getDouble(index++));
				
				long transportArticleID = rs.getLong(index++);
				if (!rs.wasNull())
				{
					TransportArticle ta = new TransportArticle(transportArticleID);
					ta.setCode(rs.getString(index++));
					ta.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
					laundryBagType.setTransportArticle(ta);
				}
				else
					index += 2;

				long productID = rs.getLong(index++);
				if (!rs.wasNull())
				{
					Product product = new Product(productID);
					product.setCode(rs.getString(index++)); 	
					product.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(),rs.getString(index++))); 	
					laundryBagType.setProduct (product); 	
				} 	
				else 	
					index += 2; 										

				laundryBagType.setCreationUserID(rs.getLong(index++));
				laundryBagType.setCreationTimeStamp(rs.getTimestamp(index++));
				laundryBagType.setSystemUserID(rs.getLong(index++));
				laundryBagType.setTimestamp(rs.getTimestamp(index));
				laundryBagType.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(laundryBagType.getID()));

				list.add(laundryBagType);

			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return list;
	}
	

	/**
	 * The ID comes from getTableNextID before any parameter is bound, and a failure there is
	 * rethrown as SQLException with a localized message. The category is dereferenced directly, so
	 * create needs a non-null category, while store writes NULL when the category is absent.
	 */
	@Override
	public long create(PreparedStatement stmt, LaundryBagType laundryBagType, long sysUserID) throws Exception
	{
		try
		{
			laundryBagType.setID(this.getTableNextID("LAUNDRYBAGTYPE"));
		}
		catch (Exception ex)
		{
			throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}

		int index = 1;

		stmt.setLong(index++, laundryBagType.getID());
		stmt.setString(index++, laundryBagType.getCode());
		stmt.setLong(index++, laundryBagType.getLaundryBagCategory().getID());
		stmt.setDouble(index++, laundryBagType.getDefaultTareWeight());
		stmt.setDouble(index++, laundryBagType.getMaxContentWeight());
		stmt.setDouble(index++, laundryBagType.getMaxVolumeUnits());
		stmt.setString(index++, (laundryBagType.isActive() ? "Y" : "N"));

		if (laundryBagType.getTransportArticle() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, laundryBagType.getTransportArticle().getID());
		
		if (laundryBagType.getProduct() == null)
			stmt.setNull(index++, Types.NUMERIC); 	
		else
			stmt.setLong(index++, laundryBagType.getProduct().getID()); 	

		// Creation and last-change audit both get the given user. Each timestamp comes from its
		// own LocalDateTime.now() call, so the two can differ slightly.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now())		);
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, java.sql.Timestamp.valueOf(LocalDateTime.now())		);

		stmt.executeUpdate();
		// Descriptions are stored only after the insert succeeds, under the newly assigned ID.
		this.pdDescriptionObject.storeDescriptions(laundryBagType.getID(), sysUserID, laundryBagType.getAllDescriptions());

		return laundryBagType.getID();
	}

	/**
	 * Binds the SET values in STORE's order and puts the ID last for the WHERE clause. An update
	 * that matches no row raises the same 1403 SQLException that loadInfo uses.
	 */
	@Override
	public void store(PreparedStatement stmt, LaundryBagType laundryBagType, long sysUserID) throws Exception
	{
		int index = 1;
		stmt.setString(index++, laundryBagType.getCode());

		if (laundryBagType.getLaundryBagCategory() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, laundryBagType.getLaundryBagCategory().getID());

		stmt.setDouble(index++, laundryBagType.getDefaultTareWeight());
		stmt.setDouble(index++, laundryBagType.getMaxContentWeight());
		stmt.setDouble(index++, laundryBagType.getMaxVolumeUnits());
		stmt.setString(index++, (laundryBagType.isActive() ? "Y" : "N"));

		if (laundryBagType.getTransportArticle() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, laundryBagType.getTransportArticle().getID());			
		
		if (laundryBagType.getProduct() == null)
			stmt.setNull(index++, Types.NUMERIC); 	
		else
			stmt.setLong(index++, laundryBagType.getProduct().getID()); 

		
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now())		);
		stmt.setLong(index, laundryBagType.getID());

		int rows = stmt.executeUpdate();

		if (rows == 0)
			throw new SQLException("", "", 1403);

		// Descriptions are written only after the row update has matched.
		this.pdDescriptionObject.storeDescriptions(laundryBagType.getID(), sysUserID, laundryBagType.getAllDescriptions());
	}
	
	/**
	 * Finds the bag type linked to a product. It returns null when no row matches, and reads only
	 * the first row when several do. The description is null when the type has no description in
	 * the current language, because the subselect then yields NULL.
	 */
	public LaundryBagTypeDTO getLaundryBagTypeForProduct(long productID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		LaundryBagTypeDTO lbt = null;
		
		String sqlStatement = "select LBT.CODE,\n"
				+ "       LBT.ACTIVE,\n"
				+ "       (select D.DESCRIPTION\n"
				+ "          from LAUNDRYBAGTYPE_DESC D\n"
				+ "         where D.LAUNDRYBAGTYPE_ID = LBT.LAUNDRYBAGTYPE_ID\n"
				+ "           and D.LANGUAGE_ID = ?)\n"
				+ "  from LAUNDRYBAGTYPE LBT\n"
				+ " where LBT.PRODUCT_LINK_ID = ?\n";
	
		try
		{
			stmt = con.prepareStatement(sqlStatement);	

			int idx = 1;
			stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(idx , productID);			
			rs = stmt.executeQuery();

			if (!rs.next())
				return lbt;
				
			idx = 1;
			lbt = new LaundryBagTypeDTO();
			lbt.setCode(rs.getString(idx++));			
			lbt.setActive("Y".equals(rs.getString(idx++)));
			lbt.setDescription(rs.getString(idx));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return lbt;
	}
	
	/**
	 * Only "bagcategory" and "active" map to columns. Any other name throws
	 * IllegalArgumentException, and a null property fails on equals.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{		
			if (property.equals("bagcategory"))
				return COL_LAUNDRYBAGCATEGORY_ID;
			if (property.equals("active"))
				return COL_ACTIVE;
			
			throw new IllegalArgumentException("Wrong property : " + property);	
	}
}
