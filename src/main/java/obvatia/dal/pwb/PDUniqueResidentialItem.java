package obvatia.dal.pwb;

import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for UNIQUERESIDENTIALITEM. */
@Repository
public class PDUniqueResidentialItem extends PersistenceDelegate<UniqueResidentialItem> {

	public PDUniqueResidentialItem() {
		CREATE = "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, SECONDARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID, LASTSTATUS_ID, STATUSCHANGEDATE, LASTSTAYDATE, LASTINSCANDATE, LASTOUTSCANDATE, NUMBEROFWASHES, NUMBEROFREWASHES, PRICE, DEPROOMNUMBER, REMARK, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(18) + ")";
		STORE = "update UNIQUERESIDENTIALITEM set PRIMARYID = ?, SECONDARYID = ?, CLIENT_ID = ?, BUSINESSUNIT_ID = ?, STATUS_ID = ?, LASTSTATUS_ID = ?, STATUSCHANGEDATE = ?, LASTSTAYDATE = ?, LASTINSCANDATE = ?, LASTOUTSCANDATE = ?, NUMBEROFWASHES = ?, NUMBEROFREWASHES = ?, PRICE = ?, DEPROOMNUMBER = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEM_ID = ?";
		LOAD = "select UNIQUERESIDENTIALITEM_ID, PRIMARYID, SECONDARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID, LASTSTATUS_ID, STATUSCHANGEDATE, LASTSTAYDATE, LASTINSCANDATE, LASTOUTSCANDATE, NUMBEROFWASHES, NUMBEROFREWASHES, PRICE, DEPROOMNUMBER, REMARK, SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?";
		REMOVE = "delete from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueResidentialItem po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "UNIQUERESIDENTIALITEM");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getPrimaryid(),
			po.getSecondaryid(),
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getBusinessunit() != null ? (Object) po.getBusinessunit().getID() : null,
			po.getStatus() != null ? (Object) po.getStatus().getID() : null,
			po.getLastStatus() != null ? (Object) po.getLastStatus().getID() : null,
			po.getStatusChangeDate(),
			po.getLastStayDate(),
			po.getLastInScanDate(),
			po.getLastOutScanDate(),
			po.getNumberOfWashes(),
			po.getNumberOfRewashes(),
			po.getPrice(),
			po.getDepRoomNumber(),
			po.getRemark(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueResidentialItem po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getPrimaryid(),
			po.getSecondaryid(),
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getBusinessunit() != null ? (Object) po.getBusinessunit().getID() : null,
			po.getStatus() != null ? (Object) po.getStatus().getID() : null,
			po.getLastStatus() != null ? (Object) po.getLastStatus().getID() : null,
			po.getStatusChangeDate(),
			po.getLastStayDate(),
			po.getLastInScanDate(),
			po.getLastOutScanDate(),
			po.getNumberOfWashes(),
			po.getNumberOfRewashes(),
			po.getPrice(),
			po.getDepRoomNumber(),
			po.getRemark(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueResidentialItem po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, UniqueResidentialItem po) throws SQLException {
		po.setPrimaryid(rs.getString(2));
		po.setSecondaryid(rs.getString(3));
		po.setClient(rs.getObject(4) != null ? new Client(rs.getLong(4)) : null);
		po.setBusinessunit(rs.getObject(5) != null ? new BusinessUnit(rs.getLong(5)) : null);
		po.setStatus(rs.getObject(6) != null ? new Status(rs.getLong(6)) : null);
		po.setLastStatus(rs.getObject(7) != null ? new Status(rs.getLong(7)) : null);
		po.setStatusChangeDate(rs.getTimestamp(8));
		po.setLastStayDate(rs.getTimestamp(9));
		po.setLastInScanDate(rs.getTimestamp(10));
		po.setLastOutScanDate(rs.getTimestamp(11));
		po.setNumberOfWashes(rs.getInt(12));
		po.setNumberOfRewashes(rs.getInt(13));
		po.setPrice(rs.getDouble(14));
		po.setDepRoomNumber(rs.getString(15));
		po.setRemark(rs.getString(16));
		po.setSystemUserID(rs.getLong(17));
		po.setTimestamp(rs.getTimestamp(18));
	}

	@Override
	public List<UniqueResidentialItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select UNIQUERESIDENTIALITEM_ID, PRIMARYID, SECONDARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID, LASTSTATUS_ID, STATUSCHANGEDATE, LASTSTAYDATE, LASTINSCANDATE, LASTOUTSCANDATE, NUMBEROFWASHES, NUMBEROFREWASHES, PRICE, DEPROOMNUMBER, REMARK, SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEM" + (where != null ? " where " + where : "") + " order by UNIQUERESIDENTIALITEM_ID", sc);
	}

	/** The rows of a select of all columns of UNIQUERESIDENTIALITEM (in the order of LOAD), the criteria bound when given. */
	private List<UniqueResidentialItem> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueResidentialItem> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueResidentialItem po = new UniqueResidentialItem(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	public void moveToClient(long clientID, long id2, UniqueResidentialItem uniqueResidentialItem, boolean flag4) throws ServerArchipelException {
		//BODY moveToClient
		throw new UnsupportedOperationException("PDUniqueResidentialItem.moveToClient");
	}

	public List<Product> getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException {
		//BODY getAllProductsPerClientForResidentialItems
		throw new UnsupportedOperationException("PDUniqueResidentialItem.getAllProductsPerClientForResidentialItems");
	}

	public List<FinishingMethod> getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID) throws ServerArchipelException {
		//BODY getAllFinishingMethods
		throw new UnsupportedOperationException("PDUniqueResidentialItem.getAllFinishingMethods");
	}

