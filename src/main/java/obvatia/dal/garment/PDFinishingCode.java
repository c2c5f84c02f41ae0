/*
 * Maps rows of the FINISHINGCODE table to FinishingCode objects, following the same
 * PersistenceDelegate pattern with statement texts set in the constructor. Each code also has
 * descriptions, saved and loaded through DescriptionObjectPDHelper set up for FINISHINGCODE_DESC,
 * and a sort address handled by pdSortAddressFinishingCode. The sort address is read in
 * getCollection and loadDetails and written in the actionsAfterCreatePO and actionsAfterStorePO
 * hooks, after the row itself exists. getDBColumnByProperty maps the two filterable properties to
 * column names.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.FinishingCode;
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
 * êëàñ òàáëèöû FinishingCode
 */

@Repository
public class PDFinishingCode extends PersistenceDelegate<FinishingCode> {
	
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Reads and writes the sort address, which is kept apart from the FINISHINGCODE row.
	 */
	private PDSortAddressFinishingCode pdSortAddressFinishingCode;
	
	@Autowired
	public PDFinishingCode(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		
		// Insert binds the id first; update binds it last, after the five data columns.
		CREATE = "insert into FINISHINGCODE (finishingcode_id, finishingcode, active, matfinishingcode, systemuser_id, timestamp ) values (?, ?, ?, ?, ?, ?)";
		STORE = "update FINISHINGCODE set finishingcode = ?, active = ?, matfinishingcode = ?, systemuser_id = ?,  timestamp = ?   where finishingcode_id = ? ";
		LOAD = "select finishingcode_id, finishingcode, active, matfinishingcode, systemuser_id, timestamp  from FINISHINGCODE where finishingcode_id = ? ";
		REMOVE = "delete from FINISHINGCODE where finishingcode_id = ?";
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from FINISHINGCODE where finishingcode_id = ?  for update";
	}
	
	@PostConstruct
	public void postConstruct() {
		pdDescriptionObject.initialize("FINISHINGCODE_DESC");
	}
	
	@Override
	public List<FinishingCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<FinishingCode> al = null;
		
