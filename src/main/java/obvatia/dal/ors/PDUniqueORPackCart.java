/*
 * Maps UniqueORPackCart objects to UNIQUEORPACKCART rows. Each row is keyed by a unique item id
 * and holds a cart id, the user who last wrote it and the write time. The constructor hands the
 * inherited SQL fields their insert, update, delete, single-row select and lock texts, and create
 * and store both bind through createOrStore in the order those texts expect. getCollection adds
 * SelectionCriteria to a select of every row. Other queries test whether an item sits in a cart
 * and list the packs linked to a cart, with treatment type descriptions in the session language.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.ors.UniqueORPackCart;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueORPackCart extends PersistenceDelegate<UniqueORPackCart>{
	
	/**
	 * CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO are inherited from PersistenceDelegate
	 * and are filled once per instance from the static builders below.
	 */
	public PDUniqueORPackCart( ) {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	@Override
	public List<UniqueORPackCart> getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		String sqlWhere;
		List<UniqueORPackCart> al = null;
		
		try {
			// The base select ends in "where 0=0", so any criteria clause can be joined with " AND
			// " without checking whether it is the first condition.
			sqlStatement = getSQLSelectAll();
			sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Variables are bound only when a clause was added, because the bare select has no
			// placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt,sc);
			}
			
			rs = stmt.executeQuery();
			
			// The fetch size only sets the starting capacity, and the list still grows with every
			// row read.
			al = new ArrayList<UniqueORPackCart>(rs.getFetchSize());
			
			while (rs.next()) {
				int index = 1;
				
				long id = rs.getLong(index++);
				UniqueORPackCart  uniqueorpackcart = new UniqueORPackCart(id);
				
				long idx = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so without wasNull a null CART_ID would become a
				// Cart with id 0.
				if (rs.wasNull()) {
					uniqueorpackcart.setCart(null);
				} else {
					uniqueorpackcart.setCart(new Cart(idx));
				}
				
				uniqueorpackcart.setSystemUserID(rs.getLong(index++));
				
				uniqueorpackcart.setTimestamp(rs.getTimestamp(index++));
				
				al.add(uniqueorpackcart);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, al is returned as it stands: null when
			// the failure came before the list was made, otherwise partly filled.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return al;
	}
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPackCart po) throws Exception {
		int index = 1;
		
		UniqueORPackCart uniqueorpackcart = po;
		stmt.setLong(index,uniqueorpackcart.getID());
		++index;
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				// Reading starts at column 2 because column 1 is the unique item id, already held
				// by po.
				index = 2;
				
				long id2 = rs.getLong(index++);
				if (rs.wasNull()) {
					uniqueorpackcart.setCart(null);
				} else {
					uniqueorpackcart.setCart(new Cart(id2));
				}
				
				uniqueorpackcart.setSystemUserID(rs.getLong(index++));
				
				uniqueorpackcart.setTimestamp(rs.getTimestamp(index++));
				
			} else {
				// A missing row raises vendor code 1403, the same code createOrStore uses when an
				// update touches no rows.
				throw new SQLException("", "", 1403);
			}
		} finally {
			if(rs != null){
				rs.close();
			}
		}
	}
	/**
	 * On create the placeholders are 1 id, 2 cart, 3 user and 4 time. On store they are 1 cart, 2
	 * user, 3 time and 4 id, which feeds the WHERE clause. Both paths return 0.
	 */
	private long createOrStore(PreparedStatement stmt,PersistentObject po,long sysUserID,boolean createOperation) throws Exception {
		int index = 1;
		long id = 0;
		
		UniqueORPackCart uniqueorpackcart = (UniqueORPackCart)po;
		if (createOperation) {
			stmt.setLong(index,uniqueorpackcart.getID());
			index++;
		}
		
		if (uniqueorpackcart.getCart() == null) {
			// A missing cart is written as a NUMERIC NULL, which getCollection and loadInfo read
			// back as a null cart.
			stmt.setNull(index,java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index,uniqueorpackcart.getCart().getID());
		}
		index++;
		
		stmt.setLong(index++,sysUserID);
		// The time stored is the server clock at the moment of writing. The object's own timestamp
		// is not changed here.
		stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
		
		if (!createOperation) {
			stmt.setLong(index++,po.getID());
		}
		
		int rows = stmt.executeUpdate();
		// Only updates check the row count, and zero rows means no row has this unique item id.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		
		return id;
	}
	
	public boolean existUniqueORPackCartForUniqueItem (long uniqueItemID,long cartID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try {
			sqlStatement =" select 1\n" + 
					" from uniqueorpackcart uc\n" + 
					" where uc.cart_id = ?\n" + 
					" and uc.uniqueitem_id = ?";
					stmt = con.prepareStatement(sqlStatement);
			// The cart is bound first to match the WHERE order, although the method takes the item
			// id first.
			stmt.setLong(1, cartID);
			stmt.setLong(2, uniqueItemID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			else return true;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This line is reached only when the handler returns after an SQL error, and then the
		// answer is false.
		return false;
		
	}
	
	/**
	 * Returns the cart id of the first row for the item, or -1 when the item has no row or the
	 * handler returns after an error.
	 */
	public long existUniqueORPackForUniqueItem (long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try {
			sqlStatement =" select uc.cart_id \n from uniqueorpackcart uc\n where uc.uniqueitem_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			else return rs.getLong(1);
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
		
	}
	
	@Override
	public long create(PreparedStatement stmt, UniqueORPackCart po,
			long sysUserID) throws Exception {
		return createOrStore(stmt,po,sysUserID,true);
	}
	
	@Override
	public void store(PreparedStatement stmt, UniqueORPackCart po,
			long sysUserID) throws Exception {
		createOrStore(stmt,po,sysUserID,false);
	}
	
	private static String getSQLSelectAll() {
		return " select UNIQUEITEM_ID, CART_ID, SYSTEMUSER_ID, TIMESTAMP " + 
				" from UNIQUEORPACKCART " + 
				" where 0=0";
	}
	
	private static String getSQLSelectOneRecord() {
		return " select UNIQUEITEM_ID, CART_ID, SYSTEMUSER_ID, TIMESTAMP " + 
				" from UNIQUEORPACKCART " + 
				" where UNIQUEITEM_ID = ? ";
	}
	
	/**
	 * The values list uses getParams(4) for the four columns, which createOrStore binds as id,
	 * cart, user, time.
	 */
	private static String getSQLInsert() {
		return " insert into UNIQUEORPACKCART " + 
				" (UNIQUEITEM_ID, CART_ID, SYSTEMUSER_ID, TIMESTAMP ) " + 
				" values ( "+getParams(4) + " )";
	}
	
	private static String getSQLUpdate() {
		return " update UNIQUEORPACKCART " + 
				" set " + 
				" CART_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
				" where UNIQUEITEM_ID = ? ";
	}
	
	private static String getSQLDelete() {
		return " delete from UNIQUEORPACKCART where UNIQUEITEM_ID = ? ";
	}
	
	/**
	 * Selects the row's user and time with a row lock, using one placeholder for the unique item
	 * id.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKCART where UNIQUEITEM_ID = ? for update ";
	}
	
	public List<UniqueORPack> getUniqueORPacksLinkedToCart(long cartID)throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueORPack> uniqueOrPacks = new ArrayList<>();			
		String sqlStatement;
		try {
			// The description comes from a scalar subquery, so a type with no text in the session
			// language still yields a row, with a null description.
			sqlStatement =  "       select UP.UNIQUEITEM_ID,\n" + 
					"\t\t\t        UP.TREATMENTTYPE_ID,\n" + 
					"              (select DESCRIPTION\n" + 
					"                 from TREATMENTTYPE_DESC\n" + 
					"                where TREATMENTTYPE_DESC.TREATMENTTYPE_ID = UP.TREATMENTTYPE_ID\n" + 
					"                  and LANGUAGE_ID = ?)\n" + 
					"         from UNIQUEORPACKCART UPC\n" + 
					"         join UNIQUEORPACK UP\n" + 
					"           on UP.UNIQUEITEM_ID = UPC.UNIQUEITEM_ID\n" + 
					"        where UPC.CART_ID = ?\n";
			
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, cartID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				UniqueORPack uniqueORPack = new UniqueORPack(rs.getLong(index++));
				long id = rs.getLong(index++);
				// getLong returns 0 for a null TREATMENTTYPE_ID, so packs without a type keep no
				// TreatmentType. Otherwise index is now 3, which is the description column.
				if (id > 0) {
				uniqueORPack.setTreatmentType(new TreatmentType(id));
				uniqueORPack.getTreatmentType().setDescription(rs.getString(index));
				}
				uniqueOrPacks.add(uniqueORPack);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return uniqueOrPacks;
	}
	
}
