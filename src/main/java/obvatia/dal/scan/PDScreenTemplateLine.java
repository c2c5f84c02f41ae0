/*
 * Persists the lines that link a screen template to screen component dialogs in
 * SCREENTEMPLATELINE, where each row is keyed by the pair of template ID and component dialog ID.
 * The constructor passes the insert, update and delete SQL to the PDPOSequence base and sets the
 * single-row select. The base's prepared statements are then filled by create, store and remove,
 * using the parent template ID they are given. loadAll reads all lines of one template, with their
 * components, in one joined query, while load refreshes only a line's own columns.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.ScreenComponent;
import obvatia.bl.scan.ScreenComponentDialog;
import obvatia.bl.scan.ScreenComponentInternalName;
import obvatia.bl.scan.ScreenTemplate;
import obvatia.bl.scan.ScreenTemplateLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDScreenTemplateLine extends PDPOSequence<ScreenTemplateLine>
{
	/**
	 * The seven placeholders are bound by create in this exact column order, so adding a column
	 * here means adding a bind there in the same position.
	 */
	private static final String SQL_INSERT = """
			insert into SCREENTEMPLATELINE
				(SCREENTEMPLATE_ID,
				 SCREENCOMPONENTDIALOG_ID,
			   ACCESSMODE,
				 SEQUENCENUMBER,
				 EXPANDED,
				 TIMESTAMP,
				 SYSTEMUSER_ID)
			values (%s)
			""".formatted(getParams(7));

	/**
	 * The five SET values are bound first and the two key columns last, matching the bind order in
	 * store.
	 */
	private static final String SQL_UPDATE = """
			update SCREENTEMPLATELINE
				 set ACCESSMODE = ?, SEQUENCENUMBER = ?, EXPANDED = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?
			 where SCREENTEMPLATE_ID = ? and SCREENCOMPONENTDIALOG_ID = ?""";

	private static final String SQL_DELETE = """
			delete from SCREENTEMPLATELINE where SCREENTEMPLATE_ID = ? and SCREENCOMPONENTDIALOG_ID = ?""";


	private static final String SQL_SELECT_ONE_RECORD = """
			select ACCESSMODE,
						 SEQUENCENUMBER,
						 EXPANDED,
						 TIMESTAMP,
						 SYSTEMUSER_ID
				from SCREENTEMPLATELINE
			 where SCREENTEMPLATE_ID = ?
			   and SCREENCOMPONENTDIALOG_ID = ?
			""";

	public PDScreenTemplateLine()
	{
		super(SQL_INSERT, SQL_UPDATE, SQL_DELETE);
		// LOAD is assigned after the super call, so the base sees the three statements from the
		// constructor arguments and this query only through the field.
		LOAD = SQL_SELECT_ONE_RECORD;
	}

	@Override
	public List<ScreenTemplateLine> loadAll(final long parentID) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		final List<ScreenTemplateLine> screenTemplateLines = new ArrayList<>();
		try
		{
			// There are three binds: the template ID for the ACCESSMODE subselect, then the
			// current language ID inside the description subselect, then the template ID for the
			// WHERE clause. Reading starts at column 1 with the dialog ID, puts the template
			// access mode at column 7 and the description at column 11.
			String loadAll = """
				select STL.SCREENCOMPONENTDIALOG_ID,
				       STL.ACCESSMODE,
				       STL.SEQUENCENUMBER,
				       STL.EXPANDED,
				       STL.TIMESTAMP,
				       STL.SYSTEMUSER_ID,
				       (select ACCESSMODE
				          from SCREENTEMPLATE
				         where SCREENTEMPLATE_ID = ?),
				       SC.SCREENCOMPONENT_ID,
				       SC.COMPONENTTYPE,
				       SC.COMPONENTNAME,
				       %s,
				       SC.INTERNALNAME,
				       SC.ACCESSMODE,
				       SC.SYSTEMUSER_ID,
				       SC.TIMESTAMP
				  from SCREENTEMPLATELINE STL
				  join SCREENCOMPONENTDIALOG SCD
				    on STL.SCREENCOMPONENTDIALOG_ID = SCD.SCREENCOMPONENTDIALOG_ID
				  join SCREENCOMPONENT SC
				    on SCD.SCREENCOMPONENT_ID = SC.SCREENCOMPONENT_ID
				 where STL.SCREENTEMPLATE_ID = ?
				 order by STL.SEQUENCENUMBER
				""".formatted(getCFsDescriptionSubSelect("SC.SCREENCOMPONENT_ID", "SCREENCOMPONENT"));

			stmtLoadAll = con.prepareStatement(loadAll);

			int index = 1;
			stmtLoadAll.setLong(index++, parentID);
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(index, parentID);

			rs = stmtLoadAll.executeQuery();
			while (rs.next())
			{
				index = 1;
				final ScreenTemplateLine screenTemplateLine = new ScreenTemplateLine();
				// The dialog is created first because the component read below is attached to it
				// at the end of the loop body.
				screenTemplateLine.setScreenComponentDialog(new ScreenComponentDialog(rs.getLong(index++)));

				screenTemplateLine.setAccessMode(rs.getInt(index++));
				screenTemplateLine.setSequenceNumber(rs.getShort(index++));
				// Only the exact string "Y" reads as expanded, so "N", null or any other value
				// gives false.
				screenTemplateLine.setExpanded("Y".equals(rs.getString(index++)));
				screenTemplateLine.setTimestamp(rs.getTimestamp(index++));
				screenTemplateLine.setSystemUserID(rs.getLong(index++));

				// The parent template is rebuilt from parentID, and only its access mode is
				// filled, taken from the subselect in column 7.
				screenTemplateLine.setScreenTemplate(new ScreenTemplate(parentID));
				screenTemplateLine.getScreenTemplate().setAccessMode(rs.getInt(index++));

				final ScreenComponent screenComponent = new ScreenComponent(rs.getLong(index++));
				screenComponent.setComponentType(rs.getInt(index++));
				screenComponent.setComponentName(rs.getString(index++));
				final String description = rs.getString(index++);
				// With no description row for the current language, the component keeps no
				// descriptions rather than an entry holding null.
				if (description != null)
				{
					screenComponent.setAllDescriptions(List.of(new DescriptionObject('X', getSession().getCurrentLanguage(), description)));
				}
				// A stored name that matches no enum constant makes valueOf throw, and the catch
				// below handles that like any SQL error.
				screenComponent.setInternalName(ScreenComponentInternalName.valueOf(rs.getString(index++)));
				screenComponent.setAccessMode(rs.getInt(index++));
				screenComponent.setSystemUserID(rs.getLong(index++));
				screenComponent.setTimestamp(rs.getTimestamp(index));

				screenTemplateLine.getScreenComponentDialog().setScreenComponent(screenComponent);

				screenTemplateLines.add(screenTemplateLine);
			}
		}
		catch (final Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmtLoadAll);
		}
		// If the handler returns instead of throwing, the list may hold only the rows read before
		// the failure.
		return screenTemplateLines;
	}

	@Override
	public void load(final ScreenTemplateLine screenTemplateLine) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			int index = 1;
			stmt = con.prepareStatement(SQL_SELECT_ONE_RECORD);
			stmt.setLong(index++, screenTemplateLine.getScreenTemplate().getID());
			stmt.setLong(index, screenTemplateLine.getScreenComponentDialog().getID());

			rs = stmt.executeQuery();
			if (!rs.next())
			{
				// A missing pair of keys is reported as an SQLException with code 1403 and sent
				// through the same handler.
				throw new SQLException("", "", 1403);
			}

			index = 1;
			screenTemplateLine.setAccessMode(rs.getInt(index++));
			screenTemplateLine.setSequenceNumber(rs.getShort(index++));
			screenTemplateLine.setExpanded("Y".equals(rs.getString(index++)));
			screenTemplateLine.setTimestamp(rs.getTimestamp(index++));
			screenTemplateLine.setSystemUserID(rs.getLong(index));

		}
		catch (final Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	protected long create(final PreparedStatement stmt, final long parentID, final ScreenTemplateLine po, final long sysUserID) throws Exception
	{
		int index = 1;
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, po.getScreenComponentDialog().getID());
		stmt.setInt(index++, po.getAccessMode());
		stmt.setShort(index++, po.getSequenceNumber());
		stmt.setString(index++, po.isExpanded() ? "Y" : "N");
		// The row's timestamp is always the server's current time, and any timestamp held on the
		// object is ignored.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index, sysUserID);

		stmt.executeUpdate();
		// The table has no generated key, so the component dialog ID is returned as this line's
		// ID.
		return po.getScreenComponentDialog().getID();
	}

	@Override
	protected void store(final PreparedStatement stmt, final long parentID, final ScreenTemplateLine po, final long sysUserID) throws Exception
	{
		int index = 1;
		stmt.setInt(index++, po.getAccessMode());
		stmt.setShort(index++, po.getSequenceNumber());
		stmt.setString(index++, po.isExpanded() ? "Y" : "N");
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index++, sysUserID);
		stmt.setLong(index++, parentID);
		stmt.setLong(index, po.getScreenComponentDialog().getID());
		final int rows = stmt.executeUpdate();
		// Zero updated rows means no line exists for this template and dialog pair.
		if (rows == 0)
		{
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public long getParentID(final PersistentObject po)
	{
		// Any object that is not a ScreenTemplateLine fails this cast with a ClassCastException.
		final ScreenTemplateLine screenTemplateLine = (ScreenTemplateLine) po;
		return screenTemplateLine.getScreenTemplate().getID();
	}

	@Override
	protected void remove(final PreparedStatement stmt, final long parentID, final ScreenTemplateLine po) throws SQLException
	{
		int index = 1;
		stmt.setLong(index++, parentID);
		stmt.setLong(index, po.getScreenComponentDialog().getID());
		// The affected row count is not checked, so deleting a line that does not exist completes
		// without error.
		stmt.execute();
	}
}
