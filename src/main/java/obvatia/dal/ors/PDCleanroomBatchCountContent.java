/*
 * Reads and writes the counted rows of a cleanroom batch, each a quantity of one product, size,
 * finishing method and customer container for a batch customer. create, store and loadInfo work
 * from the base class's prepared statements through bindColumns and readColumns, which follow the
 * column order of SELECT. Count rows have no batch column, so batch-wide queries go through
 * OF_BATCH, a subquery on CLEANROOMBATCHCUSTOMER. Other methods keep soil count lines and delivery
 * variations in step with row quantities, either setting them to the quantity or subtracting it.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link CleanroomBatchCountContent} objects (table CLEANROOMBATCHCOUNTCONTENT).
 */
@Repository
public class PDCleanroomBatchCountContent extends PersistenceDelegate<CleanroomBatchCountContent> {

	/**
	 * Column 1 is the ID and the other fourteen follow the order of bindColumns and readColumns; a
	 * new column must go into the insert, the update and both helpers.
	 */
	private static final String SELECT = "select CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, CUSTOMERCONTAINER, QUANTITY, DELIVERYVARIATIONS_ID, ENTRYWORKSTATION_ID, PRODUCTWEIGHT, SOILCOUNT_ID, STERILIZATIONRUN_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHCOUNTCONTENT";

