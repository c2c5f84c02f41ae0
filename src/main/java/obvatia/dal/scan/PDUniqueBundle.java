/*
 * Reads and writes UNIQUEBUNDLE rows for the persistence framework and for the scanning,
 * delivery-note and return flows. The constructor gives fixed insert, update, delete, single-row
 * and lock statements to the PersistenceDelegate base. Its create, store and loadInfo callbacks
 * bind and read those statements in one shared 25-column order. List queries put the session's
 * current business unit and language into their SQL text. Lookups by primary ID code either filter
 * on one business unit or resolve one through BUSINESSUNITACTIVITIES. Each method that runs its
 * own SQL takes the connection from Transaction, never closes it, and hands caught failures to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartmentMachine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.scan.UniqueBundleDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.InquiryBundleResponseDTO;
import obvatia.util.ABSDateUtilsJavaScript;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Spring picks this class up as a repository bean through the annotation; the persistence
 * callbacks come from the PersistenceDelegate base it extends.
 */
@Repository
public class PDUniqueBundle extends PersistenceDelegate<UniqueBundle> {

	/**
	 * Customer delegate that loadDetails uses to replace the customer of a distribution point's
	 * department with a minimal copy. It is dereferenced without a check, so it has to be in place
	 * before loadDetails reaches a bundle that has a distribution point.
	 */
	private PDCustomer pdCustomer;

	/**
	 * Builds the fixed statements once. None of these five depends on the session, unlike
	 * getSQLSelectAll, which embeds the current language and business unit and is rebuilt on every
	 * getCollection call.
	 */
	public PDUniqueBundle() {
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}


