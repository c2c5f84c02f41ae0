/*
 * Reads and writes PACKCONTENTS rows (the product, size, finishing method and amount that make up
 * a pack) as a Spring repository built on PDPOSequence. It overrides that class's hooks: create
 * and store bind the insert and update statements handed to the constructor, the actionsBefore
 * hooks resolve a pack sequence of -1, and the actionsAfter hooks write the pack-contents
 * alternatives. The methods borrow the connection from Transaction.getConnection() and close their
 * own statements in finally. SQL and ServerArchipel errors are passed to ExceptionHandlerServer,
 * after which most readers return null, an empty list, 0 or false. Further readers join the
 * unique-item, unique-OR-pack and packing-note tables to report assembled quantities, label lines,
 * theoretical weights and packing note contents.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.ors.PDPackContentsAlternative;
import obvatia.dto.ra.UISContentDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.DeletePackContentTypeDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Repository for PackContents whose parent is the pack product, so the parent ID passed to create,
 * store and loadAll is always a pack's product ID (see getParentID).
 */
@Repository
public class PDPackContents extends PDPOSequence<PackContents> {
	/**
	 * Read only by getPackContentsWithNoPLPC, which binds its size-star ID so that a customer list
	 * entry for that size matches any size of the content.
	 */
	private PDSizeDefinition		pdSizeDefinition;
	/**
	 * Used by createPNLContentForORPack to load the pack type of each content product before
	 * deciding whether to expand it one level.
	 */
	private PDProduct 				pdProduct;
	/**
	 * Used by getPackContentForPack to attach the alternatives of each content, one call per
	 * returned row.
	 */
	private PDPackContentsAlternative pdPackContentsAlternative;
	
	/**
	 * Three helpers of the same type, each bound to its own description table in postConstruct;
	 * the assemble and label readers use them to fill descriptions in all languages instead of the
	 * single-language description column they skip.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObjectProduct;
	private final DescriptionObjectPDHelper pdDescriptionObjectSize;
	private final DescriptionObjectPDHelper pdDescriptionObjectFm;
	/**
	 * Source of the PACKCONTENTSEQUENCE setting (ordering in the list loaders) and the
	 * ERPPRODUCTINTEGRATION setting (weight calculation).
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * The helpers arrive as three separate instances of one type; which table each serves is fixed
	 * only later, in postConstruct.
	 */
	@Autowired
	public PDPackContents(DescriptionObjectPDHelper pdDescriptionObjectProduct, DescriptionObjectPDHelper pdDescriptionObjectSize,DescriptionObjectPDHelper pdDescriptionObjectFm) {
		// The three statements go to the base class. The bind order matters: store fills the
		// update in its own column order with packcontents_id as the 17th and last parameter,
		// while create fills the insert with packcontents_id first.
		super(
				"insert into PACKCONTENTS (" +
				"packcontents_id, pack_id, packsequence, product_id, sizedefinition_id, amount \t, remark, location, " +
				"systemuser_id, timestamp, finishingmethod_id, uniquelycoded, dateactive, dateinactive, allowPackContents, rownumber, positionnumber) " +
				"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update PACKCONTENTS set " +
				"pack_id = ?, packsequence = ?, product_id = ?, sizedefinition_id = ?,  \tamount = ?, remark = ?, " +
				"location = ?, systemuser_id = ?, timestamp = ?, finishingmethod_id = ?,  uniquelycoded = ?, dateactive = ?, dateinactive = ?, " +
				"allowPackContents = ?, rownumber = ?, positionnumber = ?   " +
				"where packcontents_id = ?",
				"delete from PACKCONTENTS where packcontents_id = ?");
		// LOAD is a field set after super() and read by loadInfo by column position, so its column
		// list must stay in the order loadInfo reads it.
		LOAD = "select packcontents_id, pack_id, packsequence, product_id, sizedefinition_id, amount " +
				"\t, remark, location, systemuser_id, timestamp, finishingmethod_id, uniquelycoded, dateactive, dateinactive, " +
				"allowPackContents, rownumber, positionnumber from PACKCONTENTS where packcontents_id = ? ";
		this.pdDescriptionObjectProduct = pdDescriptionObjectProduct;
		this.pdDescriptionObjectSize = pdDescriptionObjectSize;
		this.pdDescriptionObjectFm = pdDescriptionObjectFm;
	}
	
	/**
	 * Delegates to loadInfo, so load fills only the scalar columns and bare IDs of product, size
	 * and finishing method, with no codes, descriptions or alternatives.
	 */
	@Override
	public void load(PackContents obj) throws ServerArchipelException {
		loadInfo(obj);	
	}
	
	/**
	 * Runs after injection. It gives each description helper its table name, which must happen
	 * before any of the assemble or label readers call loadDescriptions.
	 */
	@PostConstruct
	public void postConstruct() {
		pdDescriptionObjectProduct.initialize("PRODUCT_DESC");
		pdDescriptionObjectSize.initialize("SIZEDEFINITION_DESC");
		pdDescriptionObjectFm.initialize("FINISHINGMETHOD_DESC");
	}
	
	/**
	 * Before an update, a pack sequence of -1 is replaced by the sequence already stored for this
	 * row, so store writes the stored value instead of NULL.
	 */
	@Override
	protected void actionsBeforeStorePO(PackContents pc) throws ServerArchipelException {
		// a pack sequence of -1 is a placeholder - so retrieve the actual packsequence!
		if (pc.getPackSequence() == -1) {
			// Reads into a fresh object so that the caller's other pending changes on pc are not
			// overwritten; only the sequence is copied across.
			PackContents pcNew = new PackContents(pc.getID());
			loadInfo(pcNew);
			pc.setPackSequence(pcNew.getPackSequence());
		}
	}
	
	
	/**
	 * Binds the update statement. The order of the set calls must match the SET list, and the ID
	 * is bound last for the WHERE clause.
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID, PackContents pc,
			long sysUserID) throws SQLException {
		int index = 1;
		stmt.setLong(index++, parentID);
		// A sequence of zero or less is written as NULL. By this point -1 has already been
		// resolved by actionsBeforeStorePO, so this mainly covers 0.
		if (pc.getPackSequence() > 0) {
			stmt.setShort(index++, pc.getPackSequence());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, pc.getProduct().getID());
		stmt.setLong(index++, pc.getSizeDefinition().getID());
		// The amount is bound as a double, while every reader in this class takes it back with
		// getInt.
		stmt.setDouble(index++, pc.getAmount());
		stmt.setString(index++, pc.getRemark());
		stmt.setString(index++, pc.getLocation());
		stmt.setLong(index++, sysUserID);
		// The timestamp comes from the server clock at write time, not from pc, so each store
		// refreshes it.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index++, pc.getFinishingMethod().getID());
		// The boolean is stored as the character Y or N, which the readers turn back with
		// "Y".equals.
		stmt.setString(index++, pc.isUniquelyCoded() ? "Y" : "N");
		stmt.setDate(index++, pc.getDateActive());
		// A missing inactive date is stored as ABSDateUtils.getABSMaxDate(), so the date-range
		// filters elsewhere (dateinactive > or >= a date) treat the content as open-ended.
		stmt.setDate(index++, pc.getDateInactive() != null? pc.getDateInactive(): ABSDateUtils.getABSMaxDate());
		stmt.setByte(index++, pc.getAllowPackContents());
		// Row and position numbers follow the same rule as the sequence: values of 0 or less
		// become NULL, and the readers get them back as 0.
		if (pc.getRowNumber() > 0) {
			stmt.setInt(index++, pc.getRowNumber());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (pc.getPositionNumber() > 0) {
			stmt.setInt(index++, pc.getPositionNumber());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		// The 17th parameter is the packcontents_id in the WHERE clause.
		stmt.setLong(index++, pc.getID());
		int rows = stmt.executeUpdate();
		// If no row matched, an SQLException carrying error code 1403 is raised, so storing a row
		// that is no longer in the table fails instead of passing silently.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
	}
	
	/**
	 * loadAll passes no reference date and pack type 0, so the rows carry no ORDER BY, and the
	 * theoretical weights are computed without a reference date.
	 */
	@Override
	public List<PackContents> loadAll(long parentID) throws ServerArchipelException {
		return loadAllPackContents(parentID, null, 0);
	}
	
