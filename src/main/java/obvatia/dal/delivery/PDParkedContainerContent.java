/*
 * Maps ParkedContainerContent objects to and from the PARKEDCONTAINERCONTENT table on top of the
 * generic PersistenceDelegate. The constructor hands the base class its insert, update, delete,
 * single-row select and row-lock statements. create and store bind values into those statements
 * through one shared routine, and loadInfo fills an object from the single-row select.
 * getCollection builds a filtered select from SelectionCriteria. The other public methods run
 * their own queries on the connection from Transaction: an existence check, a stock count lookup,
 * a delete for one container and product list, and a delivery date lookup.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ParkedContainerContent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDParkedContainerContent extends PersistenceDelegate<ParkedContainerContent>
{
	/**
	 * These statements are stored in fields inherited from PersistenceDelegate. Their column and
	 * placeholder order must match what createOrStore binds and what loadInfo reads.
	 */
	public PDParkedContainerContent()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * The base select ends in "where 0 = 0", so a non-null clause from getSQLWhere can always be
	 * appended after " AND ". Variables are bound only when that clause exists. Each row becomes
	 * an object whose Container and ProductListPerDistributionPoint are built from their IDs only.
	 */
	@Override
	public ArrayList<ParkedContainerContent> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<ParkedContainerContent> al = null;

		try
		{
			// --- get collection SQL statement
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// --- read collection
			al = new ArrayList<ParkedContainerContent>(rs.getFetchSize());
			while (rs.next())
			{
				// Columns are read by position, 1 to 9, in the order listed in getSQLSelectAll. A
				// column added there needs a read added here at the same position.
				int index = 1;
				ParkedContainerContent parkedContainerContent = null;
				parkedContainerContent = new ParkedContainerContent(rs.getLong(index++));
				parkedContainerContent.setContainer(new Container(rs.getLong(index++)));
				parkedContainerContent.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
				parkedContainerContent.setStockCountQty(rs.getInt(index++));
				parkedContainerContent.setDeliveryDate(rs.getDate(index++));
				parkedContainerContent.setCreationTimestamp(rs.getTimestamp(index++));
				parkedContainerContent.setCreationSystemUserID(rs.getLong(index++));
				parkedContainerContent.setSystemUserID(rs.getLong(index++));
				parkedContainerContent.setTimestamp(rs.getTimestamp(index++));
				al.add(parkedContainerContent);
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
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ParkedContainerContent parkedContainerContent) throws SQLException
	{
		// The statement is the single-row select, whose only placeholder is the ID. When no row
		// matches, an SQLException with vendor code 1403 is thrown.
		int index = 1;
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, parkedContainerContent.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Column 1 is the ID already held by the object, so reading starts at column 2.
			index = 2;
			parkedContainerContent.setContainer(new Container(rs.getLong(index++)));
			parkedContainerContent.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
			parkedContainerContent.setStockCountQty(rs.getInt(index++));
			parkedContainerContent.setDeliveryDate(rs.getDate(index++));
			parkedContainerContent.setCreationTimestamp(rs.getTimestamp(index++));
			parkedContainerContent.setCreationSystemUserID(rs.getLong(index++));
			parkedContainerContent.setSystemUserID(rs.getLong(index++));
			parkedContainerContent.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(ParkedContainerContent parkedContainerContent) throws ServerArchipelException
	{
		/* dummy implementation: there are no details to be loaded for this container */
	}

	/**
	 * One binder serves both insert and update because the two statements share the same eight
	 * value columns. Only the ID's position differs. For create, the ID goes to placeholder 1 and
	 * the values to 2 through 9. For store, the values go to 1 through 8 and the ID to 9, where it
	 * fills the where clause. SYSTEMUSER_ID takes the caller's sysUserID and TIMESTAMP takes the
	 * current time, so neither is read from the object. The method returns the new ID on create
	 * and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, ParkedContainerContent parkedContainerContent, long sysUserID, boolean createOperation) throws SQLException
	{
		long id = 0;
		int rows = 0;
		int index = 1;

		if (createOperation)
		{
			try
			{
				// The next ID is requested with the upper-cased class name as the table key. It is
				// written into the object before binding, so the caller sees it even though only
				// the return value is documented by the signature.
				id = getTableNextID(ParkedContainerContent.class.getSimpleName().toUpperCase());
			}
			catch (Exception ex)
			{
				// Any failure from getTableNextID surfaces as an SQLException with a localized
				// message, which keeps this method's throws clause limited to SQLException.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			parkedContainerContent.setID(id);
			stmt.setLong(index++, parkedContainerContent.getID());
		}
		stmt.setLong(index++, parkedContainerContent.getContainer().getID());
		stmt.setLong(index++, parkedContainerContent.getProductListPerDistributionPoint().getID());
		stmt.setInt(index++, parkedContainerContent.getStockCountQty());
		stmt.setDate(index++, parkedContainerContent.getDeliveryDate());
		stmt.setTimestamp(index++, parkedContainerContent.getCreationTimestamp());
		stmt.setLong(index++, parkedContainerContent.getCreationSystemUserID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation)
			stmt.setLong(index++, parkedContainerContent.getID());

		rows = stmt.executeUpdate();
		// An update that touches zero rows means no record has that ID. It is reported with the
		// same 1403 code that loadInfo uses. The row count of an insert is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, ParkedContainerContent parkedContainerContent, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parkedContainerContent, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ParkedContainerContent parkedContainerContent, long sysUserID) throws SQLException
	{
		createOrStore(stmt, parkedContainerContent, sysUserID, false);
	}

	// ======================= SQL Sentences

	static private String getSQLSelectAll()
	{
		// The table name is the class's simple name upper-cased, and this column order fixes the
		// read order used in getCollection.
		return " select PARKEDCONTAINERCONTENT_ID, CONTAINER_ID, PRODUCTLISTPERDISTRIBUTIONPOINT_ID, STOCKCOUNTQTY, DELIVERYDATE, CREATIONTIMESTAMP, CREATIONSYSTEMUSER_ID," + " SYSTEMUSER_ID, TIMESTAMP " + " from "
				+ ParkedContainerContent.class.getSimpleName().toUpperCase() + " " + " where 0 = 0 ";
	}

	static private String getSQLSelectOneRecord()
	{
		return " select PARKEDCONTAINERCONTENT_ID, CONTAINER_ID, PRODUCTLISTPERDISTRIBUTIONPOINT_ID, STOCKCOUNTQTY, DELIVERYDATE, CREATIONTIMESTAMP, CREATIONSYSTEMUSER_ID," + " SYSTEMUSER_ID, TIMESTAMP "
				+ " from " + ParkedContainerContent.class.getSimpleName().toUpperCase() + " " + " where PARKEDCONTAINERCONTENT_ID = ? ";
	}

	static private String getSQLInsert()
	{
		return " insert into " + ParkedContainerContent.class.getSimpleName().toUpperCase() + " " + " (PARKEDCONTAINERCONTENT_ID, CONTAINER_ID, PRODUCTLISTPERDISTRIBUTIONPOINT_ID, STOCKCOUNTQTY, DELIVERYDATE, CREATIONTIMESTAMP, CREATIONSYSTEMUSER_ID,"
				+ " SYSTEMUSER_ID, TIMESTAMP ) " + " values ( " + getParams(9) + " )";
	}

	static private String getSQLUpdate()
	{
		return " update " + ParkedContainerContent.class.getSimpleName().toUpperCase() + " " + " set "
				+ " CONTAINER_ID = ?, PRODUCTLISTPERDISTRIBUTIONPOINT_ID = ?, STOCKCOUNTQTY = ?, DELIVERYDATE = ?, CREATIONTIMESTAMP = ?, CREATIONSYSTEMUSER_ID = ?,"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? " 
				+ " where PARKEDCONTAINERCONTENT_ID = ? ";
	}

	static private String getSQLDelete()
	{
		return " delete from " + ParkedContainerContent.class.getSimpleName().toUpperCase() + " where PARKEDCONTAINERCONTENT_ID = ? ";
	}

	static private String getLockAndGetUpdateInfo()
	{
		// The "for update" clause locks the selected row for the rest of the current transaction
		// while returning the two audit columns that store rewrites.
		return " select SYSTEMUSER_ID, TIMESTAMP" + " from " + ParkedContainerContent.class.getSimpleName().toUpperCase() 
				+ " where PARKEDCONTAINERCONTENT_ID = ? for update ";
	}

	public boolean existsParkedContainer(Long cpID) throws ServerArchipelException
	{
		// Passing -1 as the container ID leaves the container filter out of the query.
		return existsParkedContainer(-1, cpID);
	}

	/**
	 * The query text grows with the filters supplied. A non-null cpID adds a join that restricts
	 * by distribution point, and a containerID other than -1 adds the container condition. Values
	 * are bound in the order their placeholders appear. For example, cpID 5 with containerID -1
	 * gives one placeholder, bound to 5. The result is true when any row exists. An SQLException
	 * is only logged, and the method then returns false.
	 */
	public boolean existsParkedContainer(long containerID, Long cpID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select 1\r\n" + "  from PARKEDCONTAINERCONTENT PCC "
				+ (cpID != null ? "join PRODUCTLISTPERDISTRIBPOINT PLPD " + " on PCC.PRODUCTLISTPERDISTRIBUTIONPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID "
								+ " and PLPD.DISTRIBUTIONPOINT_ID = ?\r\n" : "") + 
								(containerID != -1 ? " where PCC.CONTAINER_ID = ?" : "");

		try
		{
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (cpID != null)
				stmt.setLong(index++, cpID);
			if (containerID != -1)
				stmt.setLong(index++, containerID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public int getStockCount(String cartIDCode, long plpdID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The container is matched by its PRIMARYID column using cartIDCode, not by CONTAINER_ID.
		String sqlStatement = "select P.STOCKCOUNTQTY\r\n" 
							+ "  from PARKEDCONTAINERCONTENT P\r\n" 
							+ "  join CONTAINER C\r\n" 
							+ "    on C.CONTAINER_ID = P.CONTAINER_ID\r\n" 
							+ " where C.PRIMARYID = ?\r\n" 
							+ "   and P.PRODUCTLISTPERDISTRIBUTIONPOINT_ID = ?";

		try
		{
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, cartIDCode);
			stmt.setLong(index, plpdID);
			rs = stmt.executeQuery();
			// A missing row gives -1, and so does a logged SQLException below, so callers treat -1
			// as "no count available".
			if (!rs.next())
				return -1;
			return rs.getInt(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Remove todos os Contents para o Cart em questão...
	 *
	 * @param cartID
	 * @param pldpID
	 * @throws ServerArchipelException
	 */
	public void removeParkedContainerContentForCart(long cartID, long pldpID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			// Every row for the container and product list pair is deleted. Zero matching rows is
			// not treated as an error, and nothing reports how many rows were removed.
			sqlStatement = "delete from PARKEDCONTAINERCONTENT P\n" +
					              " where P.CONTAINER_ID = ?\n" +
					              "\t and P.PRODUCTLISTPERDISTRIBUTIONPOINT_ID = ?";

			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong(1, cartID );
			stmt.setLong(2, pldpID );
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@SuppressWarnings("all")
	public Date getDeliveryDateForPCC(long containerID, long dpID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

		try {
			// The distribution point is resolved per row by a scalar subquery on
			// PRODUCTLISTPERDISTRIBPOINT. "fetch first 1 row only" keeps at most one row, and with
			// no order by clause the query does not fix which row's date is returned when several
			// match.
			sqlStatement = 	"select P.DELIVERYDATE\n" +
						            "\tfrom PARKEDCONTAINERCONTENT P\n" +
								          " where P.CONTAINER_ID = ?\n" +
								          "\t and (select PLPD.DISTRIBUTIONPOINT_ID\n" +
								          "\t\t\t\t\tfrom PRODUCTLISTPERDISTRIBPOINT PLPD\n" +
								          "\t\t\t\t where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
								          "\t\t\t\t\t\t\t P.PRODUCTLISTPERDISTRIBUTIONPOINT_ID) = ?\n" +
								          " fetch first 1 row only\n" ;
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong(1, containerID );
			stmt.setLong(2, dpID );
			rs = stmt.executeQuery();
			// Null is returned when no row matches, when the stored date is SQL NULL, and after
			// any exception has been passed to ExceptionHandlerServer.
			if (rs.next() == false) return null;
			Date date = rs.getDate(1);
			if (rs.wasNull()) return null;
			return date;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
