/*
 * Reads and writes the links between products and transport articles, each link carrying a maximum
 * cart quantity, in the PRODUCTTRANSPORTARTICLE table. The constructor sets the inherited SQL.
 * create, store and loadInfo bind parameters in the column order of CREATE, STORE and LOAD, and
 * all database work runs on Transaction.getConnection(). saveTransportArticlesPerProduct drives
 * create and store for a whole list: it tries an update first and inserts when store reports error
 * code 1403 for no matching row. The query methods list the transport articles in the session's
 * current language, joined with the link data for one product or one product size.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductTransportArticle;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate for ProductTransportArticle objects.
 *
 */
@Repository
public class PDProductTransportArticle extends PersistenceDelegate<ProductTransportArticle> { 
    
    /**
     * STORE and REMOVE match rows by the product and transport article pair rather than by
     * PRODUCTTRANSPORTARTICLE_ID, so callers can update or delete a link without knowing its row
     * id.
     */
    public PDProductTransportArticle() {
        CREATE = "insert into PRODUCTTRANSPORTARTICLE (PRODUCTTRANSPORTARTICLE_ID, PRODUCT_ID, TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        LOAD = "select producttransportarticle_id, product_id, transportarticle_id, maxcartqty, systemuser_id, timestamp from PRODUCTTRANSPORTARTICLE where producttransportarticle_id = ?";
        STORE = "update PRODUCTTRANSPORTARTICLE set PRODUCT_ID = ?, TRANSPORTARTICLE_ID = ?, MAXCARTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and TRANSPORTARTICLE_ID = ?";
        REMOVE = "delete from PRODUCTTRANSPORTARTICLE where PRODUCT_ID = ? and TRANSPORTARTICLE_ID = ?"; // removes the transport article from the product.
    }
        
	/**
	 * Inserts one row and returns its new id, taken from getTableNextID on the transaction
	 * connection. stmt must be prepared from CREATE. A null product or transport article is
	 * written as SQL NULL, and the timestamp is the current local time.
	 */
	@Override
	public long create(PreparedStatement stmt, ProductTransportArticle obj, long sysUserID)
	throws Exception {
        ProductTransportArticle productTransportArticle = obj;
        long id = 0;
        id = getTableNextID(Transaction.getConnection(), "PRODUCTTRANSPORTARTICLE");
        stmt.setLong(1, id);
	    if (productTransportArticle.getProduct() == null) {
	        stmt.setNull(2, Types.NUMERIC);
	    }
	    else {	    
	        stmt.setLong(2, productTransportArticle.getProduct().getID());
	    }
	    if (productTransportArticle.getTransportArticle() == null) {
	        stmt.setNull(3, Types.NUMERIC);
	    }
	    else {	    
	        stmt.setLong(3, productTransportArticle.getTransportArticle().getID());
	    }
		stmt.setInt(4, productTransportArticle.getMaxCartQty());	    	   
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		
		stmt.execute();
	    return id;
	}

