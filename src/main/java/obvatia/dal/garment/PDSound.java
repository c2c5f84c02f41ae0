/*
 * Maps Sound objects to the SOUND table, keeping the audio bytes apart from the other columns.
 * Scalar attributes go through the statement strings set in the constructor and are bound or read
 * in loadInfo, create and store. The byte column is handled by BlobPDHelper: create inserts the
 * row with an empty blob, and actionsAfterCreatePO / actionsAfterStorePO then write the bytes, so
 * the blob write always follows the row write. loadDetails reads the bytes back on their own,
 * while getAllFlagSoundsForDialog reads metadata and bytes together in one query.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Sound;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDSound extends PersistenceDelegate<Sound>{

	/**
	 * Writes only the audio bytes of one row; together with LOADBLOB it is handed to blobHelper,
	 * so the scalar statements never touch the byte column.
	 */
	private static final String STOREBLOB  =
"update sound "
+"set sound = ? "
+"where SOUND_ID = ? "
;

	private static final String LOADBLOB =
"select sound "
+"from sound "
+"where SOUND_ID = ? "
;




	/**
	 * Insert used by create instead of CREATE: twelve bound values, plus empty_blob() for the
	 * sound column, so the row exists with an empty blob that actionsAfterCreatePO then fills.
	 */
	private final String CREATE_ORACLE;
	
	private final BlobPDHelper blobHelper;
	
	public PDSound()
	{
		// CREATE only gets a placeholder; create does not run the statement it is given but closes
		// it and prepares CREATE_ORACLE.
		CREATE = "dummy";

		CREATE_ORACLE = 
			"insert into SOUND (SOUND_ID, FILENAME, FRAMELENGTH, ENCODING, SAMPLERATE, SAMPLESIZEINBITS, CHANNELS, FRAMESIZE, FRAMERATE, BIGENDIAN,  SYSTEMUSER_ID, TIMESTAMP, sound ) values ( " +
			getParams(12)
			+", empty_blob() )"
		;

		// The eleven SET values come first and SOUND_ID last, and store binds them with index++ in
		// exactly this order.
		STORE = 
			"update SOUND "
		
			+"set FILENAME = ?, "
			+"FRAMELENGTH = ?, "
			+"ENCODING = ?, "
			+"SAMPLERATE = ?, "
			+"SAMPLESIZEINBITS = ?, "
			+"CHANNELS = ?, "
			+"FRAMESIZE = ?, "
			+"FRAMERATE = ?, "
			+"BIGENDIAN = ?, "
			+"SYSTEMUSER_ID = ?, "
			+"TIMESTAMP = ?  "
	
			+"where SOUND_ID = ? ";
		
		// Columns 1 to 12 are read by position in loadInfo; the sound column is left out, so the
		// bytes come only through loadDetails.
		LOAD = 
			"select SOUND_ID, FILENAME, FRAMELENGTH, ENCODING, SAMPLERATE, SAMPLESIZEINBITS, CHANNELS, FRAMESIZE, FRAMERATE, BIGENDIAN,  SYSTEMUSER_ID, TIMESTAMP " +
			"from SOUND " +
			"where SOUND_ID = ? ";

		REMOVE =
			"delete from SOUND "+
			"where SOUND_ID=? "   
		; 
		// The helper is built from the two static statements once the instance strings are set.
		blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);
	} // PDSound

	public List<Sound> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Sound> al = null;
		try
		{
			String sqlStatement = "SELECT * FROM SOUND ";

			// "0=0" is always true, so a criteria clause can be appended with " AND " whether or
			// not one exists.
			sqlStatement += "WHERE 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when getSQLWhere produced a clause, and only after the
			// statement has been prepared from the final text.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; the list grows as rows are
			// added.
			al = new ArrayList<Sound>(rs.getFetchSize());
			while (rs.next())
			{
				long id = rs.getLong(1);
				Sound sound = new Sound(id);
				
				sound.setFileName									(rs.getString(2));
				sound.setFrameLength								(rs.getLong(4));
				sound.setEncoding									(rs.getInt(5));
				sound.setSampleRate									(rs.getFloat(6));
				sound.setSampleSizeInBits							(rs.getInt(7));
				sound.setChannels									(rs.getInt(8));
				sound.setFrameSize									(rs.getInt(9));
				sound.setFrameRate									(rs.getFloat(10));
				sound.setBigEndian									("Y".equals(rs.getString(11)));
				sound.setSystemUserID								(rs.getLong(12));
				sound.setTimestamp									(rs.getTimestamp(13));

				al.add(sound);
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
		return al;
	}
	
	/**
	 * Binds the object's ID into the given statement and copies columns 2 to 12 onto the object;
	 * the ID itself is not reread.
	 */
	public void loadInfo(PreparedStatement stmt, obvatia.bl.garment.Sound po)
	throws Exception
	{
		Sound sound = po;

		stmt.setLong(1, sound.getID());

		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// No matching row raises an SQLException with vendor code 1403 instead of leaving the
			// object unfilled.
			if (!rs.next())
				throw new SQLException("", "", 1403);

			sound.setFileName				(rs.getString(2));
			sound.setFrameLength			(rs.getLong(3));
			sound.setEncoding				(rs.getInt(4));
			sound.setSampleRate				(rs.getFloat(5));
			sound.setSampleSizeInBits		(rs.getInt(6));
			sound.setChannels				(rs.getInt(7));
			sound.setFrameSize				(rs.getInt(8));
			sound.setFrameRate				(rs.getFloat(9));
			// BIGENDIAN is kept as "Y"/"N"; any other value, null included, reads as false.
			sound.setBigEndian				("Y".equals(rs.getString(10)));

			sound.setSystemUserID				(rs.getLong(11));
			sound.setTimestamp				(rs.getTimestamp(12));

		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Fetches the bytes through blobHelper keyed by ID, so the ID must already be set, as loadInfo
	 * needs too.
	 */
	public void loadDetails(obvatia.bl.garment.Sound obj) 	throws ServerArchipelException
	{
		Sound sound = obj;
		byte buffer[] = blobHelper.loadInfo(sound.getID());
		sound.setSound(buffer);
	}

	
	public long create(PreparedStatement stmt, obvatia.bl.garment.Sound obj, long sysUserID)
	throws Exception
	{
		Sound sound = obj;

		long id = -1;
		try
		{
			
			try
			{
				// The new key comes from getTableNextID for SOUND and is set on the object before
				// binding, so the caller sees it even before the blob is written.
				id = getTableNextID(Transaction.getConnection(), "SOUND");
			}
			catch (Exception ex)
			{
	            // Wraps the failure in an SQLException with a message from the resource bundle,
	            // keeping the original as its cause.
	            throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
	       
			// The given statement is closed first, so only the newly prepared CREATE_ORACLE
			// statement stays open and is closed in finally.
			stmt.close();
	        stmt = Transaction.getConnection().prepareStatement(CREATE_ORACLE);


			sound.setID							(id);
				
			stmt.setLong			( 1, 		id );
			stmt.setString			( 2, 		sound.getFileName());
			stmt.setLong			( 3, 		sound.getFrameLength());
			stmt.setInt				( 4, 		sound.getEncoding());
			stmt.setFloat			( 5, 		sound.getSampleRate());
			stmt.setInt				( 6, 		sound.getSampleSizeInBits());
			stmt.setInt				( 7, 		sound.getChannels());
			stmt.setInt				( 8, 		sound.getFrameSize());
			stmt.setFloat			( 9, 		sound.getFrameRate());
			stmt.setString			( 10, 		sound.isBigEndian()?"Y":"N");

			stmt.setLong			( 11,       sysUserID);
			// The timestamp is the server clock at insert time, not the object's own timestamp;
			// store does the same.
			stmt.setTimestamp		( 12,       new java.sql.Timestamp(System.currentTimeMillis()));

		stmt.execute();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return id;
	}

	@Override
	protected void actionsAfterCreatePO(obvatia.bl.garment.Sound obj) throws ServerArchipelException 
	{
		Sound sound = obj;
		// Runs after the row insert, so the update in STOREBLOB finds the row that create made
		// with empty_blob().
		blobHelper.storeBlob(sound.getID(), sound.getSoundData());
	}
	
	@Override
	protected void actionsAfterStorePO(obvatia.bl.garment.Sound obj) throws ServerArchipelException 
	{
		// Every store also rewrites the blob with the object's current sound data.
		this.actionsAfterCreatePO(obj);
	}

	public void store(PreparedStatement stmt, obvatia.bl.garment.Sound obj, long sysUserID)
	throws Exception
	{
		Sound sound = obj;
		try
		{
			int index = 1;

			stmt.setString				( index++, 		sound.getFileName());
			stmt.setLong				( index++, 		sound.getFrameLength());
			stmt.setInt					( index++, 		sound.getEncoding());
			stmt.setFloat				( index++, 		sound.getSampleRate());
			stmt.setInt					( index++, 		sound.getSampleSizeInBits());
			stmt.setInt					( index++, 		sound.getChannels());
			stmt.setInt					( index++, 		sound.getFrameSize());
			stmt.setFloat				( index++, 		sound.getFrameRate());
			stmt.setString				( index++, 		sound.isBigEndian()?"Y":"N");

			stmt.setLong				( index++, 		sysUserID);
			stmt.setTimestamp			( index++, 		new java.sql.Timestamp(System.currentTimeMillis()));
			// The ID is bound last because it fills the WHERE of STORE; eleven SET values precede
			// it.
			stmt.setLong				( index++, 		sound.getID());

			int rows = stmt.executeUpdate();

			// Zero updated rows means no row has this ID, reported with the same 1403 SQLException
			// as loadInfo.
			if (rows == 0)
				throw new SQLException("", "", 1403);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}

	}
	
	/**
	 * Selects the sounds of flags shown in the dialog with the given CODE, with the blob as column
	 * 11 next to the metadata.
	 */
	private static final String GET_ALL_FLAG_SOUNDS_FOR_DIALOG = 
"select F.SOUND_ID, "
+ " S.FILENAME, S.FRAMELENGTH, S.ENCODING, S.SAMPLERATE, S.SAMPLESIZEINBITS, S.CHANNELS, S.FRAMESIZE, S.FRAMERATE, S.BIGENDIAN, "
+ " S.SOUND "
+"from FLAGOPTIONS FO, FLAG F join SOUND S on S.SOUND_ID = F.Sound_Id, DIALOGS "
+"  where FO.DIALOG_ID = DIALOGS.DIALOG_ID "
+"and DIALOGS.CODE = ? "
+"and FO.SHOW = 'Y' "
+"and FO.FLAG_ID = F.FLAG_ID "
+"and F.SOUND_ID is not null "

;

	
	/**
	 * Unlike getCollection, each returned Sound also carries its bytes, read straight from the
	 * result set.
	 */
	public List<Sound> getAllFlagSoundsForDialog(String dialogName) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Sound> al = null;
		byte[] buff = null;
		try
		{
			String sqlStatement = GET_ALL_FLAG_SOUNDS_FOR_DIALOG;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, dialogName);

			rs = stmt.executeQuery();
			al = new ArrayList<Sound>(rs.getFetchSize());
			while (rs.next())
			{
				Sound sound = new Sound(rs.getLong(1));
				
				sound.setFileName						(rs.getString(2));
				sound.setFrameLength					(rs.getLong(3));
				sound.setEncoding						(rs.getInt(4));
				sound.setSampleRate						(rs.getFloat(5));
				sound.setSampleSizeInBits				(rs.getInt(6));
				sound.setChannels						(rs.getInt(7));
				sound.setFrameSize						(rs.getInt(8));
				sound.setFrameRate						(rs.getFloat(9));
				sound.setBigEndian						("Y".equals(rs.getString(10)));
				Blob blob = rs.getBlob(11);
				InputStream instream = blob.getBinaryStream();
				// The buffer is sized to the blob's length, and a new one is made for each row, so
				// no two sounds share an array.
				buff = new byte[(int) blob.length()];
				if (blob.length() != 0) 
				{
					int result = 0, bytesRead = 0;
					// read may return fewer bytes than asked, so the loop keeps reading at the
					// offset until the buffer is full or -1 ends the stream.
					while (bytesRead < buff.length)
					{
						result = instream.read(buff, bytesRead, buff.length - bytesRead);
						if (result == -1)
							break;
						bytesRead += result;
					}
				}
				instream.close();
				sound.setSound(buff);
				al.add(sound);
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
		return al;	
	}

	
	
	
};