	/**
	 * Loads every content of a pack with codes, current-language descriptions, alternatives and
	 * theoretical weight, and sorts the rows according to packType and the PACKCONTENTSEQUENCE
	 * setting.
	 */
	public List<PackContents> loadAllPackContents(long parentID, Date mReferenceDate, int packType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try	{
			// The setting is read on every call and matters only when packType is 2.
			int ssPackContentSequence = systemSettingsAndModulesMgr.getIntSettingValue("PACKCONTENTSEQUENCE");
			// The three description subselects come before PACK_ID in the text, and the binding
			// below assumes each of them takes one placeholder for the language.
			String sqlStatement = "select PACKCONTENTS_ID, PACK_ID, PACKSEQUENCE, AMOUNT, PC.REMARK, " +
					" LOCATION, PC.SYSTEMUSER_ID, PC.TIMESTAMP, PC.PRODUCT_ID, PRODUCT.CODE, " +
					" " +
					PDPOSequence.getCFsDescriptionSubSelect("PC.PRODUCT_ID", "PRODUCT") +
					", " +
					" PC.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " +
					" " +
					PDPOSequence.getCFsDescriptionSubSelect("PC.SIZEDEFINITION_ID", "SIZEDEFINITION") +
					", " +
					" PC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, " +
					" " +
					PDPOSequence.getCFsDescriptionSubSelect("PC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
					", FINISHINGMETHOD.COLOR, " +
					" PC.UNIQUELYCODED, DATEACTIVE, DATEINACTIVE, PRODUCT.ORPACKCONTENTSALLOWED, PC.ALLOWPACKCONTENTS, PC.ROWNUMBER, PC.POSITIONNUMBER, PRODUCT.TYPEOFMERCHANDISE, PRODUCT.UNIQUEPOOLITEM " +
					" from PACKCONTENTS PC, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD " +
					" where PACK_ID = ? and PC.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
					" and SIZEDEFINITION.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID " +
					" and FINISHINGMETHOD.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID ";
			// Pack type 1 always sorts by PACKSEQUENCE. Pack type 2 sorts by PACKSEQUENCE when the
			// setting is 0 and by row and then position otherwise; any other type leaves the order
			// to the database. Example: type 2 with setting 1 gives ORDER BY PC.ROWNUMBER,
			// PC.POSITIONNUMBER.
			if (packType == 1) {
				sqlStatement += "order by PACKSEQUENCE asc";
			} else if (packType == 2) {
				if (ssPackContentSequence == 0) {
					sqlStatement += "order by PACKSEQUENCE ";
				} else {
					sqlStatement += "order by PC.ROWNUMBER, PC.POSITIONNUMBER asc";
				}
				
			}
			stmt = con.prepareStatement(sqlStatement);
			// Parameters 1 to 3 are the session language for the product, size and finishing
			// method descriptions, and parameter 4 is the pack ID.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, parentID);
			rs = stmt.executeQuery();
			// getFetchSize only sets the initial capacity of the list; the number of rows does not
			// depend on it.
			List<PackContents> objectList = new ArrayList<PackContents>(rs.getFetchSize());
			int index;
			while (rs.next()) {
				index = 1;
				// Columns are read strictly in select-list order through the running index, so
				// adding a column to the SQL means inserting its read at the same position.
				PackContents pc = new PackContents(rs.getLong(index++));
				pc.setPack(new Product(rs.getLong(index++)));
				pc.setPackSequence(rs.getShort(index++));
				pc.setAmount(rs.getInt(index++));
				pc.setRemark(rs.getString(index++));
				pc.setLocation(rs.getString(index++));
				pc.setSystemUserID(rs.getLong(index++));
				pc.setTimestamp(rs.getTimestamp(index++));
				Product product = new Product(rs.getLong(index++));
				product.setCode(rs.getString(index++));
				// Only the session language description is attached, with the 'X' flag that every
				// reader in this class uses for descriptions.
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				pc.setProduct(product);
				SizeDefinition sd = new SizeDefinition(rs.getLong(index++));
				sd.setCode(rs.getString(index++));
				sd.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				pc.setSizeDefinition(sd);
				FinishingMethod fm = new FinishingMethod(rs.getLong(index++));
				fm.setCode(rs.getString(index++));
				fm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				fm.setColor(rs.getString(index++));
				pc.setFinishingMethod(fm);
				pc.setUniquelyCoded("Y".equals(rs.getString(index++)));
				pc.setDateActive(rs.getDate(index++));
				pc.setDateInactive(rs.getDate(index++));
			
				pc.setDbFlag('X');
				
				// The OR pack-contents flag of the content product is read as an int from the
				// joined PRODUCT row.
				pc.getProduct().setOrPackContentsAllowed(rs.getInt(index++));
				
				pc.setAllowPackContents(rs.getByte(index++));
				pc.setRowNumber(rs.getInt(index++));
				pc.setPositionNumber(rs.getInt(index++));
				
				pc.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				pc.getProduct().setUniquePoolItem("Y".equals(rs.getString(index++))); 
				
				// Runs one extra query per content while the outer result set is still open on the
				// same connection.
				pc.setAllPackContentsAlternative(genericLoadAll(pc.getID(), PackContentsAlternative.class));
				
				objectList.add(pc);
			}
			// A second list is filled only when rows were found, so a pack with no contents
			// returns an empty list.
			List<PackContents> objectList1 = new ArrayList<PackContents>();
			if(!objectList.isEmpty()){
				// The outer result set and statement are closed before the weight lookups, each of
				// which opens its own statements. The finally block then closes them again.
				DbUtils.close(rs, stmt);
				for (PackContents pc : objectList) {
					// The pack-contents ID is passed in the packID position, and the content's
					// product and size choose the weight row.
					pc.setMTheoreticalWeight(getMTheoreticalWeightForPack(pc.getID(),
							pc.getProduct().getID(), pc.getSizeDefinition().getID(),
							mReferenceDate));
					objectList1.add(pc);
				}
			}
			return objectList1;
		} catch (SQLException | ServerArchipelException e)	{
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Fills pc from the single row of LOAD. Only IDs are set for pack, product, size and finishing
	 * method; codes and descriptions stay empty.
	 */
	@Override
	public void loadInfo(PackContents pc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// One index serves both binding and reading. After the ID is bound at 1, reading
			// starts at column 2, which skips packcontents_id because pc already holds it.
			int index = 1;
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(index++, pc.getID());
			rs = stmt.executeQuery();
			// A missing row raises SQLException 1403 inside the try block, so it reaches
			// ExceptionHandlerServer.handle and pc is left unchanged.
			if (rs.next() == false) {
				throw new SQLException("", "", 1403);
			}
			pc.setPack(new Product(rs.getLong(index++)));
			pc.setPackSequence(rs.getShort(index++));
			pc.setProduct(new Product(rs.getLong(index++)));
			pc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			pc.setAmount(rs.getInt(index++));
			pc.setRemark(rs.getString(index++));
			pc.setLocation(rs.getString(index++));
			pc.setSystemUserID(rs.getLong(index++));
			pc.setTimestamp(rs.getTimestamp(index++));
			pc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
			pc.setUniquelyCoded("Y".equals(rs.getString(index++)));
			pc.setDateActive(rs.getDate(index++));
			pc.setDateInactive(rs.getDate(index++));
			
			pc.setAllowPackContents(rs.getByte(index++));
			pc.setRowNumber(rs.getInt(index++));
			pc.setPositionNumber(rs.getInt(index++));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Before an insert, a pack sequence of -1 is replaced by the next value of PACKSEQUENCE among
	 * rows with the same PACK_ID; getParentID supplies that pack.
	 */
	@Override
	protected void actionsBeforeCreatePO(PackContents pc) throws ServerArchipelException {
		// a pack sequence of -1 is a placeholder - so retrieve the next packsequence!
		if (pc.getPackSequence() == -1) {
			// The next value comes back as an Integer and is unboxed to int, then narrowed to
			// short to fit the field.
			pc.setPackSequence((short) (int) getNextSequenceColumnValue("PACKCONTENTS", "PACK_ID", "PACKSEQUENCE", getParentID(pc)));
		}
	}
	
	/**
	 * After an update, the alternatives are written only when the list is set; a null list leaves
	 * the stored alternatives untouched.
	 */
	@Override
	protected void actionsAfterStore(PackContents pc) throws ServerArchipelException {
		if(pc.getAllPackContentsAlternative() != null){
			this.genericStoreAll(pc.getID(), pc.getAllPackContentsAlternative());
		}
	}
	
	/**
	 * Same rule after an insert. pc.getID() is valid here because create assigns the new ID to pc
	 * before executing.
	 */
	@Override
	protected void actionsAfterCreate(PackContents pc) throws ServerArchipelException {
		if(pc.getAllPackContentsAlternative() != null){
			this.genericStoreAll(pc.getID(), pc.getAllPackContentsAlternative());
		}
	}
	
	/**
	 * Binds the insert. The new key is taken from the table sequence and written into pc.
	 */
	@Override
	protected long create(PreparedStatement stmt, long parentID, PackContents pc, long systemUserID) throws SQLException {
		final long id;
		try {
			// Any failure to get the next ID is rethrown as an SQLException with the
			// resource-bundle message, keeping the original as its cause.
			id = getTableNextID(Transaction.getConnection(), "PACKCONTENTS");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		int index = 1;
		stmt.setLong(index++, id);
		// The ID is set on pc before the insert runs, so if the insert fails pc still carries the
		// unused ID.
		pc.setID(id);
		stmt.setLong(index++, parentID);
		// NULL handling matches store: a sequence, row or position of 0 or less is written as
		// NULL.
		if (pc.getPackSequence() > 0) {
			stmt.setShort(index++, pc.getPackSequence());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, pc.getProduct().getID());
		stmt.setLong(index++, pc.getSizeDefinition().getID());
		stmt.setDouble(index++, pc.getAmount());
		stmt.setString(index++, pc.getRemark());
		stmt.setString(index++, pc.getLocation());
		stmt.setLong(index++, systemUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index++, pc.getFinishingMethod().getID());
		stmt.setString(index++, pc.isUniquelyCoded() ? "Y" : "N");
		stmt.setDate(index++, pc.getDateActive());
		// As in store, a missing inactive date is stored as ABSDateUtils.getABSMaxDate().
		stmt.setDate(index++, pc.getDateInactive() != null? pc.getDateInactive(): ABSDateUtils.getABSMaxDate());
		
		stmt.setByte(index++, pc.getAllowPackContents());
		if (pc.getRowNumber() > 0) {
			stmt.setInt(index++, pc.getRowNumber());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (pc.getPositionNumber() > 0) {
			stmt.setInt(index++, pc.getPositionNumber());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		// Unlike store, no row count is checked; a failed insert surfaces only as an SQLException
		// from execute.
		stmt.execute();
		return id;
	}

	/**
	 * The parent is the pack product that pc belongs to. This scopes sequence numbering and is the
	 * parentID bound in create and store.
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		PackContents pc = (PackContents)po;
		return pc.getPack().getID();
	}
	
	/**
	 * Check if a productID is a packcontent for any pack. 
	 */
	public boolean isProductaPackContent(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isProductInAPack = false;
		try {
			// Any matching row is enough; the query fetches full rows but only whether a first row
			// exists is used.
			String sqlStatement = "select * from PACKCONTENTS where PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				isProductInAPack = true;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs,stmt);
			} catch (Exception eee) {
				ExceptionHandlerServer.handle(eee);
			}
		} 
		return isProductInAPack;
	
	}
	    
	@Override
	public List<PackContents> getCollection(SelectionCriteria obj) throws ServerArchipelException {
		// Throws for any argument, including null.
		throw new UnsupportedOperationException("Method getCollection() not yet implemented.");
	}
	
	
	/**
	 * Method to get the aggregate pack contents - aggregate data for total number quantities of each group product/sd/fm
	 * This method will return a list of PackContents
	 * For these Packcontents - product, sizedef, finishing method, amount and active dates will be returned
	 * @throws ServerArchipelException 
	 */
	public ArrayList getAggregateContent(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;			
		try	{			
			// Sums the amount per product, size, finishing method, parent product and active
			// period. Example: two rows for A/M/X with amounts 2 and 3 and the same dates give one
			// row with 5; with different dates they stay two rows.
			String sqlStatement = "select pc.PRODUCT_ID, pc.SIZEDEFINITION_ID, pc.FINISHINGMETHOD_ID, sum(pc.AMOUNT), p.parentproduct_id "
					+ "       ,pc.dateactive, pc.dateinactive "
					+ "  from PACKCONTENTS pc, product p "
					+ " where pc.PACK_ID = ? and p.product_id = pc.product_id "
					+ " group by pc.PRODUCT_ID, pc.SIZEDEFINITION_ID, pc.FINISHINGMETHOD_ID, p.parentproduct_id "
					+ " ,pc.dateactive, pc.dateinactive ";
	
			stmt = con.prepareStatement(sqlStatement);			
			// The parameter named productID is bound to PACK_ID, so it is the pack whose contents
			// are aggregated.
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			// Raw list of PackContents; each entry has no ID and carries only product, size,
			// finishing method, amount, parent product and dates.
			ArrayList objectList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PackContents pc = new PackContents();
				pc.setProduct(new Product(rs.getLong(1)));
				pc.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
				pc.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
				pc.setAmount(rs.getInt(4));
				// When the product has no parent, getLong returns 0, so the parent product is a
				// Product with ID 0 rather than null.
				pc.getProduct().setParentProduct(new Product(rs.getLong(5)));
				pc.setDateActive(rs.getDate(6));
				pc.setDateInactive(rs.getDate(7));				
				objectList.add(pc);
			}			
			return objectList;
		} catch (Exception e)	{
			// Any exception is handled and the method then returns null.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally	{
			DbUtils.close(rs,stmt);
		}
	}
	
	/**
	 * Method to get the aggregate pack contents - aggregate data for total number quantities of each group product/sd/fm
	 * This method will return a list of PackContents
	 * For these Packcontents - product, sizedef, finishing method and amount will be returned
	 * @throws ServerArchipelException 
	 */
	public List<PackContents> getAggregateContent(long productID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackContents> objectList = new ArrayList<PackContents>();
		try	{			
			// Keeps only contents active on the delivery date: dateactive <= date < dateinactive.
			// Example: a row active from 1 Jan with an inactive date of 1 Mar counts for a
			// delivery on 28 Feb but not for one on 1 Mar.
			String sqlStatement = "select pc.PRODUCT_ID,\n" + 
					"       pc.SIZEDEFINITION_ID,\n" + 
					"       pc.FINISHINGMETHOD_ID,\n" + 
					"       sum(pc.AMOUNT),\n" + 
					"       p.parentproduct_id\n" + 
					"  from PACKCONTENTS pc, product p\n" + 
					" where pc.PACK_ID = ?\n" + 
					"   and p.product_id = pc.product_id\n" + 
					"   and pc.dateactive <= ?\n" + 
					"   and pc.dateinactive > ?\n" + 
					" group by pc.PRODUCT_ID,\n" + 
					"          pc.SIZEDEFINITION_ID,\n" + 
					"          pc.FINISHINGMETHOD_ID,\n" + 
					"          p.parentproduct_id";
			
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, productID);
			// The same date is bound twice, once for each end of the range.
			stmt.setDate(2, deliveryDate);
			stmt.setDate(3, deliveryDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackContents pc = new PackContents();
				pc.setProduct(new Product(rs.getLong(1)));
				pc.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
				pc.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
				pc.setAmount(rs.getInt(4));
				pc.getProduct().setParentProduct(new Product(rs.getLong(5)));				
				objectList.add(pc);
			}
		} catch (Exception e)	{
			// Errors are handled and the list built so far is returned, so an error can yield an
			// empty or partial list, never null.
			ExceptionHandlerServer.handle(e);
		} finally	{
			DbUtils.close(rs,stmt);
		}
		return objectList;	
	}
	
	/**
	 * Writes packing note line contents for a scanned unique-OR-pack item: one entry per content
	 * of the item, and for contents whose product has pack type 1 or 2, also their aggregated
	 * inner contents scaled by the quantity.
	 */
	public void createPNLContentForORPack(PackingNoteLine pnl, UniqueItem uniqueItem) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Counts the unique items scanned into one unique-OR-pack content row.
		String sqlStatement = "select count(upuc.uniqueitem_id) from uniqueorpackuniquecontents upuc \n" + 
				"where upuc.uniqueorpackcontents_id = ?";
		try {
			// The unique item's ID is passed in getUniqueORPackContents's packID position and
			// matched there against uniqueitem_id.
			ArrayList contents = getUniqueORPackContents(uniqueItem.getID());
			// When the item has no recorded contents, or the lookup failed and returned null,
			// nothing is written.
			if ( contents == null || contents.isEmpty() )
				return;
			
			Iterator it1 = contents.iterator(); 
			while(it1.hasNext()) {
				UniqueORPackContents upc = (UniqueORPackContents)it1.next();
				// A non-unique quantity of 0 is replaced by the count of unique items linked to
				// the content, when that count is positive.
				if (upc.getQtyNonUnique() == 0) {
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, upc.getID());
					rs = stmt.executeQuery();
					// Only if some items found
					if (rs.next() && rs.getInt(1) > 0) {
						upc.setQtyNonUnique(rs.getInt(1));
					}
					// Each pass prepares a new statement, so it is closed here inside the loop;
					// only the last one reaches the finally block.
					try {
						stmt.close();
						rs.close();
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}
				// The content itself is written first, before any expansion. Because of the
				// existence check, a product/size/finishing method already on this line is not
				// written again.
				createPackingNoteLineContents(upc, pnl);
				// The content product arrives with only its ID, so its pack type has to be loaded
				// before it can be tested.
				pdProduct.loadPackType(upc.getProduct());
				if (upc.getProduct().getPackType() == 1
						|| upc.getProduct().getPackType() == 2) {
					// Inner contents are taken from the content product's own pack definition,
					// summed per product, size and finishing method across all active periods.
					ArrayList innerPacks = getAggregateContent(upc.getProduct().getID());
					if (innerPacks == null || innerPacks.isEmpty()) {
						return;
					}
					Iterator it2 = innerPacks.iterator();
					while(it2.hasNext()) {
						PackContents pc = (PackContents) it2.next();
						UniqueORPackContents pcHolder = new UniqueORPackContents();
						pcHolder.setProduct(pc.getProduct());
						pcHolder.setSizeDefinition(pc.getSizeDefinition());
						pcHolder.setFinishingMethod(pc.getFinishingMethod());
						// The inner amount per pack times the number of packs. Example: an inner
						// pack holding 4 of product P, with the outer content quantity 3, gives 12
						// of P.
						pcHolder.setQtyNonUnique(pc.getAmount() * upc.getQtyNonUnique());

						// Written through the same insert-if-absent method, so an inner product
						// already present on the line keeps its first quantity.
						createPackingNoteLineContents(pcHolder, pnl);
					}
				}
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}	
	}
	
	/**
	 * Adds one packingnotelinecontent row for the line and the content's product, size and
	 * finishing method. If that row already exists, nothing is written and its quantity is not
	 * changed.
	 */
	public void createPackingNoteLineContents(UniqueORPackContents upc, PackingNoteLine pnl) throws ServerArchipelException {
		PreparedStatement stmtSelect = null;
		PreparedStatement stmtUpdate = null;
		PreparedStatement stmtInsert = null;
		ResultSet rs = null; 
		// One timestamp taken from the server clock per call.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		
		String sqlStmtSelect = "select pnlc.quantity\n" + 
				"  from packingnotelinecontent pnlc\n" + 
				" where pnlc.packingnoteline_id = ?\n" + 
				"   and pnlc.product_id = ?\n" + 
				"   and pnlc.sizedefinition_id = ?\n" + 
				"   and pnlc.finishingmethod_id = ?";
		
		String sqlStmtInsert = "insert into packingnotelinecontent\n" + 
				"  (packingnoteline_id,\n" + 
				"   product_id,\n" + 
				"   sizedefinition_id,\n" + 
				"   finishingmethod_id,\n" + 
				"   quantity,\n" + 
				"   systemuser_id,\n" + 
				"   timestamp)\n" + 
				"   values (?,?,?,?,?,?,?)";
		
		Connection con = Transaction.getConnection();
	
		try{
			stmtSelect = con.prepareStatement(sqlStmtSelect);
			stmtSelect.setLong(1, pnl.getID());
			stmtSelect.setLong(2, upc.getProduct().getID());
			stmtSelect.setLong(3, upc.getSizeDefinition().getID());
			stmtSelect.setLong(4, upc.getFinishingMethod().getID());
			rs = stmtSelect.executeQuery();
			// Inserts only when the select found no row for this line and combination. The
			// selected quantity is never read.
			if (!rs.next()) {
				stmtInsert = con.prepareStatement(sqlStmtInsert);
				stmtInsert.setLong(1, pnl.getID());
				stmtInsert.setLong(2, upc.getProduct().getID());
				stmtInsert.setLong(3, upc.getSizeDefinition().getID());
				stmtInsert.setLong(4, upc.getFinishingMethod().getID());
				// The quantity is the content's non-unique quantity, bound as a long.
				stmtInsert.setLong(5, upc.getQtyNonUnique());
				// The system user ID comes from the base class session at call time.
				stmtInsert.setLong(6, getSysUserID());
				stmtInsert.setTimestamp(7, timestamp);
				stmtInsert.execute();
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtSelect, stmtUpdate, stmtInsert);
		}
	}
	
	/**
	 * Reads the unique-OR-pack content rows of one unique item; despite its name, packID is
	 * matched against uniqueitem_id.
	 */
	public ArrayList getUniqueORPackContents(long packID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;			
		try	{			
			String sqlStatement1 = "select upc.uniqueorpackcontents_id, upc.product_id,\n"
					+ "       upc.sizedefinition_id,\n"
					+ "       upc.finishingmethod_id,\n"
					+ "       upc.qtynonunique\n"
					+ "  from uniqueorpackcontents upc\n"
					+ " where upc.uniqueitem_id = ?";
	
			stmt = con.prepareStatement(sqlStatement1);			
			stmt.setLong(1, packID);
			rs = stmt.executeQuery();
			ArrayList objectList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				UniqueORPackContents upc = new UniqueORPackContents(rs.getLong(1));
				upc.setProduct(new Product(rs.getLong(2)));
				upc.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				upc.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
				// A NULL quantity in the table is read as 0 by getInt, which
				// createPNLContentForORPack then treats as "count the linked unique items".
				upc.setQtyNonUnique(rs.getInt(5));				
				objectList.add(upc);
			}			
			return objectList;
		} catch (Exception e)	{
			// Any exception is handled and the method then returns null, which callers must test
			// for.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally	{
			DbUtils.close(rs,stmt);
		}
	}
	
	/**
	 * Reads the contents of a pack for a text delivery note, ordered by pack sequence, with
	 * product and registration unit descriptions in the customer's language instead of the
	 * session's.
	 */
	public List<PackContents> getPackContentsForASCIIDeliveryNote(long packID, long custLanguageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;			
		try	{			
			String sqlStatement = "select pc.pack_id, pc.packcontents_id, pc.packsequence, pc.product_id, p.code, pc.sizedefinition_id, pc.finishingmethod_id, "
					+ "       pc.remark, pc.location, pc.amount, "
					+ "       p.registrationunit_id, "
					+ " " + PDPOSequence.getCFsDescriptionSubSelect("PC.PRODUCT_ID","PRODUCT") + ", "
					+ " " + PDPOSequence.getCFsDescriptionSubSelect("P.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT")
					+ " from packcontents pc, product p where pc.product_id = p.product_id "
					+ "      and pc.pack_id = ? order by pc.packsequence";

			stmt = con.prepareStatement(sqlStatement);			
			// Parameters 1 and 2 are the customer language for the product and registration unit
			// description subselects, and parameter 3 is the pack.
			stmt.setLong(1, custLanguageID);
			stmt.setLong(2, custLanguageID);
			stmt.setLong(3, packID);
			
			rs = stmt.executeQuery();
			List<PackContents> objectList = new ArrayList<PackContents>(rs.getFetchSize());
			while (rs.next()) {
				PackContents pc = new PackContents(rs.getLong(2));
				pc.setPack(new Product(rs.getLong(1)));
				pc.setPackSequence(rs.getShort(3));
				Product product = new Product(rs.getLong(4));
				product.setCode(rs.getString(5));
				SizeDefinition sd = new SizeDefinition(rs.getLong(6));
				// Size and finishing method carry only their IDs here, with no codes.
				pc.setSizeDefinition(sd);
				FinishingMethod fm = new FinishingMethod(rs.getLong(7));
				pc.setFinishingMethod(fm);
				pc.setRemark(rs.getString(8));
				pc.setLocation(rs.getString(9));
				pc.setAmount(rs.getInt(10));
				product.setRegistrationUnit(new RegistrationUnit(rs.getLong(11)));
				// The descriptions are tagged with a Language built from the bare customer
				// language ID.
				product.addDescription(new DescriptionObject('X', new Language(custLanguageID), rs.getString(12)));
				product.getRegistrationUnit().addDescription(new DescriptionObject('X', new Language(custLanguageID), rs.getString(13)));
				pc.setProduct(product);
				pc.setDbFlag('X');
				objectList.add(pc);
			}
			return objectList;
		} catch (Exception e)	{
			ExceptionHandlerServer.handle(e);
			return null;
		} finally	{
			DbUtils.close(rs,stmt);
		}
	}
	
	/**
	 * Returns the contents of a pack that have no entry in the customer's product list, with codes
	 * and the session-language product description.
	 */
	public List<PackContents> getPackContentsWithNoPLPC(long packID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackContents> objectList = null;
		try	{
			// A customer list entry covers a content when product and finishing method are equal
			// and its size is either the same or the size-star ID bound as the fourth parameter.
			String sqlStatement = "select pc.packcontents_id, pc.amount, pc.product_id, pc.sizedefinition_id, pc.finishingmethod_id, " +
					"       p.code, " +
					getCFsDescriptionSubSelect("pc.product_id", "product") + ", " +
					"s.code, f.code " +
					"	from packcontents pc, product p, sizedefinition s, finishingmethod f " +
					"	where pc.pack_id = ? and " +
					"				pc.product_id = p.product_id and " +
					"				pc.sizedefinition_id = s.sizedefinition_id and " +
					"				pc.finishingmethod_id = f.finishingmethod_id and " +
					"				not exists (select plpc.productlistpercustomer_id from productlistpercustomer plpc  " +
					"									where plpc.customer_id = ? and " +
					"												plpc.product_id = pc.product_id and " +
					"												(plpc.sizedefinition_id = pc.sizedefinition_id or plpc.sizedefinition_id = ?) and " +
					"												plpc.finishingmethod_id = pc.finishingmethod_id) ";
			stmt = con.prepareStatement(sqlStatement);
			// Bind order: language for the description subselect, then pack, customer and
			// size-star ID.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, packID);
			stmt.setLong(3, customerID);
			stmt.setLong(4, pdSizeDefinition.getSizeStarID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackContents pc = new PackContents(rs.getLong(1));
				pc.setPack(new Product(packID));
				pc.setAmount(rs.getInt(2));
				pc.setProduct(new Product(rs.getLong(3)));
				pc.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
				pc.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				pc.getProduct().setCode(rs.getString(6));
				pc.getProduct().addDescription(new DescriptionObject('X',
						new Language(getSession().getCurrentLanguage().getID()),
						rs.getString(7)));
				pc.getSizeDefinition().setCode(rs.getString(8));
				pc.getFinishingMethod().setCode(rs.getString(9));
				pc.setDbFlag('X');
				// The list is created only when the first row arrives, so the method returns null
				// both when every content is in the customer list and when an error occurs.
				if (objectList == null) {
					objectList = new ArrayList<PackContents>(); 
				}
				objectList.add(pc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return objectList;
	}
	
	/**
	 * Returns the highest PACKSEQUENCE used in a pack for one product/size/finishing method
	 * combination.
	 */
	public int getMaxSequenceNumber(long packID, long prodID, long sizeID, long finID) throws ServerArchipelException	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int seqNo = 0;	
		try	{
 			String sqlStatement = "select max(PACKSEQUENCE) from PACKCONTENTS " +
 					"where pack_id = ? and product_id = ? and " +
 					"	finishingmethod_id = ? and sizedefinition_id = ? ";
 			stmt = con.prepareStatement(sqlStatement);
 			stmt.setLong(1, packID);
 			stmt.setLong(2, prodID);
 			// Parameters follow the SQL order, with the finishing method bound before the size,
 			// the reverse of the method's argument order.
 			stmt.setLong(3, finID);
 			stmt.setLong(4, sizeID);
  			rs = stmt.executeQuery();
 			if (rs.next())	{
 				// MAX over no matching rows gives NULL, which getInt returns as 0, so "no such
 				// content" and "sequence 0" both give 0.
 				seqNo = rs.getInt(1);
 				rs.close();
 				rs = null;
 				stmt.close();
 				stmt = null;
 			}
 		}catch (Exception e)	{
		} finally {
			try  {
				DbUtils.close(rs,stmt);
			} catch (Exception e) {
			}
		}
		return seqNo;
	}
	
	                /**
	                 * Variant of loadAllPackContents that keeps only contents active on
	                 * mReferenceDate, does not load alternatives or the product's OR, merchandise
	                 * and pool flags, and reads row and position right after the sequence.
	                 */
	                public List<PackContents> loadAllActive(long parentID, Date mReferenceDate, int packType) throws ServerArchipelException {    
	                        Connection con = Transaction.getConnection();    
	                        PreparedStatement stmt = null;    
	                        ResultSet rs = null;    
	                        try    {    
	                                // As in loadAllPackContents, the setting only matters for
	                                // packType 2.
	                                int ssPackContentSequence = systemSettingsAndModulesMgr.getIntSettingValue("PACKCONTENTSEQUENCE");    
	                                // The column order differs from loadAllPackContents, with
	                                // ROWNUMBER and POSITIONNUMBER placed after PACKSEQUENCE, and
	                                // the reads below follow this order.
	                                String sqlStatement = "select PACKCONTENTS_ID, PACK_ID, PACKSEQUENCE, ROWNUMBER, POSITIONNUMBER, AMOUNT, PC.REMARK, " +    
	                                                " LOCATION, PC.SYSTEMUSER_ID, PC.TIMESTAMP, PC.PRODUCT_ID, PRODUCT.CODE, " +    
	                                                " " +    
	                                                PDPOSequence.getCFsDescriptionSubSelect("PC.PRODUCT_ID", "PRODUCT") +    
	                                                ", " +    
	                                                " PC.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " +    
	                                                " " +    
	                                                PDPOSequence.getCFsDescriptionSubSelect("PC.SIZEDEFINITION_ID", "SIZEDEFINITION") +    
	                                                ", " +    
	                                                " PC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, " +    
	                                                " " +    
	                                                PDPOSequence.getCFsDescriptionSubSelect("PC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +    
	                                                ", FINISHINGMETHOD.COLOR, " +    
	                                                " UNIQUELYCODED, DATEACTIVE, DATEINACTIVE " +    
	                                                " from PACKCONTENTS PC, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD " +    
	                                                " where PACK_ID = ? and PC.PRODUCT_ID = PRODUCT.PRODUCT_ID " +    
	                                                " and SIZEDEFINITION.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID " +    
	                                                " and FINISHINGMETHOD.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID " +    
	                                                " and DATEACTIVE <= ? and DATEINACTIVE >= ? ";    
	                                // The same ordering rules as loadAllPackContents: type 1 by
	                                // sequence, type 2 by sequence or row/position depending on
	                                // the setting, any other type unordered.
	                                if (packType == 1) {    
	                                        sqlStatement += "order by PACKSEQUENCE asc";    
	                                } else if (packType == 2) {    
	                                        if (ssPackContentSequence == 0) {    
	                                                sqlStatement += "order by PACKSEQUENCE ";    
	                                        } else {    
	                                                sqlStatement += "order by PC.ROWNUMBER, PC.POSITIONNUMBER asc";    
	                                        }    
	                                                
	                                }    
	                                stmt = con.prepareStatement(sqlStatement);    
	                                stmt.setLong(1, getSession().getCurrentLanguage().getID());    
	                                stmt.setLong(2, getSession().getCurrentLanguage().getID());    
	                                stmt.setLong(3, getSession().getCurrentLanguage().getID());    
	                                stmt.setLong(4, parentID);    
	                                // Parameters 5 and 6 both take the reference date, one for
	                                // each end of the range.
	                                stmt.setDate(5, mReferenceDate);    
	                                stmt.setDate(6, mReferenceDate);    
	                                rs = stmt.executeQuery();    
	                                List<PackContents> objectList = new ArrayList<PackContents>(rs.getFetchSize());    
	                                int index;    
	                                while (rs.next()) {    
	                                        index = 1;    
	                                        PackContents pc = new PackContents(rs.getLong(index++));    
	                                        pc.setPack(new Product(rs.getLong(index++)));    
	                                        pc.setPackSequence(rs.getShort(index++));    
	                                        pc.setRowNumber(rs.getInt(index++));    
	                                        pc.setPositionNumber(rs.getInt(index++));    
	                                        pc.setAmount(rs.getInt(index++));    
	                                        pc.setRemark(rs.getString(index++));    
	                                        pc.setLocation(rs.getString(index++));    
	                                        pc.setSystemUserID(rs.getLong(index++));    
	                                        pc.setTimestamp(rs.getTimestamp(index++));    
	                                        Product product = new Product(rs.getLong(index++));    
	                                        product.setCode(rs.getString(index++));    
	                                        product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));    
	                                        pc.setProduct(product);    
	                                        SizeDefinition sd = new SizeDefinition(rs.getLong(index++));    
	                                        sd.setCode(rs.getString(index++));    
	                                        sd.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));    
	                                        pc.setSizeDefinition(sd);    
	                                        FinishingMethod fm = new FinishingMethod(rs.getLong(index++));    
	                                        fm.setCode(rs.getString(index++));    
	                                        fm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));    
	                                        fm.setColor(rs.getString(index++));    
	                                        pc.setFinishingMethod(fm);    
	                                        pc.setUniquelyCoded("Y".equals(rs.getString(index++)));    
	                                        pc.setDateActive(rs.getDate(index++));    
	                                        pc.setDateInactive(rs.getDate(index++));    
	                                        pc.setDbFlag('X');    
	                                        objectList.add(pc);    
	                                }    
	                                List<PackContents> objectList1 = new ArrayList<PackContents>();    
	                                if(!objectList.isEmpty()){    
	                                        // Closed before the weight lookups, which open their
	                                        // own statements on the same connection.
	                                        DbUtils.close(rs, stmt);    
	                                        for (PackContents pc : objectList) {    
	                                                pc.setMTheoreticalWeight(getMTheoreticalWeightForPack(pc.getID(),    
	                                                                pc.getProduct().getID(), pc.getSizeDefinition().getID(),    
	                                                                mReferenceDate));    
	                                                objectList1.add(pc);    
	                                        }    
	                                }    
	                                // An empty result gives an empty list, and an error gives
	                                // null.
	                                return objectList1;    
	                        } catch (SQLException | ServerArchipelException e)        {    
	                                ExceptionHandlerServer.handle(e);    
	                                return null;    
	                        } finally {    
	                                DbUtils.close(rs, stmt);    
	                        }    
	                }
	