	/**
	 * Binds the five SET values first, then the product and transport article ids again for the
	 * WHERE pair. If no row matched, it throws an SQLException with error code 1403, which
	 * saveTransportArticlesPerProduct takes as the signal to insert instead.
	 */
	@Override
	public void store(PreparedStatement stmt, ProductTransportArticle obj, long sysUserID)
	throws Exception {
        ProductTransportArticle productTransportArticle = obj;
        
		if (productTransportArticle.getProduct() == null) {
			stmt.setNull(1, Types.NUMERIC);
		}
		else {
			stmt.setLong(1, productTransportArticle.getProduct().getID());
		}
		if (productTransportArticle.getTransportArticle() == null) {
			stmt.setNull(2, Types.NUMERIC);
		}
		else {
			stmt.setLong(2, productTransportArticle.getTransportArticle().getID());
		}
			stmt.setInt(3, productTransportArticle.getMaxCartQty());	    	   
			stmt.setLong(4, sysUserID);
			stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(6, productTransportArticle.getProduct().getID());		
			stmt.setLong(7, productTransportArticle.getTransportArticle().getID());
		int rows = stmt.executeUpdate();
		if (rows==0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Fills obj from the LOAD row whose id equals obj.getID(). A missing row raises an
	 * SQLException with code 1403, the same as store. Product and transport article are set as
	 * objects holding only their id, or as null when the column is NULL.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ProductTransportArticle obj)
	throws Exception {
		ProductTransportArticle productTransportArticle = obj;
		stmt.setLong(1, productTransportArticle.getID());

		ResultSet rs = null;
		long id;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// getLong returns 0 for a NULL column, so wasNull is what tells a missing product
				// apart from a real id.
				id = rs.getLong(2);
				if (rs.wasNull()) {
				    productTransportArticle.setProduct(null);
				}
				else {
				    productTransportArticle.setProduct(new Product(id));
				}
				id = rs.getLong(3);
				if (rs.wasNull()) {
				    productTransportArticle.setTransportArticle(null);
				}
				else {           
				    productTransportArticle.setTransportArticle(new TransportArticle(id));
				}
				productTransportArticle.setMaxCartQty(rs.getInt(4));				

				productTransportArticle.setSystemUserID(rs.getLong(5));
				productTransportArticle.setTimestamp(rs.getTimestamp(6));
			} else {
				throw new SQLException("", "", 1403);
			}
		} finally {
			// Only the result set is closed here; the statement is left to the caller that
			// prepared it.
			DbUtils.close(rs);
		}
	}

	/**
	 * Returns one entry per transport article that has a description row, joined with this
	 * product's link when one exists. Unlinked articles come back with id -1 and no product, so
	 * the caller can show all articles and see which ones are linked.
	 */
	public List<ProductTransportArticle> getTransportArticlesPerProduct (long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductTransportArticle> al = null; 
		long id;
		long languageID = getSession().getCurrentLanguage().getID();
		
		try {
			// The product filter sits in the pta join's ON clause so that unlinked articles still
			// appear. The WHERE clause on d.language_id keeps only rows whose description is in
			// the session language.
			String sql = "select pta.producttransportarticle_id,\r\n" + 
		    		"       pta.product_id,\r\n" + 
					"       ta.transportarticle_id,\r\n" +		    		
		    		"       pta.MAXCARTQTY,\r\n" + 
		    		"       ta.code,\r\n" + 
		    		"       d.description,\r\n" + 
		    		"       pta.systemuser_id,\r\n" + 
		    		"       pta.timestamp\r\n" + 
		    		"  from transportarticle ta\r\n" + 
		    		"  left outer join transportarticle_desc d\r\n" + 
		    		"    on d.transportarticle_id = ta.transportarticle_id\r\n" + 
		    		"  left outer join producttransportarticle pta\r\n" + 
		    		"    on pta.transportarticle_id = ta.transportarticle_id and pta.product_id = ?\r\n" + 
		    		" where d.language_id = ? ";						    			    	

			// prepare the statement
			stmt = con.prepareStatement(sql);
			int index = 1;
			// bind variables
			stmt.setLong(index++, productID);
			stmt.setLong(index++, languageID);

			// execute, fetch data in list
			rs = stmt.executeQuery();
			// getFetchSize only sets the initial capacity; the list grows as rows are added.
			al = new ArrayList<ProductTransportArticle>(rs.getFetchSize()); 
			while (rs.next()) {
				id = rs.getLong(1);
				// A NULL link id means the article is not linked to this product; -1 marks such
				// entries.
				if (rs.wasNull()) {
					id = -1;
				}
				index = 1;
				// column 1 (the id) has already been read
				index++;
				
				ProductTransportArticle transportArticle = new ProductTransportArticle(id);
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					transportArticle.setProduct(new Product(id));
				}
				transportArticle.setTransportArticle(new TransportArticle(rs.getLong(index++)));
				// When MAXCARTQTY is NULL, as for an unlinked article, the object keeps its
				// default quantity.
				int maxAcrtQty = rs.getInt(index++);
				if (!rs.wasNull()) {
					transportArticle.setMaxCartQty(maxAcrtQty);
				}
				transportArticle.getTransportArticle().setCode(rs.getString(index++));
				// The description column is read twice at the same index: once into a
				// DescriptionObject for the session language and once as the user-language
				// description. Only the second read advances index.
				transportArticle.getTransportArticle().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index)));
				transportArticle.getTransportArticle().setDescriptionUserLang(rs.getString(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					transportArticle.setSystemUserID(id);
				}
				Timestamp timeStamp = rs.getTimestamp(index++);
				if (!rs.wasNull()) {
					transportArticle.setTimestamp(timeStamp);
			    }

				al.add(transportArticle);
		    	}
			} catch (Exception e) {
				// Errors go to ExceptionHandlerServer and are not rethrown here; rs and stmt are
				// closed in finally either way.
				ExceptionHandlerServer.handle(e);
			} finally {
					DbUtils.close(rs, stmt);
			}
	        return al;			
	}
	


	/**
	 * Tells whether the product has at least one linked transport article with MAXCARTQTY above
	 * zero; only the first row is examined. It returns false after an error has been handled.
	 */
	public boolean existsMaxCartTransportArticlesPerProduct( long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {  

			String sql = "select pta.producttransportarticle_id\r\n" + 
		    		"  from producttransportarticle pta\r\n" + 
		    		"    where pta.product_id = ? and pta.MAXCARTQTY > 0 ";						    			    	

			// prepare the statement
			stmt = con.prepareStatement(sql);
			int index = 1;
			// bind variables
			stmt.setLong(index++, productID);

			// execute, fetch data in list
			rs = stmt.executeQuery();
			//if any MaxCartQty > 0 result set has data!
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
		    DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Same row shape as getTransportArticlesPerProduct, but the link data come from
	 * productsizetransparticle for one product and size. Here the language filter is in the
	 * description join's ON clause, so every transport article is returned, with a null
	 * description when none exists in that language.
	 */
	public List<ProductTransportArticle> getTransportArticlesPerProductSize (long productID, long sizeID) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductTransportArticle> al = null; 
		long id;
		long languageID = getSession().getCurrentLanguage().getID();
		
		try {  

			String sql = "select ta.transportarticle_id,\r\n" + 
		    		"       psa.MAXCARTQTY,\r\n" + 
		    		"       ta.code,\r\n" + 
		    		"       d.description,\r\n" + 
		    		"       psa.systemuser_id,\r\n" + 
		    		"       psa.timestamp\r\n" + 
		    		"  from transportarticle ta\r\n" + 
		    		"  left outer join transportarticle_desc d \r\n" + 
		    		"    on d.transportarticle_id = ta.transportarticle_id and d.language_id = ?\r\n" + 
		    		"  left outer join productsizetransparticle psa\r\n" + 
		    		"    on psa.transportarticle_id = ta.transportarticle_id\r\n" + 
		    		"   and psa.product_id = ?\r\n" + 
		    		"   and psa.sizedefinition_id = ?";		


			// prepare the statement
			stmt = con.prepareStatement(sql);
			int index = 1;
			// bind variables
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);

			// execute, fetch data in list
			rs = stmt.executeQuery();
			al = new ArrayList<ProductTransportArticle>(rs.getFetchSize()); 
			while (rs.next()) {
				// The query selects no row id, so every entry gets id -1. Every entry also gets
				// productID as its product, even when no size link exists.
				id = -1;
				index = 1;
				
				ProductTransportArticle transportArticle = new ProductTransportArticle(id);
				transportArticle.setProduct(new Product(productID));
				transportArticle.setTransportArticle(new TransportArticle(rs.getLong(index++)));
				int maxAcrtQty = rs.getInt(index++);
				if (!rs.wasNull()) {
					transportArticle.setMaxCartQty(maxAcrtQty);
				}
				transportArticle.getTransportArticle().setCode(rs.getString(index++));
				transportArticle.getTransportArticle().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index)));
				transportArticle.getTransportArticle().setDescriptionUserLang(rs.getString(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					transportArticle.setSystemUserID(id);
				}
				Timestamp timeStamp = rs.getTimestamp(index++);
				if (!rs.wasNull()) {
					transportArticle.setTimestamp(timeStamp);
			    }

				al.add(transportArticle);
		    	}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
                DbUtils.close(rs, stmt);
			}
	        return al;			
	}

	@Override
	public List<ProductTransportArticle> getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		// not supported, always returns an empty list.
		return Collections.<ProductTransportArticle>emptyList();
	}
	
	/**
	 * Applies a batch of edits in one pass, reusing three statements prepared once. Entries with
	 * MaxCartQty -999 are deleted by their product and transport article pair; all other entries
	 * are updated, or inserted when no row matches. Example: a newly chosen article with quantity
	 * 5 has no row, so store updates 0 rows and throws code 1403, and create inserts it with a new
	 * id.
	 */
	public void saveTransportArticlesPerProduct( List<ProductTransportArticle> lines) throws ServerArchipelException  {
		ProductTransportArticle pta = null;
	    Iterator<ProductTransportArticle> it = lines.iterator();
		Connection con = Transaction.getConnection();
		PreparedStatement stmtStore = null;
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;

		long sysUserID;    
			
			try {
				stmtStore = con.prepareStatement(STORE);
				stmtCreate = con.prepareStatement(CREATE);
				stmtRemove = con.prepareStatement(REMOVE);
				// Fetched once, this user id is stamped on every row that is stored or created in
				// this batch.
				sysUserID = getSysUserID();
				while (it.hasNext()) {
					pta = it.next();
					// -999 marks an entry to be removed from the product
					if (pta.getMaxCartQty() == -999) {
						try {
							//the single remove command if object is unselected
							stmtRemove.setLong(1, pta.getProduct().getID());
							stmtRemove.setLong(2, pta.getTransportArticle().getID());
							stmtRemove.executeUpdate();
						} catch (SQLException sqle) {
							// An SQLException with code 1403 from the delete is ignored; any other
							// code goes on to the outer handler.
							if (sqle.getErrorCode()!=1403) {
								throw sqle;
							}
						}
					} else { // otherwise store or create the entries
						try {
							store(stmtStore, pta, sysUserID);
						} catch (SQLException sqle) {
							if (sqle.getErrorCode()==1403) {
								create(stmtCreate, pta, sysUserID);
							} else {
								throw sqle;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure ends the loop at that entry and is passed to ExceptionHandlerServer.
				// Entries before it have already been executed on the transaction connection.
				ExceptionHandlerServer.handle(e);
			} finally {
		        DbUtils.close(stmtStore, stmtCreate, stmtRemove);
			}
		
	}

}
