/*
 * Persists SoundConfiguration rows, each tying a category/event description pair to an optional
 * Sound. create and store share createOrStore, whose bind order follows CREATE and STORE; before
 * either runs, actionsBeforeStorePO creates the referenced Sound through genericCreate when its ID
 * is -1, so a real key can be written. Reads build a Sound that holds only the ID from SOUND_ID
 * and then fill it with genericLoadInfo or genericLoad, or leave it null when the column is NULL.
 * getScanningSounds and getSoundForCategoryAndEvent return audio bytes as Base64 strings.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Sound;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDSoundConfiguration extends PersistenceDelegate<SoundConfiguration>
{

	public PDSoundConfiguration()
	{
		// The key is the first column, which is why createOrStore binds the ID first only when
		// creating.
		CREATE =
"insert into SOUNDCONFIGURATION (soundconfiguration_id, categorydescription, eventdescription,sound_id, systemuser_id, timestamp) "
+"values (?, ?, ?, ?, ?, ?)";

		// The key comes last here, so createOrStore binds the ID after the timestamp only when
		// storing.
		STORE =
"update SOUNDCONFIGURATION "
+"set categorydescription = ?, "
+"eventdescription = ?, "
+"sound_id = ?, "
+"systemuser_id = ?,  "
+"\ttimestamp = ?   "
+"where soundconfiguration_id = ?";

		LOAD =
"select soundconfiguration_id, categorydescription, eventdescription, sound_id, systemuser_id, timestamp "
+"from SOUNDCONFIGURATION where soundconfiguration_id = ? ";

		REMOVE =
		"delete from SOUNDCONFIGURATION where soundconfiguration_id = ?";
	}

	public List<SoundConfiguration> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SoundConfiguration> al = null;
		try
		{
			String sqlStatement = "SELECT soundconfiguration_id, categorydescription, eventdescription, sound_id, systemuser_id, timestamp FROM soundconfiguration WHERE 0 = 0 ";

			boolean excludeFinalInspection = false;
			// Three pseudo-fields are taken out of the criteria before getSQLWhere, so they never
			// become column conditions; the caller's SelectionCriteria is changed by this. Only
			// the presence of each condition counts, not its value.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("excludeFinalInspection");
			if (co != null) {
				sc.removeCondition(co);
				excludeFinalInspection = true;
			}
			
			if (excludeFinalInspection) {
				sqlStatement += " AND eventdescription NOT LIKE '%Final Inspection' ";
			}
			
			boolean excludeStockRoomShipping = false;
			co = sc.getConditionForField("excludeStockRoomShipping");
			if (co != null) {
				sc.removeCondition(co);
				excludeStockRoomShipping = true;
			}
			
			if (excludeStockRoomShipping) 
				sqlStatement += " AND eventdescription NOT LIKE '%Rail Button pressed' ";
			
			// The flag starts true and only the excludeCleanroomBatches condition clears it; this
			// pattern matches "Cleanroom Batch" anywhere in the text.
			boolean hasCleanroomBatches = true;
			co = sc.getConditionForField("excludeCleanroomBatches");
			if (co != null) {
				sc.removeCondition(co);
				hasCleanroomBatches = false;
			}
			
			if (!hasCleanroomBatches)
				sqlStatement += " AND eventdescription NOT LIKE '%Cleanroom Batch%'";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList<SoundConfiguration>(rs.getFetchSize());
			while (rs.next())
			{
				long id = rs.getLong(1);
				SoundConfiguration soundconfiguration = new SoundConfiguration(id);
				soundconfiguration.setCategoryDescription	(rs.getString(2));
				soundconfiguration.setEventDescription		(rs.getString(3));
				long id4 = rs.getLong(4);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing sound apart
				// from an ID of 0.
				if (rs.wasNull())
					soundconfiguration.setSound(null);
				else
					soundconfiguration.setSound(new Sound(id4));
 
				soundconfiguration.setSystemUserID			(rs.getLong(5));
				soundconfiguration.setTimestamp				(rs.getTimestamp(6));

				// Each row's Sound gets only genericLoadInfo here, whereas loadDetails and
				// getSoundConfigurationForEvent call genericLoad.
				if (soundconfiguration.getSound() != null)
					genericLoadInfo(soundconfiguration.getSound());

				al.add(soundconfiguration);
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
	 * Binds the ID into the given statement and reads columns 2 to 6; no matching row gives the
	 * 1403 SQLException.
	 */
	public void loadInfo(PreparedStatement stmt, obvatia.bl.garment.SoundConfiguration po)
	throws Exception
	{
		SoundConfiguration soundconfiguration = po;

		stmt.setLong(1, soundconfiguration.getID());

		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);

			soundconfiguration.setCategoryDescription	(rs.getString(2));
			soundconfiguration.setEventDescription		(rs.getString(3));
			long id4 = rs.getLong(4);
			if (rs.wasNull())
				soundconfiguration.setSound(null);
			else
				soundconfiguration.setSound(new Sound(id4));
			soundconfiguration.setSystemUserID			(rs.getLong(5));
			soundconfiguration.setTimestamp				(rs.getTimestamp(6));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Detail loading is passed on to the linked Sound, if there is one.
	 */
	public void loadDetails(obvatia.bl.garment.SoundConfiguration po) throws ServerArchipelException
	{
		SoundConfiguration soundconfiguration = po;
		if (soundconfiguration.getSound() != null)
			genericLoad(soundconfiguration.getSound());
	}
	


	@Override
	protected void actionsBeforeStorePO(obvatia.bl.garment.SoundConfiguration obj) throws ServerArchipelException 
	{
		SoundConfiguration soundconfiguration = obj;
		
		if (soundconfiguration.getSound() == null)
			return;
		long ids = soundconfiguration.getSound().getID();
		// An ID of -1 marks a Sound not yet saved; it is created first, so the foreign key written
		// next points at an existing row.
		if(ids == -1) // sound configuration does not assigned to any existing sound yet
		{
			ids = genericCreate(soundconfiguration.getSound());
		}
		soundconfiguration.getSound().setID(ids);
	}
	
	@Override
	protected void actionsBeforeCreatePO(obvatia.bl.garment.SoundConfiguration obj) throws ServerArchipelException 
	{
		// Create takes the same path, so a new configuration can bring in a new Sound.
		this.actionsBeforeStorePO(obj);
	}
		
	/**
	 * Example of the index sequence: create binds id, category, event, sound, user, timestamp as 1
	 * to 6; store binds category, event, sound, user, timestamp, id as 1 to 6. Store returns 0,
	 * since id is only assigned when creating.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	throws Exception
	{
		long id = 0;
		int index = 1;
		SoundConfiguration soundconfiguration = (SoundConfiguration)po;

		if (createOperation)
		{
			id = getTableNextID(Transaction.getConnection(), "SOUNDCONFIGURATION");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setString(index++, soundconfiguration.getCategoryDescription());
		stmt.setString(index++, soundconfiguration.getEventDescription());

		if (soundconfiguration.getSound() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, soundconfiguration.getSound().getID());

		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

		if (!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();

		// Only store checks the row count; an update that matched no row gives the 1403
		// SQLException.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return id;
	}

	public long create(PreparedStatement stmt, obvatia.bl.garment.SoundConfiguration po, long sysUserID)
	throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	public void store(PreparedStatement stmt, obvatia.bl.garment.SoundConfiguration po, long sysUserID)
	throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
    }

	/**
	 * Turns property names into table-qualified columns; any other property gives null.
	 */
	public String getDBColumnByProperty(String property)
	{
		if(property.equals("categoryDescription"))
			return "soundconfiguration.categorydescription";
		else if(property.equals("eventDescription"))
			return "soundconfiguration.EVENTDESCRIPTION";
		return null;
	}
	
	/**
	 * Returns the first row for the pair with its Sound fully loaded, or null when no row matches.
	 */
	public SoundConfiguration getSoundConfigurationForEvent(String categoryDescription, String eventDescription) throws ServerArchipelException 
	{
		SoundConfiguration soundconfiguration = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			String sqlStatement = 
" select soundconfiguration_id, categorydescription, eventdescription, " 
+"sound_id, systemuser_id, timestamp  "
+"from SOUNDCONFIGURATION where categorydescription = ? and eventdescription = ? ";


			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, categoryDescription);
			stmt.setString(2, eventDescription);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				long id = rs.getLong(1);
				soundconfiguration = new SoundConfiguration(id);
				soundconfiguration.setCategoryDescription	(rs.getString(2));
				soundconfiguration.setEventDescription		(rs.getString(3));
				long id4 = rs.getLong(4);
				if (rs.wasNull())
					soundconfiguration.setSound(null);
				else
					soundconfiguration.setSound(new Sound(id4));
				soundconfiguration.setSystemUserID			(rs.getLong(5));
				soundconfiguration.setTimestamp				(rs.getTimestamp(6));

				if (soundconfiguration.getSound() != null)
					genericLoad(soundconfiguration.getSound());
	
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
		return soundconfiguration;
	}
	
	/**
	 * One category and two event values; the join drops configurations that have no sound.
	 */
	private static final String GET_SOUNDS_FOR_SCANNING =
