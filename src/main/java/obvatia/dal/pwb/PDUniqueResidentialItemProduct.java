/*
 * Maps a unique residential item's product assignment (product, size, finishing method, own colour
 * and washing process) to UNIQUERESIDENTIALITEMPRODUCT, a table keyed by the item's own ID.
 * Create, store and loadInfo always call PDUniqueResidentialItem first for the item part and only
 * then handle this row, so both rows stay on one key. read fills the reference objects with IDs
 * only, and loadDetails loads them fully afterwards. The list queries either select rows directly
 * through query, or collect item IDs and then load each item one by one.
 */
package obvatia.dal.pwb;

import obvatia.bl.Main;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.customer.Language;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDWashingProcess;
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
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for UNIQUERESIDENTIALITEMPRODUCT. */
@Repository
public class PDUniqueResidentialItemProduct extends PersistenceDelegate<UniqueResidentialItemProduct> {

	/**
	 * These SQL texts fix the column order that create, store and read rely on. CREATE and LOAD
	 * list the ID first, while STORE puts the ID last as the where value.
	 */
	public PDUniqueResidentialItemProduct() {
		CREATE = "insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SPECIFICCOLOR_ID, SPECIFICWASHINGPROCESS_ID, ASSIGNDATE, LASTCHANGEDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		STORE = "update UNIQUERESIDENTIALITEMPRODUCT set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, SPECIFICCOLOR_ID = ?, SPECIFICWASHINGPROCESS_ID = ?, ASSIGNDATE = ?, LASTCHANGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEMPRODUCT_ID = ?";
		LOAD = "select UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SPECIFICCOLOR_ID, SPECIFICWASHINGPROCESS_ID, ASSIGNDATE, LASTCHANGEDATE, SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEMPRODUCT_ID = ?";
		REMOVE = "delete from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEMPRODUCT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueResidentialItemProduct po, long sysUserID) throws Exception {
		// The product part shares the item's ID; a new item (no ID yet) goes to UNIQUERESIDENTIALITEM first.
		long id = po.getID() > 0 ? po.getID() : Main.getBean(PDUniqueResidentialItem.class).createInfo(po);
		// The ID is set before binding, so the caller's object carries the key both rows share,
		// including when createInfo produced it.
		po.setID(id);
		// Values are bound in the order of CREATE. A missing reference is stored as SQL NULL, and
		// TIMESTAMP always gets the current time rather than any value held by the object.
		DbUtils.bind(stmt, id,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getSpecificColor() != null ? (Object) po.getSpecificColor().getID() : null,
			po.getSpecificWashingProcess() != null ? (Object) po.getSpecificWashingProcess().getID() : null,
			po.getAssignDate(),
			po.getLastChangeDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueResidentialItemProduct po, long sysUserID) throws Exception {
		// The item part is updated before this row, so a failure below happens after
		// PDUniqueResidentialItem has already written.
		Main.getBean(PDUniqueResidentialItem.class).storeInfo(po);
		DbUtils.bind(stmt,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getSpecificColor() != null ? (Object) po.getSpecificColor().getID() : null,
			po.getSpecificWashingProcess() != null ? (Object) po.getSpecificWashingProcess().getID() : null,
			po.getAssignDate(),
			po.getLastChangeDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no product row exists under the item's ID. That case is raised
		// as an SQLException with vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueResidentialItemProduct po) throws Exception {
		// The item part is loaded first, and only the product columns come from this statement.
		// Column 1 is left to po, which already holds its ID.
		Main.getBean(PDUniqueResidentialItem.class).loadInfo(po);
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row ends in the same SQLException with vendor code 1403 as in store, and
			// rs is still closed in finally.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(UniqueResidentialItemProduct po) throws ServerArchipelException {
		// the product (its colour and washing process), size and finishing method with their descriptions (product, size and finishing
		// method also in the session's language) and the item's own colour and washing process, as the web scan shows them
		Language language = getSession().getCurrentLanguage();
		// Each reference is loaded only when set, so a null product, size or finishing method
		// stays null. A loaded reference's description is replaced by its text in the session's
		// language.
		if (po.getProduct() != null) {
			Main.getBean(PDProduct.class).loadInfo(po.getProduct());
			po.getProduct().setDescription(po.getProduct().getStringDescription(language));
			loadColorAndWashingProcess(po.getProduct().getColor(), po.getProduct().getWashingProcess());
		}
		if (po.getSizeDefinition() != null) {
			Main.getBean(PDSizeDefinition.class).loadInfo(po.getSizeDefinition());
			po.getSizeDefinition().setDescription(po.getSizeDefinition().getStringDescription(language));
		}
		if (po.getFinishingMethod() != null) {
			Main.getBean(PDFinishingMethod.class).loadInfo(po.getFinishingMethod());
			po.getFinishingMethod().setDescription(po.getFinishingMethod().getStringDescription(language));
		}
		// The item's own colour and washing process are loaded after those of its product and
		// separately from them.
		loadColorAndWashingProcess(po.getSpecificColor(), po.getSpecificWashingProcess());
	}

	/**
	 * Either argument may be null; only the non-null ones are loaded, in place.
	 */
	private static void loadColorAndWashingProcess(Color color, WashingProcess washingProcess) throws ServerArchipelException {
		if (color != null) {
			Main.getBean(PDColor.class).loadInfo(color);
		}
		if (washingProcess != null) {
			Main.getBean(PDWashingProcess.class).loadInfo(washingProcess);
		}
	}

	private static void read(ResultSet rs, UniqueResidentialItemProduct po) throws SQLException {
		// getObject is checked first because getLong returns 0 for SQL NULL. Without that check, a
		// missing reference would become an object with ID 0.
		po.setProduct(rs.getObject(2) != null ? new Product(rs.getLong(2)) : null);
		po.setSizeDefinition(rs.getObject(3) != null ? new SizeDefinition(rs.getLong(3)) : null);
		po.setFinishingMethod(rs.getObject(4) != null ? new FinishingMethod(rs.getLong(4)) : null);
		po.setSpecificColor(rs.getObject(5) != null ? new Color(rs.getLong(5)) : null);
		po.setSpecificWashingProcess(rs.getObject(6) != null ? new WashingProcess(rs.getLong(6)) : null);
		po.setAssignDate(rs.getDate(7));
		po.setLastChangeDate(rs.getDate(8));
		// Unlike the references, a NULL SYSTEMUSER_ID is read as 0.
		po.setSystemUserID(rs.getLong(9));
		po.setTimestamp(rs.getTimestamp(10));
	}

	@Override
	public List<UniqueResidentialItemProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With null criteria, or when getSQLWhere returns null, the whole table is read, ordered
		// by ID.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SPECIFICCOLOR_ID, SPECIFICWASHINGPROCESS_ID, ASSIGNDATE, LASTCHANGEDATE, SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEMPRODUCT" + (where != null ? " where " + where : "") + " order by UNIQUERESIDENTIALITEMPRODUCT_ID", sc);
	}

	/** The rows of a select of all columns of UNIQUERESIDENTIALITEMPRODUCT (in the order of LOAD), the criteria bound when given. */
	private List<UniqueResidentialItemProduct> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueResidentialItemProduct> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// getSQLWhere is asked again here and must give the same answer as when the SQL was
			// built, or the bound values would not match the placeholders. Criteria values start
			// after the positional params; getCollection passes none, so they start at index 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 holds the ID, which goes to the constructor; read fills columns 2 to
				// 10.
				UniqueResidentialItemProduct po = new UniqueResidentialItemProduct(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// If the handler returns, the rows added before the failure stay in result.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}



	public List getAllUniqueResidentialItemProducts(long fromClientID, long productID) throws ServerArchipelException {
		// The client's items of the product (all of its items when productID <= 0).
		List<UniqueResidentialItemProduct> result = new ArrayList<>();
		// productID is bound twice because the condition uses it twice. With productID 0 the first
		// test is true and every item of the client is returned; with 42, only items whose
		// PRODUCT_ID is 42. The inner join leaves out items without a product row, and each
		// returned row costs one more load through loadInfo.
		for (Long id : DbUtils.queryLongs("select URI.UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM URI join UNIQUERESIDENTIALITEMPRODUCT URIP "
				+ "on URIP.UNIQUERESIDENTIALITEMPRODUCT_ID = URI.UNIQUERESIDENTIALITEM_ID where URI.CLIENT_ID = ? and (? <= 0 or URIP.PRODUCT_ID = ?) order by URI.PRIMARYID",
				fromClientID, productID, productID)) {
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(id);
			loadInfo(urip);
			result.add(urip);
		}
		return result;
	}

	public List<CustomerProdSizeFM> getProductsInfoPerClient(long clientID, WebLanguagesDTO languages, boolean fromDesktopClient) throws ServerArchipelException {
		// The product, size and finishing method combinations of the client's items.
		List<CustomerProdSizeFM> result = new ArrayList<>();
		// Distinct gives one entry per combination, however many items share it. Only IDs are set
		// on the references and nothing is loaded, so descriptions stay empty.
		for (Object[] row : DbUtils.queryRows("select distinct URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID from UNIQUERESIDENTIALITEM URI "
				+ "join UNIQUERESIDENTIALITEMPRODUCT URIP on URIP.UNIQUERESIDENTIALITEMPRODUCT_ID = URI.UNIQUERESIDENTIALITEM_ID where URI.CLIENT_ID = ? "
				+ "order by URIP.PRODUCT_ID, URIP.SIZEDEFINITION_ID, URIP.FINISHINGMETHOD_ID", clientID)) {
			CustomerProdSizeFM c = new CustomerProdSizeFM();
			// Each value is read through Number, whatever numeric type queryRows returns. A NULL
			// column gives a null reference rather than ID 0.
			c.setProduct(row[0] == null ? null : new Product(((Number) row[0]).longValue()));
			c.setSizeDefinition(row[1] == null ? null : new SizeDefinition(((Number) row[1]).longValue()));
			c.setFinishingMethod(row[2] == null ? null : new FinishingMethod(((Number) row[2]).longValue()));
			result.add(c);
		}
		return result;
	}

	public List getDelayedProducts(long clientID) throws ServerArchipelException {
		// The client's items that were scanned in and not out yet.
		List<UniqueResidentialItemProduct> result = new ArrayList<>();
		// An item counts when it was scanned in and then either never scanned out or scanned out
		// before its last in-scan; an out-scan later than the in-scan leaves it out. There is no
		// join with UNIQUERESIDENTIALITEMPRODUCT, so loadItemInfo also returns items that have no
		// product row.
		for (Long id : DbUtils.queryLongs("select URI.UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM URI where URI.CLIENT_ID = ? and URI.LASTINSCANDATE is not null "
				+ "and (URI.LASTOUTSCANDATE is null or URI.LASTOUTSCANDATE < URI.LASTINSCANDATE) order by URI.PRIMARYID", clientID)) {
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(id);
			loadItemInfo(urip);
			result.add(urip);
		}
		return result;
	}

	public List<UniqueResidentialItem> getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException {
		List<UniqueResidentialItem> result = new ArrayList<>();
		// All of the client's items are returned, with or without a product row. Each is built as
		// a UniqueResidentialItemProduct so its product part can be filled where one exists.
		for (Long id : DbUtils.queryLongs("select UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM where CLIENT_ID = ? order by PRIMARYID", client_ID)) {
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(id);
			loadItemInfo(urip);
			result.add(urip);
		}
		return result;
	}

	/** Loads the item with its product part; an item without product (no UNIQUERESIDENTIALITEMPRODUCT row) keeps its item part only. */
	private void loadItemInfo(UniqueResidentialItemProduct urip) throws ServerArchipelException {
		try {
			loadInfo(urip, false);
		} catch (NoDataFoundException ndfe) {
			// no product assigned
		}
	}

	public int getNbOfAvailableSokNets(long clientID) throws ServerArchipelException {
		// nothing in the program tells which of a client's items are sock nets, nor when one is available
		throw new ServerArchipelException("The available sock nets of a client are not known: no rule marks an item as a sock net");
	}
}