	public long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException {
		//BODY getUniqueResidentialItemID
		throw new UnsupportedOperationException("PDUniqueResidentialItem.getUniqueResidentialItemID");
	}

	public long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException {
		//BODY getUniqueResidentialItemID
		throw new UnsupportedOperationException("PDUniqueResidentialItem.getUniqueResidentialItemID");
	}

	public void changeUniqueItemIDCode(long uniqueResidentialItemID, String newIDCode, boolean isPrimary) throws ServerArchipelException {
		//BODY changeUniqueItemIDCode
		throw new UnsupportedOperationException("PDUniqueResidentialItem.changeUniqueItemIDCode");
	}

	public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
		//BODY getPrimaryOrSecondaryID
		throw new UnsupportedOperationException("PDUniqueResidentialItem.getPrimaryOrSecondaryID");
	}

	public void addSecondaryID(long uniqueResidentialItemID, String newIDCode) throws ServerArchipelException {
		//BODY addSecondaryID
		throw new UnsupportedOperationException("PDUniqueResidentialItem.addSecondaryID");
	}

	public int countItemsScannedInForBatch(long batchID, int presortNumber) throws ServerArchipelException {
		//BODY countItemsScannedInForBatch
		throw new UnsupportedOperationException("PDUniqueResidentialItem.countItemsScannedInForBatch");
	}

	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException {
		//BODY existsURIForCustomerScreenOutscan
		throw new UnsupportedOperationException("PDUniqueResidentialItem.existsURIForCustomerScreenOutscan");
	}

	public List<DTOUniqueResidentialItemWeb> getGarmentsPerClient(long clientID, boolean delayedProducts, WebLanguagesDTO languages) throws ServerArchipelException {
		//BODY getGarmentsPerClient
		throw new UnsupportedOperationException("PDUniqueResidentialItem.getGarmentsPerClient");
	}

	public boolean clientHasInvoices(long clientID) throws ServerArchipelException {
		//BODY clientHasInvoices
		throw new UnsupportedOperationException("PDUniqueResidentialItem.clientHasInvoices");
	}

	public List<InvoiceHeader> getClientInvoices(long clientID) throws ServerArchipelException {
		//BODY getClientInvoices
		throw new UnsupportedOperationException("PDUniqueResidentialItem.getClientInvoices");
	}

	public Client getClientInfoForUniqueResidentialItem(long uniqueResidentialItemId) throws ServerArchipelException {
		//BODY getClientInfoForUniqueResidentialItem
		throw new UnsupportedOperationException("PDUniqueResidentialItem.getClientInfoForUniqueResidentialItem");
	}

	public long existsUniqueResidentialItemForIDcode(String text1, long webUserPlantID, long clientID, boolean seqOne, long customerID, UniqueIdConfiguration foundConfiguration) throws ServerArchipelException {
		//BODY existsUniqueResidentialItemForIDcode
		throw new UnsupportedOperationException("PDUniqueResidentialItem.existsUniqueResidentialItemForIDcode");
	}

	public long existsSecondaryUniqueResidentialItemForIDcode(String text1, long webUserPlantID, long clientID, long customerID) throws ServerArchipelException {
		//BODY existsSecondaryUniqueResidentialItemForIDcode
		throw new UnsupportedOperationException("PDUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcode");
	}

	public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(String idCode, long customerID, boolean seqOne, long webUserPlantID) throws ServerArchipelException {
		//BODY existsUniqueResidentialItemForIDcode
		throw new UnsupportedOperationException("PDUniqueResidentialItem.existsUniqueResidentialItemForIDcode");
	}

	public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(String idCode, long customerID, long webUserPlantID) throws ServerArchipelException {
		//BODY existsSecondaryUniqueResidentialItemForIDcode
		throw new UnsupportedOperationException("PDUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcode");
	}

	public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(long itemID, WebLanguagesDTO webLanguages) throws ServerArchipelException {
		//BODY loadUniqueResidentialItemForWeb
		throw new UnsupportedOperationException("PDUniqueResidentialItem.loadUniqueResidentialItemForWeb");
	}

	public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID, boolean outscan) throws ServerArchipelException {
		//BODY getAllResidentialSpecialScansForBatch
		throw new UnsupportedOperationException("PDUniqueResidentialItem.getAllResidentialSpecialScansForBatch");
	}

	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException {
		//BODY existsResidentialSpecialScansForBatch
		throw new UnsupportedOperationException("PDUniqueResidentialItem.existsResidentialSpecialScansForBatch");
	}

	public List<SIUniqueResidentialItemDTO> retrieveUniqueResItemsForSIApp(long webUserID, String idCode) throws ServerArchipelException {
		//BODY retrieveUniqueResItemsForSIApp
		throw new UnsupportedOperationException("PDUniqueResidentialItem.retrieveUniqueResItemsForSIApp");
	}
}