"select SC.EVENTDESCRIPTION, S.SOUND\n"
+"\tfrom SOUNDCONFIGURATION SC\n"
+"\tjoin SOUND S\n"
+"\t\ton S.SOUND_ID = SC.SOUND_ID\n"
+" where SC.CATEGORYDESCRIPTION = ?\n"
+"\t and SC.EVENTDESCRIPTION in (?, ?)\n"
;	
	
	/**
	 * Binds "Scanning" as the category and "Error Scan" / "Good Scan" as events, and maps each
	 * event description to its Base64 bytes; a second row with the same description replaces the
	 * first, and an empty map means nothing matched.
	 */
	public Map<String, String> getScanningSounds() throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, String> sounds = new HashMap<>();
		try
		{
			String sqlStatement = GET_SOUNDS_FOR_SCANNING;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "Scanning");
			stmt.setString(idx++, "Error Scan");
			stmt.setString(idx,   "Good Scan");

			rs = stmt.executeQuery();

			while (rs.next())
			{
				idx = 1;
				String eventDescription = rs.getString(idx++);
				String internalSoundData = Base64.getEncoder().encodeToString(rs.getBytes(idx));
				sounds.put(eventDescription, internalSoundData);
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
		return sounds;	
	}

	private static final String GET_SOUND_FOR_CATEGORY_AND_EVENT =
"select S.SOUND\n"
+"\tfrom SOUNDCONFIGURATION SC\n"
+"\tjoin SOUND S\n"
+"\t\ton S.SOUND_ID = SC.SOUND_ID\n"
+" where SC.CATEGORYDESCRIPTION = ?\n"
+"\t and SC.EVENTDESCRIPTION = ?\n"
;
	
	/**
	 * Returns the first matching sound as Base64, or "" when no row matches or the query fails.
	 */
	public String getSoundForCategoryAndEvent(String category, String event) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = GET_SOUND_FOR_CATEGORY_AND_EVENT;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, category);
			stmt.setString(idx,   event);

			rs = stmt.executeQuery();

			if (!rs.next())
				return "";
			else
				return Base64.getEncoder().encodeToString(rs.getBytes(1));
			
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return "";	
	}


}; //	PDSoundConfiguration
