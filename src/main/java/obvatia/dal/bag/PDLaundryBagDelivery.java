/*
 * Reads and writes delivery records of laundry bags in the LAUNDRYBAGDELIVERY table over JDBC, and
 * runs reporting queries on them. The constructor stores insert, update, delete, single-row select
 * and row-lock SQL in inherited fields for the PersistenceDelegate base class. create and store
 * both bind parameters through createOrStore, and getCollection and loadInfo read the same
 * nineteen columns in the same order. The other public queries each take the connection from
 * Transaction.getConnection, bind parameters in the order their SQL text lists them, and close the
 * ResultSet and statement through DbUtils in a finally block. Most queries pass SQLExceptions to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.bag;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.bag.LaundryBag;
import obvatia.bl.bag.LaundryBagDelivery;
import obvatia.bl.bag.LaundryBagDeliveryContents;
import obvatia.bl.bag.LaundryBagType;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean. Its SQL texts are fixed once in the constructor and never change
 * afterwards.
 */
@Repository
public class PDLaundryBagDelivery extends PersistenceDelegate<LaundryBagDelivery> {
	
	@Autowired
	public PDLaundryBagDelivery() {
		// Column list in the same order as the select statements, so positional reads and binds
		// line up with it.
		TABLE_FIELDS = getTableFieldsInfo();
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		// Selects SYSTEMUSER_ID and TIMESTAMP with "for update", which locks the row for the
		// running transaction.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<LaundryBagDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<LaundryBagDelivery> al = null;
	
		try {
			// The "where 0 = 0" clause is always true. It lets criteria be appended with a plain "
			// AND " whether or not any exist.
			String sqlStatement = "select LBD.LAUNDRYBAGDELIVERY_ID,\r\n" + 
					"       LBD.LAUNDRYBAG_ID,\r\n" + 
					"       LBD.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       LBD.STATUS_ID,\r\n" + 
					"       LBD.ENTRYDATE,\r\n" + 
					"       LBD.WEBUSER_ID,\r\n" + 
					"       LBD.EXPECTEDPICKUPDATE,\r\n" + 
					"       LBD.REALPICKUPDATE,\r\n" + 
					"       LBD.PICKUPSYSTEMUSER_ID,\r\n" + 
					"       LBD.RECEIVETIMESTAMP,\r\n" + 
					"       LBD.RECEIVESYSTEMUSER_ID,\r\n" + 
					"       LBD.CONFIRMTIMESTAMP,\r\n" + 
					"       LBD.CONFIRMSYSTEMUSER_ID,\r\n" + 
					"       LBD.PROCESSINGTIMESTAMP,\r\n" + 
					"       LBD.PROCESSINGSYSTEMUSER_ID,\r\n" + 
					"       LBD.WORKSTATION_ID,\r\n" + 
					"       LBD.RECEIVEWEIGHT,\r\n" + 
					"       LBD.SYSTEMUSER_ID,\r\n" + 
					"       LBD.TIMESTAMP\r\n" + 
					"  from LAUNDRYBAGDELIVERY LBD\r\n" + 
					" where 0 = 0\r\n";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Binding starts at position 1 because the base select has no placeholders of its own.
			// Variables are bound only when a where clause was appended.
			if (sqlWhere != null) {
				doBindVariables(1, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<LaundryBagDelivery>();

			// Columns are read by position, so index must follow the select list exactly. Adding
			// or reordering a column means changing both places.
			while (rs.next()) {
				int index = 1;
				final LaundryBagDelivery laundryBagDelivery = new LaundryBagDelivery();
				laundryBagDelivery.setID(rs.getLong(index++));
				laundryBagDelivery.setLaundryBag(new LaundryBag(rs.getLong(index++)));
				laundryBagDelivery.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				laundryBagDelivery.setStatus(new Status(rs.getLong(index++)));
				laundryBagDelivery.setEntryDate(rs.getDate(index++));
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing web
				// user from ID 0. The same pattern repeats for every nullable foreign key below.
				final long webUserID = rs.getLong(index++);
				if (rs.wasNull()) {
					laundryBagDelivery.setWebUser(null);
				} else {
					laundryBagDelivery.setWebUser(new WEBUser(webUserID));
				}
				laundryBagDelivery.setExpectedPickUpDate(rs.getDate(index++));
				laundryBagDelivery.setRealPickUpDate(rs.getDate(index++));
				final long pickUpSystemUserID = rs.getLong(index++);
				if (rs.wasNull()) {
					laundryBagDelivery.setPickUpSystemUser(null);
				} else {
					laundryBagDelivery.setPickUpSystemUser(new SysUserProfile(pickUpSystemUserID));
				}
				laundryBagDelivery.setReceiveTimestamp(rs.getTimestamp(index++));
				final long receiveSystemUserID = rs.getLong(index++);
				if (rs.wasNull()) {
					laundryBagDelivery.setReceiveSystemUser(null);
				} else {
					laundryBagDelivery.setReceiveSystemUser(new SysUserProfile(receiveSystemUserID));
				}
				laundryBagDelivery.setConfirmTimestamp(rs.getTimestamp(index++));
				final long confirmSystemUserID = rs.getLong(index++);
				if (rs.wasNull()) {
					laundryBagDelivery.setConfirmSystemUser(null);
				} else {
					laundryBagDelivery.setConfirmSystemUser(new SysUserProfile(confirmSystemUserID));
				}
				laundryBagDelivery.setProcessingTimestamp(rs.getTimestamp(index++));
				final long processingSystemUserID = rs.getLong(index++);
				if (rs.wasNull()) {
					laundryBagDelivery.setProcessingSystemUser(null);
				} else {
					laundryBagDelivery.setProcessingSystemUser(new SysUserProfile(processingSystemUserID));
				}
				final long workstationID = rs.getLong(index++);
				if (rs.wasNull()) {
					laundryBagDelivery.setWorkstation(null);
				} else {
					laundryBagDelivery.setWorkstation(new Workstation(workstationID));
				}
				// getDouble returns 0.0 for NULL. wasNull keeps an unweighed bag (null) apart from
				// a weight of zero.
				double receiveWeight = rs.getDouble(index++);
				if (rs.wasNull()) {
					laundryBagDelivery.setReceiveWeight(null);
				} else {
					laundryBagDelivery.setReceiveWeight(receiveWeight);
				}
				laundryBagDelivery.setSystemUserID(rs.getLong(index++));
				// The last column is read without post-increment because nothing follows it.
				laundryBagDelivery.setTimestamp(rs.getTimestamp(index));
				al.add(laundryBagDelivery);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LaundryBagDelivery laundryBagDelivery) throws Exception {
		ResultSet rs = null;
		try {
			int index = 1;
			stmt.setLong(1, laundryBagDelivery.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No matching row raises an SQLException with vendor code 1403 instead of leaving
				// the object partly filled.
				throw new SQLException("", "", 1403);
			}
			// Reading starts at column 2 because column 1 is the ID, which the object already
			// holds.
			index = 2;
			laundryBagDelivery.setLaundryBag(new LaundryBag(rs.getLong(index++)));
			laundryBagDelivery.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
			laundryBagDelivery.setStatus(new Status(rs.getLong(index++)));
			laundryBagDelivery.setEntryDate(rs.getDate(index++));
			final long webUserID = rs.getLong(index++);
			if (rs.wasNull()) {
				laundryBagDelivery.setWebUser(null);
			} else {
				laundryBagDelivery.setWebUser(new WEBUser(webUserID));
			}
			laundryBagDelivery.setExpectedPickUpDate(rs.getDate(index++));
			laundryBagDelivery.setRealPickUpDate(rs.getDate(index++));
			final long pickUpSystemUserID = rs.getLong(index++);
			if (rs.wasNull()) {
				laundryBagDelivery.setPickUpSystemUser(null);
			} else {
				laundryBagDelivery.setPickUpSystemUser(new SysUserProfile(pickUpSystemUserID));
			}
			laundryBagDelivery.setReceiveTimestamp(rs.getTimestamp(index++));
			final long receiveSystemUserID = rs.getLong(index++);
			if (rs.wasNull()) {
				laundryBagDelivery.setReceiveSystemUser(null);
			} else {
				laundryBagDelivery.setReceiveSystemUser(new SysUserProfile(receiveSystemUserID));
			}
			laundryBagDelivery.setConfirmTimestamp(rs.getTimestamp(index++));
			final long confirmSystemUserID = rs.getLong(index++);
			if (rs.wasNull()) {
				laundryBagDelivery.setConfirmSystemUser(null);
			} else {
				laundryBagDelivery.setConfirmSystemUser(new SysUserProfile(confirmSystemUserID));
			}
			laundryBagDelivery.setProcessingTimestamp(rs.getTimestamp(index++));
			final long processingSystemUserID = rs.getLong(index++);
			if (rs.wasNull()) {
				laundryBagDelivery.setProcessingSystemUser(null);
			} else {
				laundryBagDelivery.setProcessingSystemUser(new SysUserProfile(processingSystemUserID));
			}
			final long workstationID = rs.getLong(index++);
			if (rs.wasNull()) {
				laundryBagDelivery.setWorkstation(null);
			} else {
				laundryBagDelivery.setWorkstation(new Workstation(workstationID));
			}
			double receiveWeight = rs.getDouble(index++);
			if (rs.wasNull()) {
				laundryBagDelivery.setReceiveWeight(null);
			} else {
				laundryBagDelivery.setReceiveWeight(receiveWeight);
			}
			laundryBagDelivery.setSystemUserID(rs.getLong(index++));
			laundryBagDelivery.setTimestamp(rs.getTimestamp(index));
		} finally {
			// Only the ResultSet is closed here. The statement was passed in, so the caller closes
			// it.
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(LaundryBagDelivery laundryBagDelivery) throws ServerArchipelException {
		genericLoadInfo(laundryBagDelivery.getLaundryBag());
		genericLoadInfo(laundryBagDelivery.getDistributionPoint());
		genericLoadInfo(laundryBagDelivery.getStatus());
		if (laundryBagDelivery.getWebUser() != null) {
			genericLoadInfo(laundryBagDelivery.getWebUser());
		}
		if (laundryBagDelivery.getWorkstation() != null) {
			genericLoadInfo(laundryBagDelivery.getWorkstation());
		}
	}

	@Override
	public long create(PreparedStatement stmt, LaundryBagDelivery laundryBagDelivery, long sysUserID)
			throws Exception {
		// Returns the ID drawn for the new row.
		return createOrStore(stmt, laundryBagDelivery, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LaundryBagDelivery laundryBagDelivery, long sysUserID)
			throws Exception {
		// The returned value is always 0 in the update path and is discarded.
		createOrStore(stmt, laundryBagDelivery, sysUserID, false);
	}

	/**
	 * Binds one statement for both SQL texts, whose placeholder layouts differ. On insert the ID
	 * comes first: ID at 1, fields at 2 to 18, user at 18... more exactly, the eighteen field and
	 * audit values take positions 2 to 19. On update those same values take positions 1 to 18 and
	 * the ID takes 19, where the "where" clause expects it.
	 */
	public long createOrStore(PreparedStatement stmt, LaundryBagDelivery laundryBagDelivery, long sysUserID,
			boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				// Draws the next ID for the table on the transaction's connection. Any failure is
				// rewrapped as an SQLException with a localized message.
				id = getTableNextID(Transaction.getConnection(), "LAUNDRYBAGDELIVERY");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			// The ID is written back to the object, so after create the caller's object carries
			// its new key.
			laundryBagDelivery.setID(id);
			stmt.setLong(1, laundryBagDelivery.getID());
			// Moves index to 2 so the data columns follow the ID, matching the insert column
			// order.
			index++;
		}
		stmt.setLong(index++, laundryBagDelivery.getLaundryBag().getID());
		stmt.setLong(index++, laundryBagDelivery.getDistributionPoint().getID());
		stmt.setLong(index++, laundryBagDelivery.getStatus().getID());
		stmt.setDate(index++, laundryBagDelivery.getEntryDate());
		if (laundryBagDelivery.getWebUser() != null) {
			stmt.setLong(index++, laundryBagDelivery.getWebUser().getID());
		} else {
			// A null reference is written as NULL. Types.NUMERIC is used for every optional
			// foreign-key column.
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setDate(index++, laundryBagDelivery.getExpectedPickUpDate());
		stmt.setDate(index++, laundryBagDelivery.getRealPickUpDate());
		if (laundryBagDelivery.getPickUpSystemUser() != null) {
			stmt.setLong(index++, laundryBagDelivery.getPickUpSystemUser().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setTimestamp(index++, laundryBagDelivery.getReceiveTimestamp());
		if (laundryBagDelivery.getReceiveSystemUser() != null) {
			stmt.setLong(index++, laundryBagDelivery.getReceiveSystemUser().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setTimestamp(index++, laundryBagDelivery.getConfirmTimestamp());
		if (laundryBagDelivery.getConfirmSystemUser() != null) {
			stmt.setLong(index++, laundryBagDelivery.getConfirmSystemUser().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setTimestamp(index++, laundryBagDelivery.getProcessingTimestamp());
		if (laundryBagDelivery.getProcessingSystemUser() != null) {
			stmt.setLong(index++, laundryBagDelivery.getProcessingSystemUser().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (laundryBagDelivery.getWorkstation() != null) {
			stmt.setLong(index++, laundryBagDelivery.getWorkstation().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (laundryBagDelivery.getReceiveWeight() != null) {
			stmt.setDouble(index++, laundryBagDelivery.getReceiveWeight());
		} else {
			stmt.setNull(index++, Types.DOUBLE);
		}
		// The audit user comes from the sysUserID argument and not from the object. The audit
		// timestamp is always the current time, so any timestamp set on the object is not saved.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now())); // timestamp
		if (!createOperation) {
			// Only the update statement has the trailing "where LAUNDRYBAGDELIVERY_ID = ?"
			// placeholder. At this point index is 19.
			stmt.setLong(index, laundryBagDelivery.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row raises vendor code 1403. An insert returns without
		// checking the row count.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	private static String getTableFieldsInfo() {
		return "LAUNDRYBAGDELIVERY_ID, LAUNDRYBAG_ID, DISTRIBUTIONPOINT_ID, STATUS_ID, \r\n" + 
			"ENTRYDATE, WEBUSER_ID, EXPECTEDPICKUPDATE, REALPICKUPDATE, \r\n" + 
			"PICKUPSYSTEMUSER_ID, RECEIVETIMESTAMP, RECEIVESYSTEMUSER_ID, CONFIRMTIMESTAMP, \r\n" + 
			"CONFIRMSYSTEMUSER_ID, PROCESSINGTIMESTAMP, PROCESSINGSYSTEMUSER_ID, WORKSTATION_ID, \r\n" + 
			"RECEIVEWEIGHT, SYSTEMUSER_ID, TIMESTAMP";
	}

	private static String getSQLInsert() {
		// The nineteen columns listed here match the nineteen placeholders from getParams(19) and
		// the bind order in createOrStore.
		return "insert into LAUNDRYBAGDELIVERY (LAUNDRYBAGDELIVERY_ID, LAUNDRYBAG_ID, DISTRIBUTIONPOINT_ID, STATUS_ID,\r\n" + 
				"       \t\t\t\t\t\t\t\t\t\t\t\tENTRYDATE, WEBUSER_ID, EXPECTEDPICKUPDATE, REALPICKUPDATE,\r\n" + 
				"       \t\t\t\t\t\t\t\t\t\t\t\tPICKUPSYSTEMUSER_ID, RECEIVETIMESTAMP, RECEIVESYSTEMUSER_ID, CONFIRMTIMESTAMP, " + 
				"       \t\t\t\t\t\t\t\t\t\t\t\tCONFIRMSYSTEMUSER_ID, PROCESSINGTIMESTAMP, PROCESSINGSYSTEMUSER_ID, WORKSTATION_ID, \r\n" +
				"       \t\t\t\t\t\t\t\t\t\t\t\tRECEIVEWEIGHT, SYSTEMUSER_ID, TIMESTAMP) " +  
				"\t\tvalues ( " + getParams(19) + " )";
	}

	private static String getSQLUpdate() {
		// The SET order matches createOrStore's bind order after the ID. The ID is bound last, to
		// the where clause.
		return "update LAUNDRYBAGDELIVERY\r\n" + 
				"   set LAUNDRYBAG_ID           = ?,\r\n" + 
				"       DISTRIBUTIONPOINT_ID    = ?,\r\n" + 
				"       STATUS_ID               = ?,\r\n" + 
				"       ENTRYDATE               = ?,\r\n" + 
				"       WEBUSER_ID              = ?,\r\n" + 
				"       EXPECTEDPICKUPDATE      = ?,\r\n" + 
				"       REALPICKUPDATE          = ?,\r\n" + 
				"       PICKUPSYSTEMUSER_ID     = ?,\r\n" + 
				"       RECEIVETIMESTAMP        = ?,\r\n" + 
				"       RECEIVESYSTEMUSER_ID    = ?,\r\n" + 
				"       CONFIRMTIMESTAMP        = ?,\r\n" + 
				"       CONFIRMSYSTEMUSER_ID    = ?,\r\n" + 
				"       PROCESSINGTIMESTAMP     = ?,\r\n" + 
				"       PROCESSINGSYSTEMUSER_ID = ?,\r\n" + 
				"       WORKSTATION_ID          = ?,\r\n" + 
				"       RECEIVEWEIGHT          \t= ?,\r\n" + 
				"       SYSTEMUSER_ID           = ?,\r\n" + 
				"       TIMESTAMP               = ?\r\n" + 
				" where LAUNDRYBAGDELIVERY_ID = ?\r\n";
	}

	private static String getSQLDelete() {
		return "delete from LAUNDRYBAGDELIVERY where LAUNDRYBAGDELIVERY_ID = ? ";
	}

	private static String getSQLSelectOneRecord() {
		// Same column order as getCollection's select. loadInfo depends on this order when it
		// reads by position.
		return "select LBD.LAUNDRYBAGDELIVERY_ID,\r\n" + 
				"       LBD.LAUNDRYBAG_ID,\r\n" + 
				"       LBD.DISTRIBUTIONPOINT_ID,\r\n" + 
				"       LBD.STATUS_ID,\r\n" + 
				"       LBD.ENTRYDATE,\r\n"+ 
				"       LBD.WEBUSER_ID,\r\n" + 
				"       LBD.EXPECTEDPICKUPDATE,\r\n" + 
				"       LBD.REALPICKUPDATE,\r\n" + 
				"       LBD.PICKUPSYSTEMUSER_ID,\r\n" + 
				"       LBD.RECEIVETIMESTAMP,\r\n" + 
				"       LBD.RECEIVESYSTEMUSER_ID,\r\n" + 
				"       LBD.CONFIRMTIMESTAMP,\r\n" + 
				"       LBD.CONFIRMSYSTEMUSER_ID,\r\n" + 
				"       LBD.PROCESSINGTIMESTAMP,\r\n" + 
				"       LBD.PROCESSINGSYSTEMUSER_ID,\r\n" + 
				"       LBD.WORKSTATION_ID,\r\n" + 
				"       LBD.RECEIVEWEIGHT,\r\n" + 
				"       LBD.SYSTEMUSER_ID,\r\n" + 
				"       LBD.TIMESTAMP\r\n" + 
				"  from LAUNDRYBAGDELIVERY LBD\r\n" + 
				" where LBD.LAUNDRYBAGDELIVERY_ID = ?\r\n";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from LAUNDRYBAGDELIVERY where LAUNDRYBAGDELIVERY_ID = ? for update ";
	}

	/**
	 * Lists the products a delivery of the given bag may hold at a distribution point on an entry
	 * date, together with reject and confirmed counts. The MAIN subquery starts from the
	 * distribution point's product list and left-joins the bag, its delivery and the delivery
	 * contents. Because of these left joins, product rows still come back when no bag or delivery
	 * matches; their counts are then 0. Twelve placeholders are bound below in text order.
	 */
	public List<LaundryBagDeliveryContents> getLaundryBagProducts(String idCode, final long distributionPointID, final LocalDate entryDate, final WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<LaundryBagDeliveryContents> laundryBagProducts = new ArrayList<LaundryBagDeliveryContents>();
		String sqlStatement = null;

		try {
			sqlStatement = "         with MAIN as\n" + 
					"              (select P.PRODUCT_ID,\n" + 
					"                      (select max(PLPC2.CUSTOMCODE)\n" + 
					"                         from PRODUCTLISTPERCUSTOMER PLPC2\n" + 
					"                         join STANDARDDELIVERYLINE SDL2\n" + 
					"                           on SDL2.PRODUCTLISTPERCUSTOMER_ID =\n" + 
					"                              PLPC2.PRODUCTLISTPERCUSTOMER_ID\n" + 
					"                          and SDL2.PRODUCTLISTPERDISTRIBPOINT_ID =\n" + 
					"                              PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
					"                        where PLPC2.CUSTOMCODE is not null) as PRODUCTCUSTOMCODE,\n" + 
					"                      P.CODE,\n" + 
					"                      (select max(PLPC3.CUSTOMDESCRIPTION)\n" + 
					"                         from PRODUCTLISTPERCUSTOMER PLPC3\n" + 
					"                         join STANDARDDELIVERYLINE SDL3\n" + 
					"                           on SDL3.PRODUCTLISTPERCUSTOMER_ID =\n" + 
					"                              PLPC3.PRODUCTLISTPERCUSTOMER_ID\n" + 
					"                          and SDL3.PRODUCTLISTPERDISTRIBPOINT_ID =\n" + 
					"                              PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
					"                        where PLPC3.CUSTOMDESCRIPTION is not null) as PRODUCTCUSTOMDESC,\n" + 
					"                      PDESC.DESCRIPTION as PRODUCT_DESC_LANG1,\n" + 
					"                      PDESC2.DESCRIPTION as PRODUCT_DESC_LANG2,\n" + 
					"                      SD.SIZEDEFINITION_ID,\n" + 
					"                      SD.CODE as SIZE_CODE,\n" + 
					"                      SDESC.DESCRIPTION as SIZE_DESC_LANG,\n" + 
					"                      FM.FINISHINGMETHOD_ID,\n" + 
					"                      FM.CODE as FINISHING_CODE,\n" + 
					"                      FDESC.DESCRIPTION as FINISHING_DESC_LANG,\n" + 
					"                      NVL((select sum(LBDCW.REJECTCOUNT)\n" + 
					"                            from LAUNDRYBAGDELCONTWEBCOUNT LBDCW\n" + 
					"                           where LBDC.LAUNDRYBAGDELIVERYCONTENTS_ID =\n" + 
					"                                 LBDCW.LAUNDRYBAGDELIVERYCONTENTS_ID),\n" + 
					"                          0) as TOTAL_REJECT_COUNT,\n" + 
					"                      NVL((select case\n" + 
					"                                   when LBD.STATUS_ID in (?, ?) then\n" + 
					"                                    0\n" + 
					"                                   else\n" + 
					"                                    sum(LBDCC2.REJECTCOUNT)\n" + 
					"                                 end\n" + 
					"                            from LAUNDRYBAGDELCONTCONFIRMCOUNT LBDCC2\n" + 
					"                            join LAUNDRYBAGDELIVERYCONTENTS LBDC2\n" + 
					"                              on LBDC2.LAUNDRYBAGDELIVERYCONTENTS_ID =\n" + 
					"                                 LBDCC2.LAUNDRYBAGDELIVERYCONTENTS_ID\n" + 
					"                            join LAUNDRYBAGDELIVERY LBD2\n" + 
					"                              on LBD2.LAUNDRYBAGDELIVERY_ID = LBDC2.LAUNDRYBAGDELIVERY_ID\n" + 
					"                           where LBD2.LAUNDRYBAGDELIVERY_ID = LBD.LAUNDRYBAGDELIVERY_ID\n" + 
					"                             and LBD2.DISTRIBUTIONPOINT_ID = LBD.DISTRIBUTIONPOINT_ID\n" + 
					"                             and LBD2.ENTRYDATE = LBD.ENTRYDATE\n" + 
					"                             and LBDC2.PRODUCT_ID = LBDC.PRODUCT_ID\n" + 
					"                             and LBDC2.SIZEDEFINITION_ID = LBDC.SIZEDEFINITION_ID\n" + 
					"                             and LBDC2.FINISHINGMETHOD_ID = LBDC.FINISHINGMETHOD_ID),\n" + 
					"                          0) as CONFIRMED_COUNTS,\n" + 
					"                      PLPD.PRODUCTLISTPERDISTRIBPOINT_ID,\n" + 
					"                      PLPC.SOILCOUNTMETHOD as SOILCOUNTMETHOD\n" + 
					"                 from PRODUCTLISTPERDISTRIBPOINT PLPD\n" + 
					"                 join PRODUCT P\n" + 
					"                   on PLPD.PRODUCT_ID = P.PRODUCT_ID\n" + 
					"                 join SIZEDEFINITION SD\n" + 
					"                   on PLPD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" + 
					"                 join FINISHINGMETHOD FM\n" + 
					"                   on PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" + 
					"                 left join PRODUCT_DESC PDESC\n" + 
					"                   on PDESC.PRODUCT_ID = P.PRODUCT_ID\n" + 
					"                  and PDESC.LANGUAGE_ID = ?\n" + 
					"                 left join PRODUCT_DESC PDESC2\n" + 
					"                   on PDESC2.PRODUCT_ID = P.PRODUCT_ID\n" + 
					"                  and PDESC2.LANGUAGE_ID = ?\n" + 
					"                 left join SIZEDEFINITION_DESC SDESC\n" + 
					"                   on SDESC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" + 
					"                  and SDESC.LANGUAGE_ID = ?\n" + 
					"                 left join FINISHINGMETHOD_DESC FDESC\n" + 
					"                   on FDESC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" + 
					"                  and FDESC.LANGUAGE_ID = ?\n" + 
					"                 left join LAUNDRYBAG LB\n" + 
					"                   on LB.IDCODE = ?\n" + 
					"                 left join LAUNDRYBAGDELIVERY LBD\n" + 
					"                   on LBD.LAUNDRYBAG_ID = LB.LAUNDRYBAG_ID\n" + 
					"                  and LBD.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID\n" + 
					"                  and LBD.ENTRYDATE = ?\n" + 
					"                 left join LAUNDRYBAGDELIVERYCONTENTS LBDC\n" + 
					"                   on LBDC.LAUNDRYBAGDELIVERY_ID = LBD.LAUNDRYBAGDELIVERY_ID\n" + 
					"                  and LBDC.PRODUCT_ID = PLPD.PRODUCT_ID\n" + 
					"                  and LBDC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" + 
					"                  and LBDC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" + 
					"                 join STANDARDDELIVERYLINE SDL\n" + 
					"                   on SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
					"                 join PRODUCTLISTPERCUSTOMER PLPC\n" + 
					"                   on PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID\n" + 
					"                where PLPD.DISTRIBUTIONPOINT_ID = ?\n" + 
					"                group by P.PRODUCT_ID,\n" + 
					"                         SDL.DATEACTIVE,\n" + 
					"                         SDL.DATEINACTIVE,\n" + 
					"                         P.CODE,\n" + 
					"                         PDESC.DESCRIPTION,\n" + 
					"                         PDESC2.DESCRIPTION,\n" + 
					"                         SD.SIZEDEFINITION_ID,\n" + 
					"                         SD.CODE,\n" + 
					"                         SDESC.DESCRIPTION,\n" + 
					"                         FM.FINISHINGMETHOD_ID,\n" + 
					"                         FM.CODE,\n" + 
					"                         FDESC.DESCRIPTION,\n" + 
					"                         LBD.LAUNDRYBAGDELIVERY_ID,\n" + 
					"                         LBD.STATUS_ID,\n" + 
					"                         LBD.DISTRIBUTIONPOINT_ID,\n" + 
					"                         LBD.ENTRYDATE,\n" + 
					"                         LBDC.PRODUCT_ID,\n" + 
					"                         LBDC.SIZEDEFINITION_ID,\n" + 
					"                         LBDC.FINISHINGMETHOD_ID,\n" + 
					"                         LBDC.LAUNDRYBAGDELIVERYCONTENTS_ID,\n" + 
					"                         PLPD.PRODUCTLISTPERDISTRIBPOINT_ID,\n" + 
					"                         PLPC.SOILCOUNTMETHOD)\n" + 
					"             select *\n" + 
					"               from MAIN\n" + 
					"              where (TOTAL_REJECT_COUNT = 0 and SOILCOUNTMETHOD <> ? and exists\n" + 
					"                       (select 1\n" + 
					"                          from STANDARDDELIVERYLINE SDL2\n" + 
					"                         where SDL2.PRODUCTLISTPERDISTRIBPOINT_ID =\n" + 
					"                               MAIN.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
					"                           and SDL2.DATEACTIVE <= ?\n" + 
					"                           and SDL2.DATEINACTIVE > ?))\n" + 
					"                   or (TOTAL_REJECT_COUNT <> 0)\n";

			stmt = con.prepareStatement(sqlStatement);
			// Both status IDs come from the application cache using the session locale. They fill
			// the two placeholders in the CONFIRMED_COUNTS case.
			final long statusOpenID = appServerCache.getStatusID("RJ", "10", getSession().getLocale());
			final long statusReceivedID = appServerCache.getStatusID("RJ", "20", getSession().getLocale());
			int index = 1;
			stmt.setLong(index++, statusOpenID);
			stmt.setLong(index++, statusReceivedID);
			// The four language placeholders take, in order, the product description in the user
			// language, the product description in the plant language, the size description and
			// the finishing-method description; the last two use the user language.
			stmt.setLong(index++, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(index++, webLanguagesDTO.getWebUserPlantLanguageID());
			stmt.setLong(index++, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(index++, webLanguagesDTO.getWebUserLanguageID());
			stmt.setString(index++, idCode);
			stmt.setDate(index++, Date.valueOf(entryDate));
			stmt.setLong(index++, distributionPointID);
			// Binds 0 for the "SOILCOUNTMETHOD <> ?" test.
			stmt.setInt(index++, 0);
			// Today's date is bound twice, once for the DATEACTIVE bound and once for the
			// DATEINACTIVE bound.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				final LaundryBagDeliveryContents lbg = new LaundryBagDeliveryContents();
				// Reads columns 1 to 14 of MAIN. PRODUCTLISTPERDISTRIBPOINT_ID and SOILCOUNTMETHOD
				// are selected only for filtering and are not read.
				final Product product = new Product(rs.getLong(index++));
				final String plpcCustomCode = rs.getString(index++);
				final String productCode = rs.getString(index++);
				// The custom code wins over the product's own code whenever it is not empty.
				if (!ABSStringUtils.isEmpty(plpcCustomCode)) {
					product.setCode(plpcCustomCode);
				} else {
					product.setCode(productCode);
				}
				final String plpcCustomProductDesc = rs.getString(index++);
				final String productDescWebUserLang = rs.getString(index++);
				final String productDescWebUserPlantLang = rs.getString(index++);
				// The description falls back in three steps: custom description, then user
				// language, then plant language. For example, an empty custom description and a
				// missing user-language text leave the plant-language text.
				if (!ABSStringUtils.isEmpty(plpcCustomProductDesc)) {
					product.setDescription(plpcCustomProductDesc);
				} else if (!ABSStringUtils.isEmpty(productDescWebUserLang)) {
					product.setDescription(productDescWebUserLang);
				} else {
					product.setDescription(productDescWebUserPlantLang);
				}
				lbg.setProduct(product);
				final SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
				sizeDefinition.setCode(rs.getString(index++));
				sizeDefinition.setDescription(rs.getString(index++));
				lbg.setSizeDefinition(sizeDefinition);
				final FinishingMethod finishingMethod = new FinishingMethod(rs.getLong(index++));
				finishingMethod.setCode(rs.getString(index++));
				finishingMethod.setDescription(rs.getString(index++));
				lbg.setFinishingMethod(finishingMethod);
				// TOTAL_REJECT_COUNT goes into totalCounts and CONFIRMED_COUNTS into
				// confirmedCounts.
				lbg.setTotalCounts(rs.getInt(index++));
				lbg.setConfirmedCounts(rs.getInt(index));
				laundryBagProducts.add(lbg);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return laundryBagProducts;
	}
	
	public LaundryBagDelivery getLaundryBagDelivery(final String idCode, final LocalDate entryDate) throws ServerArchipelException {
		// Passing 0 as the distribution point leaves that filter out of the query.
		return getLaundryBagDelivery(idCode, 0, entryDate);
	}
	
	public LaundryBagDelivery getLaundryBagDelivery(final String idCode) throws ServerArchipelException {
		// Passing 0 and null leaves out both the distribution-point and the date filter, so the
		// newest delivery of the bag on any date is returned.
		return getLaundryBagDelivery(idCode, 0, null);
	}
	
	//  used to check if laundryBagDelivery is already existing for the specified entryDate
	public LaundryBagDelivery getLaundryBagDelivery(final String idCode, final long distributionPointID, final LocalDate entryDate) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		LaundryBagDelivery laundryBagDelivery = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select LBG.LAUNDRYBAGDELIVERY_ID\r\n"
					+ "  from LAUNDRYBAGDELIVERY LBG, LAUNDRYBAG LB\r\n"
					+ " where LBG.LAUNDRYBAG_ID = LB.LAUNDRYBAG_ID\r\n"
					+ "   and LB.IDCODE = ?\r\n"
					+ (distributionPointID != 0 ? "   and LBG.DISTRIBUTIONPOINT_ID = ?\r\n" : "")
					+ (entryDate != null ? "   and LBG.ENTRYDATE = ?" : "")
	        		+ " order by LBG.TIMESTAMP desc";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, idCode);
			if (distributionPointID != 0 ) {
				stmt.setLong(idx++, distributionPointID);
			}
			if (entryDate != null ) {
				stmt.setDate(idx++, Date.valueOf(entryDate));
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				laundryBagDelivery = new LaundryBagDelivery(rs.getLong(1));
				// Only the ID is read here. The inherited load then fills the rest of the object
				// from its ID.
				this.load(laundryBagDelivery);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return laundryBagDelivery;
	}
	
	//  used to check if laundryBagDelivery has still the status open 
	public boolean isStatusOpen(final long laundryBagID, final long distributionPointID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select S.CODE\r\n" + 
					"  from LAUNDRYBAGDELIVERY LBD\r\n" + 
					"  join STATUS S\r\n" + 
					"    on S.STATUS_ID = LBD.STATUS_ID\r\n" + 
					" where LBD.LAUNDRYBAG_ID = ?\r\n" + 
					"   and LBD.DISTRIBUTIONPOINT_ID = ?\r\n" + 
					" order by LBD.ENTRYDATE desc, LBD.TIMESTAMP desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, laundryBagID);
			stmt.setLong(2, distributionPointID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return ("10").equals(rs.getString(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

	/**
	 * Returns one row per delivery for the customer whose entry date lies between entryDate and
	 * today, both included. Only bags whose type has LAUNDRYBAGCATEGORY_ID 0 are included, and the
	 * rows are ordered by entry date and then by bag code. A statusID of 0 or less means all
	 * statuses.
	 */
	public List<LaundryBagDelivery> getLaundryBagDeliveries(LocalDate entryDate, long customerID, final long statusID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<LaundryBagDelivery> laundryBagDeliveries = new ArrayList<>();
		String sqlStatement = null;

		try {
			sqlStatement = "select LBD.LAUNDRYBAGDELIVERY_ID,\r\n" + 
					"       LBD.ENTRYDATE,\r\n" + 
					"       LBD.EXPECTEDPICKUPDATE,\r\n" + 
					"       LBD.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       DP.DESCRIPTION,\r\n" + 
					"       DP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
					"       D.DEPARTMENT_ID,\r\n" + 
					"       D.DEPARTMENTNUMBER,\r\n" + 
					"       D.DESCRIPTION,\r\n" + 
					"       LB.LAUNDRYBAG_ID,\r\n" + 
					"       LB.IDCODE,\r\n" + 
					"       LB.MAXWEIGHT,\r\n" + 
					"       LBT.LAUNDRYBAGTYPE_ID,\r\n" + 
					"       LBTD.DESCRIPTION,\r\n" + 
					"       S.STATUS_ID,\r\n" + 
					"       S.CODE,\r\n" + 
					"       SD.DESCRIPTION,\r\n" + 
					"       LBD.PROCESSINGTIMESTAMP,\r\n" + 
					"       (select sum(LBDCW.REJECTCOUNT)\r\n" + 
					"                 from LAUNDRYBAGDELCONTWEBCOUNT LBDCW\r\n" + 
					"                 join LAUNDRYBAGDELIVERYCONTENTS LBDC\r\n" + 
					"                   on LBDC.LAUNDRYBAGDELIVERYCONTENTS_ID =\r\n" + 
					"                      LBDCW.LAUNDRYBAGDELIVERYCONTENTS_ID\r\n" + 
					"                  and LBDC.LAUNDRYBAGDELIVERY_ID = LBD.LAUNDRYBAGDELIVERY_ID),\r\n" + 
					"       sum(case\r\n" + 
					"             when LBD.STATUS_ID = ? or LBD.STATUS_ID = ? then 0\r\n" + 
					"             else\r\n" + 
					"              (select sum(LBDCC.REJECTCOUNT)\r\n" + 
					"                 from LAUNDRYBAGDELCONTCONFIRMCOUNT LBDCC\r\n" + 
					"                 join LAUNDRYBAGDELIVERYCONTENTS LBDC\r\n" + 
					"                   on LBDC.LAUNDRYBAGDELIVERYCONTENTS_ID =\r\n" + 
					"                      LBDCC.LAUNDRYBAGDELIVERYCONTENTS_ID\r\n" + 
					"                  and LBDC.LAUNDRYBAGDELIVERY_ID = LBD.LAUNDRYBAGDELIVERY_ID)\r\n" + 
					"           end)\r\n" + 
					"  from LAUNDRYBAGDELIVERY LBD\r\n" + 
					"  join DISTRIBUTIONPOINT DP\r\n" + 
					"    on LBD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
					"  join DEPARTMENT D\r\n" + 
					"    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + 
					"  join LAUNDRYBAG LB\r\n" + 
					"    on LB.LAUNDRYBAG_ID = LBD.LAUNDRYBAG_ID\r\n" + 
					"  join LAUNDRYBAGTYPE LBT\r\n" + 
					"    on LB.LAUNDRYBAGTYPE_ID = LBT.LAUNDRYBAGTYPE_ID and LBT.LAUNDRYBAGCATEGORY_ID = 0\r\n" +
					"  left outer join LAUNDRYBAGTYPE_DESC LBTD\r\n" +
					"\t  on (LBTD.LAUNDRYBAGTYPE_ID = LBT.LAUNDRYBAGTYPE_ID and LBTD.LANGUAGE_ID = ?)\r\n" +
					"  join STATUS S\r\n" + 
					"    on LBD.STATUS_ID = S.STATUS_ID\r\n" +
					"  left outer join STATUS_DESC SD\r\n" + 
					"    on (SD.STATUS_ID = S.STATUS_ID and SD.LANGUAGE_ID = ?)\r\n" +
					" where LBD.ENTRYDATE >= ?\r\n" + 
					"\t and LBD.ENTRYDATE <= ?\r\n" + 
					"\t and D.CUSTOMER_ID = ?\r\n" + 
					(statusID > 0 ? "   and S.STATUS_ID = ?\r\n" : "") + 
					" group by LBD.LAUNDRYBAGDELIVERY_ID,\r\n" + 
					"          LBD.ENTRYDATE,\r\n" + 
					"          LBD.EXPECTEDPICKUPDATE,\r\n" + 
					"          LBD.DISTRIBUTIONPOINT_ID,\r\n" + 
					"          DP.DESCRIPTION,\r\n" + 
					"          DP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
					"          D.DEPARTMENT_ID,\r\n" + 
					"          D.DEPARTMENTNUMBER,\r\n" + 
					"          D.DESCRIPTION,\r\n" + 
					"          LB.LAUNDRYBAG_ID,\r\n" + 
					"          LB.IDCODE,\r\n" + 
					"          LB.MAXWEIGHT,\r\n" +
					"      \t\tLBT.LAUNDRYBAGTYPE_ID,\r\n" +
					"\t\t\t\t  LBTD.DESCRIPTION,\r\n" + 
					"          S.STATUS_ID,\r\n" + 
					"          S.CODE,\r\n" + 
					"          SD.DESCRIPTION,\r\n" + 
					"          LBD.PROCESSINGTIMESTAMP \r\n" + 
					" order by LBD.ENTRYDATE, LB.IDCODE";
			stmt = con.prepareStatement(sqlStatement);
			// Bind order: the two status IDs, then the session language for the bag-type and
			// status descriptions, then the date range, the customer and, optionally, the status.
			final long statusOpenID = appServerCache.getStatusID("RJ", "10", getSession().getLocale());
			final long statusReceivedID = appServerCache.getStatusID("RJ", "20", getSession().getLocale());
			int index = 1;
			stmt.setLong(index++, statusOpenID);
			stmt.setLong(index++, statusReceivedID);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setDate(index++, Date.valueOf(entryDate));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			// index is not incremented here, so the optional status goes through ++index. With a
			// status filter, the customer is at 7 and the status at 8.
			stmt.setLong(index, customerID);
			if (statusID > 0) {
				stmt.setLong(++index, statusID);
			}
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				index = 1;
				LaundryBagDelivery laundryBagDelivery = new LaundryBagDelivery(rs.getLong(index++));
				laundryBagDelivery.setEntryDate(rs.getDate(index++));
				laundryBagDelivery.setExpectedPickUpDate(rs.getDate(index++));
				laundryBagDelivery.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				laundryBagDelivery.getDistributionPoint().setDescription(rs.getString(index++));
				laundryBagDelivery.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
				laundryBagDelivery.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				laundryBagDelivery.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
				laundryBagDelivery.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
				laundryBagDelivery.setLaundryBag(new LaundryBag(rs.getLong(index++)));
				laundryBagDelivery.getLaundryBag().setIdCode(rs.getString(index++));
				laundryBagDelivery.getLaundryBag().setMaxWeight(rs.getDouble(index++));
				laundryBagDelivery.getLaundryBag().setLaundryBagType(new LaundryBagType(rs.getLong(index++)));
				laundryBagDelivery.getLaundryBag().getLaundryBagType().setDescription(rs.getString(index++));
				laundryBagDelivery.setStatus(new Status(rs.getLong(index++)));
				laundryBagDelivery.getStatus().setCode(rs.getString(index++));
				laundryBagDelivery.getStatus().setDescription(rs.getString(index++));
				laundryBagDelivery.setProcessingTimestamp(rs.getTimestamp(index++));
				// Columns 19 and 20 are sums that can be NULL. getInt returns 0 for NULL, so a
				// delivery with no counts reads as 0.
				laundryBagDelivery.setTotalRejectCount(rs.getInt(index++));
				laundryBagDelivery.setConfirmedCounts(rs.getInt(index));
				
				laundryBagDeliveries.add(laundryBagDelivery);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return laundryBagDeliveries;
	}
	
	//  gets the number of all laundry bag deliveries for the laundryBagID
	public int getAllLaundryBagDeliveries(final long laundryBagID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select count(*) from LAUNDRYBAGDELIVERY LBD where LBD.LAUNDRYBAG_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, laundryBagID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	//  used to check the status of the last laundry bag delivery (record with the last timestamp) for laundryBagID
	public boolean wasLastLaundryBagDeliveryProcessed(final long laundryBagID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select LBD.STATUS_ID\r\n" + 
					"  from LAUNDRYBAGDELIVERY LBD\r\n" + 
					" where LBD.LAUNDRYBAG_ID = ?\r\n" + 
					" order by LBD.TIMESTAMP desc\r\n" + 
					" fetch first 1 row only"; 
			final long statusProcessedID = appServerCache.getStatusID("RJ", "40", getSession().getLocale());
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, laundryBagID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1) == statusProcessedID;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Sets the delivery to the status cached under "RJ" and "20", and records the receive time,
	 * the receiving user and the session workstation. The same current time and the same user ID
	 * fill both the receive fields and the audit fields. The affected-row count is not checked, so
	 * an unknown ID changes nothing and raises no error.
	 */
	public void updateLaundryBagDeliveryStatus(long laundryBagDeliveryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			final String sqlStatement = "update LAUNDRYBAGDELIVERY LBD\n" + 
					" set LBD.STATUS_ID          = ?,\n" + 
					"    LBD.RECEIVETIMESTAMP     = ?,\n" + 
					"    LBD.RECEIVESYSTEMUSER_ID = ?,\n" + 
					"    LBD.WORKSTATION_ID       = ?,\n" + 
					"    LBD.SYSTEMUSER_ID        = ?,\n" + 
					"    LBD.TIMESTAMP            = ?\n" + 
					" where LBD.LAUNDRYBAGDELIVERY_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The status lookup here uses the JVM default locale, while the query methods above
			// use the session locale.
			final long statusBagPickedUp = appServerCache.getStatusID("RJ", "20", Locale.getDefault());
			final Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			final Long currentSystemUserID = getSysUserID();
			stmt.setLong(index++, statusBagPickedUp);
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index++, currentSystemUserID);
			stmt.setLong(index++, getSession().getWorkstationID());
			stmt.setLong(index++, currentSystemUserID);
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index, laundryBagDeliveryID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}
	
	/**
	 * Sets the delivery to the status cached under "RJ" and "30", stores the given weight, and
	 * stamps the confirm time and user. As with the status update above, one timestamp and one
	 * user ID fill both the confirm fields and the audit fields.
	 */
	public void updateLaundryBagDeliveryStatusAndReceivedWeight(long laundryBagDeliveryID, double receivedWeight) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			final String sqlStatement = "update LAUNDRYBAGDELIVERY LBD\n" + 
					"   set LBD.STATUS_ID            = ?,\n" + 
					"       LBD.RECEIVEWEIGHT        = ?,\n" + 
					"       LBD.CONFIRMTIMESTAMP     = ?,\n" + 
					"       LBD.CONFIRMSYSTEMUSER_ID = ?,\n" + 
					"       LBD.SYSTEMUSER_ID        = ?,\n" + 
					"       LBD.TIMESTAMP            = ?\n" + 
					" where LBD.LAUNDRYBAGDELIVERY_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			final long statusBagConfirmed = appServerCache.getStatusID("RJ", "30", Locale.getDefault());
			final Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			final Long currentSystemUserID = getSysUserID();
			stmt.setLong(index++, statusBagConfirmed);
			stmt.setDouble(index++, receivedWeight);
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index++, currentSystemUserID);
			stmt.setLong(index++, currentSystemUserID);
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index, laundryBagDeliveryID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}
}
