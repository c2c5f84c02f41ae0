/*
 * Builds a filtered query for a product search field, adding a clause and its bind values in step
 * for each filter that is set, then appends the criteria's where fragment and binds its variables
 * after the collected values. Only active products are returned, as fixed-type rows.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** The rows of the product search field's table. */
@Repository
public class ProductTablePDHelper {

	/**
	 * Each row: product ID, code, short description, product group ID, type of merchandise. The
	 * criteria name columns of PRODUCT (alias P). A filter of value <= 0 (or an empty list) does not
	 * filter: the business units and the customer select the products on the customer's product
	 * list (with alsoNotExisting also those that are not on it), productType is the pack type and
	 * the soil methods are the put-up types. orderByCondition 2 sorts by description, else by code.
	 */
	public List dynamicGetCollectionForSearchField(SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID, long productGroupID,
			int productType, int orderByCondition, List<Integer> allowedTypesOfMerchandize, List<Integer> allowedSoilMethods, boolean alsoNotExisting)
			throws ServerArchipelException {
		PersistenceDelegateHelper helper = new PersistenceDelegateHelper(getClass());
		String where = sc != null ? helper.getSQLWhere(sc, null) : null;
		StringBuilder sql = new StringBuilder("select P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, P.PRODUCTGROUP_ID, P.TYPEOFMERCHANDISE from PRODUCT P where P.ACTIVE = 'Y'");
		List<Object> params = new ArrayList<>();
		// With alsoNotExisting the customer filter is skipped entirely, so the business units then
		// have no effect either.
		if (customerID > 0 && !alsoNotExisting) {
			sql.append(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID where PLPC.PRODUCT_ID = P.PRODUCT_ID"
					+ " and PLPC.CUSTOMER_ID = ? and (? <= 0 or C.DEFAULTBUSINESSUNIT_ID = ?) and (? <= 0 or C.DEFAULTINVOICEBUSINESSUNIT_ID = ?))");
			// Each business unit is added twice because its test (? <= 0 or column = ?) has two
			// placeholders: e.g. processedBUID 0 makes 0 <= 0 true, so any unit matches.
			params.add(customerID);
			params.add(processedBUID);
			params.add(processedBUID);
			params.add(invoicedBUID);
			params.add(invoicedBUID);
		}
		if (productGroupID > 0) {
			sql.append(" and P.PRODUCTGROUP_ID = ?");
			params.add(productGroupID);
		}
		if (productType > 0) {
			sql.append(" and P.PACKTYPE = ?");
			params.add(productType);
		}
		// Null or empty lists add nothing, so they allow every value.
		in(sql, params, "P.TYPEOFMERCHANDISE", allowedTypesOfMerchandize);
		in(sql, params, "P.PUTUPTYPE", allowedSoilMethods);
		if (where != null) {
			sql.append(" and ").append(where);
		}
		sql.append(orderByCondition == 2 ? " order by P.SHORTDESCRIPTION, P.CODE" : " order by P.CODE");
		List<Object[]> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			DbUtils.bind(stmt, params.toArray());
			if (where != null) {
				// The criteria continue after the collected values: e.g. a customer, a group and
				// two merchandise types give 8 values, so the criteria bind from index 9.
				helper.doBindVariables(params.size() + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// getLong and getInt give 0 for a null product group or type of merchandise.
				result.add(new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3), rs.getLong(4), rs.getInt(5) });
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private static void in(StringBuilder sql, List<Object> params, String column, List<Integer> values) {
		if (values != null && !values.isEmpty()) {
			// The clause and its values are appended together so the placeholders and params keep
			// the same order.
			sql.append(" and ").append(column).append(" in (").append(PersistenceDelegate.getParams(values.size())).append(")");
			params.addAll(values);
		}
	}
}
