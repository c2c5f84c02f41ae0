/*
 * Reads and writes one BLOB column through SQL strings supplied by the caller, run on the current
 * Transaction's connection. set derives a reset statement from the update SQL by putting
 * empty_blob() in place of its first placeholder. storeBlob resets the column, selects the row to
 * get the blob, writes the bytes through the blob's output stream and then updates the row with
 * that blob. createBlob inserts a row and loadInfo reads the bytes back. Failures go to
 * ExceptionHandlerServer instead of propagating directly.
 */
package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

public class BlobPDHelper {

	private String sqlSelect = null;
	private String sqlCreate = null;
	private String sqlUpdate = null;
	private String sqlUpdateNull;

	public BlobPDHelper() {
	}

	/**
	 * With no create SQL, createBlob on this helper does nothing.
	 */
	public BlobPDHelper(String sqlSelect, String sqlUpdate) {
		this(sqlSelect, null, sqlUpdate);
	}

	public BlobPDHelper(String sqlSelect, String sqlCreate, String sqlUpdate) {
		set(sqlSelect, sqlCreate, sqlUpdate);
	}

	public void set(String sqlSelect, String sqlCreate, String sqlUpdate) {
		this.sqlSelect = sqlSelect;
		this.sqlCreate = sqlCreate;
		this.sqlUpdate = sqlUpdate;
		try {
			// E.g. "UPDATE t SET b = ? WHERE id = ?" becomes "UPDATE t SET b = empty_blob() WHERE
			// id = ?", shifting id to index 1. A null SQL or one with no "?" throws here, is only
			// logged, and leaves sqlUpdateNull at its previous value.
			int index = sqlUpdate.indexOf("?");
			sqlUpdateNull = sqlUpdate.substring(0, index) + "empty_blob()" + sqlUpdate.substring(index + 1, sqlUpdate.length());
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	public void createBlob(long objID, byte[] imageData, long sysUserID) throws ServerArchipelException {
		// Null data or a missing create SQL is a silent no-op.
		if (imageData == null || sqlCreate == null)
			return;

		Connection conn = null;
		PreparedStatement stmtCreate = null;
		try {
			conn = Transaction.getConnection();
			stmtCreate = conn.prepareStatement(sqlCreate);
			// The create SQL must take id, data, user and timestamp in that placeholder order, and
			// the timestamp is the server's local time.
			stmtCreate.setLong(1, objID);
			InputStream imageDataInputStream = new ByteArrayInputStream(imageData);
			stmtCreate.setBinaryStream(2, imageDataInputStream, imageData.length);
			stmtCreate.setLong(3, sysUserID);
			stmtCreate.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
			stmtCreate.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmtCreate);
		}
	}

	public void storeBlob(long objID, byte[] imageData) throws ServerArchipelException {
		storeBlob(objID, imageData, -1);
	}

	public void storeBlob(long objID, byte[] imageData, int docType) throws ServerArchipelException {
		// Null data leaves the row untouched, so this method cannot clear a blob.
		if (imageData == null) {
			return;
		}

		Connection conn = null;
		PreparedStatement stmtUpdate = null;
		PreparedStatement stmtSelect = null;
		ResultSet rs = null;
		int rows = -1;

		try {
			conn = Transaction.getConnection();

			// 1. Reset the Blob (sqlUpdateNull = sqlUpdate with empty_blob() instead of ?)
			stmtUpdate = conn.prepareStatement(sqlUpdateNull);
			stmtUpdate.setLong(1, objID);
			// A docType of -1, the default of the two-argument overload, means the SQL has no
			// docType placeholder, and any value of 0 or more is bound.
			if (docType > -1)
				stmtUpdate.setInt(2, docType);
			rows = stmtUpdate.executeUpdate();
			// Closed here because stmtUpdate is reassigned below, and the finally block closes
			// only the last statement.
			stmtUpdate.close();
			// Zero rows means no row has this id, reported as an SQLException with error code
			// 1403.
			if (rows == 0)
				throw new SQLException("", "", 1403);

			// 2. Select Blob
			stmtSelect = conn.prepareStatement(sqlSelect);
			stmtSelect.setLong(1, objID);
			if (docType > -1)
				stmtSelect.setLong(2, docType);
			rs = stmtSelect.executeQuery();

			if (!rs.next())
				throw new SQLException("", "", 1403);

			// 3. Write Blob content
			Blob objBlob = rs.getBlob(1);
			OutputStream outstream = null;
			// getBinaryOutputStream is not part of java.sql.Blob, so it is looked up on the
			// driver's class, and a driver without it fails with NoSuchMethodException into the
			// catch.
			Method getBinaryOutputStreamMethod = objBlob.getClass().getMethod("getBinaryOutputStream", null);
			outstream = (OutputStream) getBinaryOutputStreamMethod.invoke(objBlob, null);
			outstream.write(imageData);
			outstream.close();

			// 4. Update to regular blob
			stmtUpdate = conn.prepareStatement(sqlUpdate);
			// The update SQL must take blob, id and optional docType in that order.
			stmtUpdate.setBlob(1, objBlob);
			stmtUpdate.setLong(2, objID);
			if (docType > -1)
				stmtUpdate.setInt(3, docType);
			rows = stmtUpdate.executeUpdate();
			if (rows == 0)
				throw new SQLException("", "", 1403);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmtSelect, stmtUpdate);
		}

	}

	public byte[] loadInfo(long objID) {
		return loadInfo(objID, -1);
	}

	/**
	 * Returns null for no row, an SQL NULL or any error, and an empty array for a zero-length
	 * blob.
	 */
	public byte[] loadInfo(long objID, int docType) {
		byte[] buff = null;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sqlSelect);
			stmt.setLong(1, objID);
			if (docType > -1)
				stmt.setInt(2, docType);
			rs = stmt.executeQuery();
			if (!rs.next())
				return buff;

			Blob blob = rs.getBlob(1);
			if (!rs.wasNull()) {
				InputStream instream = blob.getBinaryStream();
				buff = new byte[(int) blob.length()];

				if (blob.length() != 0) {
					int result = 0;
					// Reads until the buffer is full or the stream ends, e.g. a 10-byte blob read
					// as 6 then 4 bytes at offset 6. An early end leaves the remaining bytes zero.
					for (int bytesRead = 0; bytesRead < buff.length; bytesRead += result) {
						result = instream.read(buff, bytesRead, buff.length - bytesRead);
						if (result == -1)
							break;
					}
				}
				instream.close();
			}
		} catch (NullPointerException npe) {
			ExceptionHandlerServer.addToLog(npe.getMessage());
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		} finally {
			DbUtils.close(rs, stmt);
		}

		return buff;
	}

}
