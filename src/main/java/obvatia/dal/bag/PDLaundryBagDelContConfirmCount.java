package obvatia.dal.bag;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.bag.LaundryBag;
import obvatia.bl.bag.LaundryBagDelContConfirmCount;
import obvatia.bl.bag.LaundryBagDelivery;
import obvatia.bl.bag.LaundryBagDeliveryContents;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.RejectReason;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.receiverejectbags.LaundryBagDeliveryContentDTO;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence for LAUNDRYBAGDELCONTCONFIRMCOUNT rows, each a reject count recorded per delivery
 * contents line and reject reason.
 */
@Repository

public class PDLaundryBagDelContConfirmCount extends PersistenceDelegate<LaundryBagDelContConfirmCount> {

	@Autowired
	public PDLaundryBagDelContConfirmCount() {

		// The statement texts are built once per instance. Their column order must match the bind
		// order used in loadInfo and createOrStore.
		TABLE_FIELDS = getTableFieldsInfo();
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList<LaundryBagDelContConfirmCount> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<LaundryBagDelContConfirmCount> al = null;
		try {
			String sqlStatement = "select LBDCC.LAUNDRYBAGDELCONTCONFCOUNT_ID,\r\n" + 
					"       LBDCC.LAUNDRYBAGDELIVERYCONTENTS_ID,\r\n" + 
					"       LBDCC.REJECTREASON_ID,\r\n" + 
					"       LBDCC.REJECTCOUNT,\r\n" + 
					"       LBDCC.PACKINGNOTELINE_ID,\r\n" + 
					"       LBDCC.SYSTEMUSER_ID,\r\n" + 
					"       LBDCC.TIMESTAMP\r\n" + 
					"  from LAUNDRYBAGDELCONTCONFIRMCOUNT LBDCC\r\n" + 
					" where 0 = 0\r\n";
			// "0 = 0" lets optional criteria be appended with a plain AND. Their bind variables
			// start at position 1 because the base query has none.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(1, stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<LaundryBagDelContConfirmCount>();
			while (rs.next()) {
				int index = 1;
				LaundryBagDelContConfirmCount laundryBagDelContConfirmCount = new LaundryBagDelContConfirmCount();
				laundryBagDelContConfirmCount.setID(rs.getLong(index++));
				laundryBagDelContConfirmCount
						.setLaundryBagDeliveryContents(new LaundryBagDeliveryContents(rs.getLong(index++)));
				laundryBagDelContConfirmCount.setRejectReason(new RejectReason(rs.getLong(index++)));
				laundryBagDelContConfirmCount.setRejectCount(rs.getInt(index++));
				long packingNoteLineID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
				// packing note line apart. A null reference is stored rather than a line with ID
				// 0.
				if (rs.wasNull())
					laundryBagDelContConfirmCount.setPackingNoteLine(null);
				else
					laundryBagDelContConfirmCount.setPackingNoteLine(new PackingNoteLine(packingNoteLineID));
				laundryBagDelContConfirmCount.setSystemUserID(rs.getLong(index++));
				// TIMESTAMP is the last selected column, so index is not advanced.
				laundryBagDelContConfirmCount.setTimestamp(rs.getTimestamp(index));
				al.add(laundryBagDelContConfirmCount);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LaundryBagDelContConfirmCount laundryBagDelContConfirmCount)
			throws Exception {
		ResultSet rs = null;
		try {
			int index = 1;
			stmt.setLong(1, laundryBagDelContConfirmCount.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 is the ID that was just bound as the key, so reading starts at column
				// 2.
				index = 2;
				laundryBagDelContConfirmCount
						.setLaundryBagDeliveryContents(new LaundryBagDeliveryContents(rs.getLong(index++)));
				laundryBagDelContConfirmCount.setRejectReason(new RejectReason(rs.getLong(index++)));
				laundryBagDelContConfirmCount.setRejectCount(rs.getInt(index++));
				long packingNoteLineID = rs.getLong(index++);
				if (rs.wasNull())
					laundryBagDelContConfirmCount.setPackingNoteLine(null);
				else
					laundryBagDelContConfirmCount.setPackingNoteLine(new PackingNoteLine(packingNoteLineID));
				laundryBagDelContConfirmCount.setSystemUserID(rs.getLong(index++));
				laundryBagDelContConfirmCount.setTimestamp(rs.getTimestamp(index));
			} else {
				// A missing row is reported as an SQLException carrying vendor code 1403, the same
				// code store raises when an update touches no row.
				throw new SQLException("", "", 1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(LaundryBagDelContConfirmCount laundryBagDelContConfirmCount) throws ServerArchipelException {
		// The packing note line may be null when PACKINGNOTELINE_ID was NULL.
		genericLoadInfo(laundryBagDelContConfirmCount.getLaundryBagDeliveryContents());
		genericLoadInfo(laundryBagDelContConfirmCount.getRejectReason());
		genericLoadInfo(laundryBagDelContConfirmCount.getPackingNoteLine());
	}

	@Override
	public long create(PreparedStatement stmt, LaundryBagDelContConfirmCount laundryBagDelContConfirmCount, long sysUserID)
			throws Exception {
		return createOrStore(stmt, laundryBagDelContConfirmCount, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LaundryBagDelContConfirmCount laundryBagDelContConfirmCount, long sysUserID)
			throws Exception {
		createOrStore(stmt, laundryBagDelContConfirmCount, sysUserID, false);
	}

	public long createOrStore(PreparedStatement stmt, LaundryBagDelContConfirmCount laundryBagDelContConfirmCount,
			long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		// On create the new ID goes into placeholder 1 of the insert and the other fields shift
		// one place right. On store the ID is bound last instead, matching the update's where
		// clause.
		if (createOperation) {
			try {
				// Any failure to obtain the next ID is wrapped in an SQLException with a localized
				// message, so nothing is executed and the object's ID stays unchanged.
				id = getTableNextID(Transaction.getConnection(), "LAUNDRYBAGDELCONTCONFIRMCOUNT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			laundryBagDelContConfirmCount.setID(id);
			stmt.setLong(1, laundryBagDelContConfirmCount.getID());
			index += 1;
		}
		stmt.setLong(index++, laundryBagDelContConfirmCount.getLaundryBagDeliveryContents().getID());
		stmt.setLong(index++, laundryBagDelContConfirmCount.getRejectReason().getID());
		stmt.setLong(index++, laundryBagDelContConfirmCount.getRejectCount());
		if (laundryBagDelContConfirmCount.getPackingNoteLine() != null)
			stmt.setLong(index++, laundryBagDelContConfirmCount.getPackingNoteLine().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		// SYSTEMUSER_ID and TIMESTAMP always come from the caller's sysUserID and the current
		// time, never from the values held on the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation)
			stmt.setLong(index, laundryBagDelContConfirmCount.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row is an error, while an insert's row count is not checked.
		// Store discards the returned value, which is 0 for updates.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return id;
	}

	private static String getTableFieldsInfo() {
		return "LAUNDRYBAGDELCONTCONFCOUNT_ID, LAUNDRYBAGDELIVERYCONTENTS_ID, REJECTREASON_ID, REJECTCOUNT, PACKINGNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP";
	}

	private static String getSQLInsert() {
		return "insert into LAUNDRYBAGDELCONTCONFIRMCOUNT (" + getTableFieldsInfo() + ") "
				+ "\t\tvalues ( " + getParams(7) + " )";
	}

	private static String getSQLUpdate() {
		return "update LAUNDRYBAGDELCONTCONFIRMCOUNT\r\n" + 
				"   set LAUNDRYBAGDELIVERYCONTENTS_ID = ?,\r\n" + 
				"       REJECTREASON_ID               = ?,\r\n" + 
				"       REJECTCOUNT                   = ?,\r\n" + 
				"       PACKINGNOTELINE_ID            = ?,\r\n" + 
				"       SYSTEMUSER_ID                 = ?,\r\n" + 
				"       TIMESTAMP                     = ?\r\n" + 
				" where LAUNDRYBAGDELCONTCONFCOUNT_ID = ?\r\n" + 
				"";
	}

	private static String getSQLDelete() {
		return "delete from LAUNDRYBAGDELCONTCONFIRMCOUNT where LAUNDRYBAGDELCONTCONFCOUNT_ID = ?" + " ";
	}

	private static String getSQLSelectOneRecord() {
		return "select LBDCC.LAUNDRYBAGDELCONTCONFCOUNT_ID,\r\n" + 
				"       LBDCC.LAUNDRYBAGDELIVERYCONTENTS_ID,\r\n" + 
				"       LBDCC.REJECTREASON_ID,\r\n" + 
				"       LBDCC.REJECTCOUNT,\r\n" + 
				"       LBDCC.PACKINGNOTELINE_ID,\r\n" + 
				"       LBDCC.SYSTEMUSER_ID,\r\n" + 
				"       LBDCC.TIMESTAMP\r\n" + 
				"  from LAUNDRYBAGDELCONTCONFIRMCOUNT LBDCC\r\n" + 
				" where LBDCC.LAUNDRYBAGDELCONTCONFCOUNT_ID = ?\r\n" + 
				"";
	}

	private static String getLockAndGetUpdateInfo() {
		// Locks the row with "for update" and returns the user and timestamp of the last change.
		return "select SYSTEMUSER_ID, TIMESTAMP from LAUNDRYBAGDELCONTCONFIRMCOUNT where LAUNDRYBAGDELCONTCONFCOUNT_ID = ? for update "
				+ "";
	}

	public List<LaundryBagDelContConfirmCount> getLaundryBadDelCountForProcesing(long plantID,
			boolean actionNoDelivery) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<LaundryBagDelContConfirmCount> laundryBagDelCountList = new ArrayList<>();
		// PLANTDEPT falls back in order: the standard delivery's plant department, then the
		// packing department definition for the product group and plant, then the plant's
		// department flagged as default. The inner joins (contact person and packing definition
		// excepted) drop any row with no matching customer activity, product list entry or active
		// standard delivery line.
		String sqlStatement = "select LBDCC.LAUNDRYBAGDELCONTCONFCOUNT_ID,\r\n" + 
				"       LBDCC.REJECTREASON_ID,\r\n" + 
				"       RR.ACTION,\r\n" + 
				"       LBDCC.REJECTCOUNT,\r\n" + 
				"       LBDC.LAUNDRYBAGDELIVERYCONTENTS_ID,\r\n" + 
				"       LBDC.PRODUCT_ID,\r\n" + 
				"       P.UNIQUEPOOLITEM,\r\n" + 
				"       P.TYPEOFMERCHANDISE,\r\n" + 
				"       LBDC.SIZEDEFINITION_ID,\r\n" + 
				"       LBDC.FINISHINGMETHOD_ID,\r\n" + 
				"       LBD.LAUNDRYBAGDELIVERY_ID,\r\n" + 
				"       LBD.ENTRYDATE,\r\n" + 
				"       LBD.CONFIRMTIMESTAMP,\r\n" + 
				"       LBD.CONFIRMSYSTEMUSER_ID,\r\n" + 
				"       LBD.RECEIVEWEIGHT,\r\n" + 
				"       LBD.DISTRIBUTIONPOINT_ID,\r\n" + 
				"       DP.DELIVERYPOINT_ID,\r\n" + 
				"       DP.REMARKONPACKINGNOTE,\r\n" + 
				"       D.DEPARTMENT_ID,\r\n" + 
				"       C.CUSTOMER_ID,\r\n" + 
				"       C.LANGUAGE_ID,\r\n" + 
				"       D.CONTACTPERSON_ID,\r\n" + 
				"       CP.EMAIL,\r\n" + 
				"       LBD.WORKSTATION_ID,\r\n" + 
				"       WS.PLANTDEPARTMENT_ID,\r\n" + 
				"       LB.LAUNDRYBAG_ID,\r\n" + 
				"       LB.IDCODE,\r\n" + 
				"       LB.BUSINESSUNIT_ID,\r\n" + 
				"       BU.CODE,\r\n" + 
				"       BU.PLANT_ID,\r\n" + 
				"       CA.INVOICEBUSINESSUNIT_ID,\r\n" + 
				"       CA.INTERNALPROCESSINGBU_ID,\r\n" + 
				"       case\r\n" + 
				"         when SD.PLANTDEPARTMENT_ID is not null then\r\n" + 
				"          SD.PLANTDEPARTMENT_ID\r\n" + 
				"         when PDD.PLANTDEPARTMENT_ID is not null then\r\n" + 
				"          PDD.PLANTDEPARTMENT_ID\r\n" + 
				"         else\r\n" + 
				"          (select PD.PLANTDEPARTMENT_ID\r\n" + 
				"             from PLANTDEPARTMENT PD\r\n" + 
				"            where PD.PLANT_ID = BU.PLANT_ID\r\n" + 
				"              and PD.DEFAULTPLANTDEPARTMENT = ?)\r\n" + 
				"       end as PLANTDEPT " + 
				" from LAUNDRYBAG LB\r\n" + 
				" join BUSINESSUNIT BU\r\n" + 
				"   on LB.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
				" join LAUNDRYBAGDELIVERY LBD\r\n" + 
				"   on LB.LAUNDRYBAG_ID = LBD.LAUNDRYBAG_ID\r\n" + 
				" join LAUNDRYBAGDELIVERYCONTENTS LBDC\r\n" + 
				"   on LBDC.LAUNDRYBAGDELIVERY_ID = LBD.LAUNDRYBAGDELIVERY_ID\r\n" + 
				" join LAUNDRYBAGDELCONTCONFIRMCOUNT LBDCC\r\n" + 
				"   on LBDCC.LAUNDRYBAGDELIVERYCONTENTS_ID =\r\n" + 
				"      LBDC.LAUNDRYBAGDELIVERYCONTENTS_ID\r\n" + 
				" join REJECTREASON RR\r\n" + 
				"   on LBDCC.REJECTREASON_ID = RR.REJECTREASON_ID\r\n" + 
				" join DISTRIBUTIONPOINT DP\r\n" + 
				"   on DP.DISTRIBUTIONPOINT_ID = LBD.DISTRIBUTIONPOINT_ID\r\n" + 
				" join DEPARTMENT D\r\n" + 
				"   on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + 
				" join CUSTOMER C\r\n" + 
				"   on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + 
				" left outer join CONTACTPERSON CP\r\n" + 
				"   on D.CONTACTPERSON_ID = CP.CONTACTPERSON_ID\r\n" + 
				" join PRODUCT P\r\n" + 
				"   on P.PRODUCT_ID = LBDC.PRODUCT_ID\r\n" + 
				" join PRODUCTGROUP PG\r\n" + 
				"   on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" + 
				" join CUSTOMERACTIVITIES CA\r\n" + 
				"   on (CA.ACTIVITY_ID = PG.ACTIVITY_ID and CA.CUSTOMER_ID = D.CUSTOMER_ID)\r\n" + 
				" join WORKSTATION WS\r\n" + 
				"   on WS.WORKSTATION_ID = LBD.WORKSTATION_ID\r\n" + 
				" join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" + 
				"   on (PLPD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and\r\n" + 
				"      PLPD.PRODUCT_ID = LBDC.PRODUCT_ID and\r\n" + 
				"      PLPD.SIZEDEFINITION_ID = LBDC.SIZEDEFINITION_ID and\r\n" + 
				"      PLPD.FINISHINGMETHOD_ID = LBDC.FINISHINGMETHOD_ID)\r\n" + 
				" join STANDARDDELIVERYLINE SDL\r\n" + 
				"   on (SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" + 
				"      PLPD.PRODUCTLISTPERDISTRIBPOINT_ID and SDL.DATEACTIVE <= ? and\r\n" + 
				"      SDL.DATEINACTIVE > ?)\r\n" + 
				" join STANDARDDELIVERY SD\r\n" + 
				"   on SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID\r\n" + 
				" join LAUNDRYBAGTYPE LBT\r\n" + 
				"   on LB.LAUNDRYBAGTYPE_ID = LBT.LAUNDRYBAGTYPE_ID and LBT.LAUNDRYBAGCATEGORY_ID = 0\r\n" + 
				" left outer join PACKINGDEPARTMENTDEFINITION PDD\r\n" + 
				"   on (PDD.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and\r\n" + 
				"      PDD.PLANT_ID = BU.PLANT_ID)\r\n" + 
				"where BU.PLANT_ID = ?\r\n" + 
				"   and LBD.STATUS_ID = ?\r\n" + 
				"   and LBD.CONFIRMTIMESTAMP < ?\r\n" + 
				"   and RR.ACTION " + (actionNoDelivery ? "=" : "!=") + "?\r\n" +
				"order by LB.BUSINESSUNIT_ID,\r\n" + 
				"         CA.INVOICEBUSINESSUNIT_ID,\r\n" + 
				"         LBD.ENTRYDATE,\r\n" + 
				"         LBD.DISTRIBUTIONPOINT_ID,\r\n" + 
				"         RR.ACTION";
		try {
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Bind values follow placeholder order in the SQL text, not the order of the where
			// clause. The first "?" is the DEFAULTPLANTDEPARTMENT flag inside the select's case
			// expression, so it is bound before the date window, plant and status.
			stmt.setString(index++, "Y");
			// This date and the next one bound the standard delivery line's active window:
			// DATEACTIVE <= today < DATEINACTIVE. A line that becomes inactive today is already
			// excluded.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, appServerCache.getStatusID("RJ", "30", getSession().getLocale()));
			// Only deliveries confirmed more than ten minutes ago are returned. For example, at
			// 14:30 the cutoff is 14:20, so a delivery confirmed at 14:25 waits for a later run.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now().minusMinutes(10)));
			// The value 0 is compared with RR.ACTION using "=" when actionNoDelivery is true and
			// "!=" otherwise. The two calls therefore return disjoint sets of rows.
			stmt.setInt(index, 0);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				LaundryBagDelContConfirmCount lbdcc = new LaundryBagDelContConfirmCount(rs.getLong(index++));
				lbdcc.setRejectReason(new RejectReason(rs.getLong(index++)));
				lbdcc.getRejectReason().setAction(rs.getInt(index++));
				lbdcc.setRejectCount(rs.getInt(index++));
				lbdcc.setLaundryBagDeliveryContents(new LaundryBagDeliveryContents(rs.getLong(index++)));
				lbdcc.getLaundryBagDeliveryContents().setProduct(new Product(rs.getLong(index++)));
				// Only the exact string "Y" maps to true; any other value, including NULL, gives
				// false.
				lbdcc.getLaundryBagDeliveryContents().getProduct().setUniquePoolItem("Y".equals(rs.getString(index++)));
				lbdcc.getLaundryBagDeliveryContents().getProduct().setTypeOfMerchandise(rs.getInt(index++));				
				lbdcc.getLaundryBagDeliveryContents().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				lbdcc.getLaundryBagDeliveryContents().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				lbdcc.getLaundryBagDeliveryContents().setLaundryBagDelivery(new LaundryBagDelivery(rs.getLong(index++)));
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().setEntryDate(rs.getDate(index++));
				lbdcc.getLaundryBagDeliveryContents()
						.getLaundryBagDelivery().setConfirmTimestamp(rs.getTimestamp(index++));
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery()
						.setConfirmSystemUser(new SysUserProfile(rs.getLong(index++)));
				// A null RECEIVEWEIGHT leaves the delivery's receive weight untouched instead of
				// setting 0.
				double receiveWeight = rs.getDouble(index++);
				if (!rs.wasNull())
					lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().setReceiveWeight(receiveWeight);
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery()
						.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().getDistributionPoint()
						.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().getDistributionPoint()
						.setRemarkOnPackingNote(rs.getString(index++));
				Department dep = new Department(rs.getLong(index++));
				dep.setCustomer(new Customer(rs.getLong(index++)));
				dep.getCustomer().setLanguage(new Language(rs.getLong(index++)));
				long contactPersionID = rs.getLong(index++);
				// CONTACTPERSON is left outer joined, so a null ID means the EMAIL column is also
				// null. In that case the else branch still advances index past EMAIL so that every
				// later column is read from its right position.
				if (!rs.wasNull()) {
					dep.setContactPerson(new ContactPerson(contactPersionID));
					dep.getContactPerson().setEMail(rs.getString(index++));
				} else
					index++;
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().setDepartment(dep);
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().getDistributionPoint()
						.setDepartment(dep);
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery()
						.setWorkstation(new Workstation(rs.getLong(index++)));
				// The workstation's plant department may be null. Without the wasNull check,
				// getLong would give 0 and a department with ID 0 would be attached.
				long plantDepartmentID = rs.getLong(index++);
				if (!rs.wasNull()) {
					lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().getWorkstation()
							.setPlantDepartment(new PlantDepartment(plantDepartmentID));
				}
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery()
						.setLaundryBag(new LaundryBag(rs.getLong(index++)));
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag()
						.setIdCode(rs.getString(index++));
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag()
						.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag().getBusinessUnit()
						.setCode(rs.getString(index++));
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag().getBusinessUnit()
						.setPlant(new Plant(rs.getLong(index++)));
				lbdcc.getLaundryBagDeliveryContents().getLaundryBagDelivery().getLaundryBag()
						.setCustomerActivityInvoiceBU(new BusinessUnit(rs.getLong(index++)));
				long internalProcessingBuID = rs.getLong(index++);
				if (!rs.wasNull())
					lbdcc.getLaundryBagDeliveryContents()
							.getLaundryBagDelivery().getLaundryBag().setCustomerActivityInternalProcessingBU(
									new BusinessUnit(internalProcessingBuID));
				// This is the last column, so index is used without incrementing. A null
				// PLANTDEPT, possible when no default plant department exists, leaves the plant
				// department unset.
				long plantDepartmentOfPNID = rs.getLong(index);
				if (!rs.wasNull())
					lbdcc.setPlantDepartment(new PlantDepartment(plantDepartmentOfPNID));
				laundryBagDelCountList.add(lbdcc);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return laundryBagDelCountList;
	}

	/**
	 * Returns reject count keyed by reject reason ID for one delivery contents row. It is empty
	 * when no counts exist, and if two rows shared a reason the one read last would win.
	 */
	public Map<Long, Integer> getConfirmCounts(long lbdcID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Integer> confirmCounts = new HashMap<>();
		try {
			String sqlStatement = "select C.REJECTREASON_ID, C.REJECTCOUNT\n" + "\t\tfrom LAUNDRYBAGDELCONTCONFIRMCOUNT C\n"
					+ " where C.LAUNDRYBAGDELIVERYCONTENTS_ID = ?\n" + "";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, lbdcID);
			rs = stmt.executeQuery();
			while (rs.next())
				confirmCounts.put(rs.getLong(1), rs.getInt(2));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return confirmCounts;
	}

	public void createOrUpdateLaundryBagDelContConfirmCount(LaundryBagDeliveryContentDTO laundryBagDeliveryContent)
			throws ServerArchipelException {
		// A null DTO is ignored silently and no statement is executed.
		if (laundryBagDeliveryContent == null)
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		try {
			// The merge key is the pair of delivery contents ID and reject reason ID, so each pair
			// keeps at most one row. Resubmitting a pair overwrites its count instead of adding a
			// second row.
			String sqlStatement = "merge into LAUNDRYBAGDELCONTCONFIRMCOUNT LBCC\n" + "using (select ? as BAG_CONTENT_ID,\n"
					+ "              ? as REJECT_REASON_ID,\n" + "              ? as REJECT_COUNT\n" + "        from DUAL) LBC\n"
					+ "on (LBCC.LAUNDRYBAGDELIVERYCONTENTS_ID = LBC.BAG_CONTENT_ID and LBCC.REJECTREASON_ID = LBC.REJECT_REASON_ID)\n"
					+ "when matched then\n" + "  update\n" + "     set LBCC.REJECTCOUNT   = LBC.REJECT_COUNT,\n"
					+ "         LBCC.SYSTEMUSER_ID = ?,\n" + "         LBCC.TIMESTAMP     = ?\n" + "when not matched then\n"
					+ "  insert\n" + "  values\n"
					+ "    (GET_TABLE_NEXT_ID_FOR_MERGE_CASE('SEQ_LAUNDRYBAGDELCONTCONFIRMCOUNT'),\n"
					+ "     LBC.BAG_CONTENT_ID,\n" + "     LBC.REJECT_REASON_ID,\n" + "     LBC.REJECT_COUNT,\n"
					+ "     ?,\n" + "     ?,\n" + "     null)\n" + "";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, laundryBagDeliveryContent.getBagContentID());
			stmt.setLong(index++, laundryBagDeliveryContent.getRejectReasonID());
			stmt.setLong(index++, laundryBagDeliveryContent.getRejectCount());
			// The system user and timestamp are bound twice, once for the matched update branch
			// and once for the not-matched insert branch. Both take the same "now" so the two
			// branches agree.
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, now);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index, now);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Deletes the confirm counts of every contents line that belongs to the delivery, whatever
	 * reject reason they carry.
	 */
	public void deleteRejectedCountsForLaundryBagDeliveryID(long laundryBagDeliveryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "delete from LAUNDRYBAGDELCONTCONFIRMCOUNT LBCC\n"
					+ " where LBCC.LAUNDRYBAGDELIVERYCONTENTS_ID in\n" + "  (select LBC.LAUNDRYBAGDELIVERYCONTENTS_ID\n"
					+ "     from LAUNDRYBAGDELIVERYCONTENTS LBC\n" + "    where LBC.LAUNDRYBAGDELIVERY_ID = ?)\n"
					+ "";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, laundryBagDeliveryID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
