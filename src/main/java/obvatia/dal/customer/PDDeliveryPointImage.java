/*
 * Reads and writes delivery-point images in the DELIVERYPOINTIMAGE table for a parent delivery
 * point. The constructor gives the parent PDPOChild the insert, update and delete SQL plus the
 * load and lock queries, and that class calls back into create, store and getParentID. load and
 * loadAll map result columns by a running index, and createOrStore binds one value order that
 * serves both INSERT and UPDATE. The remaining methods run their own SQL to soft- or hard-delete
 * rows and to build Base64 image DTOs for route synchronisation. Every method takes its connection
 * from Transaction.getConnection() and closes its statements in finally.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointImage;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.DeliveryPointImageDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class  PDDeliveryPointImage extends PDPOChild<DeliveryPointImage> 
{
	private static final String SQL_DELETE =
	        " delete" +
		    " from DELIVERYPOINTIMAGE" +
		    " where DELIVERYPOINTIMAGE_ID = ? ";
	
	/**
	 * Locks the row with FOR UPDATE and returns its last writer and timestamp. The constructor
	 * assigns it to LOCK_AND_GET_UPD_INFO.
	 */
	private static final String LOCK_AND_GET_UPDATE =
		    " select SYSTEMUSER_ID, TIMESTAMP" +
		    " from DELIVERYPOINTIMAGE" +
			" where DELIVERYPOINTIMAGE_ID = ?" +
			" for update ";
	

	public PDDeliveryPointImage()
	{
		// The insert and update strings are built by static methods because super must be called
		// before any instance field is set; LOAD and the lock query are assigned afterwards.
		super(getSQLInsert(), getSQLUpdate(), SQL_DELETE);
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = LOCK_AND_GET_UPDATE;
	}
	
	@Override
	public List<DeliveryPointImage> loadAll(long parentID) throws ServerArchipelException
	{
		// Passes onlyActive as false, so inactive images are included too.
		return loadAll(parentID, false);
	}

	/**
	 * Loads every image of one delivery point, ordered by ID. The select-all query returns only
	 * the LOB length, so the returned objects carry a size but no image bytes.
	 */
	public List<DeliveryPointImage> loadAll(long deliveryPointID, boolean onlyActive) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<DeliveryPointImage> al = null;
		try
		{
			String loadAll = getSQLSelectAll();
			
			if (onlyActive)
			{
				// The base query ends in "and 0 = 0", so any optional filter can always be
				// appended starting with "and".
				loadAll = loadAll + " and DPI.ACTIVE = 'Y'";
			}
			
			loadAll = loadAll + " order by DPI.DELIVERYPOINTIMAGE_ID";
			
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, deliveryPointID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<DeliveryPointImage>();
			DeliveryPointImage deliverypointimage;

			while (rs.next())
			{
				// Column positions follow getSQLSelectAll: ID, delivery point, name, description,
				// length, employee ID, employee name, active, system user, timestamp.
				int index = 1;
				deliverypointimage = new DeliveryPointImage(rs.getLong(index++));
				deliverypointimage.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				deliverypointimage.setImageName(rs.getString(index++));
				deliverypointimage.setDescription(rs.getString(index++));
				// getInt returns 0 when GETLENGTH is null, which happens for a null IMAGE.
				deliverypointimage.setImageSize(rs.getInt(index++));

				long id = rs.getLong(index++);
				if (rs.wasNull()) 
				{
					deliverypointimage.setEmployee(null);
					// E.NAME is skipped without being read. Otherwise ACTIVE would be read from
					// the name column and every later column would shift by one.
					index++;
				}
				else
				{
					deliverypointimage.setEmployee(new Employee(id));
					deliverypointimage.getEmployee().setName(rs.getString(index++));
				}

				// Only the exact string "Y" counts as active. "N", null or any other value gives
				// false.
				deliverypointimage.setActive("Y".equals(rs.getString(index++)));
				deliverypointimage.setSystemUserID(rs.getLong(index++));
				deliverypointimage.setTimestamp(rs.getTimestamp(index++));
 
				al.add(deliverypointimage);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}
	
	/**
	 * Fills the given object in place, looked up by its ID. index starts at 1 and is consumed by
	 * the single parameter, so reading begins at column 2 (DELIVERYPOINT_ID) and the ID column is
	 * never re-read.
	 */
	@Override
	public void load(DeliveryPointImage deliverypointimage) throws ServerArchipelException
	{
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, deliverypointimage.getID());
			rs = stmt.executeQuery();
			
			if (!rs.next())
			{
				// When no row is found, an SQLException with vendor code 1403 is passed to the
				// handler. createOrStore uses the same code for an update that matches no rows.
				throw new SQLException("", "", 1403);
			}
			deliverypointimage.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
			deliverypointimage.setImageName(rs.getString(index++));
			deliverypointimage.setDescription(rs.getString(index++));
			
			Blob blob = rs.getBlob(index++);
			int noOfBytesRead = 0;
			
			if (!rs.wasNull())
			{
				InputStream instream = blob.getBinaryStream();
				// The buffer is sized to the whole LOB, and readNBytes fills it completely unless
				// the stream ends early.
				byte[] buff = new byte[(int) blob.length()];
				// if image is not "null"
				if (blob.length() != 0) 
				{
					noOfBytesRead = instream.readNBytes(buff, 0, buff.length);
				}
				instream.close();
				
				// if image was actually read
				if (noOfBytesRead > 0)
				{
					InternalImage image = new InternalImage();
					image.setImage(buff);
					deliverypointimage.setImage(image);
					// Here the size comes from the InternalImage. loadAll instead takes it from
					// the database length.
					deliverypointimage.setImageSize(image.getInternalImageSize());
				}
			}
			
			long id = rs.getLong(index++);
			if (rs.wasNull()) 
			{
				deliverypointimage.setEmployee(null);
				index++;
			}
			else
			{
				deliverypointimage.setEmployee(new Employee(id));
				deliverypointimage.getEmployee().setName(rs.getString(index++));
			}
			
			deliverypointimage.setActive("Y".equals(rs.getString(index++)));
			deliverypointimage.setSystemUserID(rs.getLong(index++));
			deliverypointimage.setTimestamp(rs.getTimestamp(index++));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Binds values for either the INSERT or the UPDATE statement, whichever the parent prepared.
	 * The insert puts the ID first and nine values in total; the update binds the same eight
	 * columns from position 1 and the ID last as the WHERE value. It returns the new ID on create
	 * and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, long parentID, DeliveryPointImage deliverypointimage, long sysUserID, boolean createOperation)
		throws SQLException
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			try
			{
				id = getTableNextID("DELIVERYPOINTIMAGE");
			}
			catch (Exception ex)
			{
			   // The cause of a failed ID lookup is wrapped so that callers only need to handle
			   // SQLException.
			   throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"),ex);
			}
			// The new ID is written to the caller's object before binding, so the object already
			// holds its key once the insert runs.
			deliverypointimage.setID(id);
			stmt.setLong(index++, deliverypointimage.getID());
		}

		// The delivery point column uses the parentID argument, not the object's own delivery
		// point.
		stmt.setLong(index++, parentID);
		stmt.setString(index++, deliverypointimage.getImageName());
		stmt.setString(index++, deliverypointimage.getDescription());
		// An image must be set, because its data is dereferenced here and again for the stream
		// length.
		InputStream imageDataInputStream = new ByteArrayInputStream(deliverypointimage.getImage().getInternalImageData());
		stmt.setBinaryStream(index++, imageDataInputStream, deliverypointimage.getImage().getInternalImageData().length);
		if (deliverypointimage.getEmployee() == null)
		{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index++, deliverypointimage.getEmployee().getID());
		}
		stmt.setString(index++, deliverypointimage.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The timestamp comes from the server's clock at write time; any value on the object is
		// ignored.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation)
		{
			// After eight values index is 9, which is the WHERE placeholder of the update.
			stmt.setLong(index, deliverypointimage.getID());
		}
		int rows = stmt.executeUpdate();
		// Only updates are checked. An update that affects zero rows means the ID no longer
		// exists, and it becomes SQLException 1403.
		if (!createOperation && rows == 0) 
		{
			throw new SQLException("", "", 1403);
		}
		
		return id;

	}

	@Override
	public long create(PreparedStatement stmt, long parentID, DeliveryPointImage deliverypointimage, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parentID, deliverypointimage, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, DeliveryPointImage deliverypointimage, long sysUserID) throws SQLException
	{
		createOrStore(stmt, parentID, deliverypointimage, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po)
	{
		// The object's delivery point must be set, otherwise this call throws a
		// NullPointerException.
		DeliveryPointImage deliverypointimage = (DeliveryPointImage)po;
		return deliverypointimage.getDeliveryPoint().getID();
	}

	/**
	 * The query selects DBMS_LOB.GETLENGTH instead of the LOB itself, so listing images does not
	 * transfer image data. The left outer join keeps images that have no employee, and for those
	 * E.NAME is null.
	 */
	private static String getSQLSelectAll()
	{
		return
				" select DPI.DELIVERYPOINTIMAGE_ID,\r\n" + 
				"       DPI.DELIVERYPOINT_ID,\r\n" + 
				"       DPI.IMAGENAME,\r\n" + 
				"       DPI.DESCRIPTION,\r\n" + 
				"       DBMS_LOB.GETLENGTH(DPI.IMAGE),\r\n" + 
				"       DPI.EMPLOYEE_ID,\r\n" + 
				"       E.NAME,\r\n" + 
				"       DPI.ACTIVE,\r\n" + 
				"       DPI.SYSTEMUSER_ID,\r\n" + 
				"       DPI.TIMESTAMP\r\n" + 
				"  from DELIVERYPOINTIMAGE DPI\r\n" + 
				"  left outer join EMPLOYEE E\r\n" + 
				"    on E.EMPLOYEE_ID = DPI.EMPLOYEE_ID\r\n" + 
				" where DPI.DELIVERYPOINT_ID = ?\r\n" + 
				"   and 0 = 0";
	}

	/**
	 * This query selects the IMAGE LOB itself. load reads from column 2 onward.
	 */
	private static String getSQLSelectOneRecord()
	{
		return
				"select DPI.DELIVERYPOINTIMAGE_ID,\r\n" + 
				"       DPI.DELIVERYPOINT_ID,\r\n" + 
				"       DPI.IMAGENAME,\r\n" + 
				"       DPI.DESCRIPTION,\r\n" + 
				"       DPI.IMAGE,\r\n" + 
				"       DPI.EMPLOYEE_ID,\r\n" + 
				"       E.NAME,\t\t\t" +
				" DPI.ACTIVE,\r\n" + 
				"       DPI.SYSTEMUSER_ID,\r\n" + 
				"       DPI.TIMESTAMP\r\n" + 
				"  from DELIVERYPOINTIMAGE DPI\r\n" + 
				"  left outer join EMPLOYEE E\r\n" + 
				"    on E.EMPLOYEE_ID = DPI.EMPLOYEE_ID\r\n" + 
				" where DPI.DELIVERYPOINTIMAGE_ID = ?";
	}

	private static String getSQLInsert()
	{
		// The nine placeholders match the nine listed columns, and createOrStore binds them in
		// this order.
		return 	" insert" +
				" into DELIVERYPOINTIMAGE " +
				" (DELIVERYPOINTIMAGE_ID, DELIVERYPOINT_ID, IMAGENAME, DESCRIPTION, IMAGE, EMPLOYEE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( " + getParams(9) + " )";
	}

	private static String getSQLUpdate()
	{
		// DELIVERYPOINTIMAGE_ID is not in the SET list, so it is bound last, after the eight
		// columns.
		return 	" update DELIVERYPOINTIMAGE " +
				" set " +
				" DELIVERYPOINT_ID = ?," +
				" IMAGENAME = ?," +
				" DESCRIPTION = ?," +
				" IMAGE = ?," +
				" EMPLOYEE_ID = ?," +
				" ACTIVE = ?," +
				" SYSTEMUSER_ID = ?," +
				" TIMESTAMP = ? " +
				" where DELIVERYPOINTIMAGE_ID = ? ";
	}
	
	/**
	 * Physically deletes the rows. The ID condition comes from prepareConditionsForSqlInSplitted
	 * and no parameters are bound afterwards.
	 */
	public void deleteMultipleDeliveryPointImages(List<Long> deliveryPointImageList) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
						
			String sqlStatement = "delete from DELIVERYPOINTIMAGE where " + 
					prepareConditionsForSqlInSplitted("DELIVERYPOINTIMAGE_ID", deliveryPointImageList, deliveryPointImageList.size());
			stmt = con.prepareStatement(sqlStatement);			
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns the active images of every delivery point that belongs to the given customers. Only
	 * the ACTIVE value is bound; the customer condition comes from the helper. Only SQLException
	 * is caught here.
	 */
	public List<DeliveryPointImageDTO> getAllDeliveryPointsImagesForRA(List<Long> customerIDList) throws ServerArchipelException
	{
		List<DeliveryPointImageDTO> list = new ArrayList<DeliveryPointImageDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = 
					"select DPI.DELIVERYPOINTIMAGE_ID,\r\n" + 
					"       DPI.DELIVERYPOINT_ID,\r\n" + 
					"       DPI.IMAGENAME,\r\n" + 
					"       DPI.DESCRIPTION,\r\n" + 
					"       DPI.IMAGE\r\n" + 
					"  from DELIVERYPOINTIMAGE DPI, DELIVERYPOINT DP\r\n" + 
					" where DPI.ACTIVE = ?\r\n" + 
					"   and DPI.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" + 
					"   and " + prepareConditionsForSqlInSplitted("DP.CUSTOMER_ID", customerIDList, customerIDList.size()) + "\r\n";
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setString(index, "Y");

			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				index = 1;				
				DeliveryPointImageDTO dpiDTO = new DeliveryPointImageDTO();
				dpiDTO.setDeliveryPointImageId(rs.getLong(index++));
				dpiDTO.setDeliveryPointId(rs.getLong(index++));
				dpiDTO.setImageName(rs.getString(index++));
				dpiDTO.setImageDesc(rs.getString(index++));
				// The IMAGE column is read as bytes and Base64-encoded. A null IMAGE leaves the
				// DTO's image unset.
				byte[] image = rs.getBytes(index);
				if (!rs.wasNull())
				{
					dpiDTO.setImage(Base64.getEncoder().encodeToString(image));
				}
				
				list.add(dpiDTO);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return list;
	}
	
	/**
	 * Soft delete: sets ACTIVE to 'N' instead of removing rows. Every image of the delivery point
	 * with that exact name is deactivated, and a name that matches nothing changes no rows without
	 * raising an error.
	 */
	public void deleteDeliveryPointImageByNameAndDeliveryPointID(String imageName, long deliveryPointID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		try
		{
			String sqlStatement = 
					"update DELIVERYPOINTIMAGE DPI\r\n" + 
					"   set DPI.ACTIVE = ?\r\n" + 
					" where DPI.DELIVERYPOINT_ID = ?\r\n" + 
					"   and DPI.IMAGENAME = ?\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++, "N");
			stmt.setLong(index++, deliveryPointID);
			stmt.setString(index, imageName);

			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * @deprecated (RA 13.29)
	 */
	@Deprecated(since = "RA 13.29")
	public List<DeliveryPointImageDTO> getDeliveryPointImagesForSyncOld(List<Long> currentDeliveryPointImageIDs, long currentRouteControlID) throws ServerArchipelException
	{
		// Covers the delivery points of the route control's stops whose status is 0 or 3, taking
		// each stop's own delivery point or else its route stop's. The first union branch returns
		// full data for active images that have no ROUTETRANSACTION of type 221 and are not in the
		// client's ID list. The second branch returns only the ID and name, with null description
		// and image, for those that already have such a transaction.
		List<DeliveryPointImageDTO> deliveryPointImages = new ArrayList<DeliveryPointImageDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try
		{
			String sqlStatement = 
					"select DPI.DELIVERYPOINTIMAGE_ID,\r\n" + 
					"       DPI.DELIVERYPOINT_ID,\r\n" + 
					"       DPI.IMAGENAME,\r\n" + 
					"       DPI.DESCRIPTION,\r\n" + 
					"       DPI.IMAGE\r\n" + 
					"  from DELIVERYPOINTIMAGE DPI\r\n" + 
					" where DPI.DELIVERYPOINT_ID in\r\n" + 
					"       (select NVL(S.DELIVERYPOINT_ID, RS.DELIVERYPOINT_ID)\r\n" + 
					"          from ROUTECONTROL RC\r\n" + 
					"          join STOP S\r\n" + 
					"            on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					"          left outer join ROUTESTOP RS\r\n" + 
					"            on (S.ROUTESTOP_ID = RS.ROUTESTOP_ID and\r\n" + 
					"               RS.ROUTE_ID = RC.ROUTE_ID)\r\n" + 
					"         where RC.ROUTECONTROL_ID = ?\r\n" + 
					"           and S.STATUS in (?, ?)\r\n" + 
					"           and NVL(S.DELIVERYPOINT_ID, RS.DELIVERYPOINT_ID) is not null)\r\n" + 
					"   and DPI.ACTIVE = ?\r\n" + 
					(!currentDeliveryPointImageIDs.isEmpty() ? ("AND " + prepareConditionsForSqlNotInSplitted("DPI.DELIVERYPOINTIMAGE_ID", currentDeliveryPointImageIDs.size(), 500)) : "") +
					"   and not exists (select 1\r\n" + 
					"          from ROUTETRANSACTION RT\r\n" + 
					"         where RT.ROUTECONTROL_ID = ?\r\n" + 
					"           and RT.NUMBERVALUE2 = DPI.DELIVERYPOINTIMAGE_ID\r\n" + 
					"           and RT.ROUTETRANSACTIONTYPE_ID = ?)\r\n" +
					"union all\r\n" +
					"select DPI.DELIVERYPOINTIMAGE_ID,\r\n" +
					"       DPI.DELIVERYPOINT_ID,\r\n" +
					"       DPI.IMAGENAME,\r\n" +
					"       null,\r\n" +
					"       null\r\n" +
					"  from DELIVERYPOINTIMAGE DPI\r\n" +
					" where DPI.DELIVERYPOINT_ID in\r\n" +
					"       (select NVL(S.DELIVERYPOINT_ID, RS.DELIVERYPOINT_ID)\r\n" +
					"          from ROUTECONTROL RC\r\n" +
					"          join STOP S\r\n" +
					"            on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" +
					"          left outer join ROUTESTOP RS\r\n" +
					"            on (S.ROUTESTOP_ID = RS.ROUTESTOP_ID and\r\n" +
					"               RS.ROUTE_ID = RC.ROUTE_ID)\r\n" +
					"         where RC.ROUTECONTROL_ID = ?\r\n" +
					"           and S.STATUS in (?, ?)\r\n" +
					"           and NVL(S.DELIVERYPOINT_ID, RS.DELIVERYPOINT_ID) is not null)\r\n" +
					"   and DPI.ACTIVE = ?\r\n" +
					(!currentDeliveryPointImageIDs.isEmpty() ? ("AND " + prepareConditionsForSqlNotInSplitted("DPI.DELIVERYPOINTIMAGE_ID", currentDeliveryPointImageIDs.size(), 500)) : "") +
					"   and exists (select 1\r\n" +
					"          from ROUTETRANSACTION RT\r\n" +
					"         where RT.ROUTECONTROL_ID = ?\r\n" +
					"           and RT.NUMBERVALUE2 = DPI.DELIVERYPOINTIMAGE_ID\r\n" +
					"           and RT.ROUTETRANSACTIONTYPE_ID = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			
			// same parameters for both parts of the union
			for (int i = 0; i < 2; i++) {
				stmt.setLong(index++, currentRouteControlID);
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 3);
				stmt.setString(index++, "Y");

				// The NOT IN condition was only added to the SQL when the list is non-empty, so
				// binding follows the same test to keep the positions aligned.
				if (!currentDeliveryPointImageIDs.isEmpty()) {
					for (long l : currentDeliveryPointImageIDs) {
						stmt.setLong(index++, l);
					}
				}
				
				
				stmt.setLong(index++, currentRouteControlID);
				stmt.setLong(index++, 221L);
			}

			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				index = 1;
				DeliveryPointImageDTO deliveryPointImageDTO = new DeliveryPointImageDTO();
				deliveryPointImageDTO.setDeliveryPointImageId(rs.getLong(index++));
				deliveryPointImageDTO.setDeliveryPointId(rs.getLong(index++));
				deliveryPointImageDTO.setImageName(rs.getString(index++));
				deliveryPointImageDTO.setImageDesc(rs.getString(index++));
				byte[] image = rs.getBytes(index);
				if (!rs.wasNull())
				{
					deliveryPointImageDTO.setImage(Base64.getEncoder().encodeToString(image));
				}
				
				deliveryPointImages.add(deliveryPointImageDTO);				
			}
			
			// A second query runs for the IDs the client already holds and returns only the ID and
			// current description of those still active. The first result set and statement are
			// closed before the variables are reused, and finally closes the second.
			if (!currentDeliveryPointImageIDs.isEmpty()) {
				DbUtils.close(rs, stmt);
				
				sqlStatement = "select DPI.DELIVERYPOINTIMAGE_ID, DPI.DESCRIPTION\r\n" + 
						"  from DELIVERYPOINTIMAGE DPI\r\n" + 
						" where DPI.ACTIVE = ?\r\n" + 
						"   and " + prepareConditionsForSqlInSplitted("DPI.DELIVERYPOINTIMAGE_ID", currentDeliveryPointImageIDs, currentDeliveryPointImageIDs.size());
				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, "Y");
				rs = stmt.executeQuery();
				
				while (rs.next())
				{
					index = 1;
					DeliveryPointImageDTO deliveryPointImageDTO = new DeliveryPointImageDTO();
					deliveryPointImageDTO.setDeliveryPointImageId(rs.getLong(index++));
					deliveryPointImageDTO.setImageDesc(rs.getString(index));
					deliveryPointImages.add(deliveryPointImageDTO);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return deliveryPointImages;
	}
	
	/**
	 * Does the same as the first branch of the old sync query, but selects images changed after
	 * lastUploadTimestamp instead of excluding a client ID list. The timestamp must not be null,
	 * because Timestamp.valueOf throws on null.
	 */
	public List<DeliveryPointImageDTO> getDeliveryPointImagesForSync(long currentRouteControlID, LocalDateTime lastUploadTimestamp) throws ServerArchipelException
	{
		List<DeliveryPointImageDTO> deliveryPointImages = new ArrayList<DeliveryPointImageDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try
		{
			String sqlStatement = 
					"select DPI.DELIVERYPOINTIMAGE_ID,\r\n" + 
					"       DPI.DELIVERYPOINT_ID,\r\n" + 
					"       DPI.IMAGENAME,\r\n" + 
					"       DPI.DESCRIPTION,\r\n" + 
					"       DPI.IMAGE\r\n" + 
					"  from DELIVERYPOINTIMAGE DPI\r\n" + 
					" where DPI.DELIVERYPOINT_ID in\r\n" + 
					"       (select NVL(S.DELIVERYPOINT_ID, RS.DELIVERYPOINT_ID)\r\n" + 
					"          from ROUTECONTROL RC\r\n" + 
					"          join STOP S\r\n" + 
					"            on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					"          left outer join ROUTESTOP RS\r\n" + 
					"            on (S.ROUTESTOP_ID = RS.ROUTESTOP_ID and\r\n" + 
					"               RS.ROUTE_ID = RC.ROUTE_ID)\r\n" + 
					"         where RC.ROUTECONTROL_ID = ?\r\n" + 
					"           and S.STATUS in (?, ?)\r\n" + 
					"           and NVL(S.DELIVERYPOINT_ID, RS.DELIVERYPOINT_ID) is not null)\r\n" + 
					"   and DPI.ACTIVE = ?\r\n" +
					"\t\tand DPI.TIMESTAMP > ?\r\n" +
					"   and not exists (select 1\r\n" + 
					"          from ROUTETRANSACTION RT\r\n" + 
					"         where RT.ROUTECONTROL_ID = ?\r\n" + 
					"           and RT.NUMBERVALUE2 = DPI.DELIVERYPOINTIMAGE_ID\r\n" + 
					"           and RT.ROUTETRANSACTIONTYPE_ID = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(index++, currentRouteControlID);
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 3);
			stmt.setString(index++, "Y");
			stmt.setTimestamp(index++, Timestamp.valueOf(lastUploadTimestamp));
			stmt.setLong(index++, currentRouteControlID);
			// index is 7 here, the transaction type in the NOT EXISTS subquery. It is not
			// incremented because it is the last value.
			stmt.setLong(index, 221L);

			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				index = 1;
				DeliveryPointImageDTO deliveryPointImageDTO = new DeliveryPointImageDTO();
				deliveryPointImageDTO.setDeliveryPointImageId(rs.getLong(index++));
				deliveryPointImageDTO.setDeliveryPointId(rs.getLong(index++));
				deliveryPointImageDTO.setImageName(rs.getString(index++));
				deliveryPointImageDTO.setImageDesc(rs.getString(index++));
				// The IMAGE bytes are Base64-encoded for the DTO. A null column leaves the DTO's
				// image unset.
				byte[] image = rs.getBytes(index);
				if (!rs.wasNull())
				{
					deliveryPointImageDTO.setImage(Base64.getEncoder().encodeToString(image));
				}
				
				deliveryPointImages.add(deliveryPointImageDTO);				
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return deliveryPointImages;
	}
}
