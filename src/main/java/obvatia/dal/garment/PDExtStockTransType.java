/*
 * Maps rows of the EXTSTOCKTRANSTYPE table to ExtStockTransType objects and back, as a Spring
 * repository built on PersistenceDelegate. The constructor fills the inherited statement texts,
 * and the overridden loadInfo, create and store fill in the statements they are given, in the
 * column order of those texts. Both create and store go through createOrStore, which writes the
 * row and then saves the per-language descriptions through the shared DescriptionObjectPDHelper,
 * which postConstruct sets up for EXTSTOCKTRANSTYPE_DESC. getCollection builds its own filtered
 * query, and existReasonCode counts reasoncode rows that refer to a given type.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ExtStockTransType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * êëàñ ïåðñèñòåíòíîé äåëåãàòû  äëÿ ñïðàâî÷íèêà îñíîâàíèé ïåðåäâèæåíèé íà ñêëàäàõ
 */
@Repository
public class PDExtStockTransType
		extends PersistenceDelegate<ExtStockTransType> {
	
	/**
	 * Description helper used on every load and save; it is set up for this entity's description
	 * table only after construction, in postConstruct.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	@Autowired
	public PDExtStockTransType(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		
		// Statement texts come from static builders, so they do not depend on instance state and
		// are fixed once per bean.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	@PostConstruct
	public void postConstruct() {
		// Runs after injection, so the helper is pointed at EXTSTOCKTRANSTYPE_DESC before any load
		// or save calls loadDescriptions or storeDescriptions.
		pdDescriptionObject.initialize("EXTSTOCKTRANSTYPE_DESC");
	}
	
	
	/**
	 * Âûáîðêà êîëëåêöèè îñíîâàíèé ïåðåäâèæåíèé íà ñêëàäàõ. Ïðîöåññ âûáîðêè
	 * óïðàâëÿåòñÿ çàäàâàåìûì ôèëüòðîì.
	 *
	 * @param  sc               ôèëüòð äëÿ âûáîðêè
	 * @return                  êîëëåêöèÿ îñíîâàíèé ïåðåäâèæåíèé íà ñêëàäàõ
	 * @throws ServerArchipelException        èñêëþ÷åíèå ïðè íåâîçìîæíîñòè âûïîëíèòü êîììàíäó
	 */
	@Override
	public List<ExtStockTransType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExtStockTransType> al = null;
		ExtStockTransType extStockTransType = new ExtStockTransType();
		try {
			// Description sub-select for the current session language, keyed on alias e, is
			// appended after the seven fixed columns; the row loop below reads only columns 1 to
			// 7.
			String descrColumn = "" + getCFsDescriptionSubSelect("e.ExtStockTransType_ID", "ExtStockTransType",
					"" + getSession().getCurrentLanguage().getID());
			String sqlStatement = "select EXTSTOCKTRANSTYPE_ID, CODE, KEYCODE, FACTORYDESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, " +
					descrColumn + " from ExtStockTransType e  ";
			// A null where clause means no filter: the statement then has no placeholders, so
			// binding is skipped as well.
			String sqlWhere = getSQLWhere(sc);
			
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; zero is allowed and the list grows as rows
			// are added.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 was already read as the id, so field reading starts at column 2.
				int index = 1;
				index++; /* skip the ID column */
				extStockTransType = new ExtStockTransType(id);
				
				extStockTransType.setCode(rs.getString(index++)); // 2
				extStockTransType.setKeycode(rs.getString(index++)); // 3
				extStockTransType.setFactoryDescription(rs.getString(index++)); // 4
				// ACTIVE holds "Y" or "N"; any other value, null included, gives false.
				extStockTransType.setActive("Y".equals(rs.getString(index++))); // 5
				extStockTransType.setSystemUserID(rs.getLong(index++)); // 6
				extStockTransType.setTimestamp(rs.getTimestamp(index++)); // 7
				// Descriptions are fetched with one extra lookup per row, keyed by the id just
				// read.
				extStockTransType.setAllDescriptions(pdDescriptionObject.loadDescriptions(extStockTransType.getID()));
				
				al.add(extStockTransType);
			}
		} catch (Exception e) {
			// On any failure the handler is called and null is returned rather than the rows read
			// so far.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// Only the result set and statement are closed; the connection belongs to Transaction.
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	
	/**
	 * Çàãðóçêà îñíîâàíèÿ îïåðàöèè ïåðåäâèæåíèÿ íà ñêëàäåâ îáúåêò êîíêðåòíîãî îñíîâàíèÿ îïåðàöèè Óïðàâëÿþùèì ôëàãîì ÿâëÿåòñÿ
	 * LOAD ìåòîä äîëæåí âûçûâàòüñÿ òîëüêî èç ðîäèòåëüñêîãî RDB êëàññà.
	 *
	 * @param  stmt        Prepared Statement îáúåêò
	 * @param po           êîíêðåòíûé îáúåêò çàãðóçêè
	 * @throws Exception   èñêëþ÷åíèå ïðè çàãðóçêå
	 */
	
	@Override
	public void loadInfo(PreparedStatement stmt, ExtStockTransType po) throws Exception {
		int index = 1;
		ExtStockTransType extStockTransType = po;
		
		// Binds the single placeholder of the LOAD text, the primary key.
		stmt.setLong(1, extStockTransType.getID()); // ID ÿâëÿåòñÿ PK â áàçå äàííûõ
		
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// No matching row raises an SQLException with empty texts and vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Columns 2 to 7 follow the LOAD select order: CODE, KEYCODE, FACTORYDESCRIPTION,
			// ACTIVE, SYSTEMUSER_ID, TIMESTAMP.
			index = 2;
			extStockTransType.setCode(rs.getString(index++));
			extStockTransType.setKeycode(rs.getString(index++));
			extStockTransType.setFactoryDescription(rs.getString(index++));
			extStockTransType.setActive("Y".equals(rs.getString(index++))); // 5
			extStockTransType.setSystemUserID(rs.getLong(index++));
			extStockTransType.setTimestamp(rs.getTimestamp(index++));
			extStockTransType.setAllDescriptions(pdDescriptionObject.loadDescriptions(extStockTransType.getID()));
		} finally {
			// Only the result set is closed here; the statement was passed in by the caller.
			DbUtils.close(rs);
		}
	}
	
	
	/**
	 * This type has no detail data, so nothing is loaded.
	 */
	@Override
	public void loadDetails(ExtStockTransType po) throws ServerArchipelException {
	}
	
	
	/**
	 * Çàïèñü  îñíîâàíèÿ îïåðàöèè ïåðåäâèæåíèÿ íà ñêëàäàõ â ïîñòîÿííûå õðàíèëèùå.
	 *
	 * @param  stmt          stmt PrepareStatement
	 * @param  po            ïåðñèñòåíòíûé îáúåêò
	 * @param  sysUserID     ID ñèñòåìíîãî ïîëüçîâàòåëÿ
	 * @param  createOperation   ôëàã âûáîðà êîìàíäû
	 * @return               ýëåìåíò id  òåêóùåãî íàçíà÷åíèÿ
	 * @throws Exception     èñêëþ÷åíèÿ  íà óðîâíå BD
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		// Stays 0 on update, so only create returns a real id.
		long id = 0;
		
		int index = 1; // ÷èñëî ïàðàìåòðîâ
		ExtStockTransType extStockTransType = (ExtStockTransType) po;
		
		if (createOperation) { // ñîçäàåì îáúåêò è ïîëó÷àåì äëÿ íåãî î÷åðåäíîé id
			try {
				// Any failure to get the next id is rewrapped as an SQLException carrying the
				// localized msgFail_to_get_nextID text; the id is set on the object before
				// binding, so the descriptions saved below use it.
				id = getTableNextID(Transaction.getConnection(), "EXTSTOCKTRANSTYPE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			extStockTransType.setID(id);
			stmt.setLong(1, extStockTransType.getID());
			index++;
		}
		
		// Placeholder positions shift with the operation: on insert these fill 2 to 7 after the
		// id, on update 1 to 6 with the id bound last at 7.
		stmt.setString(index++, extStockTransType.getCode());
		stmt.setString(index++, extStockTransType.getKeycode());
		stmt.setString(index++, extStockTransType.getFactoryDescription());
		stmt.setString(index++, extStockTransType.isActive() ? "Y" : "N");
		
		stmt.setLong(index++, sysUserID); // SYSTEMUSER_ID
		// The stored timestamp is always the current local time, not the one held by the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		
		if (!createOperation) { // ÅÑËÈ ÝÒÎ ÍÅ ÑÎÇÄÀÍÈÅ, à ÎÁÍÎÂËÅÍÈÅ
			stmt.setLong(index++, po.getID());
		}
		
		int rows = stmt.executeUpdate();
		
		// An update that matched no row raises vendor code 1403; an insert's row count is not
		// checked.
		if (!createOperation && rows == 0) { // Åñëè ñîçäàåòñÿ, òî ìîæåò íå ïåðåäâèãàòüñÿ
			throw new SQLException("", "", 1403);// ýòî ñèãíàë äëÿ Optimistic Locking
		}
		
		// Descriptions are saved after the row in both cases, under the object's id.
		pdDescriptionObject.storeDescriptions(extStockTransType.getID(), sysUserID,
				extStockTransType.getAllDescriptions());
		
		return id;
	}
	
	
	@Override
	public long create(PreparedStatement stmt, ExtStockTransType po, long sysUserID)
			throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	
	@Override
	public void store(PreparedStatement stmt, ExtStockTransType po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	
	
	/* SQL statements */
	
	private static String getSQLSelectOneRecord() {
		// Column order here must match the reads in loadInfo.
		return "select EXTSTOCKTRANSTYPE_ID, CODE, KEYCODE, FACTORYDESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP " +
				"from EXTSTOCKTRANSTYPE where EXTSTOCKTRANSTYPE_ID = ?";
	}
	
	
	private static String getSQLInsert() {
		// getParams(7) supplies the values part for the seven listed columns, in the order
		// createOrStore binds them on insert.
		return "insert into EXTSTOCKTRANSTYPE (EXTSTOCKTRANSTYPE_ID, CODE, KEYCODE, FACTORYDESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP ) values ( " +
				getParams(7) + " )";
	}
	
	
	private static String getSQLUpdate() {
		// The id comes last, matching the final bind in createOrStore on update.
		return "update EXTSTOCKTRANSTYPE set CODE = ?, KEYCODE = ?, FACTORYDESCRIPTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where EXTSTOCKTRANSTYPE_ID = ? ";
	}
	
	
	private static String getSQLDelete() {
		return "delete from EXTSTOCKTRANSTYPE where EXTSTOCKTRANSTYPE_ID = ? ";
	}
	
	
	private static String getLockAndGetUpdateInfo() {
		// Locks the row with for update while reading its last user and timestamp.
		return "select SYSTEMUSER_ID, TIMESTAMP from EXTSTOCKTRANSTYPE where EXTSTOCKTRANSTYPE_ID = ? for update ";
	}
	
	
	/**
	 * Returns true when at least one reasoncode row refers to the given type id, false when the
	 * count is zero.
	 */
	public boolean existReasonCode(long extStockTransTypeId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean bool = false;
		
		try {
			
			sqlStatement = "select count(*)" + "from reasoncode rc " + "where rc.extstocktranstype_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, extStockTransTypeId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (rs.getInt(1) != 0) {
					bool = true;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return bool;
	}
	
}
