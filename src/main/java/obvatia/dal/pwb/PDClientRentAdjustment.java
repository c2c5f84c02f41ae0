/*
 * Reads and writes CLIENTRENTADJUSTMENT rows, each a quantity and price for a client, product,
 * size and finishing method over a date range. create, store and loadInfo fill statements whose
 * placeholders follow CREATE, STORE and LOAD. query returns full objects for the screens, and
 * views adds the product, size and finishing method codes. verifyNegativeRent checks a proposed
 * quantity, and findPriceForClientRentAdjustment looks up the customer's current rent price.
 */
package obvatia.dal.pwb;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for CLIENTRENTADJUSTMENT. */
@Repository
public class PDClientRentAdjustment extends PersistenceDelegate<ClientRentAdjustment> {

	public PDClientRentAdjustment() {
		// These are base fields; CREATE lists its 11 columns in the order create binds them, and
		// LOAD's column order is what read expects.
		CREATE = "insert into CLIENTRENTADJUSTMENT (CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, QUANTITY, PRICE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		STORE = "update CLIENTRENTADJUSTMENT set CLIENT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, STARTDATE = ?, ENDDATE = ?, QUANTITY = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTRENTADJUSTMENT_ID = ?";
		LOAD = "select CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, QUANTITY, PRICE, SYSTEMUSER_ID, TIMESTAMP from CLIENTRENTADJUSTMENT where CLIENTRENTADJUSTMENT_ID = ?";
		REMOVE = "delete from CLIENTRENTADJUSTMENT where CLIENTRENTADJUSTMENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ClientRentAdjustment po, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert runs, then bound first, followed by
		// the ten remaining columns in CREATE's order.
		long id = getTableNextID(Transaction.getConnection(), "CLIENTRENTADJUSTMENT");
		po.setID(id);
		// A missing client, product, size or finishing method is bound as null, and TIMESTAMP
		// always takes the current time rather than the object's.
		DbUtils.bind(stmt, id,
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getStartDate(),
			po.getEndDate(),
			po.getQuantity(),
			po.getPrice(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientRentAdjustment po, long sysUserID) throws Exception {
		// Ten values fill the set list, and the object's ID is the eleventh, for the where clause.
		DbUtils.bind(stmt,
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getStartDate(),
			po.getEndDate(),
			po.getQuantity(),
			po.getPrice(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means no row has the ID, and the same SQLException as a missing row in
		// loadInfo is raised.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientRentAdjustment po) throws Exception {
		// The statement's single placeholder is the ID; only the result set is closed here, as the
		// statement comes from the caller.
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

	private static void read(ResultSet rs, ClientRentAdjustment po) throws SQLException {
		// getObject is checked first because getLong returns 0 for NULL; a NULL quantity or price
		// reads as 0. Column 1, the ID, is not read, so the object must already carry it.
		po.setClient(rs.getObject(2) != null ? new Client(rs.getLong(2)) : null);
		po.setProduct(rs.getObject(3) != null ? new Product(rs.getLong(3)) : null);
		po.setSizeDefinition(rs.getObject(4) != null ? new SizeDefinition(rs.getLong(4)) : null);
		po.setFinishingMethod(rs.getObject(5) != null ? new FinishingMethod(rs.getLong(5)) : null);
		po.setStartDate(rs.getDate(6));
		po.setEndDate(rs.getDate(7));
		po.setQuantity(rs.getInt(8));
		po.setPrice(rs.getDouble(9));
		po.setSystemUserID(rs.getLong(10));
		po.setTimestamp(rs.getTimestamp(11));
	}

	@Override
	public List<ClientRentAdjustment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// getSQLWhere is asked again inside query, and the criteria are bound only when it returns
		// a clause.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select CLIENTRENTADJUSTMENT_ID, CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE, QUANTITY, PRICE, SYSTEMUSER_ID, TIMESTAMP from CLIENTRENTADJUSTMENT" + (where != null ? " where " + where : "") + " order by CLIENTRENTADJUSTMENT_ID", sc);
	}

	/** The rows of a select of all columns of CLIENTRENTADJUSTMENT (in the order of LOAD), the criteria bound when given. */
	private List<ClientRentAdjustment> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ClientRentAdjustment> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Positional parameters take the first indexes and the criteria follow: getCollection
			// binds none, so criteria start at 1, while four params would push them to 5.
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientRentAdjustment po = new ClientRentAdjustment(rs.getLong(1));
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



	public List<ClientRentAdjustmentView> loadAllForClientScreen(long clientID) throws ServerArchipelException {
		return views("where CRA.CLIENT_ID = ?", clientID);
	}

	public List<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		// The select is built by text replacement on LOAD, so LOAD must keep that exact where
		// clause; the four values then bind in order with no criteria. Rows with a NULL product,
		// size or finishing method never match =.
		return query(LOAD.replace("where CLIENTRENTADJUSTMENT_ID = ?", "where CLIENT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? "
				+ "order by STARTDATE"), null, clientID, productID, sizeID, finMethID);
	}

	public boolean existsClientRentAdjustment(long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {
		// A rent adjustment of a client of the customer for the product, size and finishing method.
		return DbUtils.queryLong(0, "select count(*) from CLIENTRENTADJUSTMENT CRA join CLIENT C on C.CLIENT_ID = CRA.CLIENT_ID where C.CUSTOMER_ID = ? "
				+ "and CRA.PRODUCT_ID = ? and CRA.SIZEDEFINITION_ID = ? and CRA.FINISHINGMETHOD_ID = ?", customerID, productID, sizeID, finMethodID) > 0;
	}

	public ClientRentAdjustmentView loadClientRentAdjustmentView(long id) throws ServerArchipelException {
		List<ClientRentAdjustmentView> list = views("where CRA.CLIENTRENTADJUSTMENT_ID = ?", id);
		// Returns null when no row has the ID.
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean verifyNegativeRent(long clientID, long productID, long sizeID, long finMethodID, Date date, long clientRentAdjID, int qty) throws ServerArchipelException {
		// Whether the client's adjustments for the product, size and finishing method that run on the date, with the new
		// quantity in place of the adjustment being edited (clientRentAdjID), stay at or above zero.
		long others = DbUtils.queryLong(0, "select coalesce(sum(QUANTITY), 0) from CLIENTRENTADJUSTMENT where CLIENT_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?) and CLIENTRENTADJUSTMENT_ID <> ?",
				clientID, productID, sizeID, finMethodID, date, date, clientRentAdjID);
		// Example: other adjustments running on the date sum to 5; a quantity of -5 gives 0 and
		// passes, while -7 gives -2 and fails. The edited row is left out so its old quantity is
		// not counted twice; both date bounds are inclusive and a NULL end date never ends.
		return others + qty >= 0;
	}

	public ClientRentAdjustment loadClientRentAdjustment(long id) throws ServerArchipelException {
		ClientRentAdjustment cra = new ClientRentAdjustment(id);
		load(cra);
		return cra;
	}

	public double findPriceForClientRentAdjustment(long productID, long sizeID, long finishMethID, long customerID) throws ServerArchipelException {
		// The customer's rent price for the product, size and finishing method that runs today, or 0.
		List<Object[]> rows = DbUtils.queryRows("select PRICE from CUSTOMERRENTPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
				+ "and FINISHINGMETHOD_ID = ? and STARTDATE <= current_date and (ENDDATE is null or ENDDATE >= current_date) order by STARTDATE desc",
				customerID, productID, sizeID, finishMethID);
		// Rows come newest start date first, so when several prices run today the most recently
		// started one wins; no row, or a NULL price, gives 0. current_date is the database's date.
		return rows.isEmpty() || rows.get(0)[0] == null ? 0 : ((Number) rows.get(0)[0]).doubleValue();
	}

	public List<ClientRentAdjustmentView> loadAllForProductSizeFM(long prodID, long sizeID, long fmID) throws ServerArchipelException {
		return views("where CRA.PRODUCT_ID = ? and CRA.SIZEDEFINITION_ID = ? and CRA.FINISHINGMETHOD_ID = ?", prodID, sizeID, fmID);
	}

	public double getPriceForClientRentAdjustmentView(long productID, long sizeDefinitionID, long finishingMethodID, long customerID) throws ServerArchipelException {
		// Same lookup, with the parameters in the same order and the customer last.
		return findPriceForClientRentAdjustment(productID, sizeDefinitionID, finishingMethodID, customerID);
	}

	/** The adjustments that the where clause (on CLIENTRENTADJUSTMENT CRA) selects, with the codes of their product, size and finishing method. */
	private List<ClientRentAdjustmentView> views(String where, Object... params) throws ServerArchipelException {
		List<ClientRentAdjustmentView> result = new ArrayList<>();
		// Left outer joins keep adjustments whose product, size or finishing method is missing,
		// with a null code; rows sort by product code, size code, then start date.
		for (Object[] r : DbUtils.queryRows("select CRA.CLIENTRENTADJUSTMENT_ID, CRA.CLIENT_ID, CRA.PRODUCT_ID, P.CODE, CRA.SIZEDEFINITION_ID, SD.CODE, "
				+ "CRA.FINISHINGMETHOD_ID, FM.CODE, CRA.STARTDATE, CRA.ENDDATE, CRA.QUANTITY, CRA.PRICE from CLIENTRENTADJUSTMENT CRA "
				+ "left outer join PRODUCT P on P.PRODUCT_ID = CRA.PRODUCT_ID left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = CRA.SIZEDEFINITION_ID "
				+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CRA.FINISHINGMETHOD_ID " + where + " order by P.CODE, SD.CODE, CRA.STARTDATE", params)) {
			// Numeric columns pass through num or a null check so NULLs become 0, and the date
			// casts accept java.sql.Date, a subclass of java.util.Date.
			result.add(new ClientRentAdjustmentView(((Number) r[0]).longValue(), num(r[1]), num(r[2]), (String) r[3], num(r[4]), (String) r[5], num(r[6]),
					(String) r[7], (java.util.Date) r[8], (java.util.Date) r[9], (int) num(r[10]), r[11] == null ? 0 : ((Number) r[11]).doubleValue()));
		}
		return result;
	}

	private static long num(Object o) {
		// null maps to 0, and any Number type is accepted.
		return o == null ? 0 : ((Number) o).longValue();
	}
}