	public PDCleanroomBatchCountContent() {
		TABLENAME = "CLEANROOMBATCHCOUNTCONTENT";
		TABLENAME_ID = "CLEANROOMBATCHCOUNTCONTENT_ID";
		LOAD = SELECT + " where CLEANROOMBATCHCOUNTCONTENT_ID = ?";
		CREATE = "insert into CLEANROOMBATCHCOUNTCONTENT (CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCHCUSTOMER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, CUSTOMERCONTAINER, QUANTITY, DELIVERYVARIATIONS_ID, ENTRYWORKSTATION_ID, PRODUCTWEIGHT, SOILCOUNT_ID, STERILIZATIONRUN_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
		// The ID comes last, so store binds the columns at 1 to 14 and the ID at the 15 that
		// bindColumns returns; create puts the ID at 1 and the columns at 2 to 15.
		STORE = "update CLEANROOMBATCHCOUNTCONTENT set CLEANROOMBATCHCUSTOMER_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, CUSTOMERCONTAINER = ?, QUANTITY = ?, DELIVERYVARIATIONS_ID = ?, ENTRYWORKSTATION_ID = ?, PRODUCTWEIGHT = ?, SOILCOUNT_ID = ?, STERILIZATIONRUN_ID = ?, REQUIREDSTERILIZATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHCOUNTCONTENT_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, CleanroomBatchCountContent obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(obj.getCleanroomBatchCustomer()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getProductLink()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSizeDefinitionLink()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getFinishingMethod()), Types.NUMERIC);
		stmt.setString(idx++, obj.getCustomerContainer());
		// Quantity and weight go through setInt and setDouble, so they are never bound as NULL.
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setObject(idx++, DbUtils.idOf(obj.getDeliveryVariations()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getEntryWorkstation()), Types.NUMERIC);
		stmt.setDouble(idx++, obj.getProductWeight());
		stmt.setObject(idx++, DbUtils.idOf(obj.getSoilCount()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSterilizationRun()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getRequiredSterilizationDate());
		stmt.setLong(idx++, sysUserID);
		// Taken from the server clock at bind time and not written back to the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, CleanroomBatchCountContent obj) throws SQLException {
		int idx = 2;
		long cleanroomBatchCustomerID = rs.getLong(idx++);
		// wasNull decides whether each reference is set, since getLong gives 0 for SQL NULL.
		if (!rs.wasNull()) {
			obj.setCleanroomBatchCustomer(new CleanroomBatchCustomer(cleanroomBatchCustomerID));
		}
		long productLinkID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProductLink(new ProductLink(productLinkID));
		}
		long sizeDefinitionLinkID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinitionLinkID));
		}
		long finishingMethodID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
		}
		obj.setCustomerContainer(rs.getString(idx++));
		// A NULL quantity reads as 0, as does a NULL weight below.
		obj.setQuantity(rs.getInt(idx++));
		long deliveryVariationsID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryVariations(new DeliveryVariations(deliveryVariationsID));
		}
		long entryWorkstationID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setEntryWorkstation(new Workstation(entryWorkstationID));
		}
		obj.setProductWeight(rs.getDouble(idx++));
		long soilCountID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSoilCount(new SoilCount(soilCountID));
		}
		long sterilizationRunID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSterilizationRun(new SterilizationRun(sterilizationRunID));
		}
		obj.setRequiredSterilizationDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchCountContent obj, long sysUserID) throws Exception {
		// The ID is taken from the table before the insert, set on the object and returned.
		long id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCOUNTCONTENT");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchCountContent obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A store that matches no row becomes an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchCountContent obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// Only the result set is closed below; the statement belongs to the caller, and a
			// missing row raises NoDataFoundException.
			if (!rs.next()) {
				throw new NoDataFoundException("CLEANROOMBATCHCOUNTCONTENT " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CleanroomBatchCountContent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Without a where clause the criteria are not passed, so select binds nothing; results are
		// ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CLEANROOMBATCHCOUNTCONTENT_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<CleanroomBatchCountContent> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatchCountContent> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				// Criteria are bound first and extra parameters from position 1; the callers here
				// use one or the other.
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CleanroomBatchCountContent obj = new CleanroomBatchCountContent(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle; the finally block still closes
			// the result set and statement, not the Transaction's connection.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The row of the batch customer with the same product, size, finishing method and customer container, or -1. */
	@Override
	public long getUnique(CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		// A row without a batch customer is looked up with customer ID -1.
		return getExistingCleanroomBatchCountContent(cbcc.getCleanroomBatchCustomer() != null ? cbcc.getCleanroomBatchCustomer().getID() : -1, cbcc);
	}

	/**
	 * Begins with a space so it can follow "where" or "and", and holds one placeholder for the
	 * batch ID, which must be bound at its place among the other parameters.
	 */
	private static final String OF_BATCH = " CLEANROOMBATCHCUSTOMER_ID in (select CBCU.CLEANROOMBATCHCUSTOMER_ID from CLEANROOMBATCHCUSTOMER CBCU where CBCU.CLEANROOMBATCH_ID = ?)";

	/** The count rows of the batch that come from soil counts. */
	public List<CleanroomBatchCountContent> getCleanroomBatchCountsForSoilCount(long cleanroomBatchID) throws ServerArchipelException {
		// The batch ID is the only parameter, filling the placeholder in OF_BATCH.
		return select(SELECT + " where SOILCOUNT_ID is not null and" + OF_BATCH, null, cleanroomBatchID);
	}

	/** Sets the quantity of the soil count's line of the row's product and size to the row's quantity. */
	public void updateSoilCountLine(CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		// Sets the line's quantity outright, matching the line by soil count, product link and
		// size definition link IDs.
		DbUtils.update("update SOILCOUNTLINE set QUANTITY = ? where SOILCOUNT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", cbcc.getQuantity(),
				DbUtils.idOf(cbcc.getSoilCount()), DbUtils.idOf(cbcc.getProductLink()), DbUtils.idOf(cbcc.getSizeDefinitionLink()));
	}

	/** Sets the amount of the row's delivery variation to the row's quantity. */
	public void updateDeliveryVariations(CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		DbUtils.update("update DELIVERYVARIATIONS set AMOUNT = ? where DELIVERYVARIATIONS_ID = ?", cbcc.getQuantity(), DbUtils.idOf(cbcc.getDeliveryVariations()));
	}

	/** Takes the row's quantity off the soil count's line of its product and size. */
	public void deleteCleanroomBatchCountContentUpdateSoilCountLine(CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		// Subtracts the quantity the object holds, so it must still carry the quantity that was
		// added: a line of 10 with a row of 4 ends at 6.
		DbUtils.update("update SOILCOUNTLINE set QUANTITY = QUANTITY - ? where SOILCOUNT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", cbcc.getQuantity(),
				DbUtils.idOf(cbcc.getSoilCount()), DbUtils.idOf(cbcc.getProductLink()), DbUtils.idOf(cbcc.getSizeDefinitionLink()));
	}

	/** Takes the row's quantity off its delivery variation. */
	public void deleteCleanroomBatchCountContentUpdateDV(CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		// Same subtraction on AMOUNT: an amount of 10 and a row of 4 leave 6.
		DbUtils.update("update DELIVERYVARIATIONS set AMOUNT = AMOUNT - ? where DELIVERYVARIATIONS_ID = ?", cbcc.getQuantity(), DbUtils.idOf(cbcc.getDeliveryVariations()));
	}

	/** The run of the DTO's count row in the batch, or null. */
	public SterilizationRun getSterilizationRunForCleanroomBatchCountContent(long cleanroomBatchID, DTOCleanroomBatchDetails dto) throws ServerArchipelException {
		// The row ID is bound before the batch ID because OF_BATCH comes after it; only an ID
		// above 0 gives a run.
		long id = DbUtils.queryLong(-1, "select STERILIZATIONRUN_ID from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = ? and" + OF_BATCH,
				dto.getID(), cleanroomBatchID);
		return id > 0 ? new SterilizationRun(id) : null;
	}

	/** The count rows of the batch customer. */
	public List<CleanroomBatchCountContent> getOldCleanroomBatchCounts(long cleanroomBatchCustomerID) throws ServerArchipelException {
		return select(SELECT + " where CLEANROOMBATCHCUSTOMER_ID = ?", null, cleanroomBatchCustomerID);
	}

	/** The ID of the batch customer's row with the same product, size, finishing method and customer container as the given row, or -1. */
	public long getExistingCleanroomBatchCountContent(long cleanroomBatchCustomerID, CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		// nvl makes two empty containers equal: NULL and NULL both become ' ' and match, while
		// NULL and "A" do not. The row's own ID is excluded so a stored row does not find itself,
		// and min picks the lowest ID when several match; -1 is the fallback given to queryLong.
		return DbUtils.queryLong(-1, "select min(CLEANROOMBATCHCOUNTCONTENT_ID) from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCUSTOMER_ID = ? and PRODUCT_LINK_ID = ?"
				+ " and SIZEDEFINITION_LINK_ID = ? and FINISHINGMETHOD_ID = ? and nvl(CUSTOMERCONTAINER, ' ') = nvl(?, ' ') and CLEANROOMBATCHCOUNTCONTENT_ID <> ?",
				cleanroomBatchCustomerID, DbUtils.idOf(cbcc.getProductLink()), DbUtils.idOf(cbcc.getSizeDefinitionLink()), DbUtils.idOf(cbcc.getFinishingMethod()),
				cbcc.getCustomerContainer(), cbcc.getID());
	}

	/** Moves the count row (all rows of the old batch customer when the ID is -1) to the new batch customer. */
	public void updateCleanroomBatchCustomer(long oldCleanroomBatchCustomerID, long newCleanroomBatchCustomerID, long cleanroomBatchCountContentID) throws ServerArchipelException {
		// The count row ID is bound twice: -1 makes "? = -1" true so every row of the old customer
		// moves; any other ID moves only that row, and only if it belongs to the old customer.
		DbUtils.update("update CLEANROOMBATCHCOUNTCONTENT set CLEANROOMBATCHCUSTOMER_ID = ? where CLEANROOMBATCHCUSTOMER_ID = ? and (? = -1 or CLEANROOMBATCHCOUNTCONTENT_ID = ?)",
				newCleanroomBatchCustomerID, oldCleanroomBatchCustomerID, cleanroomBatchCountContentID, cleanroomBatchCountContentID);
	}

	/** Adds the quantity to the count row. */
	public void updateQuantityForCleanroomBatchCountContent(long cleanroomBatchCountContentID, int quantity) throws ServerArchipelException {
		// Adds rather than sets: a quantity of 5 plus 3 becomes 8, and a negative value lowers it.
		DbUtils.update("update CLEANROOMBATCHCOUNTCONTENT set QUANTITY = QUANTITY + ? where CLEANROOMBATCHCOUNTCONTENT_ID = ?", quantity, cleanroomBatchCountContentID);
	}

	/** Sets the sterilization date of the batch's count rows. */
	public void updateCountContentSterilizationDateForBatch(Date sterilizationDate, long cleanroomBatchID) throws ServerArchipelException {
		// Writes REQUIREDSTERILIZATIONDATE on every count row whose batch customer is in the
		// batch.
		DbUtils.update("update CLEANROOMBATCHCOUNTCONTENT set REQUIREDSTERILIZATIONDATE = ? where" + OF_BATCH, sterilizationDate, cleanroomBatchID);
	}

	/** The count rows of the batch. */
	public List<CleanroomBatchCountContent> getCleanroomBatchCountContents(long cleanroomBatchID) throws ServerArchipelException {
		// Ordered by ID; getCleanroomBatchCountsForSoilCount and getOldCleanroomBatchCounts apply
		// no order.
		return select(SELECT + " where" + OF_BATCH + " order by CLEANROOMBATCHCOUNTCONTENT_ID", null, cleanroomBatchID);
	}

	/** The quantity counted in the batch for the soil count line's soil count, product and size (and the customer container when given). */
	public int getQuantityForSoilCountLine(long cleanroomBatchID, SoilCountLine soilLine, String customerContainer) throws ServerArchipelException {
		// The cast lets the database type the NULL parameter; the container is bound twice, and
		// NULL sums all containers while a value sums only rows with that container. 0 is the
		// fallback given to queryLong, and the sum is narrowed to int.
		return (int) DbUtils.queryLong(0, "select sum(QUANTITY) from CLEANROOMBATCHCOUNTCONTENT where" + OF_BATCH + " and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ?"
				+ " and (cast(? as varchar(100)) is null or CUSTOMERCONTAINER = ?)", cleanroomBatchID, DbUtils.idOf(soilLine.getProduct()), DbUtils.idOf(soilLine.getSizeDefinition()),
				customerContainer, customerContainer);
	}
}