		try {
			
			// WHERE 0=0 lets any filter be appended with AND without checking whether a where
			// clause exists.
			String sqlStatement = "SELECT FINISHINGCODE_ID,FINISHINGCODE,ACTIVE, MATFINISHINGCODE, SYSTEMUSER_ID,TIMESTAMP  FROM FINISHINGCODE WHERE 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				int index = 1;
				index++; // skip the ID column
				
				FinishingCode finishingcode = new FinishingCode(id);
				finishingcode.setCode(rs.getString(index++));
				// The sort address is looked up by id, not read from the result set, so it does
				// not advance the column index.
				finishingcode.setSortCode(pdSortAddressFinishingCode.getSortAddress(id));
				finishingcode.setActive("Y".equals(rs.getString(index++)));
				// MATFINISHINGCODE uses the same "Y"/"N" flag form as ACTIVE.
				finishingcode.setMatFinishingCode("Y".equals(rs.getString(index++)));
				finishingcode.setSystemUserID(rs.getLong(index++));
				finishingcode.setTimestamp(rs.getTimestamp(index++));
				finishingcode.setAllDescriptions(pdDescriptionObject.loadDescriptions(finishingcode.getID()));
				
				al.add(finishingcode);
			}
		} catch (Exception e) {
			// After the handler returns, al is returned as it stands: null if the failure came
			// before the list was made, otherwise the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	
	@Override
	public void loadInfo(PreparedStatement stmt, FinishingCode po) throws Exception {
		int index = 1;
		FinishingCode finishingcode = po;
		
		stmt.setLong(1, finishingcode.getID()); // ID ÿâëÿåòñÿ PK â áàçå äàííûõ
		index++;
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id the object already has, so reading starts at column 2.
			index = 2;
			finishingcode.setCode(rs.getString(index++));
			finishingcode.setActive("Y".equals(rs.getString(index++))); // 3
			finishingcode.setMatFinishingCode("Y".equals(rs.getString(index++)));
			finishingcode.setSystemUserID(rs.getLong(index++));
			finishingcode.setTimestamp(rs.getTimestamp(index++));
			finishingcode.setAllDescriptions(pdDescriptionObject.loadDescriptions(finishingcode.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}
	
	
	@Override
	public void loadDetails(FinishingCode po) throws ServerArchipelException {
		FinishingCode finishingcode = po;
		// Only the sort address counts as detail; the row fields come from loadInfo.
		finishingcode.setSortCode(pdSortAddressFinishingCode.getSortAddress(finishingcode.getID()));
	}
	
	
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		long id = 0;
		int index = 1; // ÷èñëî ïàðàìåòðîâ
		FinishingCode finishingcode = (FinishingCode) po;
		
		if (createOperation) { // ñîçäàåì îáúåêò è ïîëó÷àåì äëÿ íåãî î÷åðåäíîé id
			// Unlike the stock transaction type delegate, a failure here is not rewrapped and
			// propagates as thrown.
			id = getTableNextID(Transaction.getConnection(), "FINISHINGCODE");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		
		// On insert these fill placeholders 2 to 5; on update 1 to 4, and then the id goes to 6
		// after the timestamp at 5.
		stmt.setString(index++, finishingcode.getCode()); // 2
		stmt.setString(index++, finishingcode.isActive() ? "Y" : "N");
		stmt.setString(index++, finishingcode.isMatFinishingCode() ? "Y" : "N");
		
		stmt.setLong(index++, sysUserID); // SYSTEMUSER_ID
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now())); // 6
		
		if (!createOperation) { // ÅÑËÈ ÝÒÎ ÍÅ ÑÎÇÄÀÍÈÅ, à ÎÁÍÎÂËÅÍÈÅ
			stmt.setLong(index++, po.getID());
		}
		
		int rows = stmt.executeUpdate();
		
		// An update that matched no row raises vendor code 1403; insert counts are not checked.
		if (!createOperation && rows == 0) { // Åñëè ñîçäàåòñÿ, òî ìîæåò íå ïåðåäâèãàòüñÿ
			throw new SQLException("", "", 1403); // ýòî ñèãíàë äëÿ Optimistic Locking
		}
		
		// Both branches save under the same id on create, since po.setID(id) ran above.
		if (createOperation) {
			pdDescriptionObject.storeDescriptions(id, sysUserID, finishingcode.getAllDescriptions());
		}
		else {
			pdDescriptionObject.storeDescriptions(finishingcode.getID(), sysUserID, finishingcode.getAllDescriptions());
		}
		
		return id;
	}
	
	
	@Override
	public long create(PreparedStatement stmt, FinishingCode po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	@Override
	protected void actionsAfterCreatePO(FinishingCode po) throws ServerArchipelException {
		FinishingCode finishingcode = po;
		// Runs after create, when the new id is already set on the object, so the sort address is
		// keyed correctly.
		pdSortAddressFinishingCode.storeSortAddress(finishingcode.getID(), finishingcode.getSortCode());
	}
	
	@Override
	public void store(PreparedStatement stmt, FinishingCode po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	
	
	@Override
	protected void actionsAfterStorePO(FinishingCode po) throws ServerArchipelException {
		FinishingCode finishingcode = po;
		pdSortAddressFinishingCode.storeSortAddress(finishingcode.getID(), finishingcode.getSortCode());
	}
	
	
	@Override
	public String getDBColumnByProperty(String property) {
		// Only code and active are mapped; any other name throws IllegalArgumentException, and a
		// null property throws NullPointerException at the equals call.
		if (property.equals("code")) {
			return "FINISHINGCODE";
		}
		if (property.equals("active")) {
			return "ACTIVE";
		}
		
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
}
