/*
 * Stores garment Flag records in the FLAG table and reads them back in several shapes: full
 * objects, light lists, and DTOs for web, RA, item-dispense and residential-repair callers.
 * Create, store, load and remove go through the inherited PersistenceDelegate flow using the SQL
 * built in the constructor; create and store bind columns by position and then write descriptions
 * through a helper tied to FLAG_DESC. Hooks around them create a new Sound first and save the sort
 * address afterwards. Most full reads share TABLE_FIELDS with readDataIntoObject, so their column
 * orders must stay aligned. Which flags a screen may offer is decided by combining global
 * FLAGOPTIONS, plant-level PLANTFLAGOPTIONS overrides and AUTOMATICFLAG selectability.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.PlantFlagOptions;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Sound;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.id.ItemDispenseFlagDTO;
import obvatia.dto.ra.FlagDTO;
import obvatia.dto.rere.REREFlagDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDFlag extends PersistenceDelegate<Flag> {

	/**
	 * Description helper that postConstruct binds to the FLAG_DESC table; create, store and
	 * several loaders use it to read and write per-language descriptions.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Receives the flag's sort address in actionsAfterCreatePO, which also runs after every store.
	 */
	private PDSortAddressFlag pdSortAddressFlag;
	
	@Autowired
	public PDFlag(DescriptionObjectPDHelper pdDescriptionObject) {
		// The SQL strings assigned below are inherited fields, so load, create, store and remove
		// in the base class use this class's text.
		this.pdDescriptionObject = pdDescriptionObject;

		// build the default SQL statements
		TABLE_FIELDS = " FLAG.FLAG_ID, FLAG.FLAGTYPE, FLAG.CODE, FLAG.PRIORITY, FLAG.COLOR, " +
				"FLAG.INCLUDEINCOMPLETNESSCHECK, FLAG.SYSTEMUSER_ID, FLAG.TIMESTAMP,\r\n" + 
				"       FLAG.SOUND_ID, FLAG.SHOWALWAYS, FLAG.EXPORTTOGARMENTDISPENSER, FLAG.EXPORTGDCODE, FLAG.USEINWEBAPPLICATION, " +
				"FLAG.EXPORTTOPDA, FLAG.SHOWONWASHLIST,\r\n" + 
				"       (select SAF.SORTADDRESS from SORTADDRESSPERFLAG SAF where SAF.PLANT_ID = ? and SAF.FLAG_ID = FLAG.FLAG_ID),\r\n" + 
				"       FLAG.RECALLITEMFROMGARMDISP, FLAG.ASSIGNFLAGCANCELSCAN, FLAG.DEFAULTREASONCODE_ID, FLAG.PROHIBITDELIVERY,\r\n" + 
				"       (select min(SELECTABLE) from AUTOMATICFLAG where AUTOMATICFLAG.FLAG_ID = FLAG.FLAG_ID),\r\n" + 
				"       FLAG.TRANSFER, FLAG.REPAIR, FLAG.LOSTANDFOUND, FLAG.SERVICETYPE ";

		// Binding order for LOAD is plant ID first, for the sub-select inside TABLE_FIELDS, then
		// FLAG_ID; loadInfo follows that order.
		LOAD = "select " + TABLE_FIELDS + " from FLAG where FLAG.FLAG_ID = ? ";

		// Takes 23 placeholders: the new FLAG_ID followed by 22 data columns, matching the binding
		// order in create.
		CREATE = "insert into FLAG (FLAG_ID, FLAGTYPE, CODE, PRIORITY, COLOR, INCLUDEINCOMPLETNESSCHECK, SYSTEMUSER_ID, timestamp, \r\n" + 
				"   SOUND_ID, SHOWALWAYS, EXPORTTOGARMENTDISPENSER, EXPORTGDCODE, USEINWEBAPPLICATION, EXPORTTOPDA, SHOWONWASHLIST, \r\n" + 
				"   RECALLITEMFROMGARMDISP, ASSIGNFLAGCANCELSCAN, DEFAULTREASONCODE_ID, PROHIBITDELIVERY, TRANSFER, REPAIR, \r\n" + 
				"   LOSTANDFOUND, SERVICETYPE) values (" + getParams(23) + ")";  
		
		// Takes 22 SET placeholders followed by FLAG_ID as the 23rd, matching the binding order in
		// store.
		STORE = "update FLAG \r\n" + 
				"   set FLAGTYPE = ?, CODE = ?, PRIORITY = ?, COLOR = ?, INCLUDEINCOMPLETNESSCHECK = ?, SYSTEMUSER_ID = ?, timestamp = ?, \r\n" + 
				"       SOUND_ID = ?, SHOWALWAYS = ?, EXPORTTOGARMENTDISPENSER = ?, EXPORTGDCODE = ?, USEINWEBAPPLICATION = ?, EXPORTTOPDA = ?, \r\n" + 
				"       SHOWONWASHLIST = ?, RECALLITEMFROMGARMDISP = ?, ASSIGNFLAGCANCELSCAN = ?, DEFAULTREASONCODE_ID = ?, PROHIBITDELIVERY = ?, \r\n" + 
				"       TRANSFER = ?, REPAIR = ?, LOSTANDFOUND = ?, SERVICETYPE = ? \r\n" + " where FLAG_ID = ? \r\n ";

		REMOVE = "delete from FLAG where FLAG_ID = ? ";
	}

	@PostConstruct
	public void postConstruct() {
		// The helper needs its table name before any description is loaded or stored, so it is set
		// here, after injection.
		pdDescriptionObject.initialize("FLAG_DESC");
	}

	@Override
	public void store(PreparedStatement stmt, Flag obj, long sysUserID) throws Exception {
		// Bound positionally to STORE: the 22 data columns in SET order, then the ID for the WHERE
		// clause. Booleans are written as 'Y' or 'N', and a missing sound or reason code is
		// written as a NUMERIC null.
		Flag flag = obj;
		int col = 1;
		stmt.setShort(col++, flag.getFlagType());
		stmt.setString(col++, flag.getCode());
		stmt.setShort(col++, flag.getPriority());
		stmt.setString(col++, flag.getColor());
		stmt.setString(col++, flag.isIncludeInCompletnessCheck() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		// The row timestamp comes from the server's clock at store time, not from the object.
		stmt.setTimestamp(col++, Timestamp.valueOf(LocalDateTime.now()));
		if (flag.getSound() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, flag.getSound().getID());
		}
		stmt.setString(col++, flag.isShowAlways() ? "Y" : "N");
		stmt.setString(col++, flag.isExportToGarmentDispenser() ? "Y" : "N");
		stmt.setString(col++, flag.getExportGDCode());
		stmt.setString(col++, flag.isUseInWebApplication() ? "Y" : "N");
		stmt.setString(col++, flag.isExportToPDA() ? "Y" : "N");
		stmt.setString(col++, flag.isPrintOnWashList() ? "Y" : "N");
		stmt.setString(col++, flag.isRecallItemsFromGD() ? "Y" : "N");
		stmt.setString(col++, flag.isAssignFlagCancelScan() ? "Y" : "N");
		if (flag.getDefaultReasonCode() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, flag.getDefaultReasonCode().getID());
		}
		stmt.setString(col++, flag.isProhibitDelivery() ? "Y" : "N");
		stmt.setInt(col++, flag.getTransfer());
		stmt.setString(col++, flag.isUsedForGarmentRepair() ? "Y" : "N");
		stmt.setString(col++, flag.isForLostAndFound() ? "Y" : "N");
		stmt.setInt(col++, flag.getServiceType());
		// col is 23 here, the WHERE FLAG_ID placeholder, so it is not incremented.
		stmt.setLong(col, obj.getID());

		int rows = stmt.executeUpdate();
		// Zero updated rows means no FLAG row has this ID. Throwing here also stops the
		// description write below.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// Descriptions are written only after the FLAG row update succeeds.
		pdDescriptionObject.storeDescriptions(flag.getID(), sysUserID, flag.getAllDescriptions());
	}

	@Override
	public List<Flag> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		// Reads flags through a custom query instead of TABLE_FIELDS. Three pseudo-conditions are
		// taken out of the criteria and turned into SQL first: selectAutoFlag,
		// excludeNoSelectableAutoFlags and plantFlagOptionsDefinedForPlant. Whatever remains goes
		// through getSQLWhere. Descriptions for all rows are then fetched in one batch.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Flag> flags = null;
		String sqlWhereStatement = null;
		// Set when only flags without a non-selectable automatic flag are requested; it also
		// suppresses attaching automatic flags below.
		boolean onlyNonAutoFlags = false;
		boolean selectAutoFlag = false;
		try {
			// for auto flag
			if (sc != null && sc.getConditionForField("selectAutoFlag") != null) {
				// The marker is removed from the criteria so that getSQLWhere does not try to map
				// it to a column.
				selectAutoFlag = true;
				sc.removeCondition("selectAutoFlag", 1, "null", 9);
			}

			// This column order differs from TABLE_FIELDS: SHOWALWAYS comes before SOUND_ID, the
			// sort address comes last, and SERVICETYPE is not selected. That is why the row loop
			// below reads the columns inline instead of calling readDataIntoObject. The single
			// placeholder is the current plant.
			String sqlStatement = "select FLAG_ID, FLAGTYPE, CODE, PRIORITY, COLOR, " + " INCLUDEINCOMPLETNESSCHECK, SYSTEMUSER_ID, TIMESTAMP, SHOWALWAYS, SOUND_ID, " + " EXPORTTOGARMENTDISPENSER, EXPORTGDCODE, USEINWEBAPPLICATION, EXPORTTOPDA, SHOWONWASHLIST, " + " RECALLITEMFROMGARMDISP, ASSIGNFLAGCANCELSCAN, DEFAULTREASONCODE_ID, " + " (select min(SELECTABLE) from AUTOMATICFLAG where AUTOMATICFLAG.FLAG_ID = FLAG.FLAG_ID), PROHIBITDELIVERY, TRANSFER, REPAIR, LOSTANDFOUND, "
					+ " (select SAPF.SORTADDRESS from SORTADDRESSPERFLAG SAPF where FLAG.FLAG_ID = SAPF.FLAG_ID and SAPF.PLANT_ID = ?) " + " from FLAG ";

			// add also this check
			if (sc != null && sc.getConditionForField("excludeNoSelectableAutoFlags") != null) {
				// Excludes flags that have any automatic flag row marked non-selectable.
				sqlWhereStatement = " not exists (select * from AUTOMATICFLAG AF where AF.FLAG_ID = FLAG.FLAG_ID and AF.SELECTABLE = 'N') ";
				onlyNonAutoFlags = true;
				sc.removeCondition("excludeNoSelectableAutoFlags", 1, "null", 9);
			}

			SelectionCriteria.ConditionObject co = null;
			long plantID = -1;
			if (sc != null) {
				co = sc.getConditionForField("plantFlagOptionsDefinedForPlant");
				if (co != null) {
					// plantID stays -1 unless this condition is present, and the binding step
					// below uses that to decide whether to bind the placeholder added here.
					plantID = (Long) co.getValue();
					// Relational operator 1 keeps exists, which means the flag has plant options
					// for that plant. Any other operator prefixes not. The new clause is joined
					// with and after the automatic-flag clause, if there is one.
					sqlWhereStatement = (sqlWhereStatement == null ? "" : (sqlWhereStatement + " and "))
							+ (co.getRelOperator() == 1 ? " " : " not ")
							+ " exists (select PFO.DIALOG_ID from PLANTFLAGOPTIONS PFO " + "          where PFO.FLAG_ID = FLAG.FLAG_ID " + "                and PFO.PLANT_ID = ? )";
					sc.removeCondition(co);
				}
			}

			// where 0 = 0 lets every later clause be appended with a leading and, whether or not
			// an earlier clause exists.
			sqlStatement = sqlStatement.concat(" where 0 = 0 ");
			// add auto flag criteria
			if (sqlWhereStatement != null) {
				sqlStatement = sqlStatement + " and " + sqlWhereStatement;
			}
			// add the remaining criteria
			String sqlWhere = getSQLWhere(sc);
			// getSQLWhere returns null when no criteria remain, and then no further clause or
			// binding is added.
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);
			}

			// Placeholders are bound in the order they appear in the text: the sort-address plant
			// in the select list, then the PLANTFLAGOPTIONS plant, then the remaining criteria
			// starting at idx.
			stmt = conn.prepareStatement(sqlStatement);
			int idx = 1;
			// The sort address is taken from the session's current plant, not from the criteria.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());

			// add plant
			if (plantID > 0) {
				stmt.setLong(idx++, plantID);
			}

			if (sqlWhere != null) {
				// doBindVariables continues from idx, so the remaining criteria start right after
				// the placeholders bound above.
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			flags = new ArrayList<>();

			while (rs.next()) {
				int col = 1;
				long id = rs.getLong(col++);
				Flag flag = new Flag(id);
				flag.setFlagType(rs.getShort(col++));
				flag.setCode(rs.getString(col++));
				flag.setPriority(rs.getShort(col++));
				flag.setColor(rs.getString(col++));
				flag.setIncludeInCompletnessCheck("Y".equals(rs.getString(col++)));
				flag.setSystemUserID(rs.getLong(col++));
				flag.setTimestamp(rs.getTimestamp(col++));
				flag.setShowAlways("Y".equals(rs.getString(col++)));
				// SOUND_ID is read through wasNull, so a null column leaves the sound unset.
				// Otherwise the sound is fully loaded for every row.
				id = rs.getLong(col++);
				if (!rs.wasNull()) {
					flag.setSound(new Sound(id));
					genericLoad(flag.getSound());
				}
				flag.setExportToGarmentDispenser("Y".equals(rs.getString(col++)));
				flag.setExportGDCode(rs.getString(col++));
				flag.setUseInWebApplication("Y".equals(rs.getString(col++)));
				flag.setExportToPDA("Y".equals(rs.getString(col++)));
				flag.setPrintOnWashList("Y".equals(rs.getString(col++)));
				flag.setRecallItemsFromGD("Y".equals(rs.getString(col++)));
				flag.setAssignFlagCancelScan("Y".equals(rs.getString(col++)));
				// The default reason code gets only its info loaded, not a full load, once for
				// each row that has one.
				id = rs.getLong(col++);
				if (!rs.wasNull()) {
					flag.setDefaultReasonCode(new ReasonCode(id));
					genericLoadInfo(flag.getDefaultReasonCode());
				}
				// The min(SELECTABLE) column is null when the flag has no automatic flag row. For
				// example, rows 'Y' and 'N' give 'N', so the flag becomes both an automatic flag
				// and not selectable.
				String selectable = rs.getString(col++);
				flag.setAutoNotSelectableFlag("N".equals(selectable));
				flag.setAutoFlag(!rs.wasNull());
				flag.setProhibitDelivery("Y".equals(rs.getString(col++)));
				flag.setTransfer(rs.getInt(col++));
				flag.setUsedForGarmentRepair("Y".equals(rs.getString(col++)));
				flag.setForLostAndFound("Y".equals(rs.getString(col++)));
				// col now points at the sort-address sub-select, the last selected column.
				flag.setSortAddress(rs.getString(col));

				// Automatic flags are attached only when requested and not combined with the
				// non-selectable exclusion, which runs one extra query per flag.
				if (!onlyNonAutoFlags && selectAutoFlag) {
					flag.setAttachedAutoFlag(getAttachedAutoFlag(flag.getID()));
				}

				flags.add(flag);
			}

			// load all descriptions for all flags at once
			if (!flags.isEmpty()) {
				// One batched query replaces one description query per flag. Flags with no
				// FLAG_DESC row get null from the map.
				Map<Long, List<DescriptionObject>> flagDescriptionsMap = loadDescriptionsForFlags(flags.stream()
						.map(PersistentObject::getID)
						.collect(Collectors.toList()));

				for (Flag flag : flags) {
					flag.setAllDescriptions(flagDescriptionsMap.get(flag.getID()));
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// The result is returned as a new list, not as the working list built above.
		return new ArrayList<>(flags);
	}

	/**
	 * Gets the flags that are not bound to another automatic flag and are not used in an active treatment check scheme.
	 */
	public List<Flag> getNoAutomaticFlagCollection(SelectionCriteria sc, long flagID) throws ServerArchipelException {
		// The first subquery skips flags bound to any automatic flag, except that rows for flagID
		// itself are ignored, so the flag being edited stays eligible. The second subquery skips
		// flags used in a detail of an active treatment check scheme.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Flag> al = null;
		try {

			// The fixed statement ends with a closing parenthesis, so extra criteria are appended
			// directly with AND.
			String sqlStatement = "SELECT FLAG.FLAG_ID, FLAG.FLAGTYPE, FLAG.CODE " + "  FROM FLAG WHERE " + "  (FLAG.FLAG_ID NOT IN (SELECT AUTOMATICFLAG.FLAG_ID FROM AUTOMATICFLAG " + " WHERE AUTOMATICFLAG.FLAG_ID <> ?))" + "AND (FLAG.FLAG_ID NOT IN\n"
					+ "  (SELECT F.FLAG_ID\n" + "  FROM FLAG F,\n" + "    TREATMENTCHECKSCHEMEDETAIL tcsd, treatmentcheckscheme t\n" + "  WHERE tcsd.flag_id = f.flag_id\n" + "  and t.treatmentcheckscheme_id = tcsd.treatmentcheckscheme_id\n"
					+ "  and t.active = 'Y'\n" + "  ))";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat("AND " + sqlWhere);
			}

			stmt = conn.prepareStatement(sqlStatement);
			// Placeholder 1 is the flag to keep eligible, and the criteria bind from position 2.
			stmt.setLong(1, flagID);
			if (sqlWhere != null) {
				doBindVariables(2, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<>();
			while (rs.next()) {
				int col = 1;
				long id = rs.getLong(col++);
				Flag flag = new Flag(id);
				flag.setFlagType(rs.getShort(col++));
				flag.setCode(rs.getString(col++));
				// Descriptions are loaded with a separate query for each returned flag.
				flag.setAllDescriptions(pdDescriptionObject.loadDescriptions(flag.getID()));
				al.add(flag);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Builds a UNION of two branches, tagged 1 and 2 in the first column. Branch 1 takes global
	 * FLAGOPTIONS for the given dialog codes, but only where the current plant has no
	 * PLANTFLAGOPTIONS row for that flag and dialog. Branch 2 takes the current plant's
	 * PLANTFLAGOPTIONS. Both branches drop flags with a non-selectable automatic flag. A plant
	 * override therefore replaces the global setting instead of being added to it. dialogCode must
	 * hold Strings and must not be empty, because its size sets the number of IN placeholders.
	 */
	public ArrayList<Flag> getAllSelectableFlagsForDialog(short flagType, ArrayList dialogCode, boolean selectable, boolean getAllDialogsWhereSelectable) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Flag> al = null;
		Flag flag = null;
		int size = dialogCode.size();

		try {
			// Each branch has 4 + dialog codes + 1 placeholders: the TABLE_FIELDS plant, language,
			// flag type, selectable, the codes, and plant. With 2 dialog codes that makes 7 per
			// branch and 14 in total.
			conn = Transaction.getConnection();
			// search should be done first for global flag options and then for plant specific definitions
			String sqlStatement = "select 1, " + TABLE_FIELDS + ", (select fd.description from flag_desc fd where fd.flag_id = flag.flag_id and fd.language_id = ?) "
					+ "from flag, flagoptions o, dialogs d " + "where flag.flagtype = ? and " + "      flag.flag_id = o.flag_id and " + "      o.selectable = ? and " + "      o.dialog_id = d.dialog_id and " + "      d.code in ("
					+ getParams(size) + ")      and not exists (select af.automaticflag_id from automaticflag af " + "                      where af.flag_id = flag.flag_id and af.Selectable = 'N') "
					+ "      and not exists (select pfo.flag_id from plantflagoptions pfo \n" + "                      where pfo.plant_id = ? and \n" + "                            pfo.flag_id = flag.flag_id and \n"
					+ "                            pfo.dialog_id = d.dialog_id) \n" + "UNION \n" + "select 2, " + TABLE_FIELDS
					+ ", (select fd.description from flag_desc fd where fd.flag_id = flag.flag_id and fd.language_id = ?) " + "from flag, plantflagoptions o, dialogs d \n" + "where flag.flagtype = ? \n"
					+ "      and flag.flag_id = o.flag_id \n" + "      and o.selectable = ? \n" + "      and o.dialog_id = d.dialog_id \n" + "      and d.code in (" + getParams(size)
					+ ")      and o.plant_id = ? \n" + "      and not exists (select af.automaticflag_id from automaticflag af \n" + "                      where af.flag_id = flag.flag_id and af.Selectable = 'N') "
					+ "order by code ";

			stmt = conn.prepareStatement(sqlStatement);

			int idx = 1;
			long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
			long langID = getSession().getCurrentLanguage().getID();

			// First branch, bound in text order: the sort-address plant from TABLE_FIELDS, the
			// description language, type, selectable flag and dialog codes.
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, langID);
			stmt.setShort(idx++, flagType);
			stmt.setString(idx++, selectable ? "Y" : "N");
			for (int i = 0; i < dialogCode.size(); i++) {
				stmt.setString(idx++, (String) dialogCode.get(i));
			}

			// Closes the first branch with its not-exists plant; the next line starts the second
			// branch with its TABLE_FIELDS plant.
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, langID);
			stmt.setShort(idx++, flagType);
			stmt.setString(idx++, selectable ? "Y" : "N");
			for (int i = 0; i < dialogCode.size(); i++) {
				stmt.setString(idx++, (String) dialogCode.get(i));
			}
			// Placeholder for the o.plant_id filter that ends the second branch.
			stmt.setLong(idx++, plantID);

			rs = stmt.executeQuery();

			al = new ArrayList<>();
			while (rs.next()) {
				idx = 1;
				// Column 1 is the branch tag, so FLAG_ID is column 2 and readDataIntoObject starts
				// at 3.
				int recType = rs.getInt(idx++);
				long id = rs.getLong(idx++);
				flag = new Flag(id);
				// readDataIntoObject reads 24 columns and returns the next index, 27 here, which
				// is the description sub-select added after TABLE_FIELDS.
				idx = readDataIntoObject(rs, flag, idx);
				// Only the description in the session language is attached, with type 'X'. It is
				// null when no FLAG_DESC row exists for that language.
				flag.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

				// load the dialogs for the flag (for flag defined for plant in details)
				if (getAllDialogsWhereSelectable)
					try {
						// Loads the dialogs where this flag is selectable, using a separate query
						// for each row.
						SelectionCriteria sc1 = new SelectionCriteria();
						sc1.addCondition("selectable", 1, "Y", 9);
						sc1.addCondition("flag_id", 1, id, 9);
						List<FlagOptions> allDialogs = new ArrayList<>();

						// Global rows read FlagOptions; plant rows read PlantFlagOptions filtered
						// by the current plant. Both are stored in the same list.
						if (recType == 1) {
							allDialogs = genericGetAll(sc1, FlagOptions.class);
						} else {
							sc1.addCondition("PLANT", 1, plantID, 9);
							List<PlantFlagOptions> plantDialogs = genericGetAll(sc1, PlantFlagOptions.class);
							allDialogs.addAll(plantDialogs);
						}
						flag.setAllFlagOptions(allDialogs);
					} catch (Exception ex) {
						// A failure here is only logged, so the flag is still returned, just
						// without its dialog list.
						ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot load dialogs for flag " + flag.getCode());
					}

				al.add(flag);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Flag obj) throws Exception {
		Flag flag = obj;
		int col = 1;

		// The sort-address sub-select needs a plant. Without a current business unit or plant, -1
		// is bound so the query can still run.
		if (getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) {
			stmt.setLong(col++, getSession().getCurrentBusinessUnit().getPlant().getID());
		} else {
			stmt.setLong(col++, -1);
		}

		stmt.setLong(col++, flag.getID());

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for this ID raises an SQLException, which reaches the caller because this
				// method does not catch it.
				throw new SQLException("", "", 1403);
			}

			// Reading starts at column 2 because column 1 is FLAG_ID, which the object already
			// has.
			readDataIntoObject(rs, flag, 2);
			flag.setAllDescriptions(pdDescriptionObject.loadDescriptions(flag.getID()));
		} finally {
			DbUtils.close(rs);
		}

	}

	/**
	 * Reads the 24 TABLE_FIELDS columns after FLAG_ID, starting at col, and returns the index just
	 * past them. Starting at 2 gives 26. Any change to TABLE_FIELDS must keep this order.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, Flag po, int col) throws SQLException {
		Flag flag = po;
		flag.setFlagType(rs.getShort(col++));
		flag.setCode(rs.getString(col++));
		flag.setPriority(rs.getShort(col++));
		flag.setColor(rs.getString(col++));
		flag.setIncludeInCompletnessCheck("Y".equals(rs.getString(col++)));
		flag.setSystemUserID(rs.getLong(col++));
		flag.setTimestamp(rs.getTimestamp(col++));

		// A SOUND_ID of 0, including a SQL null read as 0, leaves no sound. Only the ID is set
		// here; loadDetails fills in the rest.
		if (rs.getLong(col) == 0) {
			flag.setSound(null);
		} else {
			flag.setSound(new Sound(rs.getLong(col)));
		}

		// The sound column was read twice without advancing, so the index moves past it here.
		col++;
		flag.setShowAlways("Y".equals(rs.getString(col++)));
		flag.setExportToGarmentDispenser("Y".equals(rs.getString(col++)));
		flag.setExportGDCode(rs.getString(col++));
		flag.setUseInWebApplication("Y".equals(rs.getString(col++)));
		flag.setExportToPDA("Y".equals(rs.getString(col++)));
		flag.setPrintOnWashList("Y".equals(rs.getString(col++)));
		// The sort-address sub-select sits between SHOWONWASHLIST and RECALLITEMFROMGARMDISP in
		// TABLE_FIELDS, so it is read at this point.
		flag.setSortAddress(rs.getString(col++));
		flag.setRecallItemsFromGD("Y".equals(rs.getString(col++)));
		flag.setAssignFlagCancelScan("Y".equals(rs.getString(col++)));
		// Unlike the sound, the reason code is detected with wasNull, so an ID of 0 would still
		// create a ReasonCode.
		long id = rs.getLong(col++);
		if (rs.wasNull()) {
			flag.setDefaultReasonCode(null);
		} else {
			flag.setDefaultReasonCode(new ReasonCode(id));
		}

		flag.setProhibitDelivery("Y".equals(rs.getString(col++)));

		// Auto Flag Properties
		String selectable = rs.getString(col++);
		// No automatic flag row gives a null minimum, so the flag is neither an automatic flag nor
		// marked not selectable. Otherwise a minimum of 'N' marks it not selectable.
		if (!rs.wasNull()) {
			flag.setAutoFlag(true);
			flag.setAutoNotSelectableFlag("N".equals(selectable));
		} else {
			flag.setAutoFlag(false);
			flag.setAutoNotSelectableFlag(false);
		}

		flag.setTransfer(rs.getInt(col++));
		flag.setUsedForGarmentRepair("Y".equals(rs.getString(col++)));
		flag.setForLostAndFound("Y".equals(rs.getString(col++)));
		flag.setServiceType(rs.getInt(col++));

		return col;
	}

	@Override
	public void loadDetails(Flag po) throws ServerArchipelException {
		Flag flag = po;

		// The sound and reason code left as bare IDs by readDataIntoObject are filled here: the
		// sound with a full load, the reason code with its info only.
		if (flag.getSound() != null) {
			genericLoad(flag.getSound());
		}

		if (flag.getDefaultReasonCode() != null) {
			genericLoadInfo(flag.getDefaultReasonCode());
		}

		// Requires a current business unit with a plant, unlike loadInfo, which falls back to -1.
		flag.setHasSpecificPlantFlagOptionsForCurrentPlant(
				hasSpecificPlantFlagOptionsForCurrentPlant(getSession().getCurrentBusinessUnit().getPlant().getID(), flag.getID()));
		
		//get the automatic flag that is bind to flag
		if (flag.getAttachedAutoFlag() == null) {
			// The automatic flag is looked up only if none is attached yet; getCollection may
			// already have attached one.
			flag.setAttachedAutoFlag(getAttachedAutoFlag(flag.getID()));
		}
	}

	@Override
	public long create(PreparedStatement stmt, Flag obj, long sysUserID) throws Exception {
		Flag flag = obj;
		long id = 0L;
		// The new ID is taken from getTableNextID before insertion and stored on the object before
		// binding, so the after-create hook sees it.
		id = getTableNextID(Transaction.getConnection(), "FLAG");

		int col = 1;
		stmt.setLong(col++, id);
		// Binding order matches CREATE: the ID, then the same 22 data columns that store binds,
		// without a trailing WHERE ID.
		obj.setID(id);
		stmt.setShort(col++, flag.getFlagType());
		stmt.setString(col++, flag.getCode());
		stmt.setShort(col++, flag.getPriority());
		stmt.setString(col++, flag.getColor());
		stmt.setString(col++, flag.isIncludeInCompletnessCheck() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, Timestamp.valueOf(LocalDateTime.now()));
		if (flag.getSound() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, flag.getSound().getID());
		}

		stmt.setString(col++, flag.isShowAlways() ? "Y" : "N");
		stmt.setString(col++, flag.isExportToGarmentDispenser() ? "Y" : "N");
		stmt.setString(col++, flag.getExportGDCode());
		stmt.setString(col++, flag.isUseInWebApplication() ? "Y" : "N");
		stmt.setString(col++, flag.isExportToPDA() ? "Y" : "N");
		stmt.setString(col++, flag.isPrintOnWashList() ? "Y" : "N");
		stmt.setString(col++, flag.isRecallItemsFromGD() ? "Y" : "N");
		stmt.setString(col++, flag.isAssignFlagCancelScan() ? "Y" : "N");
		if (flag.getDefaultReasonCode() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, flag.getDefaultReasonCode().getID());
		}
		stmt.setString(col++, flag.isProhibitDelivery() ? "Y" : "N");
		stmt.setInt(col++, flag.getTransfer());
		stmt.setString(col++, flag.isUsedForGarmentRepair() ? "Y" : "N");
		stmt.setString(col++, flag.isForLostAndFound() ? "Y" : "N");
		stmt.setInt(col, flag.getServiceType());

		// Descriptions are written under the new ID only after the insert has run.
		stmt.execute();

		pdDescriptionObject.storeDescriptions(id, sysUserID, flag.getAllDescriptions());

		return id;
	}

	@Override
	protected void actionsBeforeStorePO(Flag obj) throws ServerArchipelException {
		Flag flag = obj;
		if (flag.getSound() == null) {
			// nothing to do
			return;
		}

		// A sound ID of -1 marks an unsaved sound. It is created here so that the SOUND_ID bound
		// in store refers to a stored sound.
		long ids = flag.getSound().getID();
		if (ids == -1L) {
			ids = genericCreate(flag.getSound());
		}

		(flag.getSound()).setID(ids);
	}

	/**
	 * Same sound handling as before a store: a sound with ID -1 is created and its new ID is
	 * written back before the FLAG insert binds SOUND_ID.
	 */
	@Override
	protected void actionsBeforeCreatePO(Flag obj) throws ServerArchipelException {
		Flag flag = obj;
		if (flag.getSound() == null) {
			// nothing to do
			return;
		}

		long ids = flag.getSound().getID();
		if (ids == -1L) {
			ids = genericCreate(flag.getSound());
		}

		(flag.getSound()).setID(ids);
	}

	@Override
	protected void actionsAfterCreatePO(Flag obj) throws ServerArchipelException {
		Flag flag = obj;
		// Saves the sort address under the flag's ID. It runs after the FLAG row exists and uses
		// the ID that create assigned.
		pdSortAddressFlag.storeSortAddress(flag.getID(), flag.getSortAddress());
	}

	@Override
	protected void actionsAfterStorePO(Flag obj) throws ServerArchipelException {
		// Store reuses the create hook, so the sort address is saved again on every update.
		actionsAfterCreatePO(obj);
	}

	/**
	 * Maps criteria property names to FLAG columns. Matching is case-sensitive and the accepted
	 * spellings differ in case, for example flagType versus printonwashlist. printonwashlist maps
	 * to SHOWONWASHLIST. Any other name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// flagType
		if (property.equals("flagType")) {
			return "FLAG.FLAGTYPE";
		}
		// usein web app
		if (property.equals("useinwebapplication")) {
			return "FLAG.USEINWEBAPPLICATION";
		}
		// export to pda
		if (property.equals("exporttopda")) {
			return "FLAG.EXPORTTOPDA";
		}
		// print on wash list
		if (property.equals("printonwashlist")) {
			return "FLAG.SHOWONWASHLIST";
		}
		// default ReasonCode
		if (property.equals("DEFAULTREASONCODE_ID")) {
			return "FLAG.DEFAULTREASONCODE_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	private boolean hasSpecificPlantFlagOptionsForCurrentPlant(long plantID, long flagID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasSettings = false;

		try {
			// A single PLANTFLAGOPTIONS row for the plant and flag is enough; the dialog values
			// themselves are not used.
			String sqlStatement = "select p.dialog_id from PLANTFLAGOPTIONS p where p.plant_id = ? and p.flag_id = ?";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setLong(2, flagID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				hasSettings = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return hasSettings;
	}

	// all flags for web application
	public ArrayList<Flag> getAllFlagsForWeb(int flagType, boolean isMoveEmp, WebLanguagesDTO languages) throws ServerArchipelException {
		// Returns web-enabled flags ordered by code. A flagType of 0 or less leaves out the type
		// filter, and isMoveEmp additionally excludes flags with a non-selectable automatic flag.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Flag f = null;
		ArrayList<Flag> ret = null;

		try {
			// The description sub-select comes before FROM, so its two language placeholders are
			// bound before the optional flag type.
			String sqlStatement = "SELECT f.flag_id, f.flagtype, f.code, f.priority, " + getCFsDescriptionSubSelectForWeb("f.flag_id", "FLAG") + " " + "FROM flag f\n"
					+ "WHERE f.useinwebapplication = 'Y' \n" + (flagType > 0 ? " AND f.flagtype = ? " : " ") + (isMoveEmp
							? "and (not exists (select 1 from automaticflag af where f.flag_id = af.flag_id and af.selectable='N'))"
							: " ") + " ORDER BY f.code ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			// Web user language is bound first and plant language second, matching the
			// sub-select's placeholder order.
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			if (flagType > 0) {
				stmt.setInt(idx++, flagType);
			}

			ret = new ArrayList<>();
			rs = stmt.executeQuery();

			while (rs.next()) {
				idx = 1;
				f = new Flag(rs.getLong(idx++));
				f.setFlagType(rs.getShort(idx++));
				f.setCode(rs.getString(idx++));
				f.setPriority(rs.getShort(idx++));
				// Only the single resolved description is attached, with type 'X' and no language
				// object.
				f.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				ret.add(f);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

	/**
	 * Checks whether flags (with code and description) for web appl. are available
	 * 
	 * @return true if there are any flags for web application
	 */
	public boolean areFlagsForWebAvailable() throws ServerArchipelException {

		// Counts web-enabled flags of type 4 that have no non-selectable automatic flag; the
		// values are bound as parameters below.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select count(*)\n" + 
					"  from flag f\n" + 
					" where f.useinwebapplication = ?\n" + 
					"   and f.flagtype = ?\n" + 
					"   and not exists (select 1\n" + 
					"          from automaticflag af\n" + 
					"         where af.selectable = ?\n" + 
					"           and af.flag_id = f.flag_id)";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			stmt.setString(idx++, "Y");
			stmt.setInt(idx++, 4);
			stmt.setString(idx++, "N");

			rs = stmt.executeQuery();

			// A count query returns one row, so this branch is a guard; the decision comes from
			// the count.
			if (!rs.next()) {
				return false;
			}

			return rs.getInt(1) > 0;
		} catch (Exception e) {
			// Errors are passed to the handler and the method answers false instead of rethrowing
			// from here.
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// get the flag for 'plant settings' screen
	public Flag getFlagForPlantFlagSettings(long flagID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Flag f = null;

		try {
			// Groups the flag's PLANTFLAGOPTIONS rows across all plants and takes the largest user
			// ID and the latest timestamp. A flag with no plant options returns null.
			String sqlStatement = "SELECT PLANTFLAGOPTIONS.FLAG_ID, \n" + "       MAX(PLANTFLAGOPTIONS.SYSTEMUSER_ID), MAX(PLANTFLAGOPTIONS.TIMESTAMP) \n"
					+ "FROM PLANTFLAGOPTIONS \n" + "WHERE PLANTFLAGOPTIONS.FLAG_ID = ? \n" + "GROUP BY PLANTFLAGOPTIONS.FLAG_ID ";

			stmt = con.prepareStatement(sqlStatement);
			getSession().getCurrentLanguage();

			int index = 1;
			stmt.setLong(index++, flagID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				f = new Flag(rs.getLong(index++));
				// load fills the flag from FLAG, and then the user and timestamp are overwritten
				// with the plant-options values, so the screen shows who last changed plant
				// settings.
				load(f);
				f.setSystemUserID(rs.getLong(index++));
				f.setTimestamp(rs.getTimestamp(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return f;
	}

	public long getFlagForFlagGarments(String flagCode) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = 0L;

		try {
			conn = Transaction.getConnection();
			// Finds a type 1, web-enabled flag by code that either has no automatic flag or has a
			// selectable one. Returns the first match's ID, or 0 when none matches.
			String sqlStatement = "select f.flag_id \n" + "from flag f \n" + "where f.flagtype = ? \n" + "      and f.useinwebapplication = ? \n" + "      and f.code = ? \n"
					+ "      and (not exists (select 1 from automaticflag af where af.flag_id = f.flag_id) \n" + "             or \n"
					+ "           exists (select 1 from automaticflag af where af.flag_id = f.flag_id and af.Selectable = ?) ) \n";

			stmt = conn.prepareStatement(sqlStatement);
			int idx = 1;

			stmt.setInt(idx++, 1);
			stmt.setString(idx++, "Y");
			stmt.setString(idx++, flagCode);
			stmt.setString(idx++, "Y");

			rs = stmt.executeQuery();

			if (rs.next()) {
				id = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	private AutomaticFlag getAttachedAutoFlag(long flagID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Only the first matching AUTOMATICFLAG row is used, and null is returned when there is
		// none. The flag inside the result carries only its ID.
		String sqlStatement = "SELECT a.automaticflag_id, a.event, a.flag_id, a.systemuser_id," + 
				"a.timestamp,a.selectable,a.deletable,a.transferable " + 
				"FROM automaticflag a " + 
				"WHERE a.flag_id = ? ";
		AutomaticFlag autoFlag = null;
		
		try {
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, flagID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				autoFlag = new AutomaticFlag(rs.getLong(index++));
				autoFlag.setEvent(rs.getString(index++));
				autoFlag.setFlag(new Flag(rs.getLong(index++)));
				autoFlag.setSystemUserID(rs.getLong(index++));
				autoFlag.setTimestamp(rs.getTimestamp(index++));
				autoFlag.setSelectable("Y".equalsIgnoreCase(rs.getString(index++)));
				autoFlag.setDeletable("Y".equalsIgnoreCase(rs.getString(index++)));
				autoFlag.setTransferable("Y".equalsIgnoreCase(rs.getString(index++)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return autoFlag;
	}

	public Flag getFlagForAutomaticFlagID(long autoFlagID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Looks up the flag behind an automatic flag ID and fully loads it. A null or non-positive
		// FLAG_ID is read as 0 or less and returns null.
		String sqlStatement = "SELECT a.flag_id " + "FROM automaticflag a " + "WHERE a.automaticflag_id = " + autoFlagID;
		Flag flag = null;
		try {
			stmt = conn.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if (rs.next() && rs.getLong(1) > 0) {
				flag = new Flag(rs.getLong(1));
				load(flag);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return flag;
	}

	/**
	 * Gets all selectable garment flags that are exported to the PDA, for RA
	 * 
	 * @return ArrayList<FlagDTO>
	 * @throws ServerArchipelException
	 */
	public ArrayList<FlagDTO> getAllFlagsForRA() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<FlagDTO> list = null;
		String sqlStatement = null;
		try {
			// Returns type 1 flags marked for export to the PDA, skipping flags with a
			// non-selectable automatic flag. nvl falls back to the flag code when no description
			// exists in the session language.
			sqlStatement = "select f.flag_id, f.flagtype, " + "\n" + "       nvl((select description " + "\n" + "        from flag_desc fd "
					+ "\n"
					+ "             where fd.flag_id=f.flag_id " + "\n"
					+ "               and fd.language_id = ?), f.code) flagdescription"
					+ "\n"
					+ "from flag f"
					+ "\n"
					+ "where f.exporttopda='Y'"
					+ "\n"
					+ "  and f.flagtype=1"
					+ "\n"
					+ "  and not exists (select 1 from automaticflag a where a.flag_id=f.flag_id and a.selectable='N')"
					+ "\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			list = new ArrayList<>();

			while (rs.next()) {
				FlagDTO flDTO = new FlagDTO();
				flDTO.setId(rs.getLong(1));
				flDTO.setFlagType(rs.getInt(2));
				flDTO.setFlagDescription(rs.getString(3));
				list.add(flDTO);
			}

			// On success the filled list is returned here; after a handled SQLException, an empty
			// list is returned below.
			return list;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return new ArrayList<>();
	}
	
	/**
	 * Gets all flags for Garments functionality
	 * 
	 * @param languageId
	 *                   the current language
	 * @return list of ItemDispenseFlagDTO
	 * @throws ServerArchipelException
	 */
	public List<ItemDispenseFlagDTO> getAllFlagsForGarments(long languageId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ItemDispenseFlagDTO> flagList = new ArrayList<>();

		try {
			// Every type 1 flag is returned, with the description in the given language or the
			// code when no description exists.
			final String sqlStatement = "select F.FLAG_ID, \r\n"
					+ "       NVL((select FD.DESCRIPTION \r\n"
					+ "             from FLAG_DESC FD \r\n"
					+ "            where FD.LANGUAGE_ID = ? \r\n"
					+ "              and FD.FLAG_ID = F.FLAG_ID), \r\n"
					+ "           F.CODE) \r\n"
					+ "  from FLAG F \r\n"
					+ " where F.FLAGTYPE = ? \r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageId);
			stmt.setInt(2, 1); // flag type
			rs = stmt.executeQuery();

			while (rs.next()) {
				final ItemDispenseFlagDTO flag = new ItemDispenseFlagDTO();
				flag.setId(rs.getLong(1));
				flag.setDescription(rs.getString(2));
				flagList.add(flag);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return flagList;
	}


	public ArrayList<Flag> getAllSelectableFlagsForUIService() throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Flag> al = null;
		Flag flag = null;

		try {
			conn = Transaction.getConnection();

			// UI Service Flag type
			String sqlStatement = "select  FLAG.FLAG_ID, FLAG.FLAGTYPE, FLAG.CODE  "
					+ " from FLAG \r\n"
					+ " where FLAG.FLAGTYPE =  5 \r\n"
					+ " order by CODE \r\n";

			// Returns the type 5 flags ordered by code, loading descriptions with one query per
			// flag.
			stmt = conn.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			al = new ArrayList<>();
			while (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				flag = new Flag(id);
				flag.setFlagType(rs.getShort(idx++));
				flag.setCode(rs.getString(idx++));
				flag.setAllDescriptions(pdDescriptionObject.loadDescriptions(flag.getID()));
				al.add(flag);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Get all flags for the UI initialization of Residential Repair Appl
	 * 
	 * @return A list of REREFlagDTO
	 * @throws ServerArchipelException
	 */
	public List<REREFlagDTO> getAllFlagsForRERE() throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<REREFlagDTO> flags = new ArrayList<REREFlagDTO>();
		int index = 1;

		try {
			conn = Transaction.getConnection();
			// Offers flags of type 4 that are selectable on the active
			// ResidentialRepairRegistration dialog. A plant override in PLANTFLAGOPTIONS decides
			// selectability when present; otherwise FLAGOPTIONS decides. Flags bound to the
			// automatic flag with ID 30 and type 4 are excluded. Results are ordered by priority,
			// then code.
			final String sqlStatement = "select F.FLAG_ID, FD.DESCRIPTION, FD1.DESCRIPTION, F.CODE, F.COLOR\r\n" + "  from FLAG F\r\n" + "  join FLAGOPTIONS FO\r\n" + "    on FO.FLAG_ID = F.FLAG_ID\r\n"
					+ "  join DIALOGS D\r\n" + "    on D.DIALOG_ID = FO.DIALOG_ID\r\n" + "   and D.ACTIVE = ?\r\n" + "   and D.CODE = ?\r\n" + "  left outer join FLAG_DESC FD\r\n" + "    on FD.FLAG_ID = F.FLAG_ID\r\n"
					+ "   and FD.LANGUAGE_ID = ?\r\n" + "  left outer join FLAG_DESC FD1\r\n" + "    on FD1.FLAG_ID = F.FLAG_ID\r\n" + "   and FD1.LANGUAGE_ID = ?\r\n" + "  left outer join PLANTFLAGOPTIONS PFO\r\n"
					+ "    on PFO.PLANT_ID = ?\r\n" + "   and PFO.FLAG_ID = F.FLAG_ID\r\n" + "   and PFO.DIALOG_ID = D.DIALOG_ID\r\n" + " where F.FLAGTYPE = ? "
					+ "  and (PFO.SELECTABLE = ? or\r\n" + "       (PFO.SELECTABLE is null and FO.SELECTABLE = ?))\r\n" + "   and not exists (select AF.FLAG_ID\r\n"
					+ "                       from AUTOMATICFLAG AF\r\n" + "                      where AF.AUTOMATICFLAG_ID = ?\r\n" + "                        and AF.FLAGTYPE = ?\r\n"
					+ "                        and AF.FLAG_ID = F.FLAG_ID)\r\n"
					+ " order by F.PRIORITY, F.CODE";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(index++, "Y");
			stmt.setString(index++, "ResidentialRepairRegistration");
			// FD uses the user profile's language and FD1 the plant's language, so the user
			// language takes precedence when the description is chosen.
			stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setInt(index++, 4);
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setLong(index++, 30L);
			stmt.setInt(index, 4);
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				REREFlagDTO dto = new REREFlagDTO();
				// The description falls back through columns 2, 3 and 4: user language, plant
				// language, then flag code. Every path leaves index at 5, the colour column. For
				// example, FD null and FD1 set reads column 3 and then skips the code to reach 5.
				dto.setId(rs.getLong(index++));
				// Get the proper description
				dto.setDescription(rs.getString(index++));
				if (rs.wasNull()) {
					dto.setDescription(rs.getString(index++));
					if (rs.wasNull()) {
						dto.setDescription(rs.getString(index++));
					} else {
						index++;
					}
				} else {
					// Column 2 was used, so the plant-language description and the code are
					// skipped.
					index += 2;
				}

				dto.setColor(rs.getString(index));
				flags.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return flags;
	}

	/**
	 * Gets the ID of the web application flag with the given code that is not an automatic flag
	 * 
	 * @param code
	 *             the flag code
	 * @return flagID, or 0 if not found
	 * @throws ServerArchipelException
	 */
	public long getFlagIDInternetSelectable(String code) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		try {
			// AF.FLAG_ID is not null is required because NOT IN against a list containing null
			// matches no rows, which would hide every flag.
			final String sqlString = "select F.FLAG_ID\r\n" + "  from FLAG F\r\n" + " where F.FLAG_ID not in\r\n" + "       (select AF.FLAG_ID from AUTOMATICFLAG AF where AF.FLAG_ID is not null)\r\n"
					+ "   and F.USEINWEBAPPLICATION = ?\r\n" + "   and F.CODE = ?";

			stmt = con.prepareStatement(sqlString);
			stmt.setString(1, "Y");
			stmt.setString(2, code);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return result;
			}
			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Loads all FLAG_DESC rows for the given IDs in one query and groups them by flag ID. Flags
	 * with no description are absent from the map. Placeholders are bound in list order.
	 */
	private static Map<Long, List<DescriptionObject>> loadDescriptionsForFlags(List<Long> flags) throws ServerArchipelException {
		Map<Long, List<DescriptionObject>> flagDescriptionsMap = new HashMap<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select FLAG_ID, LANGUAGE_ID, " + " DESCRIPTION, " + " SYSTEMUSER_ID, TIMESTAMP from FLAG_DESC " + "where "
					+ prepareConditionsForSqlInSplitted("FLAG_ID", flags.size());

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			for (Long flagID : flags) {
				stmt.setLong(index++, flagID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				long flagId = rs.getLong(index++);
				// A new list is used only for the first description of a flag. Later rows append
				// to the list already stored in the map.
				List<DescriptionObject> flagDescriptionsList = new ArrayList<>();
				if (flagDescriptionsMap.get(flagId) != null) {
					flagDescriptionsList = flagDescriptionsMap.get(flagId);
				}
				DescriptionObject descriptionObject = new DescriptionObject();
				descriptionObject.setLanguage(new Language(rs.getLong(index++)));
				descriptionObject.setDescription(rs.getString(index++));
				descriptionObject.setSystemUserID(rs.getLong(index++));
				descriptionObject.setTimestamp(rs.getTimestamp(index));
				flagDescriptionsList.add(descriptionObject);
				flagDescriptionsMap.put(flagId, flagDescriptionsList);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return flagDescriptionsMap;
	}

	public List<Flag> loadInfoForFlagList(Set<Long> uniqueFlagIds) throws ServerArchipelException {
		// An empty set returns at once, so no IN condition with zero placeholders is built.
		if (uniqueFlagIds.isEmpty()) {
			return Collections.emptyList();
		}
		List<Flag> flagInfoList = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// TABLE_FIELDS has no trailing space, but FROM still starts on a new token because the
			// SERVICETYPE line ends with a space.
			String sqlStatement = "select " + TABLE_FIELDS +
					"from FLAG " +
					"where " + prepareConditionsForSqlInSplitted("FLAG.FLAG_ID", uniqueFlagIds.size());

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The sort-address plant is bound first, or -1 without a current plant, and then each
			// ID fills the IN placeholders in set iteration order.
			if (getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			} else {
				stmt.setLong(index++, -1);
			}

			for (Long flagID : uniqueFlagIds) {
				stmt.setLong(index++, flagID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Fills the TABLE_FIELDS columns only; descriptions, sounds and reason codes are
				// not loaded here.
				Flag flag = new Flag(rs.getLong(1));
				readDataIntoObject(rs, flag, 2);
				flagInfoList.add(flag);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return flagInfoList;
	}

	/**
	 * Returns type 1 flags that the given dialog may offer at the current plant and that the
	 * unique item does not already carry, ordered by code. A plant override in PLANTFLAGOPTIONS
	 * takes precedence over FLAGOPTIONS through COALESCE, and flags with a non-selectable
	 * automatic flag are excluded.
	 */
	public List<Flag> getFilteredGarmentFlagsForDialog(String dialogCode, long uniqueItemID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Flag> garmentFlags = new ArrayList<>();

		try {
			String sqlStatement = "select F.FLAG_ID,\n" + "       F.CODE,\n" + "       F.COLOR,\n" + "       F.PRIORITY,\n" + "       F.PROHIBITDELIVERY,\n";

			// The description sub-select for the session language is placed before FROM, so it is
			// the last column read.
			sqlStatement += getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG", String.valueOf(getSession().getCurrentLanguage().getID()));

			// formatted applies only to the parenthesised FROM and WHERE text, putting 1 in place
			// of %d. The description sub-select added above is not passed through the formatter.
			sqlStatement += ("from FLAG F\n" + "  join DIALOGS D\n" + "    on D.CODE = ?\n" + "  left join FLAGOPTIONS FO\n" + "    on FO.FLAG_ID = F.FLAG_ID\n" + "   and FO.DIALOG_ID = D.DIALOG_ID\n" + "  left join PLANTFLAGOPTIONS PFO\n" + "    on PFO.FLAG_ID = F.FLAG_ID\n"
					+ "   and PFO.DIALOG_ID = D.DIALOG_ID\n" + "   and PFO.PLANT_ID = ?\n" + " where F.FLAGTYPE = %d\n" + "   and COALESCE(PFO.SELECTABLE, FO.SELECTABLE) = 'Y'\n"
					+ "   and not exists (select 1\n" + "          from AUTOMATICFLAG AF\n" + "         where AF.FLAG_ID = F.FLAG_ID\n" + "           and AF.SELECTABLE = 'N')\n" + "   and not exists (select 1\n"
					+ "          from UNIQUEITEMFLAG UIF\n" + "         where UIF.FLAG_ID = F.FLAG_ID\n" + "           and UIF.UNIQUEITEM_ID = ?)\n" + " order by F.CODE\n").formatted(1);

			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			// Bound in text order: dialog code, the current plant for PLANTFLAGOPTIONS, and the
			// unique item.
			stmt.setString(index++, dialogCode);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(index, uniqueItemID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				Flag flag = new Flag(rs.getLong(index++));
				flag.setCode(rs.getString(index++));
				flag.setColor(rs.getString(index++));
				flag.setPriority(rs.getShort(index++));
				flag.setProhibitDelivery("Y".equals(rs.getString(index++)));
				flag.setDescription(rs.getString(index));
				garmentFlags.add(flag);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return garmentFlags;
	}

	public List<Flag> getFlagSounds() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Flag> flags = new ArrayList<>();
		// The inner join returns only flags that have a sound. The Sound objects hold the bytes
		// but no ID.
		String sqlStatement = "select F.FLAG_ID, S.SOUND\n" + "\tfrom FLAG F\n" + "\tjoin SOUND S\n" + "\t\ton S.SOUND_ID = F.SOUND_ID\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Flag flag = new Flag(rs.getLong(1));
				flag.setSound(new Sound());
				flag.getSound().setSound(rs.getBytes(2));
				flags.add(flag);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return flags;
	}

	/**
	 * Reads all flags in one query and then all descriptions in a second one, instead of one
	 * description query per flag.
	 */
	public Map<Long, Flag> getAllFlags() throws ServerArchipelException {
		Map<Long, Flag> flagMap = retrieveFlagMap();
		loadAndFillAllDescriptionsForFlags(flagMap);
		return flagMap;
	}

	private static void loadAndFillAllDescriptionsForFlags(Map<Long, Flag> flagMap) throws ServerArchipelException {
		// With no flags there is nothing to fill, so no description query is run.
		if (flagMap.isEmpty()) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, List<DescriptionObject>> descriptionsMap = new HashMap<>();

		try {
			// Reads the whole FLAG_DESC table without a filter; rows for flag IDs missing from the
			// map are skipped in the loop.
			String sqlStatement =
					"select FLAG_ID,\n" +
							"       LANGUAGE_ID,\n" +
							"       DESCRIPTION,\n" +
							"       SYSTEMUSER_ID,\n" +
							"       TIMESTAMP\n" +
							"  from FLAG_DESC";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();
			while (rs.next()) {
				Long flagID = rs.getLong(1);
				if (!flagMap.containsKey(flagID)) {
					continue;
				}
				List<DescriptionObject> descriptions = descriptionsMap.computeIfAbsent(flagID, k -> new ArrayList<>());
				// fillDataIntoObject reads language, description, user and timestamp starting at
				// column 2, after FLAG_ID.
				DescriptionObject descObj = DescriptionObjectPDHelper.fillDataIntoObject(rs, 2);
				descriptions.add(descObj);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Only flags that have at least one description are updated; the others keep the
		// description state they were created with.
		for (Map.Entry<Long, List<DescriptionObject>> entry : descriptionsMap.entrySet()) {
			Flag flag = flagMap.get(entry.getKey());
			flag.setAllDescriptions(entry.getValue());
		}
	}

	private Map<Long, Flag> retrieveFlagMap() throws ServerArchipelException {
		Map<Long, Flag> flagMap = new HashMap<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement =
					"select " + TABLE_FIELDS + " from FLAG ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// -1 is bound to the sort-address placeholder in TABLE_FIELDS, so sort addresses are
			// looked up for plant -1 rather than the session's plant.
			stmt.setLong(index, -1);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// Column 1 is FLAG_ID, and readDataIntoObject reads the remaining columns starting
				// at index 2.
				Flag flag = new Flag(rs.getLong(index++));
				readDataIntoObject(rs, flag, index);
				flagMap.put(flag.getID(), flag);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return flagMap;
	}

}