	/**
	 * Loads the active contents of a pack together with the quantity already assembled for a unique item
	 * @param sc selection criteria holding the productID of the pack and the uniqueItemID
	 * @return
	 */
	public List<PackContents> getCollectionForAssembleOrPack(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Check if there is a productID to filter
		long productID = -1;
		long uniqueItemID = -1;
		// Each recognised condition is removed from the caller's SelectionCriteria after it is
		// read, so sc no longer holds productID or uniqueItemID afterwards. The value must be a
		// Long for the casts to succeed.
		SelectionCriteria.ConditionObject co = null;
		if (sc != null) {
			co = sc.getConditionForField("productID");
		}
		if (co != null) {
			productID = (Long)co.getValue();
			sc.removeCondition(co);
		}
		if (sc != null) {
			co = sc.getConditionForField("uniqueItemID");
		}
		if (co != null) {
			uniqueItemID = (Long)co.getValue();
			sc.removeCondition(co);
		} 
		
		try {
			// QUANTITYASSEMBLED is computed per content row. For a uniquely coded content it
			// counts the unique items scanned for the matching sequence/product/size/finishing
			// method of the given unique item; otherwise it sums the non-unique quantities. NVL
			// turns a missing result into 0.
			String sqlStatement = "SELECT PC.PACKCONTENTS_ID, " +
					"			PC.PACKSEQUENCE,       PC.PRODUCT_ID, PC.PACK_ID, " +
					"       PR.CODE," + 
					" " + PDPOSequence.getCFsDescriptionSubSelect("PC.PRODUCT_ID", "PRODUCT") + " PRDESC, " +
					"       PC.SIZEDEFINITION_ID, " +
					"      SD.CODE," + 
					" " + PDPOSequence.getCFsDescriptionSubSelect("PC.SIZEDEFINITION_ID", "SIZEDEFINITION") + " SIZEDESC, " +
					"       PC.AMOUNT," + 
					"       PC.REMARK," + 
					"       NVL( CASE " +
					"             WHEN PC.UNIQUELYCODED = 'Y' THEN " + 
					"              (SELECT COUNT(UPUC.UNIQUEITEM_ID) " + 
					"                 FROM UNIQUEORPACKCONTENTS UPC, UNIQUEORPACKUNIQUECONTENTS UPUC " + 
					"                WHERE UPUC.UNIQUEORPACKCONTENTS_ID = UPC.UNIQUEORPACKCONTENTS_ID " + 
					"                  AND UPC.UNIQUEITEM_ID = ? " + 
					"                  AND UPC.PACKSEQUENCE = PC.PACKSEQUENCE " + 
					"                  AND UPC.PRODUCT_ID = PC.PRODUCT_ID " + 
					"                  AND UPC.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID " + 
					"                  AND UPC.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID) " + 
					"             ELSE " + 
					"              (SELECT SUM(UPC.QTYNONUNIQUE) " + 
					"                 FROM UNIQUEORPACKCONTENTS UPC " + 
					"                WHERE UPC.UNIQUEITEM_ID = ? " + 
					"                  AND UPC.PACKSEQUENCE = PC.PACKSEQUENCE " + 
					"                  AND UPC.PRODUCT_ID = PC.PRODUCT_ID " + 
					"                  AND UPC.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID " + 
					"                  AND UPC.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID) " + 
					"                      END,  " + 
					"                 0) QUANTITYASSEMBLED, " +
					"					PC.UNIQUELYCODED,  " + 
					"         PC.FINISHINGMETHOD_ID, " +
					"					PR.LOTNUMBERREQUIRED," +
					"					PR.PACKTYPE, PR.ACTIVE, FM.CODE, " + 
					" " + PDPOSequence.getCFsDescriptionSubSelect("PC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " FMDESC" +
					"					, PC.ALLOWPACKCONTENTS, PC.ROWNUMBER, PC.POSITIONNUMBER " + 
					"  FROM PACKCONTENTS PC, PRODUCT PR, SIZEDEFINITION SD, FINISHINGMETHOD FM " + 
					" WHERE PC.PRODUCT_ID = PR.PRODUCT_ID " +
					"   AND PC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID" + 
					"  AND PC.PACK_ID = ? " + 
					"  AND PC.DATEACTIVE <= SYSDATE " +
					"  AND PC.DATEINACTIVE > SYSDATE " + 
					"   AND FM.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID " + 
					" ORDER BY PC.PACKSEQUENCE, PC.ROWNUMBER, PC.POSITIONNUMBER" ;

			stmt = con.prepareStatement(sqlStatement);
			// Parameters 1 and 2 are the language for the product and size descriptions, 3 and 4
			// the unique item for the two QUANTITYASSEMBLED subqueries, 5 the language for the
			// finishing method description, and 6 the pack.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, uniqueItemID);
			stmt.setLong(4, uniqueItemID);
			stmt.setLong(5, getSession().getCurrentLanguage().getID());
			stmt.setLong(6, productID);
			rs = stmt.executeQuery();
			List<PackContents> objectList = new ArrayList<PackContents>(rs.getFetchSize());	
		
			int idx = 1;
			String prevProduct = "";
			String prevSize = "";
			String prevFin = "";
			PackContents prevPC = null;
			short rowNumber = 1;

			while (rs.next())	{
				idx = 1;
				PackContents pc = new PackContents(rs.getLong(idx++));
				pc.setPackSequence(rs.getShort(idx++));
				pc.setProduct(new Product(rs.getLong(idx++)));
				pc.setPack(new Product(rs.getLong(idx++)));
				pc.getProduct().setCode(rs.getString(idx++));
				// The single-language PRDESC column is skipped, and all descriptions are loaded
				// through the product helper instead, which runs one lookup per row.
				idx++;
				pc.getProduct().setAllDescriptions(pdDescriptionObjectProduct.loadDescriptions(pc.getProduct().getID()));
				pc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				pc.getSizeDefinition().setCode(rs.getString(idx++));
				// The same pattern for SIZEDESC: the column is skipped and the size helper loads
				// all descriptions.
				idx++;
				pc.getSizeDefinition().setAllDescriptions(pdDescriptionObjectSize.loadDescriptions(pc.getSizeDefinition().getID()));

				pc.setAmount(rs.getInt(idx++));
				pc.setRemark(rs.getString(idx++));
				// The assembled quantity computed by the subquery, 0 when nothing was scanned.
				pc.setQtyAssembled(rs.getInt(idx++));
				pc.setUniquelyCoded("Y".equals(rs.getString(idx++)));
				pc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				pc.getProduct().setLotNumberRequired("Y".equals(rs.getString(idx++)));
				pc.getProduct().setPackType(rs.getInt(idx++));
				// The active flag is compared case-insensitively, while the other flags use an
				// exact "Y".
				pc.getProduct().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
				pc.getFinishingMethod().setCode(rs.getString(idx++));
				pc.getFinishingMethod().setAllDescriptions(pdDescriptionObjectFm.loadDescriptions(pc.getFinishingMethod().getID()));
				// FMDESC is skipped for the same reason; the finishing method helper has already
				// loaded its descriptions.
				idx++;
				pc.setAllowPackContents(rs.getByte(idx++));
				pc.setRowNumber(rs.getInt(idx++));
				pc.setPositionNumber(rs.getInt(idx++));
				
				objectList.add(pc);
			}
			
			// Returns the list, or null after an SQLException.
			return objectList;		
		}
		catch (SQLException e)	{
			ExceptionHandlerServer.handle(e);
			return null;
		}finally {
			DbUtils.close(rs,stmt);
		}
	}
	
	/**
	 * Loads the active contents of a pack grouped by product, with the quantity per product
	 * @param sc selection criteria holding the productID of the pack and the uniqueItemID
	 * @return
	 */
	public ArrayList<PackContents> getCollectionForAssembleOrPackGroupByProduct(SelectionCriteria sc) throws ServerArchipelException {
		// Collapses the active contents of a pack to one entry per product, with the assembled
		// quantity for a given unique item or, when none was assembled, the defined amount.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Check if there is a productID to filter
		long productID = -1;
		long uniqueItemID = -1;
		SelectionCriteria.ConditionObject co = null;
		if (sc != null) {
			co = sc.getConditionForField("productID");
		}
		if (co != null) {
			productID = (Long)co.getValue();
			sc.removeCondition(co);
		}
		if (sc != null) {
			co = sc.getConditionForField("uniqueItemID");
		}
		if (co != null) {
			uniqueItemID = (Long)co.getValue();
			sc.removeCondition(co);
		} 
		
		try {

			// Starting from the unique item of the pack, outer joins walk to its OR pack, its
			// content rows and the unique items scanned into them. COALESCE picks the scanned
			// item's product first, then the content row's product, then the defined product.
			String sqlStatement = "select PR.PRODUCT_ID,\n" + 
					"       PC.PACK_ID,\n" + 
					"       PR.CODE,\n" + 
					"       (select DESCRIPTION\n" + 
					"          from PRODUCT_DESC\n" + 
					"         where PRODUCT_DESC.PRODUCT_ID = PR.PRODUCT_ID\n" + 
					"           and LANGUAGE_ID = ?) PRDESC,\n" + 
					"       NVL(NULLIF(NVL(count(UIP.PRODUCT_ID), sum(UOPC.QTYNONUNIQUE)), 0), sum(PC.AMOUNT)) AMOUNT,\n" + 
					"       PR.LOTNUMBERREQUIRED,\n" + 
					"       PR.PACKTYPE,\n" + 
					"       PR.ACTIVE\n" + 
					"  from PACKCONTENTS PC, PRODUCT PR, UNIQUEITEM UIPACK\n" + 
					"   left outer join UNIQUEORPACK UOP on UIPACK.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID\n" + 
					"  left outer join UNIQUEORPACKCONTENTS UOPC on UOP.UNIQUEITEM_ID = UOPC.UNIQUEITEM_ID\n" + 
					"  left outer join UNIQUEORPACKUNIQUECONTENTS UOPUC on UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID\n" + 
					"  left outer join UNIQUEITEM UIP on UOPUC.UNIQUEITEM_ID = UIP.UNIQUEITEM_ID\n" + 
					"  where PC.PACK_ID = UIPACK.PRODUCT_ID\n" + 
					"  and COALESCE(UIP.PRODUCT_ID, UOPC.PRODUCT_ID, PC.PRODUCT_ID) = PR.PRODUCT_ID\n" + 
					"  and COALESCE(UOPC.PACKSEQUENCE, PC.PACKSEQUENCE, 1) = NVL(PC.PACKSEQUENCE, 1)\n" + 
					"   and COALESCE(UOPC.ROWNUMBER, PC.ROWNUMBER, 1) = NVL(PC.ROWNUMBER, 1)\n" + 
					"   and COALESCE(UOPC.POSITIONNUMBER, PC.POSITIONNUMBER, 1) = NVL(PC.POSITIONNUMBER, 1)\n" + 
					"  and PC.PACK_ID = ?\n" + 
					"  and PC.DATEACTIVE <= sysdate\n" + 
					"  and PC.DATEINACTIVE > sysdate\n" + 
					"  and UIPACK.UNIQUEITEM_ID = ?\n" + 
					" group by PR.PRODUCT_ID,\n" + 
					"          PC.PACK_ID,\n" + 
					"          PR.CODE,\n" + 
					"          PR.LOTNUMBERREQUIRED,\n" + 
					"          PR.PACKTYPE,\n" + 
					"          PR.ACTIVE\n" + 
					" order by PRDESC desc \n";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order: language for PRDESC, then pack, then unique item.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, uniqueItemID);
			rs = stmt.executeQuery();
			ArrayList<PackContents> objectList = new ArrayList(rs.getFetchSize());	
		
			int idx = 1;
			// The pack sequence returned is not from the table but a running number in result
			// order: 1 for the first product, 2 for the next, and so on.
			short nr = 1;

			while (rs.next())	{
				idx = 1;
				PackContents pc = new PackContents();
				pc.setPackSequence(nr); nr++;
				pc.setProduct(new Product(rs.getLong(idx++)));
				pc.setPack(new Product(rs.getLong(idx++)));
				pc.getProduct().setCode(rs.getString(idx++));
				// Descriptions are loaded for all languages through the helper, and the PRDESC
				// column is skipped. PRDESC is still used by the ORDER BY, which sorts descending.
				pc.getProduct().setAllDescriptions(pdDescriptionObjectProduct.loadDescriptions(pc.getProduct().getID()));
				idx++;
				pc.setAmount(rs.getInt(idx++));
				pc.getProduct().setLotNumberRequired("Y".equals(rs.getString(idx++)));
				pc.getProduct().setPackType(rs.getInt(idx++));
				pc.getProduct().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
				objectList.add(pc);
			}
			return objectList;		
		}
		catch (SQLException e)	{
			ExceptionHandlerServer.handle(e);
			return null;
		}finally {
			DbUtils.close(rs,stmt);
		}
	}
	
