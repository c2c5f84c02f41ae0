/*
 * Builds and runs one SQL query over customer product list entries, giving one untyped row per
 * entry with the count of that customer's unique items of the product and, when asked, the current
 * rent price and maximum inventory. initialize sets three flags that shape the SQL, so it must run
 * on a fresh prototype-scoped instance before dynamicGetCollection; the flags are the only state
 * and stay for later calls. The selection criteria become an extra where fragment whose bind
 * variables are the only parameters of the statement.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.ProductsInServiceTableRowHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Repository;

/**
 * The rows of the products-in-service table: per product list entry of a customer, the items in
 * service, with the rent price and rental quantity when asked. A fresh helper is taken for each
 * table (prototype scope) and set up with initialize.
 */
@Repository
@Scope("prototype")
public class ProductInServiceTableHelper {

	/**
	 * False until initialize runs, so an uninitialized helper returns six-column rows for all
	 * entries, whether their product is active or not.
	 */
	private boolean loadPrices;
	private boolean loadRentalQuantity;
	private boolean loadOnlyActivePlpc;

	/** The row helper's display settings and recordOnSite do not change the rows' data. */
	public void initialize(ProductsInServiceTableRowHelper rowHelper, boolean loadPrices, boolean loadRentalQuantity, boolean recordOnSite,
			boolean loadOnlyActivePlpc) {
		this.loadPrices = loadPrices;
		this.loadRentalQuantity = loadRentalQuantity;
		this.loadOnlyActivePlpc = loadOnlyActivePlpc;
	}

	/**
	 * Each row: product list entry ID, customer ID, product code, size code, finishing method code,
	 * items in service, then (when prices or rental quantities are asked) the current rent price and
	 * the rent's maximum inventory.
	 * The criteria name columns of PRODUCTLISTPERCUSTOMER (alias PLPC).
	 */
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? new PersistenceDelegateHelper(getClass()).getSQLWhere(sc, null) : null;
		// An entry without a size counts all of the customer's items of the product: e.g. 2 items
		// in size S and 3 in size M give 5; with a size set, only that size's items count.
		StringBuilder sql = new StringBuilder("select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.CUSTOMER_ID, P.CODE, SD.CODE, FM.CODE, "
				+ "(select count(*) from UNIQUEITEM UI where UI.RELATEDCUSTOMER_ID = PLPC.CUSTOMER_ID and UI.PRODUCT_ID = PLPC.PRODUCT_ID "
				+ "and (PLPC.SIZEDEFINITION_ID is null or UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID))");
		if (loadPrices || loadRentalQuantity) {
			// Both subqueries take the max over the price rows valid today (start on or before
			// today, end open or not yet passed), so overlapping periods give the highest value
			// and no valid row gives null; either flag adds both columns, giving eight-column
			// rows.
			sql.append(", (select max(CRP.PRICE) from CUSTOMERRENTPRICE CRP where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
					+ "and CRP.STARTDATE <= current_date and (CRP.ENDDATE is null or CRP.ENDDATE >= current_date)), "
					+ "(select max(CRP.MAXINVENTORY) from CUSTOMERRENTPRICE CRP where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
					+ "and CRP.STARTDATE <= current_date and (CRP.ENDDATE is null or CRP.ENDDATE >= current_date))");
		}
		// The outer joins keep entries without a size or finishing method, with null codes; where
		// 1 = 1 lets every later filter begin with and.
		sql.append(" from PRODUCTLISTPERCUSTOMER PLPC join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID "
				+ "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID "
				+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID where 1 = 1");
		if (loadOnlyActivePlpc) {
			sql.append(" and P.ACTIVE = 'Y'");
		}
		if (where != null) {
			sql.append(" and ").append(where);
		}
		sql.append(" order by PLPC.CUSTOMER_ID, P.CODE, SD.CODE, FM.CODE");
		List<Object[]> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			if (where != null) {
				// The criteria's variables start at index 1 because the built SQL has no other
				// placeholders.
				new PersistenceDelegateHelper(getClass()).doBindVariables(1, stmt, sc);
			}
			rs = stmt.executeQuery();
			// The column count comes from the metadata because rows have six or eight columns
			// depending on the flags.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				result.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Whether weekly revenue statistics exist (revenue rows of WEEKSTATISTICS). */
	public boolean existsWeeklyRevenue() throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from WEEKSTATISTICS where REVENUE = 'Y'") > 0;
	}
}
