/*
 * Persists modification groups. Each group is a MODIFICATIONGROUP row with a code and optional
 * links to a repair type, a COG repair type and an unconfirmed flag. It also has per-language
 * descriptions and an ordered list of member modifications kept in MODIFICATIONSPERGROUP. The
 * constructor sets the inherited CREATE, STORE, REMOVE and LOAD statements, and create, store and
 * loadInfo bind or read their columns in exactly that order; the after-create and after-store
 * hooks then write the link rows. All SQL runs on the connection from Transaction.getConnection(),
 * and the bulk readers build whole groups, with modifications and descriptions, in a few queries
 * for the RA DTO list and for a map filled from appServerCache.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.ModificationsPerGroup;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.ra.ModificationGroupDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDModificationGroup extends PersistenceDelegate<ModificationGroup> {

	/**
	 * Helper bound to the MODIFICATIONGROUP_DESC table in postConstruct; create, store and the
	 * load methods use it to write and read the per-language descriptions of a group.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Used only by getAllModificationGroupsForRA, to find the language of the session's current
	 * plant.
	 */
	private PDPlant pdPlant;

	@Autowired
	public PDModificationGroup(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
        // The column order in these statements is a contract: create, store and loadInfo address
        // parameters and result columns by position, so adding or moving a column here means
        // renumbering them there.
        CREATE = "insert into MODIFICATIONGROUP (modificationgroup_id, code, systemuser_id, timestamp, " +
				"repairtype_id, repairtypecog_id, unconfirmedflag_id) values (?, ?, ?, ?, ?, ?, ?)"; 
		REMOVE = "delete from MODIFICATIONGROUP where modificationgroup_id = ?";
		STORE = "update MODIFICATIONGROUP set code = ?, systemuser_id = ?, timestamp = ?, " +
				"repairtype_id = ?, repairtypecog_id = ?, unconfirmedflag_id = ? where modificationgroup_id = ?";
		LOAD = "select modificationgroup_id, code, systemuser_id, timestamp, repairtype_id, repairtypecog_id, unconfirmedflag_id " +
				" from MODIFICATIONGROUP where modificationgroup_id = ? ";
	}

	@PostConstruct
	public void postConstruct() {
		// Points the shared description helper at this entity's description table; it must run
		// before any storeDescriptions or loadDescriptions call on the helper.
		pdDescriptionObject.initialize("MODIFICATIONGROUP_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ModificationGroup obj, long sysUserID) throws Exception {
		ModificationGroup modificationGroup = obj;
		long id = 0;
		// The new id is fetched before the insert and written onto the object. The description
		// rows and the later actionsAfterCreatePO link rows are keyed by this id, so it must exist
		// before either runs.
		id = getTableNextID(Transaction.getConnection(),"MODIFICATIONGROUP");
		stmt.setLong(1, id);
		obj.setID(id);
		stmt.setString(2, modificationGroup.getCode());
		stmt.setLong(3, sysUserID);
		// The stored timestamp is always the server's current time, not any timestamp already held
		// by the object.
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));

		// Parameters 5 to 7 are the three optional foreign keys, in the same order as the insert
		// column list. A missing reference is written as SQL NULL rather than 0.
		int idx = 5;
		if (modificationGroup.getRepairType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modificationGroup.getRepairType().getID());
		}

		if (modificationGroup.getRepairTypeCOG() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modificationGroup.getRepairTypeCOG().getID());
		}

		if (modificationGroup.getUnconfirmedFlag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modificationGroup.getUnconfirmedFlag().getID());
		}

		stmt.execute();
		// Descriptions go in only after the group row exists, under the same id and system user.
		pdDescriptionObject.storeDescriptions(modificationGroup.getID(), sysUserID,
				modificationGroup.getAllDescriptions());

		return modificationGroup.getID();
	}

	@Override
	protected void actionsAfterCreatePO(ModificationGroup obj) throws ServerArchipelException {
		ModificationGroup modificationGroup = obj;
		// Writes the member modification links for the freshly created group; a null or empty list
		// inserts nothing.
		addAllModifications(modificationGroup.getID(), modificationGroup.getModifications());
	}


	@Override
	public void store(PreparedStatement stmt, ModificationGroup obj, long sysUserID) throws Exception {
		ModificationGroup modificationGroup = obj;
		// Parameters follow the STORE statement: code, user, timestamp, the three optional foreign
		// keys, and finally the group id for the where clause at position 7.
		int idx = 1;

		stmt.setString(idx++, modificationGroup.getCode());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (modificationGroup.getRepairType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modificationGroup.getRepairType().getID());
		}

		if (modificationGroup.getRepairTypeCOG() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modificationGroup.getRepairTypeCOG().getID());
		}

		if (modificationGroup.getUnconfirmedFlag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modificationGroup.getUnconfirmedFlag().getID());
		}

		stmt.setLong(idx++, obj.getID());
		
		int rows = stmt.executeUpdate();
		// No updated row means the id does not exist. The method throws an SQLException rather
		// than silently doing nothing, so the descriptions below are never written for a missing
		// group.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}

		pdDescriptionObject.storeDescriptions(modificationGroup.getID(), sysUserID, modificationGroup.getAllDescriptions());
	}

	@Override
	protected void actionsAfterStorePO(ModificationGroup obj) throws ServerArchipelException {
		ModificationGroup modificationGroup = obj;
		// The links are replaced as a whole: all rows for the group are deleted, then the current
		// list is inserted again. When the list is null the delete is skipped, so
		// existing links stay.
		removeAllModifications(modificationGroup.getID(), modificationGroup.getModifications());
		addAllModifications(modificationGroup.getID(), modificationGroup.getModifications());
	}
	

    @Override
    public void loadInfo(PreparedStatement stmt, ModificationGroup obj) throws Exception {
	    ModificationGroup modificationGroup = obj;
        ResultSet rs = null;
        long id = -1;
        try {
            // Only the group id is bound. Column 1 of the result repeats it and is not read back,
            // since the object already carries it.
            stmt.setLong(1, modificationGroup.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                modificationGroup.setCode(rs.getString(2));
                modificationGroup.setSystemUserID(rs.getLong(3));
                modificationGroup.setTimestamp(rs.getTimestamp(4));

                // initialize and load all descriptions
                modificationGroup.setAllDescriptions(pdDescriptionObject.loadDescriptions(modificationGroup.getID()));

				// Columns 5 to 7 hold the optional foreign keys. wasNull must be checked right
				// after each getLong, because getLong returns 0 for SQL NULL. The references
				// created here carry only their id; loadDetails fills in the rest.
				int idx = 5;
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
					modificationGroup.setRepairType(null);
                } else {
					modificationGroup.setRepairType(new RepairType(id));
                }

				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					modificationGroup.setRepairTypeCOG(null);
				} else {
					modificationGroup.setRepairTypeCOG(new RepairType(id));
				}

				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					modificationGroup.setUnconfirmedFlag(null);
				} else {
					modificationGroup.setUnconfirmedFlag(new Flag(id));
				}


			} else {
                // A missing row is reported the same way as in store, with an SQLException instead
                // of an empty object.
                throw new SQLException("", "", 1403);
            }
        }
        finally {
            DbUtils.close(rs);
        }
	}

	@Override
	public void loadDetails(ModificationGroup obj) throws ServerArchipelException {
	    ModificationGroup modificationGroup = obj;
		// Replaces the group's modification list with the link rows from the database, ordered by
		// sequence number.
		modificationGroup.setModifications(loadAllModifications(modificationGroup.getID()));

		// Completes the id-only references created by loadInfo; references that were NULL in the
		// row are left as null.
		if (modificationGroup.getRepairType() != null)
			genericLoadInfo(modificationGroup.getRepairType());

		if (modificationGroup.getRepairTypeCOG() != null)
			genericLoadInfo(modificationGroup.getRepairTypeCOG());

		if (modificationGroup.getUnconfirmedFlag() != null)
			genericLoadInfo(modificationGroup.getUnconfirmedFlag());
	}


	@Override
	public List<ModificationGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ModificationGroup> al = null;
		long id = -1;
		try {
			// Each optional id column is followed by a scalar subquery for its code, so one query
			// returns the references with their codes and no second load is needed. That gives ten
			// columns: 1 to 4 are the group itself, 5 to 10 are three id/code pairs.
			String sqlStatement = "SELECT MODIFICATIONGROUP_ID, CODE, SYSTEMUSER_ID, TIMESTAMP, " +
					" REPAIRTYPE_ID, (SELECT RT.CODE FROM REPAIRTYPE RT WHERE RT.REPAIRTYPE_ID = MODIFICATIONGROUP.REPAIRTYPE_ID), " +
					" REPAIRTYPECOG_ID, (SELECT RT.CODE FROM REPAIRTYPE RT WHERE RT.REPAIRTYPE_ID = MODIFICATIONGROUP.REPAIRTYPECOG_ID), " +
					" UNCONFIRMEDFLAG_ID, (SELECT F.CODE FROM FLAG F WHERE F.FLAG_ID = MODIFICATIONGROUP.UNCONFIRMEDFLAG_ID) " +
					"FROM MODIFICATIONGROUP ";
			// The where clause comes from the inherited criteria handling. Variables are bound
			// only when a clause was produced, which keeps placeholders and bound values in step.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat("WHERE " + sqlWhere);
			}
			sqlStatement = sqlStatement.concat(" ORDER BY MODIFICATIONGROUP.CODE");

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			// The driver's fetch size is only used as the initial list capacity; the list still
			// grows to hold every row.
			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				ModificationGroup modificationGroup = new ModificationGroup(rs.getLong(1));
				modificationGroup.setCode(rs.getString(2));
				modificationGroup.setSystemUserID(rs.getLong(3));
				modificationGroup.setTimestamp(rs.getTimestamp(4));
				
				// initialize and load all descriptions
				modificationGroup.setAllDescriptions(pdDescriptionObject.loadDescriptions(modificationGroup.getID()));

				// each id column is followed by its code column, skipped when the id is null
				int idx = 5;
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					modificationGroup.setRepairType(null);
					// The code column is skipped so the next pair starts at the right index.
					// Example: REPAIRTYPE_ID at 5 is NULL, idx goes 6 then 7, and REPAIRTYPECOG_ID
					// is read from column 7.
					idx++;
				} else {
					modificationGroup.setRepairType(new RepairType(id));
					modificationGroup.getRepairType().setCode(rs.getString(idx++));
				}

				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					modificationGroup.setRepairTypeCOG(null);
					idx++;
				} else {
					modificationGroup.setRepairTypeCOG(new RepairType(id));
					modificationGroup.getRepairTypeCOG().setCode(rs.getString(idx++));
				}

				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					modificationGroup.setUnconfirmedFlag(null);
					idx++;
				} else {
					modificationGroup.setUnconfirmedFlag(new Flag(id));
					modificationGroup.getUnconfirmedFlag().setCode(rs.getString(idx++));
				}

				al.add(modificationGroup);
			}

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	public void removeAllModifications(long modificationGroupID, List<ModificationsPerGroup> modifications) throws ServerArchipelException {
		// A null list means the links were never loaded or set, so nothing is deleted. An empty
		// list still deletes every link of the group.
		if (modifications == null) return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			stmt = con.prepareStatement(
				"delete from MODIFICATIONSPERGROUP where MODIFICATIONGROUP_ID = ?");
			stmt.setLong(1, modificationGroupID);
			stmt.executeUpdate();
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public void addAllModifications(long modificationGroupID, List<ModificationsPerGroup> modifications) throws ServerArchipelException {
		if (modifications == null || modifications.isEmpty())
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		// One timestamp is taken before the loop, so every link row inserted in this call gets the
		// same time.
		Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());

		try {
			// The statement is prepared once and run once per kept entry, with all five parameters
			// rebound each time.
			stmt = con.prepareStatement("insert into MODIFICATIONSPERGROUP (MODIFICATIONGROUP_ID, MODIFICATION_id, sequencenumber, SYSTEMUSER_ID, TIMESTAMP) " +
							"values (?, ?, ?, ?, ?)");

			Iterator<ModificationsPerGroup> it = modifications.iterator();
			while (it.hasNext()) {

			    ModificationsPerGroup mpg = it.next();
			    
				// do not add deleted modifications		
				if (mpg.getDbFlag() != 'D') {
					stmt.setLong(1, modificationGroupID);
					stmt.setLong(2, mpg.getID());
					// The sequence number comes from each entry as given. This method does not
					// renumber, so gaps or duplicates in the list reach the table unchanged.
					stmt.setShort(3, mpg.getSequenceNumber());
					// The user id comes from the inherited getSysUserID, not from a parameter as
					// in create and store.
					stmt.setLong(4, getSysUserID());
					stmt.setTimestamp(5, sysDate);
					stmt.executeUpdate();		
				}
			}

		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}

	}
    
	/**
	 * @param parentID
	 * @return List of all modifications for the given modification group id
	 * @throws ServerArchipelException
	 */
	public List<ModificationsPerGroup> loadAllModifications(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		try {
			stmtLoadAll = con.prepareStatement(
				"select MODIFICATION_ID, sequencenumber, SYSTEMUSER_ID, TIMESTAMP " +
				" from MODIFICATIONSPERGROUP where MODIFICATIONGROUP_ID = ? " + 
				" order by sequencenumber");
			stmtLoadAll.setLong(1, parentID);

			rs = stmtLoadAll.executeQuery();
			List<ModificationsPerGroup> al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				ModificationsPerGroup mpg = new ModificationsPerGroup();
				mpg.setID(rs.getLong(1));
				// Loads the modification data for this id. The sequence number, user and timestamp
				// of the link row are set afterwards, so the entry ends up holding those values.
				genericLoad(mpg, Modification.class);
				mpg.setSequenceNumber(rs.getShort(2));
				mpg.setSystemUserID(rs.getLong(3));
				mpg.setTimestamp(rs.getTimestamp(4));
				al.add(mpg);
			}

			return al;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// Both closes are in their own try, so a failure while closing is passed to the
			// handler instead of escaping the finally block.
			try {
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
				DbUtils.close(rs);
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return null;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the "code" property maps to a column; any other property yields null.
		if (property.equals("code")) {
			return "CODE";
		}
		else
			return null;
	}

	public List<ModificationGroupDTO> getAllModificationGroupsForRA() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ModificationGroupDTO> al = new ArrayList<>();
		try {
			// Both joins are left joins, so every group appears even without descriptions. MGD is
			// joined on the session language and MGD2 on the plant language.
			stmt = con.prepareStatement(
            	"select MG.MODIFICATIONGROUP_ID, MGD.DESCRIPTION, MGD2.DESCRIPTION, MG.CODE " +
                "  from MODIFICATIONGROUP MG " +
                "  left join MODIFICATIONGROUP_DESC MGD " +
                "    on MGD.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID " +
                "   and MGD.LANGUAGE_ID = ? " +
                "  left join MODIFICATIONGROUP_DESC MGD2 " +
                "    on MG.MODIFICATIONGROUP_ID = MGD2.MODIFICATIONGROUP_ID " +
                "   and MGD2.LANGUAGE_ID = ? ");
        	stmt.setLong(1, getSession().getCurrentLanguage().getID());
			// Depends on pdPlant, which is injected into the field.
			stmt.setLong(2, pdPlant.getLanguageFromPlantID(getSession().getCurrentPlantID()).getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
            	ModificationGroupDTO modGroupDTO = new ModificationGroupDTO();
                modGroupDTO.setId(rs.getLong(1));
                modGroupDTO.setDescription(rs.getString(2));
                // Falls back first to the plant-language description and then to the group code;
                // an empty string counts as missing. Example: no row in the session language and
                // an empty plant-language text gives the code, such as "HEM", as the description.
                if (modGroupDTO.getDescription() == null || "".equals(modGroupDTO.getDescription())) {
                	modGroupDTO.setDescription(rs.getString(3));
                }
                if (modGroupDTO.getDescription() == null || "".equals(modGroupDTO.getDescription())) {
                	modGroupDTO.setDescription(rs.getString(4));
                }
                al.add(modGroupDTO);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
            DbUtils.close(rs, stmt);
		}

		return al;
	}

	public ProductModificationGroup getProductModificationGroupForModificationGroupAndProduct(long modificationGroupID, long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
		String sqlStatement = "select PMG.MODIFICATIONGROUP_ID,\r\n" +
		                      "       PMG.PRODUCT_ID,\r\n" +
		                      "       PMG.SEQUENCENUMBER,\r\n" +
		                      "       PMG.SYSTEMUSER_ID,\r\n" +
		                      "       PMG.TIMESTAMP\r\n" +
		                      "  from PRODUCTMODIFICATIONGROUP PMG\r\n" +
		                      " where PMG.PRODUCT_ID = ?\r\n" +
		                      "   and PMG.MODIFICATIONGROUP_ID = ?";
		stmt = con.prepareStatement(sqlStatement);
		// The product id is bound first because the where clause tests PRODUCT_ID before
		// MODIFICATIONGROUP_ID.
		stmt.setLong(1, productID);
		stmt.setLong(2, modificationGroupID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                // No link between the product and the group is reported as null, the same as when
                // an exception is handled.
                return null;
            }
            int index = 1;

            ProductModificationGroup productModificationGroup = new ProductModificationGroup();
            // The object's ID is taken from the MODIFICATIONGROUP_ID column, while the product is
            // kept separately as the product id.
            productModificationGroup.setID(rs.getLong(index++));
            productModificationGroup.setProductID(rs.getLong(index++));
            productModificationGroup.setSequenceNumber(rs.getShort(index++));
            productModificationGroup.setSystemUserID(rs.getLong(index++));
            productModificationGroup.setTimestamp(rs.getTimestamp(index));
            return productModificationGroup;
        } catch(Exception e) {
			ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
	}

	public Map<Long, ModificationGroup> getAllModificationGroups() throws ServerArchipelException {
		Date currentDate = Date.valueOf(LocalDate.now());
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Map<Long, ModificationGroup> modificationGroups = new HashMap<>();
        Set<Long> allModificationGroupIds = new HashSet<>();
        Set<Long> allModificationIds = new HashSet<>();

        try {
			// The joins are inner joins, so only groups with at least one linked modification
			// appear in the result. Ordering by group id keeps all rows of one group together,
			// which the group-change test in the loop depends on.
			String sqlStatement = "select MG.MODIFICATIONGROUP_ID,\n" +
					"\t\t\t MG.SYSTEMUSER_ID         as MG_SYSTEMUSER_ID,\n" +
					"\t\t\t MG.TIMESTAMP             as MG_TIMESTAMP,\n" +
					"\t\t\t MG.CODE                  as MG_CODE,\n" +
					"\t\t\t MG.REPAIRTYPECOG_ID,\n" +
					"\t\t\t MG.REPAIRTYPE_ID,\n" +
					"\t\t\t MG.UNCONFIRMEDFLAG_ID,\n" +
					"\t\t\t M.MODIFICATION_ID,\n" +
					"\t\t\t M.CODE                   as M_CODE,\n" +
					"\t\t\t MPG.SYSTEMUSER_ID        as MPG_SYSTEMUSER_ID,\n" +
					"\t\t\t MPG.TIMESTAMP            as MPG_TIMESTAMP,\n" +
					"\t\t\t MPG.SEQUENCENUMBER     as MPG_SEQUENCENUMBER,\n" +
					"\t\t\t M.STOCKWITHSTANDARDSIZE,\n" +
					"\t\t\t M.LEGACYMODIFICATIONCODE,\n" +
					"\t\t\t M.USEINWEBAPPLICATION,\n" +
					"\t\t\t M.EXECUTEDBY,\n" +
					"\t\t\t M.DATEINACTIVE,\n" +
					"\t\t\t M.REPAIRTYPECOG_ID       as M_REPAIRTYPECOG_ID,\n" +
					"\t\t\t M.REPAIRTYPE_ID          as M_REPAIRTYPE_ID,\n" +
					"\t\t\t M.UNCONFIRMEDFLAG_ID     as M_UNCONFIRMEDFLAG_ID\n" +
					"\tfrom MODIFICATIONGROUP MG\n" +
					"\tjoin MODIFICATIONSPERGROUP MPG\n" +
					"\t\ton MG.MODIFICATIONGROUP_ID = MPG.MODIFICATIONGROUP_ID\n" +
					"\tjoin MODIFICATION M\n" +
					"\t\ton MPG.MODIFICATION_ID = M.MODIFICATION_ID\n" +
					" order by MG.MODIFICATIONGROUP_ID, M.MODIFICATION_ID\n";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			// -1 starts the loop so the first row always opens a new group, on the assumption that
			// no real group id is -1.
			long currentGroupId = -1;
			ModificationGroup currentGroup = null;

			while (rs.next()) {
				int index = 1;

				long groupID = rs.getLong(index++);
				// new MODIFICATIONGROUP
				if (groupID != currentGroupId) {
					currentGroupId = groupID;
					// Group columns 2 to 7 are read only on the first row of each group. The
					// references are taken from appServerCache rather than built as id-only
					// objects.
					currentGroup = new ModificationGroup(currentGroupId);
					currentGroup.setSystemUserID(rs.getLong(index++));
					currentGroup.setTimestamp(rs.getTimestamp(index++));
					currentGroup.setCode(rs.getString(index++));
					long repairTypeCogId = rs.getLong(index++);
					if (!rs.wasNull()) {
						currentGroup.setRepairTypeCOG(appServerCache.getRepairType(repairTypeCogId));
					}
					long repairTypeID = rs.getLong(index++);
					if (!rs.wasNull()) {
						currentGroup.setRepairType(appServerCache.getRepairType(repairTypeID));
					}
					long unconfirmedFlagId = rs.getLong(index++);
					if (!rs.wasNull()) {
						currentGroup.setUnconfirmedFlag(appServerCache.getFlag(unconfirmedFlagId));
					}
					currentGroup.setModifications(new ArrayList<>());
					modificationGroups.put(groupID, currentGroup);
					allModificationGroupIds.add(groupID);
				} else {
					// skip the group columns already read for this group
					index += 6;
				}

				// ModificationsPerGroup
				long modificationId = rs.getLong(index++);
				ModificationsPerGroup mpg = new ModificationsPerGroup();
				mpg.setID(modificationId);
				mpg.setCode(rs.getString(index++));
				mpg.setSystemUserID(rs.getLong(index++));
				mpg.setTimestamp(rs.getTimestamp(index++));
				mpg.setSequenceNumber(rs.getShort(index++));

				// Both flag columns count as true only when they hold exactly "Y"; NULL or any
				// other value gives false.
				mpg.setStockWithStandardSize("Y".equals(rs.getString(index++)));
				mpg.setLegacyModificationCode(rs.getString(index++));
				mpg.setUseInWebApplication("Y".equals(rs.getString(index++)));
				mpg.setExecutedBy(rs.getInt(index++));
				mpg.setDateInactive(rs.getDate(index++));
				// Active when comparing today with the inactive date gives 0 or less; the meaning
				// of that comparison, including a null inactive date, rests on
				// ABSDateUtils.compareSQLDates.
				mpg.setActive(ABSDateUtils.compareSQLDates(currentDate, mpg.getDateInactive()) < 1);

				long repairTypeCogId = rs.getLong(index++);
				if (!rs.wasNull()) {
					mpg.setRepairTypeCOG(appServerCache.getRepairType(repairTypeCogId));
				}
				long repairTypeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					mpg.setRepairType(appServerCache.getRepairType(repairTypeID));
				}
				// The last column is read without incrementing the index, since nothing follows
				// it.
				long unconfirmedFlagId = rs.getLong(index);
				if (!rs.wasNull()) {
					mpg.setUnconfirmedFlag(appServerCache.getFlag(unconfirmedFlagId));
				}

				// The id is added to the description set only when the entry was attached to a
				// group, so descriptions are fetched just for modifications that are returned.
				if (currentGroup != null && currentGroup.getModifications() != null) {
					currentGroup.getModifications().add(mpg);
					allModificationIds.add(modificationId);
				}
			}
		} catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

        // Runs after the statement is closed, and also after a handled SQL error, so whatever
        // groups were read still get their descriptions.
        fillDescriptions(modificationGroups, allModificationGroupIds, allModificationIds);
		return modificationGroups;
	}

    private static void fillDescriptions(Map<Long, ModificationGroup> modificationGroups, Set<Long> allModificationGroupIds, Set<Long> allModificationIds) throws ServerArchipelException {
        // With no groups nothing is queried. This matters because loadDescriptions with an empty
        // id set would read the whole description table.
        if(!modificationGroups.isEmpty()) {
            Map<Long, List<DescriptionObject>> mgDescriptions = loadDescriptions(allModificationGroupIds,
				"MODIFICATIONGROUP_DESC", "MODIFICATIONGROUP_ID");
            Map<Long, List<DescriptionObject>> mDescriptions = loadDescriptions(allModificationIds,
				"MODIFICATION_DESC", "MODIFICATION_ID");

            for (ModificationGroup group : modificationGroups.values()) {
                // Groups and modifications without description rows get a new empty list rather
                // than null.
                group.setAllDescriptions(mgDescriptions.getOrDefault(group.getID(), new ArrayList<>()));
                for (ModificationsPerGroup mpg : group.getModifications()) {
                    mpg.setAllDescriptions(mDescriptions.getOrDefault(mpg.getID(), new ArrayList<>()));
                }
            }
        }
    }

    private static Map<Long, List<DescriptionObject>> loadDescriptions(Set<Long> ids, String tableName, String idColumnName) throws ServerArchipelException {
		// Builds one "?" per id. Example: ids {4, 9} give "?,?", and the loop below binds 4 and 9
		// in the same set iteration order.
		String placeholders = ids.stream().map(element -> "?").collect(Collectors.joining(","));
        Map<Long, List<DescriptionObject>> descriptions = new HashMap<>();

        Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        try {
			String sqlStatement = String.format("select %s,\n" +
					"    LANGUAGE_ID,\n" +
					"    DESCRIPTION,\n" +
					"    SYSTEMUSER_ID,\n" +
					"    timestamp\n" +
					"from %s\n" +
					"where 1 = 1\n", idColumnName, tableName);
			if(!ids.isEmpty()) {
				sqlStatement = sqlStatement + " and " + idColumnName + " in (" + placeholders + ")\n";
			}
			// Ordering by id then language groups the rows of one owner together and gives each
			// list a stable language order.
			sqlStatement = sqlStatement + " order by " + idColumnName +", LANGUAGE_ID\n";

			stmt = con.prepareStatement(sqlStatement);

			if(!ids.isEmpty()) {
				int index = 1;
				for (Long id : ids) {
					stmt.setLong(index++, id);
				}
			}

            rs = stmt.executeQuery();
			fillDescriptionsMap(rs, descriptions);
        } catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return descriptions;
    }

    private static void fillDescriptionsMap(ResultSet rs, Map<Long, List<DescriptionObject>> descriptions) throws SQLException {
        while (rs.next()) {
            Long id = rs.getLong(1);
            // The first row for an id creates its list; later rows for the same id append to it.
            descriptions.putIfAbsent(id, new ArrayList<>());
			// The description helper reads the language, text, user and timestamp starting at
			// column 2, after the owner id.
			DescriptionObject descObj =  DescriptionObjectPDHelper.fillDataIntoObject(rs, 2);
            descriptions.get(id).add(descObj);
        }
    }
}