	/**
	 * Reads the contents of the pack behind a unique item found by its primary ID, keeping only
	 * contents that are not uniquely coded and whose product needs no lot number.
	 */
	public List<PackContents> getCollectionForQuickLoad(String firstUniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackContents> objectList = new ArrayList<PackContents>();
		try {
			String sqlStatement = "SELECT PC.PACKCONTENTS_ID, " + 
					"       PC.PACKSEQUENCE, " + 
					"      PC.PRODUCT_ID, " + 
					"      PC.SIZEDEFINITION_ID, " + 
					"      PC.FINISHINGMETHOD_ID, " + 
					"      PC.AMOUNT, " +
					"			PC.ALLOWPACKCONTENTS " + 
					" FROM PACKCONTENTS PC, PRODUCT PR, UNIQUEITEM UI " + 
					"  WHERE PR.PRODUCT_ID = PC.PRODUCT_ID " + 
					"  AND PC.PACK_ID = UI.PRODUCT_ID" +
					"  AND PC.UNIQUELYCODED = 'N' " + 
					"  AND PR.LOTNUMBERREQUIRED = 'N'" + 
					"  AND UI.PRIMARYID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			// The primary ID is bound as a string, not as the numeric unique item ID.
			stmt.setString(1, firstUniqueItemID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				PackContents pc = new PackContents(rs.getLong(idx++));
				pc.setPackSequence(rs.getShort(idx++));
				pc.setProduct(new Product(rs.getLong(idx++)));
				pc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				pc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				pc.setAmount(rs.getInt(idx++));
				// The last column is read without advancing the index, as nothing follows it.
				pc.setAllowPackContents(rs.getByte(idx));
				objectList.add(pc);
			}
		} catch (Exception e) {
			// Errors are handled and the rows read so far are returned, never null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return objectList;
	}
	
	/**
	 * Check if the pack contains a content that is itself a pack
	 * @param productID
	 * @param packID
	 * @return true if it does, otherwise false
	 * @throws ServerArchipelException
	 */
	public boolean isParentPack(long productID,long packID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// True when some content of the pack is itself the pack of other PACKCONTENTS rows,
			// that is, a pack nested inside this pack. Only packID is bound.
			String sqlStatement = "SELECT P.PACK_ID FROM PACKCONTENTS P WHERE P.PRODUCT_ID IN (SELECT P1.PACK_ID FROM PACKCONTENTS P1 ) AND P.PACK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (Exception ex) {
			// Any exception is handled and the method then returns false.
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs,stmt);
			} catch (Exception eee) {
				ExceptionHandlerServer.handle(eee);
			}
		} 
		return result;
	}
	
	/**
	 * Deletes every content row of the pack in one statement, with no row-count check, so a pack
	 * without contents is not an error.
	 */
	public void removeAllContents(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try	{
			String sqlStatement = "DELETE FROM PACKCONTENTS PC " + 
								  " WHERE PC.PACK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns the theoretical weight of one content. For a plain product it is the product/size
	 * weight; for a pack it is either summed from the active contents or taken from the product's
	 * total pack weight, depending on the ERP integration setting.
	 */
	public double getMTheoreticalWeightForPack(long packID, long prodID, long sizeID, Date mReferenceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double mTheoreticalWeight = 0.0;
		try {
			// Decides the branch: only a PACK value of Y counts as a pack, and a missing product
			// counts as not a pack.
			String sqlStatement = "select p.pack from product p where p.product_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, prodID);
			rs = stmt.executeQuery();
			boolean isPack = false;
			if (rs.next()) {
				isPack = "Y".equals(rs.getString(1));
			}
			// Closed here so that the same variables can be reused for the next query.
			rs.close();
			stmt.close();
			// For a plain product, the weight is the productsize row for the product and size;
			// with no such row it stays 0.0.
			if (!isPack) {
				//couple prod/sd
				sqlStatement = "select ps.theoreticalweight\n" + 
						"  from productsize ps\n" + 
						" where ps.product_id = ?\n" + 
						"   and ps.sizedefinition_id = ?";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, prodID);
				stmt.setLong(2, sizeID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					mTheoreticalWeight = rs.getDouble(1); 
				}
				rs.close();
				stmt.close();
 			} else {
				int ssERPProductIntegration = systemSettingsAndModulesMgr.getIntSettingValue("ERPPRODUCTINTEGRATION");
				if (ssERPProductIntegration == 0) {
					// sum over the active pack contents
					sqlStatement = "select sum(pc2.amount * (select ps.theoreticalweight\n" + 
							"                           from productsize ps\n" + 
							"                          where ps.product_id = ?\n" + 
							"                            and ps.sizedefinition_id = ?))\n" + 
							"  from packcontents pc2\n" + 
							" where pc2.pack_id = ?\n" + 
							"   and pc2.dateactive <= ?\n" + 
							"   and pc2.dateinactive >= ?";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, prodID);
					stmt.setLong(2, sizeID);
					stmt.setLong(3, packID);
					// The reference date is bound for both ends, and the range is inclusive at the
					// inactive date.
					stmt.setDate(4, mReferenceDate);
					stmt.setDate(5, mReferenceDate);
					rs = stmt.executeQuery();
					if (rs.next()) {
						mTheoreticalWeight = rs.getDouble(1); 
					}
					rs.close();
					stmt.close();
				} else {
					//ERP product integration
					sqlStatement = "select nvl(pr.totalpackweight, 0) from product pr where pr.product_id = ?\n";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, prodID);
					rs = stmt.executeQuery();
					if (rs.next()) {
						mTheoreticalWeight = rs.getDouble(1); 
					}
					rs.close();
					stmt.close();
				}
			}			
		} catch (SQLException | ServerArchipelException e) {
			// Errors are handled and the method then returns whatever weight was set, 0.0 if none.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {}
		}
		return mTheoreticalWeight;
	}
	
	// Method to check if finishing method is defined in packcontents for the specific uniqueitem
	public boolean isFMDefinedInPackContents(long packContentsID, long uiID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {	
			// Matches when the unique item's product and size equal either the content's or one of
			// its alternatives' (through the outer join), and its finishing method equals the
			// content's own; alternatives never widen the finishing method.
			String sqlStatement = ("SELECT 1\n" + 
					"  FROM UNIQUEITEM UI, PACKCONTENTS PC\n" + 
					"   left outer join PACKCONTENTSALTERNATIVE pca on pc.packcontents_id=pca.packcontents_id\n" + 
					" WHERE \n" + 
					"  UI.PRODUCT_ID in ( PC.PRODUCT_ID, pca.product_id )\n" + 
					"  AND UI.SIZEDEFINITION_ID in ( PC.SIZEDEFINITION_ID , pca.sizedefinition_id )\n" + 
					"    AND UI.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID\n" + 
					"   AND PC.PACKCONTENTS_ID = ?\n" + 
					"   AND UI.UNIQUEITEM_ID = ?");
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packContentsID);
			stmt.setLong(2, uiID);
			rs = stmt.executeQuery();
	
			// A single returned row is enough for true. Errors are handled and give false.
			if (rs.next())	{
				result = true;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}	
		return result;
	}
	
	/**
	 * Method used to get PackContent information to be printed as LABEL
	 * @throws ServerArchipelException 
	 */
	public ArrayList<PackContents> getPackContentForLabelPrinting(SelectionCriteria sc, boolean sortPackContent) throws ServerArchipelException {
		// Builds label lines for the active contents of a pack for one unique item. The amount is
		// either the scanned quantity or the defined amount, and with sortPackContent equal codes
		// are merged into one line.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Check if there is a productID to filter
		long productID = -1;
		long uniqueItemID = -1;
		SelectionCriteria.ConditionObject co = null;
		if (sc != null) {
			co = sc.getConditionForField("productID");
		}
		if (co != null) {
			productID = (Long)co.getValue();
			sc.removeCondition(co);
		}
		if (sc != null) {
			co = sc.getConditionForField("uniqueItemID");
		}
		if (co != null) {
			uniqueItemID = (Long)co.getValue();
			sc.removeCondition(co);
		} 
		
		try {
			// Product, size and finishing method come from the scanned unique item when there is
			// one, else from the OR-pack content row, else from the pack definition, so a
			// substituted item is labelled as what was scanned.
			String sqlStatement = "select PC.PACKCONTENTS_ID,	PC.PACKSEQUENCE, PR.PRODUCT_ID,  PC.PACK_ID, PR.CODE," + 
					" " + PDPOSequence.getCFsDescriptionSubSelect("PR.PRODUCT_ID", "PRODUCT") + " PRDESC, " +
					" SD.SIZEDEFINITION_ID, SD.CODE," + 
					" " + PDPOSequence.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + " SIZEDESC, " +
					" NVL(NULLIF(NVL(count(UIP.PRODUCT_ID), UOPC.QTYNONUNIQUE), 0),PC.AMOUNT) AMOUNT, PC.REMARK, PC.UNIQUELYCODED, FM.FINISHINGMETHOD_ID, " + 
					"	FM.CODE," +
					" " + PDPOSequence.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " FMDESC, " +
					"	PR.LOTNUMBERREQUIRED, " +
					"	PC.ALLOWPACKCONTENTS,  PC.ROWNUMBER, PC.POSITIONNUMBER " + 
					" from PACKCONTENTS PC, UNIQUEITEM UIPACK " + 
					" left outer join UNIQUEORPACK UOP on UIPACK.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID " + 
					" left outer join UNIQUEORPACKCONTENTS UOPC on UOP.UNIQUEITEM_ID = UOPC.UNIQUEITEM_ID " + 
					" left outer join UNIQUEORPACKUNIQUECONTENTS UOPUC on UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID " + 
					" left outer join UNIQUEITEM UIP on UOPUC.UNIQUEITEM_ID = UIP.UNIQUEITEM_ID, " + 
					" PRODUCT PR, SIZEDEFINITION SD, " +
					" FINISHINGMETHOD FM" +
					" where PC.PACK_ID = UIPACK.PRODUCT_ID " + 
					" and COALESCE(UIP.PRODUCT_ID, UOPC.PRODUCT_ID, PC.PRODUCT_ID) = PR.PRODUCT_ID " +
					" and COALESCE(UIP.SIZEDEFINITION_ID,UOPC.SIZEDEFINITION_ID,PC.SIZEDEFINITION_ID) = SD.SIZEDEFINITION_ID " +
					" and COALESCE(UIP.FINISHINGMETHOD_ID,UOPC.FINISHINGMETHOD_ID,PC.FINISHINGMETHOD_ID) = FM.FINISHINGMETHOD_ID " + 
					" and PC.PACK_ID   = ? " + 
					" and PC.DATEACTIVE <= sysdate and PC.DATEINACTIVE > sysdate " +
					" and UIPACK.UNIQUEITEM_ID = ? " + 
					" and COALESCE(UOPC.PACKSEQUENCE, PC.PACKSEQUENCE, 1) = NVL(PC.PACKSEQUENCE, 1) " + 
					" and COALESCE(UOPC.ROWNUMBER, PC.ROWNUMBER, 1) = NVL(PC.ROWNUMBER, 1) " + 
					" and COALESCE(UOPC.POSITIONNUMBER, PC.POSITIONNUMBER, 1) = NVL(PC.POSITIONNUMBER, 1)" + 
					"group by PC.PACKCONTENTS_ID,PC.PACKSEQUENCE,PR.PRODUCT_ID, PC.PACK_ID, PR.CODE, SD.SIZEDEFINITION_ID, SD.CODE," + 
					"PC.REMARK, PC.UNIQUELYCODED,  FM.FINISHINGMETHOD_ID, PR.ACTIVE, PC.AMOUNT, PR.LOTNUMBERREQUIRED, FM.CODE, PC.ALLOWPACKCONTENTS, PC.ROWNUMBER, PC.POSITIONNUMBER, UOPC.QTYNONUNIQUE " +   
					(!sortPackContent ? " ORDER BY PC.PACKSEQUENCE, PC.ROWNUMBER, PC.POSITIONNUMBER" : " ORDER BY PRDESC DESC, SIZEDESC DESC, FMDESC DESC");

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Parameters 1 to 3 are the language for PRDESC, SIZEDESC and FMDESC in select-list
			// order, then the pack and the unique item.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, uniqueItemID);
			 
			rs = stmt.executeQuery();
			ArrayList<PackContents> objectList = new ArrayList(rs.getFetchSize());	
		
			int idx = 1;
			String prevProduct = "";
			String prevSize = "";
			String prevFin = "";
			PackContents prevPC = null;
			short rowNumber = 1;
			
			while (rs.next())	{
				idx = 1;
				PackContents pc = new PackContents(rs.getLong(idx++));
				pc.setPackSequence(rs.getShort(idx++));
				pc.setProduct(new Product(rs.getLong(idx++)));
				pc.setPack(new Product(rs.getLong(idx++)));
				pc.getProduct().setCode(rs.getString(idx++));
				// The description columns are skipped here and in the size and finishing method
				// reads below; all-language descriptions come from the helpers.
				idx++;
				pc.getProduct().setAllDescriptions(pdDescriptionObjectProduct.loadDescriptions(pc.getProduct().getID()));
				pc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				pc.getSizeDefinition().setCode(rs.getString(idx++));
				idx++;
				pc.getSizeDefinition().setAllDescriptions(pdDescriptionObjectSize.loadDescriptions(pc.getSizeDefinition().getID()));

				pc.setAmount(rs.getInt(idx++));
				pc.setRemark(rs.getString(idx++));
				pc.setUniquelyCoded("Y".equals(rs.getString(idx++)));
				pc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		    	pc.getFinishingMethod().setCode(rs.getString(idx++));
		    	idx++;
		    	pc.getFinishingMethod().setAllDescriptions(pdDescriptionObjectFm.loadDescriptions(pc.getFinishingMethod().getID()));
				pc.getProduct().setLotNumberRequired("Y".equals(rs.getString(idx++)));		
				pc.setAllowPackContents(rs.getByte(idx++));
				pc.setRowNumber(rs.getInt(idx++));
				pc.setPositionNumber(rs.getInt(idx++));
				
				// Only a row equal in product, size and finishing method codes to the row just
				// before it is merged. Example: rows A/M/X 2, A/M/X 3, B/L/X 1 give two lines,
				// A/M/X 5 with sequence number 1 and B/L/X 1 with sequence number 2.
				if (sortPackContent) {
					if (prevProduct.equals(pc.getProduct().getCode()) && prevSize.equals(pc.getSizeDefinition().getCode()) && prevFin.equals(pc.getFinishingMethod().getCode())) {
				        // The previous line is the last one in the list, because a merge never
				        // adds an entry.
				        prevPC = objectList.get(objectList.size()-1);
				        prevPC.setAmount(prevPC.getAmount() + pc.getAmount());
				    } else {
				        // Sequence numbers count distinct lines from 1 and are set only in sorted
				        // mode.
				        pc.setSequenceNumber(rowNumber);
				        rowNumber++;
				        objectList.add(pc);
				    }
				    // The codes are remembered after every row, merged or not, for the comparison
				    // with the next row.
				    prevProduct = pc.getProduct().getCode();
				    prevSize = pc.getSizeDefinition().getCode();
				    prevFin = pc.getFinishingMethod().getCode();
				} else {
					objectList.add(pc);
				}
			}
			return objectList;		
		}
		catch (SQLException e)	{
			ExceptionHandlerServer.handle(e);
			// Returns the list, or null after an SQLException.
			return null;
		}finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * For each requested pack product with a unique item service of type 1, lists its contents
	 * that have a type 2 service, with description, amount, barcodes and packing sequence.
	 */
	public List<UISContentDTO> loadUniqueItemServiceContentsForRA(final List<Long> productIdList) throws ServerArchipelException {
		// An empty ID list returns an empty list without a query, which also avoids building an
		// empty IN condition.
		if (productIdList.isEmpty()) {
			return new ArrayList<>();
		}
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<UISContentDTO> contentProductList = new ArrayList<>();
		int index  = 1;
		try {
			// The ID condition is inlined by prepareConditionsForSqlInSplitted, and the binding
			// below assumes it adds no placeholders: the language comes first, then the two
			// service types.
			final String sqlStatement = "select PC.PACK_ID,\r\n" + 
					"       PC.PRODUCT_ID,\r\n" + 
					getCFsDescriptionSubSelect("PC.PRODUCT_ID", "PRODUCT") + ",\r\n" +
					"       PC.AMOUNT,\r\n" + 
					"       CONTENTCABINET.PRODUCTBARCODE,\r\n" + 
					"       CONTENTCABINET.SECONDARYPRODUCTBARCODE,\r\n" + 
					"       P.PACKINGSEQUENCE\r\n" + 
					"  from PRODUCTUNIQUEITEMSERVICE PACKCABINET,\r\n" + 
					"       PACKCONTENTS             PC,\r\n" + 
					"       PRODUCTUNIQUEITEMSERVICE CONTENTCABINET,\r\n" + 
					"				PRODUCT                  P\r\n" + 
					" where PACKCABINET.PRODUCT_ID = PC.PACK_ID\r\n" + 
					"   and " + prepareConditionsForSqlInSplitted("PACKCABINET.PRODUCT_ID", productIdList, productIdList.size()) + "\r\n" + 
					"   and CONTENTCABINET.PRODUCT_ID = PC.PRODUCT_ID\r\n" + 
					"		and P.PRODUCT_ID = CONTENTCABINET.PRODUCT_ID\r\n" + 
					"   and PACKCABINET.TYPE = ?\r\n" + 
					"   and CONTENTCABINET.TYPE = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// Type 1 is bound for the pack's service and type 2 for the content's service.
			stmt.setInt(index++, 1);
			stmt.setInt(index, 2);
			rs = stmt.executeQuery();
			while (rs.next())	{
				// The index that was used for binding is reset for reading the row.
				index = 1;
				final UISContentDTO contentProduct = new UISContentDTO();
				contentProduct.setProductId(rs.getLong(index++));
				contentProduct.setContentProductId(rs.getLong(index++));
				contentProduct.setDescription(rs.getString(index++));
				// The content amount of the pack is reported as the inventory quantity.
				contentProduct.setInventoryQuantity(rs.getInt(index++));
				final String productBarcode = rs.getString(index++);
				// Each barcode is set only when the column is not NULL, so a NULL leaves the DTO's
				// default instead of overwriting it.
				if (!rs.wasNull()) {
					contentProduct.setProductBarcode(productBarcode);
				}
				final String secondaryProductBarcode = rs.getString(index++);
				if (!rs.wasNull()) {
					contentProduct.setSecondaryProductBarcode(secondaryProductBarcode);
				}
				// The packing sequence comes from the content product, not from PACKCONTENTS.
				contentProduct.setPackingSequence(rs.getInt(index++));
				contentProductList.add(contentProduct);
			}
		} catch (Exception e) {
			// Errors are handled and the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}	
		return contentProductList;
	}
	
	// Method to get PackContent for a unique item and product
	public PackContents getFirstPackContentInfoForUIAndProduct(String uniqueItemID, long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackContents packContent = null;
		try {
			// Finds contents of the pack behind a unique item, given by its primary ID, that use
			// the given product.
			String sqlStatement = ("select PC.PACKCONTENTS_ID,\r\n" + 
					"       PC.PRODUCT_ID,\r\n" + 
					"       PC.SIZEDEFINITION_ID,\r\n" + 
					"       PC.FINISHINGMETHOD_ID \r\n" + 
					"  from PACKCONTENTS PC, UNIQUEITEM UI\r\n" + 
					" where PC.PACK_ID = UI.PRODUCT_ID\r\n" + 
					"   and UI.PRIMARYID = ?\r\n" + 
					"   and PC.PRODUCT_ID = ?\r\n");
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, uniqueItemID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			// There is no ORDER BY, so when several contents use the product, which one comes
			// first is left to the database.
			if(rs.next()) {
				// Take the first pack content
				int idx = 1;
				packContent = new PackContents(rs.getLong(idx++));
				packContent.setProduct(new Product(rs.getLong(idx++)));
				packContent.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				packContent.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Errors return null, as does finding no row.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}	
		return packContent;
	}

	public PackContents getPackContentForGateway(DeletePackContentTypeDTO deletePackContentTypeDTO) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackContents pc = null;
		try {
				// Identifies a content row by four codes: content product, pack product, size and
				// finishing method.
				String sqlStatement = "  select PC.PACKCONTENTS_ID\r\n" + 
						"   from PACKCONTENTS   PC,\r\n" + 
						"        PRODUCT        P,\r\n" + 
						"        PRODUCT        PK,\r\n" + 
						"        SIZEDEFINITION SD,\r\n" + 
						"        FINISHINGMETHOD  FM\r\n" + 
						"  where PC.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
						"    and PC.PACK_ID = PK.PRODUCT_ID\r\n" + 
						"    and PC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" + 
						"    and PC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" + 
						"    and P.CODE = ?\r\n" + 
						"    and PK.CODE = ?\r\n" + 
						"    and SD.CODE = ?\r\n" +
						"    and FM.CODE = ?";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setString(index++, deletePackContentTypeDTO.getContentsProductCode());
				// The DTO's product code is matched against the pack (PK.CODE), and the contents
				// product code against the content product (P.CODE).
				stmt.setString(index++, deletePackContentTypeDTO.getProductCode());
				stmt.setString(index++, deletePackContentTypeDTO.getContentsSizeCode());
				stmt.setString(index, deletePackContentTypeDTO.getContentsFinMethodCode());
				rs = stmt.executeQuery();
				// Only the first match is used, and the returned object carries just the ID; null
				// when nothing matches or an error occurs.
				if (rs.next()){
					index = 1;
					pc = new PackContents(rs.getLong(index++));
				}
		} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	 
	return pc;
	}
	
	// Method to get the PackContents of a pack with their alternatives
			public List<PackContents> getPackContentForPack(long packID) throws ServerArchipelException {
				Connection con = Transaction.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				List<PackContents> result = new ArrayList<>();
				try {
					// The description is outer-joined for the session language, so a product
					// without one is still returned with a null description. The finishing method
					// table is not joined, so its code stays empty.
					String sqlStatement = ("select PC.PACKCONTENTS_ID,\r\n" + 
							"       PC.PRODUCT_ID,\r\n" + 
							"       P.CODE,\r\n" + 
							"       PD.DESCRIPTION,\r\n" + 
							"       PC.SIZEDEFINITION_ID,\r\n" + 
							"       SD.CODE,\r\n" + 
							"       PC.FINISHINGMETHOD_ID,\r\n" + 
							"       PC.PACKSEQUENCE,\r\n" + 
							"       PC.AMOUNT,\r\n" + 
							"       PC.UNIQUELYCODED\r\n" + 
							"  from PACKCONTENTS PC\r\n" + 
							"  join PRODUCT P\r\n" + 
							"    on P.PRODUCT_ID = PC.PRODUCT_ID\r\n" + 
							"  join SIZEDEFINITION SD\r\n" + 
							"    on SD.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID\r\n" + 
							"  left outer join PRODUCT_DESC PD\r\n" + 
							"    on PD.PRODUCT_ID = PC.PRODUCT_ID\r\n" + 
							"   and PD.LANGUAGE_ID = ?\r\n" + 
							" where PC.PACK_ID = ?");
				 
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, getSession().getCurrentLanguage().getID());
					stmt.setLong(2, packID);
					rs = stmt.executeQuery();
					while (rs.next()) {
						int index = 1;
						PackContents pc = new PackContents(rs.getLong(index++));
						pc.setProduct(new Product(rs.getLong(index++)));
						pc.getProduct().setCode(rs.getString(index++));
						pc.getProduct().setDescription(rs.getString(index++));
						pc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
						pc.getSizeDefinition().setCode(rs.getString(index++));
						pc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
						pc.setPackSequence(rs.getShort(index++));
						pc.setAmount(rs.getInt(index++));
						// The last column is read without advancing the index.
						pc.setUniquelyCoded("Y".equals(rs.getString(index)));
						// Runs one alternatives lookup per content row.
						pc.setAllPackContentsAlternative(pdPackContentsAlternative.getPackContentsAlternatives(pc.getID()));
						result.add(pc);
					}
				} catch (Exception e) {
					// Errors are handled and the contents read so far are returned.
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(rs, stmt);
				}
			 
			return result;
			}
}