	/**
	 * Detaches every UNIQUEITEM that still points at this bundle through currentuniquebundle_id,
	 * so that after the delete no item refers to the removed bundle.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		updateAllUniqueItems(id);
	}

	/**
	 * Bulk update keyed by bundle ID. Each detached item is stamped with the session's system user
	 * ID and the current time, the same audit pair the other updates here write. Matching no items
	 * is not an error, because the row count from executeUpdate is ignored. Nothing is committed
	 * here; the work stays in the transaction's connection.
	 */
	public void updateAllUniqueItems(long uniqueBundleID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			con = Transaction.getConnection();
			sqlStatement = "update UNIQUEITEM set " + "currentuniquebundle_id  = null, "
					+ "systemuser_id = ?, timestamp = ? " + "where " + "currentuniquebundle_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, uniqueBundleID);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Builds the generic list or count query for the dynamic view. The FROM/WHERE text and the
	 * column list are kept apart so that persistenceDelegateHelper.prepareDynamicSql can assemble
	 * them around the key column A.UNIQUEBUNDLE_ID. The result is either a list of UniqueBundleDTO
	 * or, for a count select, a single Long. Rows need a matching PRODUCT and SIZEDEFINITION
	 * because those are inner joins. CUSTOMER and FINISHINGMETHOD are outer joins, so their
	 * columns come back NULL when there is no link.
	 */
	@Override
	public List<?> dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<? super Object> al;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays null until the query has run. A failure while building or binding the statement
		// therefore returns null rather than an empty list, provided ExceptionHandlerServer.handle
		// returns.
		al = null;
		int index = 1;

		try {
			// The current business unit ID is concatenated into the text, so every result is
			// limited to that unit and the statement text changes with the session.
			String sqlStatement = " from UNIQUEBUNDLE A LEFT OUTER JOIN CUSTOMER E ON E.CUSTOMER_ID = "
					+ "A.CUSTOMER_LINK_ID "
					+ "LEFT OUTER JOIN FINISHINGMETHOD D ON A.FINISHINGMETHOD_ID = D.FINISHINGMETHOD_ID, "
					+ "      PRODUCT B, SIZEDEFINITION C  "
					+ " where A.PRODUCT_LINK_ID = B.PRODUCT_ID AND " + "        A.SIZEDEFINITION_LINK_ID = C.SIZEDEFINITION_ID AND "
					+ "        A.BUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID();

			// The order of these 26 columns is the order in which the UniqueBundleDTO constructor
			// reads them below. The description columns come from getCFsDescriptionSubSelect, with
			// the current language ID inlined. The last two columns resolve a customer number and
			// name through distribution point, department and customer. Alias E, by contrast, is
			// the bundle's own customer link.
			String fixedColumns = " A.UNIQUEBUNDLE_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.BUSINESSUNIT_ID, A.PRIMARYID, A.CREATIONDATE, A.CONTENTSTYPE, "
					+ " A.QUANTITY, A.MAXQUANTITY, A.OUTSCANDATE, A.DELIVERYNOTENUMBER, " + " B.CODE PRODCODE, B.SHORTDESCRIPTION, "
					+ getCFsDescriptionSubSelect("B.PRODUCT_ID", "PRODUCT", "" + getSession().getCurrentLanguage().getID()) + " PRODDESC,"
					+ "C.CODE SIZECODE,"
					+ getCFsDescriptionSubSelect("C.SIZEDEFINITION_ID", "SIZEDEFINITION", "" + getSession().getCurrentLanguage().getID())
					+ " SZIEDESC," + "D.CODE FMCODE,"
					+ getCFsDescriptionSubSelect("D.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "" + getSession().getCurrentLanguage().getID())
					+ " FMDESC," + "A.STATUS_ID, "
					+ getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", "" + getSession().getCurrentLanguage().getID()) + " STATUSDESC,"
					+ getCFsDescriptionSubSelect("A.STAY_ID", "STAY", "" + getSession().getCurrentLanguage().getID()) + " STAYDESC,"
					+ "E.CUSTOMERNUMBER, E.NAME,"
					+ " A.DISTRIBUTIONPOINT_LINK_ID , (SELECT C.CUSTOMERNUMBER\n"
					+ "  FROM DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C\n" + " WHERE A.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"
					+ "   AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + "   AND D.CUSTOMER_ID = C.CUSTOMER_ID)," + " (SELECT C.NAME\n"
					+ "  FROM DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C\n" + " WHERE A.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"
					+ "   AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + "   AND D.CUSTOMER_ID = C.CUSTOMER_ID)";

			// in_production is a pseudo-condition with no column behind it. The nvl maps a NULL
			// OUTSCANDATE to the sentinel date 01/01/0001, so only bundles with no out-scan date,
			// or exactly that date, pass. The condition is then removed from sc because
			// getDBColumnByProperty throws IllegalArgumentException for that name. The removal
			// changes the caller's SelectionCriteria, so an sc that is reused no longer carries
			// this filter.
			if (sc != null && sc.getConditionForField("in_production") != null) {
				sqlStatement += " AND nvl(A.OUTSCANDATE, to_date('01/01/0001','dd/mm/yyyy')) = " + "to_date('01/01/0001','dd/mm/yyyy') ";
				sc.removeCondition(sc.getConditionForField("in_production"));
			}

			// general is another pseudo-condition. It keeps only bundles whose CUSTOMER_LINK_ID is
			// NULL or 0, and it is also removed from the caller's sc before the where clause is
			// built.
			if (sc != null && sc.getConditionForField("general") != null) {
				sqlStatement += " AND nvl(A.CUSTOMER_LINK_ID, 0) = 0 ";
				sc.removeCondition(sc.getConditionForField("general"));
			}

			// The remaining conditions become bind placeholders. A null return means no conditions
			// remain, and then no AND is appended.
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "A.UNIQUEBUNDLE_ID", this);

			stmt = con.prepareStatement(sqlToExecute, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Bind order follows placeholder order. The where-clause values come first, and only
			// when a where clause was added. The row-load values follow and are bound on every
			// call.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			doBindRowLoadVariables(stmt, sc);

			rs = stmt.executeQuery();

			al = new ArrayList<Object>();

			// For a count select, only the first column of the first row is returned, as a
			// one-element list holding a Long. If that query yields no row, the loop below finds
			// none either and an empty list comes back.
			if (isCountSelect(sc) && rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
				return al;
			}

			// index is reset for each row. Positions 1 to 26 follow fixedColumns exactly: for
			// example, 12 is the product code, 19 the status ID and 24 the distribution point ID.
			// Adding a column means changing both the list and this constructor call.
			while (rs.next()) {
				index = 1;
				UniqueBundleDTO uniquebundle = new UniqueBundleDTO(rs.getLong(index++), rs.getLong(index++), rs.getTimestamp(index++),
						rs.getLong(index++), rs.getString(index++), rs.getDate(index++), rs.getString(index++), rs.getInt(index++),
						rs.getInt(index++), rs.getDate(index++), rs.getLong(index++), rs.getString(index++), rs.getString(index++),
						rs.getString(index++), rs.getString(index++), rs.getString(index++), rs.getString(index++),
						rs.getString(index++), rs.getLong(index++), rs.getString(index++), rs.getString(index++), rs.getLong(index++),
						rs.getString(index++), rs.getLong(index++), rs.getLong(index++), rs.getString(index++));

				al.add(uniquebundle);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads complete UniqueBundle objects for the current business unit. Codes and
	 * current-language descriptions of product, size, finishing method, status, stay and customer
	 * are filled in. The same in_production and general pseudo-conditions as in
	 * dynamicGetCollection are applied first and removed from sc. Only SQLException is caught
	 * here, so other runtime errors reach the caller unchanged.
	 */
	@Override
	public List<UniqueBundle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueBundle> list = new ArrayList<UniqueBundle>();
		try {
			String sqlStatement;
			// Built per call because the select inlines the session's language and business unit.
			// Its WHERE ends with the business unit test, so further conditions are appended with
			// AND.
			sqlStatement = this.getSQLSelectAll();

			if (sc != null && sc.getConditionForField("in_production") != null) {
				sqlStatement += " AND nvl(A.OUTSCANDATE, to_date('01/01/0001','dd/mm/yyyy')) = " + "to_date('01/01/0001','dd/mm/yyyy') ";
				sc.removeCondition(sc.getConditionForField("in_production"));
			}

			if (sc != null && sc.getConditionForField("general") != null) {
				sqlStatement += " AND nvl(A.CUSTOMER_LINK_ID, 0) = 0 ";
				sc.removeCondition(sc.getConditionForField("general"));
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// Columns 1 to 25 follow the order of getSQLSelectOneRecord, so this block mirrors
			// loadInfo. Columns 26 to 36 are the joined codes and descriptions read after them.
			while (rs.next()) {
				int index = 1;
				UniqueBundle uniquebundle = new UniqueBundle(rs.getLong(index++));
				// getLong returns 0 for SQL NULL, so wasNull decides whether a link exists. A NULL
				// BUSINESSUNIT_ID gives a null business unit rather than a BusinessUnit with ID 0.
				// Every optional link below uses the same pattern.
				long id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setBusinessUnit(null);
				} else {
					uniquebundle.setBusinessUnit(new BusinessUnit(id));
				}
				uniquebundle.setCreationDate(rs.getDate(index++));
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setCustomer(null);
				} else {
					uniquebundle.setCustomer(new Customer(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setDistributionPoint(null);
				} else {
					uniquebundle.setDistributionPoint(new DistributionPoint(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setStatus(null);
				} else {
					uniquebundle.setStatus(new Status(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setStay(null);
				} else {
					uniquebundle.setStay(new Stay(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setProduct(null);
				} else {
					uniquebundle.setProduct(new Product(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setSizeDefinition(null);
				} else {
					uniquebundle.setSizeDefinition(new SizeDefinition(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setFinishingMethod(null);
				} else {
					uniquebundle.setFinishingMethod(new FinishingMethod(id));
				}
				uniquebundle.setContentsType(rs.getString(index++));
				uniquebundle.setPrimaryID(rs.getString(index++));
				uniquebundle.setQuantity(rs.getInt(index++));
				uniquebundle.setMaxQuantity(rs.getInt(index++));
				uniquebundle.setOutscanDate(rs.getDate(index++));
				uniquebundle.setDeliveryNoteNumber(rs.getLong(index++));
				uniquebundle.setCustomerOwned("Y".equals(rs.getString(index++)));
				// This column has no wasNull check, so a NULL BUNDLECREATIONUSER_ID produces a
				// SysUserProfile with ID 0 rather than null.
				uniquebundle.setBundleCreationUser(new SysUserProfile(rs.getLong(index++)));
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setPlantDepartmentMachine(null);
				} else {
					uniquebundle.setPlantDepartmentMachine(new PlantDepartmentMachine(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setMachineOperator(null);
				} else {
					uniquebundle.setMachineOperator(new SysUserProfile(id));
				}
				uniquebundle.setNewItem("Y".equals(rs.getString(index++)));
				uniquebundle.setBundleValidated(rs.getShort(index++));
				uniquebundle.setExpirationDate(rs.getDate(index++));
				uniquebundle.setSystemUserID(rs.getLong(index++));
				uniquebundle.setTimestamp(rs.getTimestamp(index++));

				// Product and size definition are dereferenced without a null check. The inner
				// joins on PRODUCT and SIZEDEFINITION ensure that both links were non-null for
				// every row that reaches this point.
				uniquebundle.getProduct().setCode(rs.getString(index++));
				uniquebundle.getProduct().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

				uniquebundle.getSizeDefinition().setCode(rs.getString(index++));
				uniquebundle.getSizeDefinition().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

				// When the bundle has no finishing method, both of its columns are still in the
				// row, so index skips them. For example, index moves from 30 to 32, which keeps
				// the status description at column 32 aligned.
				if (uniquebundle.getFinishingMethod() != null) {
					uniquebundle.getFinishingMethod().setCode(rs.getString(index++));
					uniquebundle.getFinishingMethod().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(),
									rs.getString(index++)));
				} else {
					index++;
					index++;
				}

				// Status and stay are used without a null check, so every row is expected to carry
				// a STATUS_ID and a STAY_ID.
				uniquebundle.getStatus().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				uniquebundle.getStay().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

				// The same skip rule applies to the customer. Without a customer link, columns 34
				// and 35 are passed over, so the product short description is still read from
				// column 36.
				if (uniquebundle.getCustomer() != null) {
					uniquebundle.getCustomer().setNumber(rs.getLong(index++));
					uniquebundle.getCustomer().setName(rs.getString(index++));
				} else {
					index++;
					index++;
				}

				uniquebundle.getProduct().setShortDescription(rs.getString(index++));
				list.add(uniquebundle);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	/**
	 * Fills an existing bundle from the single-row select. stmt must be prepared from
	 * getSQLSelectOneRecord, because the positions here follow its column list. The bundle's own
	 * ID is the only parameter. A missing row raises SQLException with vendor code 1403, the same
	 * signal createOrStore gives when an update touches no row. Only the result set is closed
	 * here; the statement belongs to the caller.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueBundle po) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			UniqueBundle uniquebundle = po;
			stmt.setLong(1, uniquebundle.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 echoes the ID that was just bound, so reading starts at column 2.
				index = 2;
				long id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setBusinessUnit(null);
				} else {
					uniquebundle.setBusinessUnit(new BusinessUnit(id));
				}
				uniquebundle.setCreationDate(rs.getDate(index++));
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setCustomer(null);
				} else {
					uniquebundle.setCustomer(new Customer(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setDistributionPoint(null);
				} else {
					uniquebundle.setDistributionPoint(new DistributionPoint(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setStatus(null);
				} else {
					uniquebundle.setStatus(new Status(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setStay(null);
				} else {
					uniquebundle.setStay(new Stay(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setProduct(null);
				} else {
					uniquebundle.setProduct(new Product(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setSizeDefinition(null);
				} else {
					uniquebundle.setSizeDefinition(new SizeDefinition(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setFinishingMethod(null);
				} else {
					uniquebundle.setFinishingMethod(new FinishingMethod(id));
				}
				uniquebundle.setContentsType(rs.getString(index++));
				uniquebundle.setPrimaryID(rs.getString(index++));
				uniquebundle.setQuantity(rs.getInt(index++));
				uniquebundle.setMaxQuantity(rs.getInt(index++));
				uniquebundle.setOutscanDate(rs.getDate(index++));
				uniquebundle.setDeliveryNoteNumber(rs.getLong(index++));
				uniquebundle.setCustomerOwned("Y".equals(rs.getString(index++)));
				uniquebundle.setBundleCreationUser(new SysUserProfile(rs.getLong(index++)));
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setPlantDepartmentMachine(null);
				} else {
					uniquebundle.setPlantDepartmentMachine(new PlantDepartmentMachine(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					uniquebundle.setMachineOperator(null);
				} else {
					uniquebundle.setMachineOperator(new SysUserProfile(id));
				}
				uniquebundle.setNewItem("Y".equals(rs.getString(index++)));
				uniquebundle.setBundleValidated(rs.getShort(index++));
				uniquebundle.setExpirationDate(rs.getDate(index++));
				uniquebundle.setSystemUserID(rs.getLong(index++));
				// The timestamp is column 25, the last one, so index is not advanced any further.
				uniquebundle.setTimestamp(rs.getTimestamp(index));
			} else {
				throw new SQLException("", "", 1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Completes a bundle already filled by loadInfo by loading each linked object through
	 * genericLoadInfo. Product, size definition, status and stay are passed without a null check,
	 * so they are expected to be set. Customer, finishing method and distribution point are
	 * optional and skipped when null.
	 */
	@Override
	public void loadDetails(UniqueBundle po) throws ServerArchipelException {
		UniqueBundle uniquebundle = po;
		if (uniquebundle.getCustomer() != null) {
			genericLoadInfo(uniquebundle.getCustomer());
		}
		genericLoadInfo(uniquebundle.getProduct());
		genericLoadInfo(uniquebundle.getSizeDefinition());
		if (uniquebundle.getFinishingMethod() != null) {
			genericLoadInfo(uniquebundle.getFinishingMethod());
		}
		genericLoadInfo(uniquebundle.getStatus());
		genericLoadInfo(uniquebundle.getStay());
		// Order matters here. Loading the distribution point is relied on to populate its
		// department, and loading the department is relied on to populate its customer's ID. That
		// customer is then replaced by pdCustomer's minimal-info object instead of a full load.
		if (uniquebundle.getDistributionPoint() != null) {
			genericLoadInfo(uniquebundle.getDistributionPoint());
			genericLoadInfo(uniquebundle.getDistributionPoint().getDepartment());
			uniquebundle.getDistributionPoint().getDepartment().setCustomer(
					pdCustomer.getCustomerMinimalInfo(uniquebundle.getDistributionPoint().getDepartment().getCustomer().getID()));
		}
	}

	/**
	 * Shared binder for create and store. The 24 data columns are bound in the order of the insert
	 * column list after UNIQUEBUNDLE_ID, which is also the SET order of the update. On create, the
	 * new ID takes position 1 and the data positions 2 to 25. On store, the data takes positions 1
	 * to 24 and the ID fills the WHERE at 25. Returns the new ID on create and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		UniqueBundle uniquebundle = (UniqueBundle) po;
		if (createOperation) {
			try {
				// The next ID comes from getTableNextID on the transaction's connection. Any
				// failure is rethrown as SQLException with the localized msgFail_to_get_nextID
				// text and the original exception as cause.
				id = getTableNextID(Transaction.getConnection(), "UNIQUEBUNDLE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			// The ID is written back to the object before the insert runs, so the caller's object
			// carries it even if executeUpdate then fails.
			uniquebundle.setID(id);
			stmt.setLong(1, uniquebundle.getID());
			// Shifts every data column one position right, leaving position 1 to the ID.
			++index;
		}
		// Each optional link is bound as a NUMERIC NULL when absent, not as 0. The wasNull reads
		// in loadInfo and getCollection then turn it back into null.
		if (uniquebundle.getBusinessUnit() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniquebundle.getBusinessUnit().getID());
		}
		++index;
		stmt.setDate(index++, uniquebundle.getCreationDate());
		if (uniquebundle.getCustomer() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniquebundle.getCustomer().getID());
		}
		++index;
		if (uniquebundle.getDistributionPoint() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniquebundle.getDistributionPoint().getID());
		}
		++index;
		if (uniquebundle.getStatus() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniquebundle.getStatus().getID());
		}
		++index;
		if (uniquebundle.getStay() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniquebundle.getStay().getID());
		}
		++index;
		if (uniquebundle.getProduct() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniquebundle.getProduct().getID());
		}
		++index;
		if (uniquebundle.getSizeDefinition() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniquebundle.getSizeDefinition().getID());
		}
		++index;
		if (uniquebundle.getFinishingMethod() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, uniquebundle.getFinishingMethod().getID());
		}
		++index;
		stmt.setString(index++, uniquebundle.getContentsType());
		stmt.setString(index++, uniquebundle.getPrimaryID());
		stmt.setInt(index++, uniquebundle.getQuantity());
		stmt.setInt(index++, uniquebundle.getMaxQuantity());
		stmt.setDate(index++, uniquebundle.getOutscanDate());
		stmt.setLong(index++, uniquebundle.getDeliveryNoteNumber());
		stmt.setString(index++, uniquebundle.isCustomerOwned() ? "Y" : "N");
		// Without an explicit creator, the sysUserID passed in is recorded as creator. A bundle
		// that went through loadInfo always has a creator object, so a store keeps the stored
		// creator.
		if (uniquebundle.getBundleCreationUser() == null) {
			stmt.setLong(index++, sysUserID);
		} else {
			stmt.setLong(index++, uniquebundle.getBundleCreationUser().getID());
		}
		if (uniquebundle.getPlantDepartmentMachine() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniquebundle.getPlantDepartmentMachine().getID());
		}
		if (uniquebundle.getMachineOperator() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniquebundle.getMachineOperator().getID());
		}
		stmt.setString(index++, uniquebundle.isNewItem() ? "Y" : "N");
		stmt.setShort(index++, uniquebundle.getBundleValidated());
		stmt.setDate(index++, uniquebundle.getExpirationDate());

		// The audit pair is never taken from the object. It is always the caller's sysUserID and
		// the current time, and it is the pair that LOCK_AND_GET_UPD_INFO selects back for the
		// row.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		// Only the update has a WHERE parameter. On store, index has reached 25 here, the position
		// of that placeholder.
		if (!createOperation)
			stmt.setLong(index, po.getID());

		int rows = stmt.executeUpdate();
		// An update that matches no row, such as a bundle ID with no row behind it, is reported as
		// SQLException with vendor code 1403. For an insert, the count is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		return id;
	}

	/**
	 * Inserts the bundle and returns the ID it was given. stmt must be the statement built from
	 * getSQLInsert, because the binding fills 25 positions starting with the ID.
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueBundle po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Updates the bundle row by its ID. stmt must be the statement built from getSQLUpdate, whose
	 * WHERE placeholder comes last.
	 */
	@Override
	public void store(PreparedStatement stmt, UniqueBundle po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@SuppressWarnings("unused")
	private String getSQLSelectAllPerf() {
		return " select A.UNIQUEBUNDLE_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.BUSINESSUNIT_ID, A.PRIMARYID, A.CREATIONDATE, A.CONTENTSTYPE, "
				+ " A.QUANTITY, A.MAXQUANTITY, A.OUTSCANDATE, A.DELIVERYNOTENUMBER, " + " B.CODE, B.SHORTDESCRIPTION, "
				+ getCFsDescriptionSubSelect("B.PRODUCT_ID", "PRODUCT", "" + getSession().getCurrentLanguage().getID())
				+ ",C.CODE," + getCFsDescriptionSubSelect("C.SIZEDEFINITION_ID", "SIZEDEFINITION", "" + getSession().getCurrentLanguage().getID())
				+ ",D.CODE,"
				+ getCFsDescriptionSubSelect("D.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "" + getSession().getCurrentLanguage().getID())
				+ ",A.STATUS_ID, "
				+ getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", "" + getSession().getCurrentLanguage().getID()) + ","
				+ getCFsDescriptionSubSelect("A.STAY_ID", "STAY", "" + getSession().getCurrentLanguage().getID()) + "," + "E.CUSTOMERNUMBER, E.NAME,"
				+ " A.DISTRIBUTIONPOINT_LINK_ID , (SELECT C.CUSTOMERNUMBER\n"
				+ "  FROM DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C\n" + " WHERE A.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"
				+ "   AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + "   AND D.CUSTOMER_ID = C.CUSTOMER_ID)," + " (SELECT C.NAME\n"
				+ "  FROM DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C\n" + " WHERE A.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"
				+ "   AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + "   AND D.CUSTOMER_ID = C.CUSTOMER_ID) from UNIQUEBUNDLE A LEFT OUTER JOIN CUSTOMER E "
				+ "ON E.CUSTOMER_ID = A.CUSTOMER_LINK_ID"
				+ " LEFT OUTER JOIN FINISHINGMETHOD D ON A.FINISHINGMETHOD_ID = D.FINISHINGMETHOD_ID, "
				+ "      PRODUCT B, SIZEDEFINITION C  "
				+ " where A.PRODUCT_LINK_ID = B.PRODUCT_ID AND " + "        A.SIZEDEFINITION_LINK_ID = C.SIZEDEFINITION_ID AND "
				+ "        A.BUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID();
	}

	/**
	 * Column positions in this select are read one by one in getCollection; the aliases A, B, C, D
	 * and E are also what getDBColumnByProperty returns, so renaming an alias breaks filtering.
	 * FINISHINGMETHOD D is a left outer join here, as in dynamicGetCollection.
	 */
	private String getSQLSelectAll() {
		// The select has 36 columns. The first 25 are those of getSQLSelectOneRecord. They are
		// followed by product code and description, size code and description, finishing method
		// code and description, status and stay descriptions, customer number and name, and the
		// product short description.
		return "select A.UNIQUEBUNDLE_ID, A.BUSINESSUNIT_ID, A.CREATIONDATE, A.CUSTOMER_LINK_ID, A.DISTRIBUTIONPOINT_LINK_ID, A.STATUS_ID, A.STAY_ID, A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.FINISHINGMETHOD_ID, A.CONTENTSTYPE, A.PRIMARYID, A.QUANTITY, A.MAXQUANTITY, A.OUTSCANDATE, A.DELIVERYNOTENUMBER,  A.CUSTOMEROWNED, A.BUNDLECREATIONUSER_ID, A.PLANTDEPARTMENTMACHINE_ID, A.MACHINEOPERATOR_ID,  A.NEWITEM, A.BUNDLEVALIDATED, A.EXPIRATIONDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, B.CODE, "
				+ getCFsDescriptionSubSelect("B.PRODUCT_ID", "PRODUCT", "" + getSession().getCurrentLanguage().getID()) + ",C.CODE,"
				+ getCFsDescriptionSubSelect("C.SIZEDEFINITION_ID", "SIZEDEFINITION", "" + getSession().getCurrentLanguage().getID()) + ",D.CODE,"
				+ getCFsDescriptionSubSelect("D.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "" + getSession().getCurrentLanguage().getID()) + ","
				+ getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", "" + getSession().getCurrentLanguage().getID()) + ","
				+ getCFsDescriptionSubSelect("A.STAY_ID", "STAY", "" + getSession().getCurrentLanguage().getID()) + ",E.CUSTOMERNUMBER, E.NAME, "
				+ "B.SHORTDESCRIPTION from UNIQUEBUNDLE A LEFT OUTER JOIN CUSTOMER E ON E.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
				+ "LEFT OUTER JOIN FINISHINGMETHOD D ON A.FINISHINGMETHOD_ID = D.FINISHINGMETHOD_ID, "
				+ "PRODUCT B, SIZEDEFINITION C where A.PRODUCT_LINK_ID = B.PRODUCT_ID AND "
				+ "A.SIZEDEFINITION_LINK_ID = C.SIZEDEFINITION_ID AND "
				+ "A.BUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID();
	}

	/**
	 * Lists the same 25 columns, in the same order, as the insert and the first 25 of
	 * getSQLSelectAll. loadInfo and getCollection both depend on that order.
	 */
	private static String getSQLSelectOneRecord() {
		return "select UNIQUEBUNDLE_ID, BUSINESSUNIT_ID, CREATIONDATE, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, STATUS_ID, STAY_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, CONTENTSTYPE, PRIMARYID, QUANTITY, MAXQUANTITY, OUTSCANDATE, DELIVERYNOTENUMBER, CUSTOMEROWNED, BUNDLECREATIONUSER_ID, PLANTDEPARTMENTMACHINE_ID, MACHINEOPERATOR_ID, NEWITEM, BUNDLEVALIDATED, EXPIRATIONDATE, SYSTEMUSER_ID, TIMESTAMP from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ?";
	}

	/**
	 * getParams receives 25, the number of listed columns. Adding a column means changing this
	 * list, that count and the binding in createOrStore together.
	 */
	private static String getSQLInsert() {
		return "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, BUSINESSUNIT_ID, CREATIONDATE, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, STATUS_ID, STAY_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, CONTENTSTYPE, PRIMARYID, QUANTITY, MAXQUANTITY, OUTSCANDATE, DELIVERYNOTENUMBER, CUSTOMEROWNED, BUNDLECREATIONUSER_ID, PLANTDEPARTMENTMACHINE_ID, MACHINEOPERATOR_ID, NEWITEM, BUNDLEVALIDATED, EXPIRATIONDATE, SYSTEMUSER_ID, TIMESTAMP ) values ( "
				+ getParams(25) + " )";
	}

	/**
	 * UNIQUEBUNDLE_ID is not in the SET list. Its placeholder comes last, at position 25.
	 */
	private static String getSQLUpdate() {
		return "update UNIQUEBUNDLE set BUSINESSUNIT_ID = ?, CREATIONDATE = ?, CUSTOMER_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, STATUS_ID = ?, "
				+ "STAY_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, CONTENTSTYPE = ?, PRIMARYID = ?, "
				+ "QUANTITY = ?, MAXQUANTITY = ?, OUTSCANDATE = ?, DELIVERYNOTENUMBER = ?, CUSTOMEROWNED = ?, BUNDLECREATIONUSER_ID = ?, "
				+ "PLANTDEPARTMENTMACHINE_ID = ?, MACHINEOPERATOR_ID = ?, NEWITEM = ?, BUNDLEVALIDATED = ?, EXPIRATIONDATE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ?  where UNIQUEBUNDLE_ID = ? ";
	}

	/**
	 * Deletes only the bundle row. Items pointing at the bundle are detached separately by
	 * actionsBeforeRemovePO.
	 */
	private static String getSQLDelete() {
		return "delete from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ? ";
	}

	/**
	 * FOR UPDATE locks the selected row until the transaction ends. The two columns it returns are
	 * the audit pair that createOrStore writes on every save.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP " + "  from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ? for update ";
	}

	/**
	 * Maps a filter or sort property to a column of the aliased selects in getCollection and
	 * dynamicGetCollection. A is UNIQUEBUNDLE, B PRODUCT, C SIZEDEFINITION and D FINISHINGMETHOD.
	 * The customer property maps to the link ID, so it compares IDs. Matching is exact and
	 * case-sensitive. Any other name, including in_production and general, throws
	 * IllegalArgumentException, and a null property throws NullPointerException at the first
	 * equals.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("primaryID"))
			return "A.PRIMARYID";
		if (property.equals("creationDate"))
			return "A.CREATIONDATE";
		if (property.equals("contentsType"))
			return "A.CONTENTSTYPE";
		if (property.equals("quantity"))
			return "A.QUANTITY";
		if (property.equals("maxQuantity"))
			return "A.MAXQUANTITY";
		if (property.equals("outscanDate"))
			return "A.OUTSCANDATE";
		if (property.equals("deliveryNoteNumber"))
			return "A.DELIVERYNOTENUMBER";

		if ("Product.code".equals(property))
			return "B.CODE";
		if ("Size.code".equals(property))
			return "C.CODE";
		if ("FinishingMethod.code".equals(property))
			return "D.CODE";

		if (property.equals("customer"))
			return "A.CUSTOMER_LINK_ID";

		if ("Product.shortDescription".equals(property))
			return "B.SHORTDESCRIPTION";

		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Looks up a bundle by its primary ID code within the given business unit and, if one is
	 * found, fills it through the base class load. Only the first matching row is used. The method
	 * returns null when there is no row, or when handle returns after a failure.
	 */
	public UniqueBundle getUniqueBundleIDCode(long businessUnitID, String IDCode) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueBundle uniqueBundle = null;
		try {
			String sqlStatement = "select A.UNIQUEBUNDLE_ID\r\n" + "  from UNIQUEBUNDLE A\r\n" + " where A.PRIMARYID = ?\r\n"
					+ "   and A.BUSINESSUNIT_ID = ?";
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, IDCode);
			stmt.setLong(2, businessUnitID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				uniqueBundle = new UniqueBundle(rs.getLong(1));

				load(uniqueBundle);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, false);
			return uniqueBundle;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueBundle;
	}

	/**
	 * Reads only what the printing path needs: product code and descriptions, primary ID,
	 * quantity, audit pair, product-group description and finishing method code. The product gets
	 * two descriptions from PRODUCT_LINK_DESC, one tagged languageID and one tagged
	 * italianLanguageID. The business unit is set from the argument, not read from the row.
	 */
	public UniqueBundle getUniqueBundleForPrinting(long businessUnitID, String idCode, long languageID, long italianLanguageID)
			throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueBundle uniqueBundle = null;
		int index = 1;
		try {
			String sqlStatement = "select A.UNIQUEBUNDLE_ID,\r\n" + "       A.PRODUCT_LINK_ID,\r\n" + "       PL.CODE,\r\n"
					+ "       (select PD.DESCRIPTION\r\n" + "          from PRODUCT_LINK_DESC PD\r\n"
					+ "         where PD.PRODUCT_LINK_ID = A.PRODUCT_LINK_ID\r\n" + "           and PD.LANGUAGE_ID = ?),\r\n" + "       A.PRIMARYID,\r\n"
					+ "       A.QUANTITY,\r\n" + "       A.TIMESTAMP,\r\n" + "       A.SYSTEMUSER_ID,\r\n" + "       (select PDD.DESCRIPTION\r\n"
					+ "          from PRODUCTGROUP_DESC PDD\r\n" + "         where PDD.PRODUCTGROUP_ID = PL.PRODUCTGROUP_ID\r\n"
					+ "           and PDD.LANGUAGE_ID = ?),\r\n" + "       (select PD.DESCRIPTION\r\n" + "          from PRODUCT_LINK_DESC PD\r\n"
					+ "         where PD.PRODUCT_LINK_ID = A.PRODUCT_LINK_ID\r\n" + "           and PD.LANGUAGE_ID = ?),\r\n"
					+ "       (select FM.CODE\r\n" + "          from FINISHINGMETHOD FM\r\n"
					+ "         where FM.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID)\r\n" + "  from UNIQUEBUNDLE A, SYSTEMUSER SU, PRODUCT PL\r\n"
					+ " where A.PRIMARYID = ?\r\n" + "   and A.BUSINESSUNIT_ID = ?\r\n" + "   and A.PRODUCT_LINK_ID = PL.PRODUCT_ID";

			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			// Binds follow the placeholder order in the text: product description, product group
			// description, second product description, code, business unit. For example,
			// languageID 2 and italianLanguageID 5 bind 2, 2 and 5 before the code.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, italianLanguageID);
			stmt.setString(index++, idCode);
			stmt.setLong(index, businessUnitID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				uniqueBundle = new UniqueBundle(rs.getLong(index++));
				uniqueBundle.setProduct(new Product(rs.getLong(index++)));
				uniqueBundle.getProduct().setCode(rs.getString(index++));
				uniqueBundle.getProduct().addDescription(new DescriptionObject('X',
						new Language(languageID), rs.getString(index++)));
				uniqueBundle.setPrimaryID(rs.getString(index++));
				uniqueBundle.setQuantity(rs.getInt(index++));
				uniqueBundle.setTimestamp(rs.getTimestamp(index++));
				uniqueBundle.setSystemUserID(rs.getLong(index++));
				uniqueBundle.setBusinessUnit(new BusinessUnit(businessUnitID));
				// The product group is created without an ID; only its description is known here.
				uniqueBundle.getProduct().setProductGroup(new ProductGroup());
				uniqueBundle.getProduct().getProductGroup().addDescription(new DescriptionObject('X',
						new Language(languageID), rs.getString(index++)));
				uniqueBundle.getProduct().addDescription(new DescriptionObject('X',
						new Language(italianLanguageID), rs.getString(index++)));

				// A FinishingMethod is attached even when the bundle has none, in which case its
				// code is null.
				uniqueBundle.setFinishingMethod(new FinishingMethod());
				uniqueBundle.getFinishingMethod().setCode(rs.getString(index));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, false);
			return uniqueBundle;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueBundle;
	}

	/**
	 * Renumbers every bundle carrying the old delivery note number, in any business unit, to the
	 * new number. The audit columns are not touched, and matching nothing is not an error.
	 */
	public void updateDeliveryNoteNumberOnUniqueBundles(long oldPackingnoteNr, long newPackingnoteNr) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlStatement;
		try {
			con = Transaction.getConnection();
			sqlStatement = "UPDATE UNIQUEBUNDLE UB SET UB.DELIVERYNOTENUMBER = ? WHERE UB.DELIVERYNOTENUMBER = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, newPackingnoteNr);
			stmt.setLong(2, oldPackingnoteNr);

			stmt.executeUpdate();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Fetches only the business unit and primary ID for the sticker. The bundle ID is set from the
	 * argument. Returns null when no row exists.
	 */
	public UniqueBundle getUniqueBundleForPrintingBundleSticker(long uniqueBundleID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueBundle uniqueBundle = null;
		try {
			String sqlStatement = "select UB.BUSINESSUNIT_ID, UB.PRIMARYID\r\n" + "  from UNIQUEBUNDLE UB\r\n" + " where UB.UNIQUEBUNDLE_ID = ?";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueBundleID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				uniqueBundle = new UniqueBundle(uniqueBundleID);
				uniqueBundle.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				uniqueBundle.setPrimaryID(rs.getString(index));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, false);
			return uniqueBundle;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueBundle;
	}

	/**
	 * Marks a bundle validated: BUNDLEVALIDATED becomes 1 and QUANTITY the new count, together
	 * with the audit pair. An unknown ID updates nothing and raises no error.
	 */
	public void updateValidatedUniqueBundle(long uniqueBundleID, int newBundleQuantity) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update UNIQUEBUNDLE UB\r\n" + "   set UB.QUANTITY        = ?,\r\n" + "       UB.BUNDLEVALIDATED = ?,\r\n"
					+ "       UB.SYSTEMUSER_ID   = ?,\r\n" + "       UB.TIMESTAMP       = ?\r\n" + " where UB.UNIQUEBUNDLE_ID = ?";

			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, newBundleQuantity);
			stmt.setShort(index++, (short) 1);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, uniqueBundleID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Checks PRODUCTLISTPERCUSTOMER for the customer's entry for the bundle's product, size and,
	 * when present, finishing method. The entry must be active today and flagged CUSTOMERRELATED =
	 * 'Y'. TRUNC compares calendar days: an entry is active when DATEACTIVE is today or earlier
	 * and DATEINACTIVE is later than today, so one ending today is already inactive. With no
	 * finishing method on the bundle, entries of any finishing method match.
	 */
	public boolean isCustomerRelatedBundle(UniqueBundle uniqueBundle, long customerID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select PLPC.CUSTOMERRELATED\r\n" + "  from PRODUCTLISTPERCUSTOMER PLPC\r\n"
					+ " where PLPC.CUSTOMER_ID = ?\r\n" + "   and PLPC.PRODUCT_ID = ?\r\n" + "   and PLPC.SIZEDEFINITION_ID = ?\r\n"
					+ (uniqueBundle.getFinishingMethod() != null ? "   and PLPC.FINISHINGMETHOD_ID = ?\r\n" : "") + "   and TRUNC(PLPC.DATEACTIVE) <= TRUNC(?)\r\n"
					+ "   and TRUNC(PLPC.DATEINACTIVE) > TRUNC(?)";

			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// Product and size definition must be set on the bundle; both are dereferenced without
			// a check.
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, uniqueBundle.getProduct().getID());
			stmt.setLong(index++, uniqueBundle.getSizeDefinition().getID());

			// The finishing-method clause and its bind depend on the same null check. So six
			// placeholders are bound with a finishing method and five without, and the two
			// timestamps always come last.
			if (uniqueBundle.getFinishingMethod() != null) {
				stmt.setLong(index++, uniqueBundle.getFinishingMethod().getID());
			}

			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

			rs = stmt.executeQuery();

			// Only the first row is examined. No active entry, a failure, or any flag other than
			// 'Y' (including NULL) all give false.
			if (!rs.next()) {
				return false;
			} else {
				return "Y".equals(rs.getString(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, false);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Moves every bundle in the container's content to a new stay and stamps the audit pair. The
	 * stay ID comes from appServerCache for stay type 4 and the given number. It is resolved with
	 * the JVM default locale, not the session locale used elsewhere here.
	 */
	public void updateStayForUniqueBundlesLinkedToContainer(long containerID, int stayNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlStatement;
		int index = 1;
		try {
			con = Transaction.getConnection();
			sqlStatement = "update UNIQUEBUNDLE UB \r\n" + "   set UB.STAY_ID = ?, UB.SYSTEMUSER_ID = ?, UB.TIMESTAMP = ? \r\n"
					+ " where UB.UNIQUEBUNDLE_ID in (select CCB.UNIQUEBUNDLE_ID \r\n"
					+ "                                from CONTAINERCONTENTBUNDLE CCB \r\n" + "                               where CCB.CONTAINER_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, appServerCache.getStayID(4, stayNumber, Locale.getDefault()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, containerID);

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Marks every bundle on a processed delivery note as out-scanned today and at the customer.
	 * The status and stay IDs are resolved from appServerCache by code and concatenated into the
	 * SQL as numbers; only the date and note number are bound. The audit columns are not changed.
	 */
	public void updateUniqueBundlesOnProcessedDeliveryNote(long packingnoteNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlStatement;
		try {
			con = Transaction.getConnection();

			long statusUniqueBundleScannedOut = appServerCache.getStatusID("BN", "20", getSession().getLocale());
			long statusUniqueBundleRag = appServerCache.getStatusID("BN", "16", getSession().getLocale());
			long statusUniqueBundleRepair = appServerCache.getStatusID("BN", "12", getSession().getLocale());
			long statusUniqueBundleRewash = appServerCache.getStatusID("BN", "14", getSession().getLocale());

			long stayUniqueBundleAtCustomer = appServerCache.getStayID(4, 20, getSession().getLocale());

			// The CASE keeps the status when it is the rag, repair or rewash status and otherwise
			// sets the scanned-out status. For example, a bundle under repair keeps its status,
			// while one in any other status becomes scanned out. A NULL STATUS_ID fails the NOT IN
			// test, falls to ELSE and stays NULL.
			sqlStatement = "update UNIQUEBUNDLE UB\n" + "set UB.STATUS_ID = case when UB.STATUS_ID not in ("
					+ statusUniqueBundleRag + "," + statusUniqueBundleRepair + "," + statusUniqueBundleRewash + ")\n" + "then "
					+ statusUniqueBundleScannedOut + " else UB.STATUS_ID end,\n" + "UB.STAY_ID = " + stayUniqueBundleAtCustomer + ",\n"
					+ "UB.OUTSCANDATE = ?\n" + "where UB.DELIVERYNOTENUMBER = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setDate(i++, Date.valueOf(LocalDate.now()));

			stmt.setLong(i, packingnoteNumber);

			stmt.executeUpdate();

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the calendar day of the latest CREATIONTIMESTAMP among the container's content
	 * bundles. The aggregate without GROUP BY always yields one row, and NVL falls back to today
	 * when the container is empty. So null comes back only after a failure that handle returned
	 * from.
	 */
	public Date getDateOfLastBundleAddedOnContainer(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select NVL(max(TRUNC(CCB.CREATIONTIMESTAMP)), TRUNC(?))\n" + "  from CONTAINERCONTENTBUNDLE CCB\n"
					+ " where CCB.CONTAINER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, containerID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			} else {
				return rs.getDate(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Writes the packing note number onto every bundle in the container's content, together with
	 * the audit pair. This is the link that updateUniqueBundlesOnProcessedDeliveryNote later
	 * selects on and that the unlink methods clear.
	 */
	public void connectBundlesToPN(long containerID, long packingNoteNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update UNIQUEBUNDLE UB\n" + "   set UB.DELIVERYNOTENUMBER = ?,\n" + "       UB.SYSTEMUSER_ID = ?,\n"
					+ "       UB.TIMESTAMP = ?\n" + " where UB.UNIQUEBUNDLE_ID in\n" + "       (select CCB.UNIQUEBUNDLE_ID\n"
					+ "          from CONTAINERCONTENTBUNDLE CCB\n" + "         where CCB.CONTAINER_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, packingNoteNumber);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, containerID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Looks up a bundle by code with its status, stay, product, size, finishing method, customer
	 * and business unit details. With checkAllBUs false, the search is restricted to the current
	 * unit; with true, it covers every unit and column 2 comes from the DECODE. Inner joins to
	 * STATUS, STAY, BUSINESSUNIT, PRODUCT, PRODUCTGROUP and SIZEDEFINITION mean a bundle missing
	 * any of them is not found. Only the first row is read, and with several units holding the
	 * same code, which row comes first is unspecified.
	 */
	public UniqueBundle getUniqueBundleByIDCode(String idCode, boolean checkAllBUs) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueBundle uniqueBundle = null;

		try {
			String sqlStatement = getUniqueBundleByIDCodeSqlStatement(checkAllBUs);

			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;
			long businessUnitID = getSession().getCurrentBusinessUnit().getID();
			// Placeholder order differs between the two variants. With checkAllBUs, the two DECODE
			// parameters come first, so the languages take positions 3 to 6 and the code 7.
			// Without it, the languages take 1 to 4, the code 5 and the business unit 6.
			if (checkAllBUs) {
				stmt.setLong(index++, businessUnitID);
				stmt.setLong(index++, businessUnitID);
			}

			Language currentLanguage = getSession().getCurrentLanguage();

			// The four language parameters belong, in text order, to the status, product,
			// size-definition and finishing-method description joins.
			stmt.setLong(index++, currentLanguage.getID());
			stmt.setLong(index++, currentLanguage.getID());
			stmt.setLong(index++, currentLanguage.getID());
			stmt.setLong(index++, currentLanguage.getID());
			stmt.setString(index, idCode);
			if (!checkAllBUs) {
				stmt.setLong(++index, businessUnitID);
			}

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				uniqueBundle = new UniqueBundle(rs.getLong(index++));
				uniqueBundle.setPrimaryID(idCode);

				long linkedBusinessUnitID = rs.getLong(index++);
				// When the DECODE yields a unit, that ID is kept and BU.CODE and BU.DESCRIPTION
				// are skipped, since they describe the bundle's own unit. Otherwise the code and
				// description are read. For example, with checkAllBUs and no activity row, the
				// DECODE is NULL, which gives BusinessUnit 0 carrying the bundle's own unit code
				// and description.
				if (checkAllBUs && !rs.wasNull()) {
					uniqueBundle.setBusinessUnit(new BusinessUnit(linkedBusinessUnitID));
					index += 2;
				} else {
					uniqueBundle.setBusinessUnit(new BusinessUnit(linkedBusinessUnitID));
					uniqueBundle.getBusinessUnit().setCode(rs.getString(index++));
					uniqueBundle.getBusinessUnit().setDescription(rs.getString(index++));
				}

				Product product = new Product(rs.getLong(index++));
				product.setCode(rs.getString(index++));
				product.setDescription(rs.getString(index++));
				product.setProductGroup(new ProductGroup(rs.getLong(index++)));
				uniqueBundle.setProduct(product);

				SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
				sizeDefinition.setCode(rs.getString(index++));
				sizeDefinition.setAllDescriptions(currentLanguage, rs.getString(index++));
				uniqueBundle.setSizeDefinition(sizeDefinition);

				// The finishing method is optional. Without it, both its code and description
				// columns are skipped, which keeps the customer link at its position.
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					FinishingMethod finishingMethod = new FinishingMethod(id);
					finishingMethod.setCode(rs.getString(index++));
					finishingMethod.setAllDescriptions(currentLanguage, rs.getString(index++));
					uniqueBundle.setFinishingMethod(finishingMethod);
				} else {
					index += 2;
				}

				// Without a customer link, the customer name column is skipped so the distribution
				// point link is read from the right column.
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					uniqueBundle.setCustomer(new Customer(id));
					uniqueBundle.getCustomer().setName(rs.getString(index++));
				} else {
					index++;
				}

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					uniqueBundle.setDistributionPoint(new DistributionPoint(id));
				}

				uniqueBundle.setQuantity(rs.getInt(index++));
				uniqueBundle.setMaxQuantity(rs.getInt(index++));
				uniqueBundle.setCustomerOwned("Y".equals(rs.getString(index++)));

				uniqueBundle.setStatus(new Status(rs.getLong(index++)));
				uniqueBundle.getStatus().setCode(rs.getString(index++));
				uniqueBundle.getStatus().setStatusType(rs.getString(index++));
				uniqueBundle.getStatus().setDescription(rs.getString(index++));

				uniqueBundle.setStay(new Stay(rs.getLong(index++)));
				uniqueBundle.getStay().setStayType(rs.getShort(index++));
				uniqueBundle.getStay().setStayNr(rs.getInt(index++));

				// THEOW is the size-specific weight from PRODUCTSIZE unless that weight is 0, in
				// which case the product's weight is used. For example, 0 and 1.2 give 1.2, while
				// 0.8 and 1.2 give 0.8. With no PRODUCTSIZE row the subselect is NULL and
				// getDouble yields 0.0.
				uniqueBundle.getProduct().setTheoreticalWeight(rs.getDouble(index++));

				uniqueBundle.setBundleValidated(rs.getShort(index++));
				uniqueBundle.setOutscanDate(rs.getDate(index++));
				uniqueBundle.setDeliveryNoteNumber(rs.getLong(index++));
				uniqueBundle.setContentsType(rs.getString(index++));
				uniqueBundle.setNewItem("Y".equals(rs.getString(index++)));
				uniqueBundle.setExpirationDate(rs.getDate(index));
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex, true);
			return uniqueBundle;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueBundle;
	}

	/**
	 * Builds the query for getUniqueBundleByIDCode. For checkAllBUs, column 2 returns the bundle's
	 * unit if it is the current one. Otherwise it returns the current unit when
	 * BUSINESSUNITACTIVITIES links it to the product group's activity, and NULL when it does not.
	 * For example, current unit 5 and bundle unit 7 yield 5 if unit 5 has that activity. The
	 * business unit filter is appended only when checkAllBUs is false.
	 */
	private String getUniqueBundleByIDCodeSqlStatement(boolean checkAllBUs) {
		return "select UB.UNIQUEBUNDLE_ID," + (checkAllBUs
				? "DECODE(UB.BUSINESSUNIT_ID, ?, UB.BUSINESSUNIT_ID,\n\t\t" + " (select BUA.BUSINESSUNIT_ID\n\t\t"
						+ "\t\tfrom BUSINESSUNITACTIVITIES BUA\n\t\t" + "\t where BUA.BUSINESSUNIT_ID = ?\n\t\t" + "\t\t and BUA.ACTIVITY_ID = PG.ACTIVITY_ID)),"
				: "UB.BUSINESSUNIT_ID,") + "BU.CODE,\n"
				+ "BU.DESCRIPTION,\n" + "P.PRODUCT_ID,\n" + "P.CODE,\n" + "PD.DESCRIPTION,\n"
				+ "PG.PRODUCTGROUP_ID,\n" + "SDEF.SIZEDEFINITION_ID,\n" + "SDEF.CODE,\n" + "SDEFD.DESCRIPTION,\n" + "FM.FINISHINGMETHOD_ID,\n"
				+ "FM.CODE,\n" + "FMD.DESCRIPTION,\n" + "UB.CUSTOMER_LINK_ID,\n" + "CST.NAME,\n" + "UB.DISTRIBUTIONPOINT_LINK_ID,\n"
				+ "UB.QUANTITY,\n" + "UB.MAXQUANTITY,\n" + "UB.CUSTOMEROWNED,\n" + "UB.STATUS_ID,\n" + "S.CODE,\n" + "S.STATUSTYPE,\n"
				+ "SD.DESCRIPTION,\n" + "UB.STAY_ID,\n" + "ST.STAYTYPE,\n"
				+ "ST.STAYNR,\n" + "(select DECODE(PS.THEORETICALWEIGHT,\n\t\t\t\t\t\t\t 0,\n"
				+ "\t\t\t\t\t\t\t PR.THEORETICALWEIGHT,\n" + "\t\t\t\t\t\t\t PS.THEORETICALWEIGHT)\n"
				+ "\t from PRODUCT PR, PRODUCTSIZE PS\n"
				+ "\twhere PR.PRODUCT_ID = UB.PRODUCT_LINK_ID\n" + "\t\tand PS.PRODUCT_ID = PR.PRODUCT_ID\n"
				+ "\t\tand PS.SIZEDEFINITION_ID = UB.SIZEDEFINITION_LINK_ID) THEOW,\n" + "UB.BUNDLEVALIDATED,\n"
				+ "UB.OUTSCANDATE,\n" + "UB.DELIVERYNOTENUMBER,\n" + "UB.CONTENTSTYPE,\n" + "UB.NEWITEM,\n" + "UB.EXPIRATIONDATE\n"
				+ "from UNIQUEBUNDLE UB\n" + "join STATUS S\n" + "on S.STATUS_ID = UB.STATUS_ID\n"
				+ "left outer join STATUS_DESC SD\n" + "on S.STATUS_ID = SD.STATUS_ID\n" + "and SD.LANGUAGE_ID = ?\n" + "join STAY ST\n"
				+ "on ST.STAY_ID = UB.STAY_ID\n" + "join BUSINESSUNIT BU\n" + "on BU.BUSINESSUNIT_ID = UB.BUSINESSUNIT_ID\n" + "join PRODUCT P\n"
				+ "on UB.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + "join PRODUCTGROUP PG\n" + "on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n"
				+ "left outer join PRODUCT_DESC PD\n" + "on PD.PRODUCT_ID = P.PRODUCT_ID\n" + "and PD.LANGUAGE_ID = ?\n" + "join SIZEDEFINITION SDEF\n"
				+ "on UB.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID\n" + "left outer join SIZEDEFINITION_DESC SDEFD\n"
				+ "on SDEF.SIZEDEFINITION_ID = SDEFD.SIZEDEFINITION_ID\n" + "and SDEFD.LANGUAGE_ID = ?\n" + "left outer join FINISHINGMETHOD FM\n"
				+ "on UB.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" + "left outer join FINISHINGMETHOD_DESC FMD\n"
				+ "on FM.FINISHINGMETHOD_ID = FMD.FINISHINGMETHOD_ID\n" + "and FMD.LANGUAGE_ID = ?\n" + "left outer join CUSTOMER CST\n"
				+ "on CST.CUSTOMER_ID = UB.CUSTOMER_LINK_ID\n" + "where UB.PRIMARYID = ?"
				+ (checkAllBUs ? "" : " and UB.BUSINESSUNIT_ID = ?");
	}

	/**
	 * Detaches one bundle from its packing note by clearing the note number and the distribution
	 * point link, and stamps the audit pair.
	 */
	public void unlinkUniqueBundleFromPackingNote(long uniqueBundleID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;
		try {
			sqlStatement = "update UNIQUEBUNDLE UB\n" + "   set UB.DELIVERYNOTENUMBER        = null,\n"
					+ "       UB.DISTRIBUTIONPOINT_LINK_ID = null,\n" + "       UB.SYSTEMUSER_ID             = ?,\n" + "       UB.TIMESTAMP                 = ?\n" + " where UB.UNIQUEBUNDLE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, uniqueBundleID);

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Performs the same unlink for many bundles in one statement.
	 * prepareConditionsForSqlInSplitted builds the condition for as many IDs as the list holds.
	 * Those IDs are bound in list order after the two audit parameters.
	 */
	public void unlinkAllUniqueBundlesFromPackingNote(List<Long> uniqueBundleIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;
		try {
			sqlStatement = "update UNIQUEBUNDLE UB\n" + "   set UB.DELIVERYNOTENUMBER        = null,\n"
					+ "       UB.DISTRIBUTIONPOINT_LINK_ID = null,\n" + "       UB.SYSTEMUSER_ID             = ?,\n" + "       UB.TIMESTAMP                 = ?\n" + " where"
					+ prepareConditionsForSqlInSplitted("UB.UNIQUEBUNDLE_ID", uniqueBundleIDs.size());

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

			for (Long ubId : uniqueBundleIDs) {
				stmt.setLong(index++, ubId);
			}

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Loads every bundle with this code, in any business unit, in the layout that mapUniqueBundle
	 * reads with isCleanReturn true. Column 5 resolves the business unit with the same DECODE as
	 * getUniqueBundleByIDCode. Status, stay, product, product group and size are inner joins, so
	 * bundles lacking any of them are left out.
	 */
	public List<UniqueBundle> getDataForCleanReturnBundle(String idCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueBundle> uniqueBundleList = new ArrayList<>();

		try {

			String sqlStatement = "select UB.UNIQUEBUNDLE_ID,\n" + "\t\tUB.DELIVERYNOTENUMBER,\n"
					+ "\t\tUB.QUANTITY,\n" + "\t\tUB.CONTENTSTYPE,\n"
					+ "\t\tDECODE(UB.BUSINESSUNIT_ID, ?, UB.BUSINESSUNIT_ID,\n"
					+ "\t\t             (select BUA.BUSINESSUNIT_ID\n" + "\t\t                from BUSINESSUNITACTIVITIES BUA\n"
					+ "\t\t               where BUA.BUSINESSUNIT_ID = ?\n" + "\t\t                 and BUA.ACTIVITY_ID = PG.ACTIVITY_ID)),\n"
					+ "\t \tUB.EXPIRATIONDATE,\n" + "\t\tUB.DISTRIBUTIONPOINT_LINK_ID,\n" + "\t\tCUST.CUSTOMER_ID,\n"
					+ "\t\tCUST.CUSTOMERNUMBER,\n" + "\t\tCUST.NAME,\n" + "\t\tS.STATUS_ID,\n"
					+ "\t\tS.STATUSTYPE,\n" + "\t\tS.CODE,"
					+ getCFsDescriptionSubSelect("UB.STATUS_ID", "STATUS", "?") + ",FM.FINISHINGMETHOD_ID,\n"
					+ "FM.CODE,\n" + "FM.COLOR,"
					+ getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "?") + ",ST.STAY_ID,\n" + "ST.STAYNR,\n"
					+ "ST.STAYTYPE,\n" + "SD.SIZEDEFINITION_ID,\n" + "SD.CODE,\n" + "P.PRODUCT_ID,\n" + "P.CODE,"
					+ getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "?") + "from UNIQUEBUNDLE UB\n"
					+ "join STATUS S\n" + "\ton UB.STATUS_ID = S.STATUS_ID\n" + "join STAY ST\n" + "\ton UB.STAY_ID = ST.STAY_ID\n"
					+ "join PRODUCT P\n" + "\ton UB.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + "join PRODUCTGROUP PG\n"
					+ "\ton P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n" + "left join CUSTOMER CUST\n"
					+ "\ton UB.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\n"
					+ "left join FINISHINGMETHOD FM\n" + "\ton UB.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
					+ "join SIZEDEFINITION SD\n" + "\ton UB.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID\n" + "where UB.PRIMARYID = ?";

			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;
			long businessUnitID = getSession().getCurrentBusinessUnit().getID();
			// The two DECODE business unit parameters come first. They are followed by one
			// language ID per description subselect (status, finishing method, product) and then
			// the code.
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index++, businessUnitID);

			Language currentLanguage = getSession().getCurrentLanguage();
			stmt.setLong(index++, currentLanguage.getID());
			stmt.setLong(index++, currentLanguage.getID());
			stmt.setLong(index++, currentLanguage.getID());

			stmt.setString(index, idCode);

			rs = stmt.executeQuery();

			while (rs.next()) {
				uniqueBundleList.add(mapUniqueBundle(rs, idCode, true));
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex, true);
			return uniqueBundleList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueBundleList;
	}

	/**
	 * Reports whether a bundle with this code, in any business unit, is on a packing note that
	 * still counts. A note counts if it is printed with a delivery date of today or later, or if
	 * its status is neither printed nor cancelled. A printed note delivered yesterday or a
	 * cancelled note does not count. The status lookups run before the try, so their failures
	 * reach the caller without going through ExceptionHandlerServer.
	 */
	public boolean isBundleLinkedToDeliveryNote(String idCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		try {
			// The status filter sits in the join condition. The IS NOT NULL test then drops
			// bundles without a qualifying note, so the left join acts as an inner join.
			String sqlStatement = "select 1\n" + "  from UNIQUEBUNDLE UB\n" + "  left join PACKINGNOTE PN\n"
					+ "    on PN.NOTENUMBER = UB.DELIVERYNOTENUMBER\n" + "   and ((PN.DELIVERYDATE >= ? and PN.STATUS_ID = ?) or\n"
					+ "       PN.STATUS_ID not in (?, ?))\n" + " where UB.PRIMARYID = ?\n" + "   and PN.PACKINGNOTE_ID is not null\n";

			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, statusPrinted);
			stmt.setLong(index++, statusPrinted);
			stmt.setLong(index++, statusCancelled);
			stmt.setString(index, idCode);

			rs = stmt.executeQuery();

			return rs.next();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex, false);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads every bundle with this code, across business units, in the layout that mapUniqueBundle
	 * reads with isCleanReturn false. Compared with the other layout, it adds CREATIONDATE and the
	 * stay description. It leaves out the distribution point, the status type and description, and
	 * the stay number and type.
	 */
	public List<UniqueBundle> getDataForInquiryBundle(String idCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueBundle> uniqueBundleList = new ArrayList<>();

		try {
			String sqlStatement = "select UB.UNIQUEBUNDLE_ID,\n" + "\t\tUB.DELIVERYNOTENUMBER,\n"
					+ "\t\tUB.QUANTITY,\n" + "\t\tUB.CREATIONDATE,\n" + "\t\tUB.CONTENTSTYPE,\n"
					+ "\t\tDECODE(UB.BUSINESSUNIT_ID, ?, UB.BUSINESSUNIT_ID,\n"
					+ "\t\t             (select BUA.BUSINESSUNIT_ID\n" + "\t\t                from BUSINESSUNITACTIVITIES BUA\n"
					+ "\t\t               where BUA.BUSINESSUNIT_ID = ?\n" + "\t\t                 and BUA.ACTIVITY_ID = PG.ACTIVITY_ID)),\n"
					+ "\t \tUB.EXPIRATIONDATE,\n" + "\t\tCUST.CUSTOMER_ID,\n" + "\t\tCUST.CUSTOMERNUMBER,\n"
					+ "\t\tCUST.NAME,\n" + "\t\tS.STATUS_ID,\n"
					+ "\t\tS.CODE,\n" + "\t\tFM.FINISHINGMETHOD_ID,\n"
					+ "\t\tFM.CODE,\n" + "\t\tFM.COLOR,"
					+ getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "?") + ",ST.STAY_ID,"
					+ getCFsDescriptionSubSelect("ST.STAY_ID", "STAY", "?") + ",SD.SIZEDEFINITION_ID,\n" + "SD.CODE,\n"
					+ "P.PRODUCT_ID,\n" + "P.CODE,"
					+ getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "?") + "from UNIQUEBUNDLE UB\n"
					+ "join STAY ST\n" + "\ton UB.STAY_ID = ST.STAY_ID\n" + "join STATUS S\n" + "\ton UB.STATUS_ID = S.STATUS_ID\n"
					+ "join PRODUCT P\n" + "\ton UB.PRODUCT_LINK_ID = P.PRODUCT_ID\n" + "join PRODUCTGROUP PG\n"
					+ "\ton P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n" + "left join CUSTOMER CUST\n"
					+ "\ton UB.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\n"
					+ "left join FINISHINGMETHOD FM\n" + "\ton UB.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
					+ "join SIZEDEFINITION SD\n" + "\ton UB.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID\n" + "where UB.PRIMARYID = ?";

			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;
			long businessUnitID = getSession().getCurrentBusinessUnit().getID();
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index++, businessUnitID);

			long languageID = getSession().getCurrentLanguage().getID();
			// The language ID is bound three times, to the finishing method, stay and product
			// description subselects in text order.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);

			stmt.setString(index, idCode);

			rs = stmt.executeQuery();

			while (rs.next()) {
				uniqueBundleList.add(mapUniqueBundle(rs, idCode, false));
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex, true);
			return uniqueBundleList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueBundleList;
	}

	/**
	 * Maps one row of either lookup layout; index must advance exactly as the chosen select lays
	 * out its columns. The isCleanReturn flag selects which optional columns are read. When the
	 * customer ID or finishing method ID is NULL, its remaining columns are skipped by count, 2
	 * and 3 respectively.
	 */
	private UniqueBundle mapUniqueBundle(ResultSet rs, String idCode, boolean isCleanReturn) throws SQLException {
		int index = 1;
		UniqueBundle ub = new UniqueBundle(rs.getLong(index++));
		ub.setPrimaryID(idCode);
		ub.setDeliveryNoteNumber(rs.getLong(index++));
		ub.setQuantity(rs.getInt(index++));
		if (!isCleanReturn) {
			ub.setCreationDate(rs.getDate(index++));
		}
		ub.setContentsType(rs.getString(index++));
		// getLong turns a NULL business unit from the DECODE into ID 0; there is no wasNull check
		// here.
		ub.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
		ub.setExpirationDate(rs.getDate(index++));

		if (isCleanReturn) {
			long distributionPointID = rs.getLong(index++);
			if (!rs.wasNull()) {
				ub.setDistributionPoint(new DistributionPoint(distributionPointID));
			}
		}

		long id = rs.getLong(index++);
		if (!rs.wasNull()) {
			Customer c = new Customer(id);
			c.setNumber(rs.getLong(index++));
			c.setName(rs.getString(index++));
			ub.setCustomer(c);
		} else {
			index += 2;
		}

		Status status = new Status(rs.getLong(index++));
		if (isCleanReturn) {
			status.setStatusType(rs.getString(index++));
			status.setCode(rs.getString(index++));
			status.setDescription(rs.getString(index++));
		} else {
			status.setCode(rs.getString(index++));
		}
		ub.setStatus(status);

		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			FinishingMethod fm = new FinishingMethod(id);
			fm.setCode(rs.getString(index++));
			fm.setColor(rs.getString(index++));
			fm.setDescription(rs.getString(index++));
			ub.setFinishingMethod(fm);
		} else {
			// Skips code, color and description so the stay ID is still read from the right
			// column. In the inquiry layout, for example, index moves from 14 to 17.
			index += 3;
		}

		Stay st = new Stay(rs.getLong(index++));
		if (isCleanReturn) {
			st.setStayNr(rs.getInt(index++));
			st.setStayType(rs.getShort(index++));
		} else {
			st.setDescription(rs.getString(index++));
		}
		ub.setStay(st);

		SizeDefinition sd = new SizeDefinition(rs.getLong(index++));
		sd.setCode(rs.getString(index++));
		ub.setSizeDefinition(sd);

		Product p = new Product(rs.getLong(index++));
		p.setCode(rs.getString(index++));
		p.setDescription(rs.getString(index));
		ub.setProduct(p);
		return ub;
	}

	/**
	 * Collects delivery details for a bundle code: the customer reached through distribution point
	 * and department, the route, the delivery date, and the note's container primary IDs joined by
	 * LISTAGG. Rows are grouped per customer, route and delivery date. When several groups exist,
	 * each one overwrites the DTO, so the last row read wins. With no packing note, nothing is set
	 * on the DTO.
	 */
	public InquiryBundleResponseDTO getDataForInquiryBundleForDeliveryWidget(String idCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InquiryBundleResponseDTO responseDTO = new InquiryBundleResponseDTO();

		try {
			String sqlStatement = "select LISTAGG(C.PRIMARYID, ',') WITHIN group(order by C.PRIMARYID) as CONTAINER_PRIMARYIDS,\n"
					+ "       CU.CUSTOMERNUMBER,\n" + "       CU.NAME,\n" + "       R.ROUTENUMBER,\n"
					+ "       R.DESCRIPTION as ROUTE_DESCRIPTION,\n" + "       PN.DELIVERYDATE\n" + "  from UNIQUEBUNDLE UB\n" + "  join PACKINGNOTE PN\n"
					+ "    on PN.NOTENUMBER = UB.DELIVERYNOTENUMBER\n" + "  left join PACKINGNOTECONTAINER PNC\n"
					+ "    on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" + "  left join CONTAINER C\n"
					+ "    on C.CONTAINER_ID = PNC.CONTAINER_ID\n" + "  left join ROUTECONTROL RC\n"
					+ "    on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID\n" + "  left join ROUTE R\n" + "    on R.ROUTE_ID = RC.ROUTE_ID\n"
					+ "  join DISTRIBUTIONPOINT DP\n" + "    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" + "  join DEPARTMENT D\n"
					+ "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + "  join CUSTOMER CU\n" + "    on CU.CUSTOMER_ID = D.CUSTOMER_ID\n"
					+ " where UB.PRIMARYID = ?\n" + "   and PN.PACKINGNOTE_ID is not null\n" + " group by CU.CUSTOMERNUMBER,\n"
					+ "          CU.NAME,\n" + "          R.ROUTENUMBER,\n" + "          R.DESCRIPTION,\n" + "          PN.DELIVERYDATE";

			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setString(index, idCode);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				String containerPrimaryIDs = rs.getString(index++);
				// LISTAGG yields NULL when no container exists. In that case the container list is
				// left unset rather than set to an empty list. Otherwise the string is split back
				// on commas.
				if (!ABSStringUtils.isEmpty(containerPrimaryIDs)) {
					responseDTO.setContainerPrimaryIDs(Arrays.asList(containerPrimaryIDs.split(",")));
				}

				responseDTO.setCustomerNumber(rs.getLong(index++));
				responseDTO.setCustomerName(rs.getString(index++));
				// The route is an outer join, so a note without route control gives route number 0
				// and a null description.
				responseDTO.setRouteNumber(rs.getLong(index++));
				responseDTO.setRouteDescription(rs.getString(index++));
				responseDTO.setPackingNoteDeliveryDate(ABSDateUtilsJavaScript.fromDateToLong(rs.getDate(index)));
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex, true);
			return responseDTO;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return responseDTO;
	}

	/**
	 * Returns the primary IDs of the unique items linked to bundles with this code through
	 * UNIQUEBUNDLEITEMLINK and UNIQUEITEM_LINK. The search covers all business units, and the
	 * order is undefined. An unknown code gives an empty list.
	 */
	public List<String> getUniqueBundleContents(String idCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> uniqueBundleContents = new ArrayList<>();

		try {
			String sqlStatement = "select UI.PRIMARYID\n" + "  from UNIQUEBUNDLE UB\n" + "  join UNIQUEBUNDLEITEMLINK UBIL\n"
					+ "    on UB.UNIQUEBUNDLE_ID = UBIL.UNIQUEBUNDLE_ID\n" + "  join UNIQUEITEM_LINK UIL\n"
					+ "    on UIL.UNIQUEITEM_LINK_ID = UBIL.UNIQUEITEM_LINK_ID\n" + "  join UNIQUEITEM UI\n"
					+ "    on UI.UNIQUEITEM_ID = UIL.UNIQUEITEM_ID\n" + " where UB.PRIMARYID = ?";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, idCode);
			rs = stmt.executeQuery();

			while (rs.next()) {
				uniqueBundleContents.add(rs.getString(1));
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex, true);
			return uniqueBundleContents;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueBundleContents;
	}

	/**
	 * Takes a returned bundle back in: it sets the given status and stay and clears the
	 * distribution point link. It also clears the delivery note number written by
	 * connectBundlesToPN and the out-scan date written by
	 * updateUniqueBundlesOnProcessedDeliveryNote. The timestamp is bound before the user ID,
	 * following this statement's SET order.
	 */
	public void updateUniqueBundleForCleanReturn(long uniqueBundleID, long statusID, long stayID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;
		try {
			sqlStatement = "update UNIQUEBUNDLE UB\n" + "   set UB.STATUS_ID                 = ?,\n"
					+ "       UB.STAY_ID                   = ?,\n" + "       UB.DISTRIBUTIONPOINT_LINK_ID = null,\n"
					+ "       UB.DELIVERYNOTENUMBER        = null,\n" + "       UB.OUTSCANDATE               = null,\n"
					+ "       UB.TIMESTAMP                 = ?,\n" + "       UB.SYSTEMUSER_ID             = ?\n" + " where UB.UNIQUEBUNDLE_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, statusID);
			stmt.setLong(index++, stayID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index, uniqueBundleID);

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the ID, status and stay of every bundle on the given delivery note number, in any
	 * business unit. Status and stay are wrapped without a wasNull check, so a NULL becomes ID 0.
	 * An unmatched number gives an empty list.
	 */
	public List<UniqueBundle> getUniqueBundlesByPackingNoteNumber(long pnNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<UniqueBundle> uniqueBundles = new ArrayList<>();
		String sqlStatement;
		try {
			sqlStatement = "select UB.UNIQUEBUNDLE_ID,\n" + "       UB.STATUS_ID,\n" + "       UB.STAY_ID\n"
					+ "  from UNIQUEBUNDLE UB\n" + " where UB.DELIVERYNOTENUMBER = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index, pnNumber);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				UniqueBundle uniqueBundle = new UniqueBundle(rs.getLong(index++));
				uniqueBundle.setStatus(new Status(rs.getLong(index++)));
				uniqueBundle.setStay(new Stay(rs.getLong(index)));

				uniqueBundles.add(uniqueBundle);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		return uniqueBundles;
	}

}
