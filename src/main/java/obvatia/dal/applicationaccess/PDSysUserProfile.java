/*
 * Maps system user profiles to and from the SYSTEMUSER table and serves the login, lockout and
 * password-hashing queries built around them. The SQL templates set in the constructor are filled
 * by store and create and read back by loadInfo. loadDetails and getCollection then fill in the
 * related language, user group, workstation, application server, employee, access rights,
 * application defaults and roles. Passwords are kept as PBKDF2SHA256B64 hashes computed with the
 * user's ID, so the ID must exist before a password is hashed, and a login looks up the ID by
 * username before comparing hashes in SQL. The actionsAfterCreatePO and actionsAfterStorePO hooks
 * write the dependent rows after the main row. Many query methods pass SQL failures to
 * ExceptionHandlerServer.handle instead of throwing them directly.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DTOSystemUser;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.RestResourceUser;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemUserAppDefaults;
import obvatia.bl.applicationaccess.SystemUserDTO;
import obvatia.bl.applicationaccess.SystemUserRole;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupRole;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDSelectionCriteria;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDLanguage;
import obvatia.dto.DTORouteSystemUserManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.LanguageResource;
import obvatia.rest.client.entities.SystemUserResource;
import obvatia.rest.client.entities.UserGroupResource;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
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

import org.springframework.stereotype.Repository;

/**
 * Spring repository built on PersistenceDelegate; it assigns the inherited CREATE, STORE, REMOVE
 * and LOAD templates and relies on the inherited generic helpers such as genericLoad,
 * genericStoreAll, getSQLWhere and doBindVariables.
 */
@Repository
public class PDSysUserProfile extends PersistenceDelegate<SysUserProfile> {


    /**
     * Matches a user by username and an already hashed password. The caller must hash first,
     * because the stored value depends on the user's ID.
     */
    private static final String FIND = "select SYSTEMUSER_ID from SYSTEMUSER where USERNAME=? and PASSWORD=? ";
    /**
     * Looks up the ID for a username alone and is used when no password check is wanted.
     */
    private static final String FIND_BY_NAME = "select SYSTEMUSER_ID from SYSTEMUSER where USERNAME=? ";
    /**
     * Username of the built-in administrative account. getABSSysUser searches for it, and
     * getIncorrectLoginsSincePwChange accepts it without the active-date check.
     */
    private static final String ABSADM_USER = "ABSADM";

    /**
     * Used only to delete a user's saved selection criteria before the user row is removed.
     */
    private PDSelectionCriteria pdSelectionCriteria;

    /**
     * Reads and writes the per-user application defaults, whose row takes the user's own ID.
     */
    private PDSystemUserAppDefaults pdSystemUserAppDefaults;
    /**
     * Checks for, stores and removes BI user access rows; each call to it here sits behind the
     * BUSINESSINTELLIGENCE module check.
     */
    private PDBIUserAccess pdBIUserAccess;

    /**
     * Answers hasModule for the BUSINESSINTELLIGENCE check.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Sets the inherited SQL templates. The placeholder order of CREATE and STORE must match the
     * bind order in create and store, and the column order of LOAD must match the read order in
     * loadInfo. LOAD places PASSWORDENCRYPTION after ACHAUTHORISED while both writers bind it
     * fifth, so each method keeps its own index sequence.
     */
    public PDSysUserProfile() {
        // Forty-five columns, matched by getParams(45). SYSTEMUSER_ID comes first and is bound
        // from the ID that create generates.
        CREATE = "insert into SYSTEMUSER (SYSTEMUSER_ID, USERGROUP_ID, " +
                "LANGUAGE_ID, USERNAME, PASSWORD, PASSWORDENCRYPTION, FULLNAME " +
                "\t, ACTIVE, SYSADMIN, REMARK, CONTACTMGRFULLRIGHTS, " +
                "CREDITCARDAUTHORISED, SHOWCONTACTLOGIN, LASTLOGINTIMESTAMP, " +
                " PASSWORDCHANGETIMESTAMP, LOCKEDOUT, LASTLOGINATWORKSTATION, " +
                "LASTLOGINATAPPSERVER, LASTINCORRECTLOGINTIMESTAMP, INCORRECTLOGINSSINCEPWCHANGE, " +
                "LOGGEDIN, PASSWORDEXPIRES, CHANGEPASSWORDNEXLOGIN, EMPLOYEE_ID, " +
                " MAYCHANGEDELIVERYWO, MAYCHANGEDELIVERYSN, MAYCHANGESTOCKROOMFORWO, " +
                "MAYCHANGESTOCKROOMFORMO, MAYCHANGEPRIORITYFORWO," +
                "WEIGHTOVERRIDE,MAYUNDOSTOCKRECEPTION, DEBUGONSERVER, " +
                "MAYRUNDBSCRIPTS, OOSALLOWED, RATIFICATIONAUTHORIZATION, " +
                "DOMAINUSER, OVERRIDEPREQOTHERUSERS, UPDATEDBYSYSTEMUSER_ID, " +
                "TIMESTAMP, MANAGELICENSES, ACHAUTHORISED, DATEACTIVE, DATEINACTIVE, TWOFACTORAUTHENTICATION, TWOFACTORAUTHSECRET) values (" + getParams(45) + ") ";
        REMOVE = "delete from SYSTEMUSER where SYSTEMUSER_ID = ? ";
        // Forty-four SET columns followed by the key, so store binds the user ID as the
        // forty-fifth and last parameter.
        STORE = "update SYSTEMUSER set USERGROUP_ID = ?, LANGUAGE_ID = ?, " +
                "USERNAME = ?, PASSWORD = ?, PASSWORDENCRYPTION = ?,\tFULLNAME = ?, " +
                "ACTIVE = ?, SYSADMIN = ?, REMARK = ?, CONTACTMGRFULLRIGHTS = ?, " +
                "CREDITCARDAUTHORISED = ?, SHOWCONTACTLOGIN = ?, LASTLOGINTIMESTAMP = ?,  " +
                "PASSWORDCHANGETIMESTAMP = ?, LOCKEDOUT = ?, LASTLOGINATWORKSTATION = ?, " +
                "LASTLOGINATAPPSERVER = ?, LASTINCORRECTLOGINTIMESTAMP = ?, INCORRECTLOGINSSINCEPWCHANGE = ?, " +
                "LOGGEDIN = ?, PASSWORDEXPIRES = ?, CHANGEPASSWORDNEXLOGIN = ?, EMPLOYEE_ID = ?,  " +
                "MAYCHANGEDELIVERYWO = ?, MAYCHANGEDELIVERYSN = ?, MAYCHANGESTOCKROOMFORWO = ?, MAYCHANGESTOCKROOMFORMO = ? , " +
                "MAYCHANGEPRIORITYFORWO = ?,WEIGHTOVERRIDE = ?, MAYUNDOSTOCKRECEPTION = ?, DEBUGONSERVER = ?, " +
                "MAYRUNDBSCRIPTS = ?, OOSALLOWED = ?, RATIFICATIONAUTHORIZATION = ?, DOMAINUSER = ?, " +
                "OVERRIDEPREQOTHERUSERS = ? , UPDATEDBYSYSTEMUSER_ID = ?, TIMESTAMP = ?, MANAGELICENSES = ?, ACHAUTHORISED = ?, DATEACTIVE = ?, DATEINACTIVE = ?, TWOFACTORAUTHENTICATION = ?, TWOFACTORAUTHSECRET = ?  " +
                "where SYSTEMUSER_ID = ? ";
        // Column one is SYSTEMUSER_ID, which loadInfo skips because its index already stands at
        // two after binding the ID.
        LOAD = "select SYSTEMUSER_ID, USERGROUP_ID, LANGUAGE_ID, USERNAME, PASSWORD, FULLNAME " +
                "\t, ACTIVE, SYSADMIN, REMARK, CONTACTMGRFULLRIGHTS, CREDITCARDAUTHORISED, " +
                "SHOWCONTACTLOGIN, LASTLOGINTIMESTAMP,  PASSWORDCHANGETIMESTAMP, LOCKEDOUT, " +
                "LASTLOGINATWORKSTATION, LASTLOGINATAPPSERVER, LASTINCORRECTLOGINTIMESTAMP, " +
                "INCORRECTLOGINSSINCEPWCHANGE, LOGGEDIN, PASSWORDEXPIRES, CHANGEPASSWORDNEXLOGIN, EMPLOYEE_ID,  " +
                "MAYCHANGEDELIVERYWO, MAYCHANGEDELIVERYSN, MAYCHANGESTOCKROOMFORWO, MAYCHANGESTOCKROOMFORMO, " +
                "MAYCHANGEPRIORITYFORWO,WEIGHTOVERRIDE, MAYUNDOSTOCKRECEPTION, DEBUGONSERVER, " +
                "MAYRUNDBSCRIPTS, OOSALLOWED, RATIFICATIONAUTHORIZATION, DOMAINUSER, " +
                "OVERRIDEPREQOTHERUSERS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP, MANAGELICENSES, ACHAUTHORISED, PASSWORDENCRYPTION, " +
                "DATEACTIVE, DATEINACTIVE, TWOFACTORAUTHENTICATION, TWOFACTORAUTHSECRET " +
                " from SYSTEMUSER where SYSTEMUSER_ID = ? ";
    }

    /**
     * Binds STORE for an existing user and runs the update itself. sysUserID is the acting user
     * and goes into UPDATEDBYSYSTEMUSER_ID, not into the edited row's key.
     */
    @Override
    public void store(PreparedStatement stmt, SysUserProfile po, long sysUserID) throws Exception {

        SysUserProfile user = po;
        int idx = 1;
        stmt.setLong(idx++, user.getUserGroup().getID());
        stmt.setLong(idx++, user.getLanguage().getID());
        stmt.setString(idx++, user.getName());

        // The hasher takes the user's ID as its second input, so a hash written here only matches
        // a login hash computed for that same ID.
        ABSEncryption absEncryption = new ABSEncryptionFactory()
                .getABSEncryption("PBKDF2SHA256B64");

        if ((user.getPassword() == null) ||
                ("".equals(user.getPassword()))) {
            /*
             * An empty password is stored as the hash of the marker
             * value "EMPTY", so no empty password (null included)
             * is ever kept.
             * */
            user.setPassword(absEncryption.encrypt("EMPTY", user.getID()));
            user.setPasswordEncryption("PBKDF2SHA256B64");

        }
        // A password still in the older PBEMD5DES form is decrypted and rehashed, which moves the
        // user to PBKDF2SHA256B64 on store. Any other encryption value is taken as an existing
        // hash and written back unchanged. The profile object itself is updated, so the caller
        // holds the new hash afterwards.
        if ("PBEMD5DES".equals(user.getPasswordEncryption())) {
            user.setPassword(absEncryption.encrypt(ABSCripto.decryptPassword(user.getPassword()), user.getID()));
            user.setPasswordEncryption("PBKDF2SHA256B64");
        }
        stmt.setString(idx++, user.getPassword());
        stmt.setString(idx++, user.getPasswordEncryption());

        stmt.setString(idx++, user.getFullName());
        // Booleans are stored as the characters Y and N. The readers compare only against "Y", so
        // any other stored value, NULL included, reads back as false.
        stmt.setString(idx++, user.isActive() ? "Y" : "N");
        stmt.setString(idx++, user.isSysadmin() ? "Y" : "N");
        stmt.setString(idx++, user.getRemark());
        stmt.setString(idx++, user.isContactManagerFullRights() ? "Y" : "N");
        stmt.setString(idx++, user.isCreditCardAuthorised() ? "Y" : "N");
        stmt.setString(idx++, user.isShowContactAtLogin() ? "Y" : "N");

        // Optional timestamps and references are bound as typed SQL NULL when absent, using the
        // type that matches the column.
        if (user.getLastLoginTimeStamp() != null) {
            stmt.setTimestamp(idx++, user.getLastLoginTimeStamp());
        } else {
            stmt.setNull(idx++, Types.TIMESTAMP);
        }
        if (user.getPasswordChangeTimeStamp() != null) {
            stmt.setTimestamp(idx++, user.getPasswordChangeTimeStamp());
        } else {
            stmt.setNull(idx++, Types.TIMESTAMP);
        }
        stmt.setString(idx++, user.isLockedOut() ? "Y" : "N");

        // Only the workstation's ID is written, so the referenced object does not need to be
        // loaded.
        if (user.getLastLoginWorkStation() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, user.getLastLoginWorkStation().getID());
        }

        if (user.getLastLoginAppServer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, user.getLastLoginAppServer().getID());
        }

        if (user.getLastIncorrectLoginTimeStamp() != null) {
            stmt.setTimestamp(idx++, user.getLastIncorrectLoginTimeStamp());
        } else {
            stmt.setNull(idx++, Types.TIMESTAMP);
        }
        // The incorrect-login count and LOGGEDIN are written as held in the object. They replace
        // whatever updateIncorrectLogins or updateUserForLogOut stored after the profile was
        // loaded.
        stmt.setShort(idx++, user.getIncorrectLoginsSincePwChange());
        stmt.setLong(idx++, user.getLoggedIn());
        stmt.setShort(idx++, user.getPasswordExpires());
        stmt.setString(idx++, user.isChangePasswordNexLogin() ? "Y" : "N");
        // Unlike create, an employee with ID zero or less is written as is here; only a null
        // employee becomes NULL.
        if (user.getEmployee() != null) {
            stmt.setLong(idx++, user.getEmployee().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setString(idx++, (user.isMayChangeDeliveryWO()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayChangeDeliverySN()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayChangeStockroomForWO()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayChangeStockroomForMO()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayChangePriorityForWO()) ? "Y" : "N");
        stmt.setInt(idx++, user.getWeightOverride());
        stmt.setString(idx++, (user.isMayUndoStockReception()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayDebugAndMaintainServer()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayRunDBScripts()) ? "Y" : "N");
        stmt.setInt(idx++, user.getOosAllowed());
        stmt.setInt(idx++, user.getRatificationAuthorization());
        stmt.setString(idx++, user.getDomainUser());
        // OOSALLOWED, RATIFICATIONAUTHORIZATION and OVERRIDEPREQOTHERUSERS are bound as integers.
        // For the same reason, getCollection turns Y/N criteria on OVERRIDEPREQOTHERUSERS into
        // 1/0.
        stmt.setInt(idx++, user.getOverridePreqOtherUsers());
        // The acting user is recorded as the updater, not the edited user.
        stmt.setLong(idx++, sysUserID);
        // TIMESTAMP always takes the server's current local time at bind time, never a value from
        // the object.
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setString(idx++, (user.isManageLicenses() ? "Y" : "N"));
        stmt.setString(idx++, (user.isAchInfoAccessAllowed() ? "Y" : "N"));
        stmt.setDate(idx++, user.getDateActive());
        stmt.setDate(idx++, user.getDateInactive());
        stmt.setString(idx++, (user.isTwoFactorAuthentication() ? "Y" : "N"));
        stmt.setString(idx++, user.getTwoFactorAuthSecret());
        // The key for WHERE SYSTEMUSER_ID uses the final index without incrementing it.
        stmt.setLong(idx, po.getID());

        // Update WHERE SYSTEMUSER_ID = ?
        int rows = stmt.executeUpdate();
        // Check if record is removed (by another user)
        if (rows == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /**
     * Lists the users matching sc, ordered by username, with group data, language, last login
     * workstation and server, and employee filled in. When getSQLWhere returns null, the group
     * join is the only condition.
     */
    @Override
    public List<SysUserProfile> getCollection(SelectionCriteria sc)
            throws ServerArchipelException {

        List<SysUserProfile> dataArray = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // DISTINCT is needed because the outer join to BUSINESSUNITSPERUSERGROUP yields one row
        // per business unit of the group. None of that table's columns is selected, so those rows
        // would be identical.
        String sqlStatement = "select distinct SYSTEMUSER.SYSTEMUSER_ID, SYSTEMUSER.USERGROUP_ID, " +
                "SYSTEMUSER.LANGUAGE_ID, SYSTEMUSER.USERNAME, SYSTEMUSER.FULLNAME, " +
                "SYSTEMUSER.PASSWORD, SYSTEMUSER.ACTIVE, SYSTEMUSER.SYSADMIN, " +
                "SYSTEMUSER.REMARK, CONTACTMGRFULLRIGHTS,  USERGROUP.DESCRIPTION, " +
                "CREDITCARDAUTHORISED, SYSTEMUSER.SHOWCONTACTLOGIN, SYSTEMUSER.LASTLOGINTIMESTAMP, " +
                "SYSTEMUSER.PASSWORDCHANGETIMESTAMP, SYSTEMUSER.LOCKEDOUT,  " +
                "(select WS.WORKSTATION_ID from WORKSTATION WS where SYSTEMUSER.LASTLOGINATWORKSTATION = WS.WORKSTATION_ID), " +
                " (select APPS.APPLICATIONSERVER_ID from APPLICATIONSERVER APPS where SYSTEMUSER.LASTLOGINATAPPSERVER = APPS.APPLICATIONSERVER_ID), " +
                " SYSTEMUSER.LASTINCORRECTLOGINTIMESTAMP, SYSTEMUSER.INCORRECTLOGINSSINCEPWCHANGE, " +
                "SYSTEMUSER.LOGGEDIN, SYSTEMUSER.PASSWORDEXPIRES, SYSTEMUSER.CHANGEPASSWORDNEXLOGIN,  " +
                "SYSTEMUSER.EMPLOYEE_ID,  " +
                "SYSTEMUSER.MAYCHANGEDELIVERYWO, SYSTEMUSER.MAYCHANGEDELIVERYSN, SYSTEMUSER.MAYCHANGESTOCKROOMFORWO, " +
                "SYSTEMUSER.MAYCHANGESTOCKROOMFORMO, SYSTEMUSER.MAYCHANGEPRIORITYFORWO," +
                "SYSTEMUSER.WEIGHTOVERRIDE, SYSTEMUSER.MAYUNDOSTOCKRECEPTION, SYSTEMUSER.DEBUGONSERVER, " +
                "SYSTEMUSER.MAYRUNDBSCRIPTS,  SYSTEMUSER.OOSALLOWED, SYSTEMUSER.RATIFICATIONAUTHORIZATION, SYSTEMUSER.DOMAINUSER, " +
                "SYSTEMUSER.OVERRIDEPREQOTHERUSERS, SYSTEMUSER.UPDATEDBYSYSTEMUSER_ID, SYSTEMUSER.TIMESTAMP,  " +
                "SYSTEMUSER.ACHAUTHORISED, USERGROUP.ALLOWROUTERETURNS, USERGROUP.ALLOWREPLACESBC, USERGROUP.ALLOWWEBROUTECHECKIN  " +
                ",SYSTEMUSER.DATEACTIVE, SYSTEMUSER.DATEINACTIVE, SYSTEMUSER.TWOFACTORAUTHENTICATION, SYSTEMUSER.TWOFACTORAUTHSECRET ";
        // EMPLOYEE is outer-joined so that criteria mapped to EMPLOYEE.NAME or
        // EMPLOYEE.EMPLOYEENUMBER can apply, while users without an employee still appear.
        String tables = " SYSTEMUSER left outer join EMPLOYEE on SYSTEMUSER.EMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID, " +
                "USERGROUP left outer join BUSINESSUNITSPERUSERGROUP on  USERGROUP.USERGROUP_ID = " +
                "BUSINESSUNITSPERUSERGROUP.USERGROUP_ID ";

        // This join condition is always present, so a user whose USERGROUP row does not exist is
        // never listed.
        String linkWhere = " where USERGROUP.USERGROUP_ID = SYSTEMUSER.USERGROUP_ID ";


        String sqlWhere = getSQLWhere(sc);
        // generate list of selected elements
        if (sqlWhere != null) {
            linkWhere = linkWhere.concat(" and ");
            // LANGUAGES joins the FROM list only when the generated filter mentions it, for
            // example through a property with the language. prefix. Its join condition is placed
            // before the filter text so that the trailing and stays valid.
            if (sqlWhere.indexOf("LANGUAGES") > -1) {
                tables = tables.concat(", LANGUAGES ");
                linkWhere = linkWhere.concat(" LANGUAGES.LANGUAGE_ID = SYSTEMUSER.LANGUAGE_ID and ");
            }
            linkWhere = linkWhere.concat(sqlWhere);
        }
        // if needed order by and where steatments added if needed
        sqlStatement = sqlStatement.concat(" from ").concat(tables).concat(linkWhere).concat(" order by USERNAME ");
        // OVERRIDEPREQOTHERUSERS is numeric in the table, so a Y or N criteria value becomes 1 or
        // 0, and other values are left alone. This changes the caller's SelectionCriteria object.
        // It runs after getSQLWhere has produced the text and must stay before doBindVariables,
        // which binds the new value.
        if (sc != null) {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("OVERRIDEPREQOTHERUSERS");

            if (co != null) {
                String value = (String) co.getValue();
                if ("Y".equals(value)) {
                    co.setValue(1);
                } else if ("N".equals(value)) {
                    co.setValue(0);
                }
            }
        }
        // Execute query
        try {

            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound only when a filter was generated, to fill the placeholders that
            // filter added.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                // The index walks the select list in order, so any column added to the query must
                // be read at the same position.
                int index = 1;

                // Each row gets a new profile; its user group holds only the ID plus the joined
                // USERGROUP columns read below.
                SysUserProfile user = new SysUserProfile();
                user.setID(rs.getLong(index++));
                user.setUserGroup(new UserGroup(rs.getLong(index++)));

                // The language is fully loaded with genericLoad for every row.
                Language lan = new Language(rs.getLong(index++));
                genericLoad(lan);
                user.setLanguage(lan);

                user.setName(rs.getString(index++));
                user.setFullName(rs.getString(index++));
                user.setPassword(rs.getString(index++));
                user.setActive("Y".equals(rs.getString(index++)));
                user.setSysadmin("Y".equals(rs.getString(index++)));
                user.setRemark(rs.getString(index++));
                user.setContactManagerFullRights("Y".equals(rs.getString(index++)));
                // USERGROUP.DESCRIPTION sits between CONTACTMGRFULLRIGHTS and CREDITCARDAUTHORISED
                // in the select list and is read into the group object at that point.
                user.getUserGroup().setDescription(rs.getString(index++));
                user.setCreditCardAuthorised("Y".equals(rs.getString(index++)));
                user.setShowContactAtLogin("Y".equals(rs.getString(index++)));
                user.setLastLoginTimeStamp(rs.getTimestamp(index++));
                user.setPasswordChangeTimeStamp(rs.getTimestamp(index++));
                user.setLockedOut("Y".equals(rs.getString(index++)));

                // wasNull is checked right after getLong because getLong returns 0 for NULL. IDs
                // of zero or less are also treated as absent.
                long workstationId = rs.getLong(index++);
                if (rs.wasNull() || workstationId <= 0) {
                    // no last login Workstation is specified
                    user.setLastLoginWorkStation(null);
                } else {
                    user.setLastLoginWorkStation(new Workstation(workstationId));
                    try {
                        // Loading Workstation
                        genericLoadInfo(user.getLastLoginWorkStation(), false);
                    } catch (Exception e) {
                        // if the ID found in LastLoginWorkstation ID column is invalid we should catch exception
                        logger.error("ERROR on pdWorkstation.loadInfo() method. ID " +
                                user.getLastLoginWorkStation().getID() +
                                " does not exist on WORKSTATION table!!!");
                        // Clearing the reference means a later store writes NULL to
                        // LASTLOGINATWORKSTATION.
                        user.setLastLoginWorkStation(null);
                    }
                }

                long appServerId = rs.getLong(index++);

                if (rs.wasNull() || appServerId <= 0) {
                    // no last login Application Server is specified
                    user.setLastLoginAppServer(null);
                } else {
                    user.setLastLoginAppServer((new ApplicationServer(appServerId)));
                    try {
                        // Loading Application Server
                        genericLoadInfo(user.getLastLoginAppServer(), false);
                    } catch (Exception e) {
                        // if the ID found in LastLoginAppServer ID column is invalid we should catch exception
                        logger.error("ERROR on pdApplicationServer.loadInfo() method. ID " +
                                user.getLastLoginAppServer().getID() +
                                " does not exist on APPLICATIONSERVER table!!!");
                        // As with the workstation, a later store then writes NULL to
                        // LASTLOGINATAPPSERVER.
                        user.setLastLoginAppServer(null);
                    }
                }

                user.setLastIncorrectLoginTimeStamp(rs.getTimestamp(index++));
                user.setIncorrectLoginsSincePwChange(rs.getShort(index++));
                user.setLoggedIn(rs.getLong(index++));
                user.setPasswordExpires(rs.getShort(index++));
                user.setChangePasswordNexLogin("Y".equals(rs.getString(index++)));

                long employeeId = rs.getLong(index++);

                if (rs.wasNull() || employeeId <= 0L) {
                    // no Employee is specified
                    user.setEmployee(null);
                } else {
                    user.setEmployee(new Employee(employeeId));
                    try {
                        // Loading Employee
                        genericLoadInfo(user.getEmployee(), false);
                    } catch (Exception e) {
                        // if the ID found in Employee ID column is invalid we should catch exception
                        logger.error("ERROR on pdEmployee.loadInfo method. ID " +
                                user.getEmployee().getID() + " does not exist on EMPLOYEE table!!!");
                        // A later store then writes NULL to EMPLOYEE_ID.
                        user.setEmployee(null);
                    }
                }

                user.setMayChangeDeliveryWO("Y".equals(rs.getString(index++)));
                user.setMayChangeDeliverySN("Y".equals(rs.getString(index++)));
                user.setMayChangeStockroomForWO("Y".equals(rs.getString(index++)));
                user.setMayChangeStockroomForMO("Y".equals(rs.getString(index++)));
                user.setMayChangePriorityForWO("Y".equals(rs.getString(index++)));
                user.setWeightOverride(rs.getInt(index++));
                user.setMayUndoStockReception("Y".equals(rs.getString(index++)));
                user.setMayDebugAndMaintainServer("Y".equals(rs.getString(index++)));
                user.setMayRunDBScripts("Y".equals(rs.getString(index++)));
                user.setOosAllowed(rs.getInt(index++));
                user.setRatificationAuthorization(rs.getInt(index++));
                user.setDomainUser(rs.getString(index++));
                user.setOverridePreqOtherUsers(rs.getInt(index++));
                user.setUpdatedBySystemUserID(rs.getLong(index++));
                user.setTimestamp(rs.getTimestamp(index++));
                user.setAchInfoAccessAllowed("Y".equals(rs.getString(index++)));
                // The last three group columns come from USERGROUP. ALLOWWEBROUTECHECKIN is read
                // as a byte, not as a Y/N flag.
                user.getUserGroup().setAllowRouteReturns("Y".equals(rs.getString(index++)));
                user.getUserGroup().setAllowSmartBarcodes("Y".equals(rs.getString(index++)));
                user.getUserGroup().setAllowWebRouteCheckIn(rs.getByte(index++));

                user.setDateActive(rs.getDate(index++));
                user.setDateInactive(rs.getDate(index++));
                user.setTwoFactorAuthentication("Y".equals(rs.getString(index++)));
                // The final column is read without advancing the index.
                user.setTwoFactorAuthSecret(rs.getString(index));

                dataArray.add(user);

            }

        } catch (Exception e) {

            // A failure on any row goes to ExceptionHandlerServer.handle; if that returns, the
            // rows read so far stay in the list.
            ExceptionHandlerServer.handle(e);

        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return dataArray;
    }

    /**
     * Runs the prepared LOAD statement for po's ID and copies the columns into po. The user group,
     * language, workstation, application server and employee are set as objects holding only their
     * ID, and loadDetails loads them afterwards.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, SysUserProfile po) throws Exception {

        SysUserProfile user = po;
        // After the ID is bound, idx is 2, which is also the first column to read, so
        // SYSTEMUSER_ID is skipped.
        int idx = 1;
        stmt.setLong(idx++, user.getID());

        ResultSet rs = null;

        try {
            rs = stmt.executeQuery();

            // A missing row raises SQLException with vendor code 1403, the same code store uses
            // when its update matches no row.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            user.setUserGroup(new UserGroup(rs.getLong(idx++)));

            Language lan = new Language(rs.getLong(idx++));
            user.setLanguage(lan);

            user.setName(rs.getString(idx++));
            user.setPassword(rs.getString(idx++));
            user.setFullName(rs.getString(idx++));
            user.setActive("Y".equals(rs.getString(idx++)));
            user.setSysadmin("Y".equals(rs.getString(idx++)));
            user.setRemark(rs.getString(idx++));
            user.setContactManagerFullRights("Y".equals(rs.getString(idx++)));
            user.setCreditCardAuthorised("Y".equals(rs.getString(idx++)));
            user.setShowContactAtLogin("Y".equals(rs.getString(idx++)));
            user.setLastLoginTimeStamp(rs.getTimestamp(idx++));
            user.setPasswordChangeTimeStamp(rs.getTimestamp(idx++));
            user.setLockedOut("Y".equals(rs.getString(idx++)));

            long workstationId = rs.getLong(idx++);

            // NULL, zero and negative IDs all leave the reference empty.
            if (rs.wasNull() || workstationId <= 0L) {
                // no last login Workstation is specified
                user.setLastLoginWorkStation(null);
            } else {
                user.setLastLoginWorkStation((new Workstation(workstationId)));
            }
            long appServerId = rs.getLong(idx++);

            if (rs.wasNull() || appServerId <= 0L) {
                // no last login Application Server is specified
                user.setLastLoginAppServer(null);
            } else {
                user.setLastLoginAppServer((new ApplicationServer(appServerId)));
            }

            user.setLastIncorrectLoginTimeStamp(rs.getTimestamp(idx++));
            user.setIncorrectLoginsSincePwChange(rs.getShort(idx++));
            user.setLoggedIn(rs.getLong(idx++));
            user.setPasswordExpires(rs.getShort(idx++));
            user.setChangePasswordNexLogin("Y".equals(rs.getString(idx++)));

            long empId = rs.getLong(idx++);

            if (rs.wasNull() || empId <= 0) {
                // no Employee is specified
                user.setEmployee(null);
            } else {
                user.setEmployee((new Employee(empId)));
            }

            user.setMayChangeDeliveryWO("Y".equals(rs.getString(idx++)));
            user.setMayChangeDeliverySN("Y".equals(rs.getString(idx++)));
            user.setMayChangeStockroomForWO("Y".equals(rs.getString(idx++)));
            user.setMayChangeStockroomForMO("Y".equals(rs.getString(idx++)));
            user.setMayChangePriorityForWO("Y".equals(rs.getString(idx++)));
            user.setWeightOverride(rs.getInt(idx++));
            user.setMayUndoStockReception("Y".equals(rs.getString(idx++)));
            user.setMayDebugAndMaintainServer("Y".equals(rs.getString(idx++)));
            user.setMayRunDBScripts("Y".equals(rs.getString(idx++)));
            user.setOosAllowed(rs.getInt(idx++));
            user.setRatificationAuthorization(rs.getInt(idx++));
            user.setDomainUser(rs.getString(idx++));
            user.setOverridePreqOtherUsers(rs.getInt(idx++));
            user.setUpdatedBySystemUserID(rs.getLong(idx++));
            user.setTimestamp(rs.getTimestamp(idx++));
            user.setManageLicenses("Y".equals(rs.getString(idx++)));
            user.setAchInfoAccessAllowed("Y".equals(rs.getString(idx++)));
            // PASSWORDENCRYPTION is read so that store can tell an old PBEMD5DES value from a
            // hash.
            user.setPasswordEncryption(rs.getString(idx++));

            user.setDateActive(rs.getDate(idx++));
            user.setDateInactive(rs.getDate(idx++));
            user.setTwoFactorAuthentication("Y".equals(rs.getString(idx++)));
            user.setTwoFactorAuthSecret(rs.getString(idx));

        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Completes a profile that loadInfo filled. It loads the language and group, then the last
     * login workstation, application server and employee, clearing any whose ID no longer
     * resolves. It then adds the access rights, the application defaults when a row exists, the BI
     * flag and the roles.
     */
    @Override
    public void loadDetails(SysUserProfile obj) throws ServerArchipelException {

        SysUserProfile user = obj;
        Language lan = user.getLanguage();
        // Loading Language object
        genericLoad(lan);

        UserGroup userGroup = user.getUserGroup();
        // Loading UserGroup
        genericLoadInfo(userGroup);

        // The outer catch only logs; the inner catches already clear a reference that fails to
        // load.
        try {
            // Workstation ID found might not exist on WORKSTATION table
            if (user.getLastLoginWorkStation() != null) {
                try {
                    // Loading Workstation
                    genericLoadInfo(user.getLastLoginWorkStation(), false);
                } catch (Exception e) {
                    // if the ID found in LastLoginWorkstation ID column is invalid we should catch exception
                    logger.error("ERROR on pdWorkstation.loadInfo() method. ID " +
                            user.getLastLoginWorkStation().getID() +
                            " does not exist on WORKSTATION table!!!");
                    user.setLastLoginWorkStation(null);
                }
            }

            if (user.getLastLoginAppServer() != null) {
                try {
                    // Unlike the workstation and employee loads, this call uses the one-argument
                    // genericLoadInfo.
                    genericLoadInfo(user.getLastLoginAppServer());
                } catch (Exception ex) {
                    // if the ID found in LastLoginApplicationserver ID column is invalid we should catch exception
                    logger.error("ERROR on pdApplicationServer.loadInfo() method. ID " +
                            user.getLastLoginAppServer().getID() +
                            " does not exist on APPLICATIONSERVER table!!!");
                    user.setLastLoginAppServer(null);
                }
            }

            if (user.getEmployee() != null) {
                try {
                    genericLoadInfo(user.getEmployee(), false);
                } catch (Exception e) {
                    logger.error("ERROR on pdEmployee.loadInfo method. ID " +
                            user.getEmployee().getID() +
                            " does not exist on EMPLOYEE table!!!");
                    user.setEmployee(null);
                }
            }


        } catch (Exception e) {
            logger.error("ERROR on system ueser.loadDetails() ");
        }

        // Loading General Access Rights list
        user.setGeneralAccessRightsList(
                genericLoadAll(user.getID(),UserAccessRightsList.class));

        // Check if record for Current System User exists in SystemUserAppDefaults table
        if (pdSystemUserAppDefaults.existsRecordForCurrentSystemUser(user.getID())) {

            //set the systemUserApp defaults with the id of the current user
            user.setSystemUserAppDefaults(new SystemUserAppDefaults(user.getID()));

            // Loading SystemUserAppDefaults object
            genericLoad(user.getSystemUserAppDefaults());
        }

        // Load biUserAccess information
        if (hasBUSINESSINTELLIGENCE()) {
            // The flag records only whether BI access rows exist; actionsAfterStorePO removes them
            // when it is false.
            user.setExistBIUserAccessRecords(
                    pdBIUserAccess.existsRecordForSystemUser(user.getID()));
        }

        // Direct roles are loaded first and the group's roles are appended, each flagged
        // inherited. Both save hooks filter the flagged ones out, so they are never written as the
        // user's own roles.
        user.setUserRoles(genericLoadAll(user.getID(), SystemUserRole.class));
        user.getUserRoles().addAll(getInheritedUserRoles(user.getUserGroup().getID()));
    }

    /**
     * True when the BUSINESSINTELLIGENCE module is enabled; it gates the BI reads and writes in
     * this class.
     */
    private boolean hasBUSINESSINTELLIGENCE() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE);
    }

    /**
     * Generates the next SYSTEMUSER ID, writes it into po and binds CREATE. The ID must exist
     * before hashing because the hash is computed with it, and actionsAfterCreatePO later reads
     * po.getID().
     */
    @Override
    public long create(PreparedStatement stmt, SysUserProfile po, long sysUserID) throws Exception {

        SysUserProfile user = po;
        ABSEncryption absEncryption = new ABSEncryptionFactory()
                .getABSEncryption("PBKDF2SHA256B64");

        int idx = 1;

        long id = 0;

        // Generating ID
        id = getTableNextID("SYSTEMUSER");

        stmt.setLong(idx++, id);
        po.setID(id);

        stmt.setLong(idx++, user.getUserGroup().getID());
        stmt.setLong(idx++, user.getLanguage().getID());
        stmt.setString(idx++, user.getName());
        // A null or empty password becomes the literal EMPTY before hashing. findSysUser and
        // findSystemUser substitute the same value for an empty login password, so such a user can
        // still log in with an empty password.
        if (user.getPassword() == null || "".equals(user.getPassword())) {
            user.setPassword("EMPTY");
        }
        // Here the object's password is always treated as plain text and hashed. The column gets
        // the hash while the object keeps the plain value.
        stmt.setString(idx++, absEncryption.encrypt(user.getPassword(), id));
        // The encryption name is taken from the hasher, so it always matches the hash just
        // written.
        stmt.setString(idx++, absEncryption.getEncryption());
        stmt.setString(idx++, user.getFullName());

        if (user.isActive()) {
            stmt.setString(idx++, "Y");
        } else {
            stmt.setString(idx++, "N");
        }
        stmt.setString(idx++, user.isSysadmin() ? "Y" : "N");
        stmt.setString(idx++, user.getRemark());
        stmt.setString(idx++, user.isContactManagerFullRights() ? "Y" : "N");
        stmt.setString(idx++, user.isCreditCardAuthorised() ? "Y" : "N");
        stmt.setString(idx++, user.isShowContactAtLogin() ? "Y" : "N");

        if (user.getLastLoginTimeStamp() != null) {
            stmt.setTimestamp(idx++, user.getLastLoginTimeStamp());
        } else {
            stmt.setNull(idx++, Types.TIMESTAMP);
        }
        if (user.getPasswordChangeTimeStamp() != null) {
            stmt.setTimestamp(idx++, user.getPasswordChangeTimeStamp());
        } else {
            stmt.setNull(idx++, Types.TIMESTAMP);
        }
        stmt.setString(idx++, user.isLockedOut() ? "Y" : "N");

        if (user.getLastLoginWorkStation() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, user.getLastLoginWorkStation().getID());
        }

        if (user.getLastLoginAppServer() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, user.getLastLoginAppServer().getID());
        }

        if (user.getLastIncorrectLoginTimeStamp() != null) {
            stmt.setTimestamp(idx++, user.getLastIncorrectLoginTimeStamp());
        } else {
            stmt.setNull(idx++, Types.TIMESTAMP);
        }
        stmt.setShort(idx++, user.getIncorrectLoginsSincePwChange());
        stmt.setLong(idx++, user.getLoggedIn());
        stmt.setShort(idx++, user.getPasswordExpires());
        stmt.setString(idx++, user.isChangePasswordNexLogin() ? "Y" : "N");
        // An employee with ID zero or less is stored as NULL, the same as a missing employee.
        if (user.getEmployee() == null || user.getEmployee().getID() <= 0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, user.getEmployee().getID());
        }
        stmt.setString(idx++, (user.isMayChangeDeliveryWO()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayChangeDeliverySN()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayChangeStockroomForWO()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayChangeStockroomForMO()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayChangePriorityForWO()) ? "Y" : "N");
        stmt.setInt(idx++, user.getWeightOverride());
        stmt.setString(idx++, (user.isMayUndoStockReception()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayDebugAndMaintainServer()) ? "Y" : "N");
        stmt.setString(idx++, (user.isMayRunDBScripts()) ? "Y" : "N");
        stmt.setInt(idx++, user.getOosAllowed());
        stmt.setInt(idx++, user.getRatificationAuthorization());
        stmt.setString(idx++, user.getDomainUser());
        stmt.setInt(idx++, user.getOverridePreqOtherUsers());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setString(idx++, (user.isManageLicenses() ? "Y" : "N"));
        stmt.setString(idx++, (user.isAchInfoAccessAllowed() ? "Y" : "N"));
        stmt.setDate(idx++, user.getDateActive());
        stmt.setDate(idx++, user.getDateInactive());
        stmt.setString(idx++, (user.isTwoFactorAuthentication() ? "Y" : "N"));
        stmt.setString(idx, user.getTwoFactorAuthSecret());
        // Inserting record
        stmt.execute();

        // The returned ID is the one generated above, which po already carries.
        return user.getID();
    }

    /**
     * Authenticates by username and password and returns the fully loaded profile. For ABS logins
     * the password is hashed with the user's ID, which getHashedPassword looks up first; otherwise
     * the value is compared with the PASSWORD column as given. No matching row raises
     * InvalidSysUserException.
     */
    public SysUserProfile findSysUser(String userName, String password, boolean isLoginTypeABS)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = -1;
        // The substitution matches how create and store keep empty passwords.
        if (ABSStringUtils.isEmpty(password)) {
            password = "EMPTY";
        }
        try {
            stmt = con.prepareStatement(FIND);
            stmt.setString(1, userName);
            // For example, user ID 42 with password abc is compared against the hash produced by
            // encrypt("abc", 42).
            stmt.setString(2, isLoginTypeABS ? getHashedPassword(userName, password) : password);


            rs = stmt.executeQuery();

            id = -1;
            if (rs.next()) {
                id = rs.getLong(1);
            }
            // No row leaves id at -1, and IDs of zero or less are rejected as well.
            if (id <= 0) {
                throw new InvalidSysUserException("Wrong password!");
            }
            SysUserProfile user = new SysUserProfile();
            user.setID(id);
            loadInfo(user,false);
            // loadDetails runs only if loadInfo filled in the name.
            if (user.getName() != null) {
                loadDetails(user);
            }
            return user;
        } catch (SQLException ex) {
            throw new InvalidSysUserException(ex.getMessage(),ex);
        } finally {
            DbUtils.close(rs,stmt);
        }
    }

    /**
     * Resolves the user's ID through HelperService.getIDByCode on SYSTEMUSER.USERNAME and hashes
     * the password with it. A failed lookup becomes InvalidSysUserException, and its cause is
     * logged only at debug level.
     */
    private String getHashedPassword(String userName, String password)
            throws InvalidSysUserException {
        long sysUserID = -1;
        try {
            sysUserID =
                    HelperService.getIDByCode(
                            "SYSTEMUSER", "USERNAME", "SYSTEMUSER_ID", userName);
        } catch (ServerArchipelException e) {
            logger.debug("", e);
            throw new InvalidSysUserException("Invalid username!");
        }
        ABSEncryption absEncryption = new ABSEncryptionFactory()
                .getABSEncryption("PBKDF2SHA256B64");
        return absEncryption.encrypt(password, sysUserID);
    }

    /**
     * Loads a profile by username without a password check. If no row matches, loading proceeds
     * with ID -1. Any exception from the query or the loads is rethrown as
     * InvalidSysUserException.
     */
    public SysUserProfile findSysUser(String userName) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = -1;
        SysUserProfile user = null;
        try {
            stmt = con.prepareStatement(FIND_BY_NAME);
            stmt.setString(1, userName);

            rs = stmt.executeQuery();
            id = -1;
            if (rs.next()) {
                id = rs.getLong(1);
            }
            // The result set and statement are closed before loadInfo and loadDetails run their
            // own queries; the finally block closes both again.
            rs.close();
            stmt.close();
            user = new SysUserProfile();
            user.setID(id);
            loadInfo(user,false);
            if (user.getName() != null) {
                loadDetails(user);
            }
        } catch (Exception ex) {
            throw new InvalidSysUserException(ex.getMessage(),ex);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return user;
    }

    /**
     * Returns true if the dialog with the given ID is in the list
     * and is not a single task dialog.
     */
    private boolean isFullTaskDialog(List<Dialogs> dialogs, long dialogID) {
        for (int i = 0; i < dialogs.size(); i++) {
            Dialogs dlg = dialogs.get(i);
            // The first entry with a matching ID decides the result; later duplicates are not
            // examined.
            if (dialogID == dlg.getID()) {
                return !dlg.isSingleTask();
            }
        }
        return false;
    }

    /**
     * Returns a profile holding only the ID and group ID of the ABSADM account. If no such user
     * exists, the ExhaustedResultSetException is swallowed and the profile keeps ID 0 and group ID
     * 0.
     */
    public SysUserProfile getABSSysUser() throws ServerArchipelException {

        SysUserProfile absUser = new SysUserProfile(0);
        UserGroup obvaTia = new UserGroup(0);

        absUser.setUserGroup(obvaTia);

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(
                    "select SYSTEMUSER_ID, USERGROUP_ID from SYSTEMUSER where USERNAME = ?");
            stmt.setString(1, ABSADM_USER);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString(
                        "No_data_found"));
            }
            // Only these two IDs are filled; no other user data is loaded.
            absUser.setID(rs.getLong(1));
            obvaTia.setID(rs.getLong(2));

        } catch (ExhaustedResultSetException e) {
            //No_data_found!
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return absUser;
    }

    /**
     * Lowers the user's LOGGEDIN counter once per logout. For example, LOGGEDIN 3 becomes 2, while
     * 0 or -2 becomes 0.
     */
    public void updateUserForLogOut(long systemUserID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Decrease LOGGEDIN by one without letting it go below 0
            stmt = con.prepareStatement("update SYSTEMUSER set LOGGEDIN = (case when LOGGEDIN < 1 then 0 else LOGGEDIN - 1 end) where SYSTEMUSER_ID = ?");
            stmt.setLong(1, systemUserID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    // Returns database column of SYSTEMUSER table that corresponds to property with the name 'property' of the
    // SysUserProfile class
    public static String getDBColumnByPropertyName(String property) {
        // Property names are compared case-sensitively and mix lower, camel and upper case, so
        // callers must pass them exactly as listed. A null property throws NullPointerException
        // and an unknown one throws IllegalArgumentException.
        if (property.equals("fullname")) {
            return "SYSTEMUSER.FULLNAME";
        } else if (property.equals("loginname")) {
            return "SYSTEMUSER.USERNAME";
        } else if (property.equals("active")) {
            return "SYSTEMUSER.ACTIVE";
        } else if (property.equals("sysadmin")) {
            return "SYSTEMUSER.SYSADMIN";
        } else if (property.equals("lastLogin")) {
            return "SYSTEMUSER.LASTLOGINTIMESTAMP";
        } else if (property.equals("contactmanagerfullrights")) {
            return "CONTACTMGRFULLRIGHTS";
        } else if (property.equals("businessunit")) {
            // businessunit maps to the outer-joined BUSINESSUNITSPERUSERGROUP table, so it only
            // works in queries that include that join, such as getCollection and
            // getSystemUsersMinimalInfo.
            return "BUSINESSUNITSPERUSERGROUP.BUSINESSUNIT_ID";
        } else if (property.equals("creditcardauthorised")) {
            return "CREDITCARDAUTHORISED";
        } else if (property.equals("showcontactatlogin")) {
            return "SHOWCONTACTLOGIN";
        } else if (property.equals("empName")) {
            // Employee properties need the EMPLOYEE join, which getCollection has and
            // getSystemUsersMinimalInfo does not.
            return "EMPLOYEE.NAME";
        } else if (property.equals("empNumber")) {
            return "EMPLOYEE.EMPLOYEENUMBER";
        } else if (property.equals("MAYCHANGEDELIVERYWO")) {
            return "SYSTEMUSER.MAYCHANGEDELIVERYWO";
        } else if (property.equals("MAYCHANGEDELIVERYSN")) {
            return "SYSTEMUSER.MAYCHANGEDELIVERYSN";
        } else if (property.equals("MAYCHANGESTOCKROOMFORWO")) {
            return "SYSTEMUSER.MAYCHANGESTOCKROOMFORWO";
        } else if (property.equals("MAYCHANGESTOCKROOMFORMO")) {
            return "SYSTEMUSER.MAYCHANGESTOCKROOMFORMO";
        } else if (property.equals("MAYCHANGEPRIORITYFORWO")) {
            return "SYSTEMUSER.MAYCHANGEPRIORITYFORWO";
        } else if (property.equals("WEIGHTOVERRIDE")) {
            return "SYSTEMUSER.WEIGHTOVERRIDE";
        } else if (property.equals("MAYUNDOSTOCKRECEPTION")) {
            return "SYSTEMUSER.MAYUNDOSTOCKRECEPTION";
        } else if (property.equals("DEBUGONSERVER")) {
            return "SYSTEMUSER.DEBUGONSERVER";
        } else if (property.equals("PRICERATIFICATION")) {
            return "SYSTEMUSER.RATIFICATIONAUTHORIZATION";
        } else if (property.equals("DomainUser")) {
            return "SYSTEMUSER.DOMAINUSER";
        } else if (property.equals("OVERRIDEPREQOTHERUSERS")) {
            return "SYSTEMUSER.OVERRIDEPREQOTHERUSERS";
        } else if (property.equals("UPDATEDBYSYSTEMUSER_ID")) {
            return "SYSTEMUSER.UPDATEDBYSYSTEMUSER_ID";
        } else if (property.equals("TIMESTAMP")) {
            return "SYSTEMUSER.TIMESTAMP";
        } else if (property.equals("ACHAUTHORISED")) {
            return "ACHAUTHORISED";
        } else if (property.equals("DATEINACTIVE")) {
            return "SYSTEMUSER.DATEINACTIVE";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }
    //used when the request contains properties from related tables
    @Override
    public String getDBColumnByProperty(String property) {
        // Prefixes are stripped by their length. "usergroup." is 10 characters, so
        // "usergroup.description" reaches PDUserGroup as "description". "language." is 9
        // characters, so "language.code" reaches PDLanguage as "code".
        if(property.startsWith("usergroup.")) {
            return PDUserGroup.getDBColumnByPropertyName(property.substring(10));
        } else if(property.startsWith("language.")) {
            return PDLanguage.getDBColumnByPropertyName(property.substring(9));
        } else {
            return getDBColumnByPropertyName(property);
        }
    }

    /**
     * Flags every given user to change their password at the next login and stamps the acting user
     * and the current time.
     */
    public void updateUsersForChangePasswordNextLogin(
            List<Long> systemUserIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // Only the three SET values are bound, so this overload of
            // prepareConditionsForSqlInSplitted writes the ID list into the condition text itself.
            stmt = con.prepareStatement(
                    "update SYSTEMUSER\n" +
                            "   set SYSTEMUSER.CHANGEPASSWORDNEXLOGIN = ?,\n" +
                            "       SYSTEMUSER.UPDATEDBYSYSTEMUSER_ID = ?,\n" +
                            "       SYSTEMUSER.TIMESTAMP              = ?\n" +
                            " where " + prepareConditionsForSqlInSplitted(
                            "systemuser.systemuser_id", systemUserIDs, systemUserIDs.size()));
            int index = 1;
            stmt.setString(index++, "Y");
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * After store we do one to many relation systemuser to accessrightslist.
     */
    @Override
    protected void actionsAfterStorePO(SysUserProfile systemUser)
            throws ServerArchipelException {
        //first delete all the access rights from accesrightslist-table
        removeAndStoreAllAccessRights(systemUser);

        // Store SystemUserAppDefaults after store
        if (systemUser.getSystemUserAppDefaults() != null) {
            // Check if record for Current System User exists in SystemUserAppDefaults table
            if (pdSystemUserAppDefaults.existsRecordForCurrentSystemUser(systemUser.getID())) {
                // An existing defaults row is updated in place. Otherwise the defaults take the
                // user's ID before create, because their row is keyed by it.
                pdSystemUserAppDefaults.store(systemUser.getSystemUserAppDefaults());
            } else {
                systemUser.getSystemUserAppDefaults().setID(systemUser.getID());
                pdSystemUserAppDefaults.create(systemUser.getSystemUserAppDefaults());
            }
        }
        // Remove the BI access records of the user when it is flagged as having none
        if (hasBUSINESSINTELLIGENCE() && !systemUser.isExistBIUserAccessRecords()) {
            // Clearing the flag on the profile is how a caller deletes the user's BI access rows
            // on store.
            pdBIUserAccess.removeAllBIUserAccessRecords(systemUser.getID());
        }


        // Store restResources
        if (systemUser.getRestResources() != null) {
            // Each resource is first tied to this user. A resource with any permission is created
            // when its ID is zero or less and stored otherwise. A resource with no permission is
            // deleted if it already has an ID and skipped if it is new.
            for (RestResourceUser rru : systemUser.getRestResources()) {
                rru.setRestSystemUser(new SystemUserDTO(systemUser.getID()));
                if (isAnyRestSettingDefined(rru)) {
                    if (rru.getID() <= 0L) {
                        genericCreate(rru, RestResourceUser.class);
                    } else {
                        genericStore(rru, RestResourceUser.class);
                    }
                } else {
                    if (rru.getID() > 0) {
                        genericRemove(rru.getID(), RestResourceUser.class);
                    }
                }
            }
        }
        // Only the user's own roles are saved; the group roles that loadDetails appended are
        // dropped here by their inherited flag.
        List<SystemUserRole> systemUserRoles = systemUser.getUserRoles()
                .stream().filter(sur ->!sur.isInherited())
                .collect(Collectors.toList());
        genericStoreAll(systemUser.getID(),systemUserRoles);
    }

    /**
     * After creation of systemuser we have also to create
     * accessrightslist table machting records.
     *
     * @param systemUser systemuser
     */
    @Override
    protected void actionsAfterCreatePO(SysUserProfile systemUser)
            throws ServerArchipelException {

        //first delete all the access rights from accesrightslist-table
        removeAndStoreAllAccessRights(systemUser);

        // Defaults on a new user take the new user's ID before they are created.
        if (systemUser.getSystemUserAppDefaults() != null) {
            systemUser.getSystemUserAppDefaults().setID(systemUser.getID());
            pdSystemUserAppDefaults.create(systemUser.getSystemUserAppDefaults());
        }

        // create BI Access information only if needed
        if (hasBUSINESSINTELLIGENCE() && systemUser.getBiUserAccess() != null) {
            // The BI record is linked to the new user. It is then either stored over an existing
            // BI user or created, depending on isConnectExistingBIUserToSystemUser.
            systemUser.getBiUserAccess().setBiSystemUser(systemUser);
            if (systemUser.isConnectExistingBIUserToSystemUser()) {
                pdBIUserAccess.store(systemUser.getBiUserAccess());
            } else {
                pdBIUserAccess.create(systemUser.getBiUserAccess());
            }
        }

        // Create restResources
        if (systemUser.getRestResources() != null) {
            // Resources with no permission at all are not created.
            List<RestResourceUser> restResourceList = systemUser.getRestResources()
                    .stream().filter(p->isAnyRestSettingDefined(p)).collect(Collectors.toList());
            for (RestResourceUser rru : restResourceList) {
                rru.setRestSystemUser(new SystemUserDTO(systemUser.getID()));
                genericCreate(rru, RestResourceUser.class);
            }
        }
        // As on store, only roles not flagged inherited are passed to genericStoreAll.
        List<SystemUserRole> systemUserRoles = systemUser.getUserRoles()
                .stream().filter(sur ->!sur.isInherited())
                .collect(Collectors.toList());
        genericStoreAll(systemUser.getID(),systemUserRoles);
    }

    /**
     * True if any of the four counts is above zero. For example, create 0, retrieve 1, delete 0
     * and update 0 gives true, and all zeros gives false.
     */
    private boolean isAnyRestSettingDefined(RestResourceUser restResourceUser) {
        return restResourceUser.getAllowCreate() > 0 ||
                restResourceUser.getAllowRetrieve() > 0 ||
                restResourceUser.getAllowDelete() > 0 ||
                restResourceUser.getAllowUpdate() > 0;
    }

    /**
     * removes and store general access rights in access rights table for to systemUser
     * from accessrightslist-table
     *
     * @param systemUser systemuser
     */
    private void removeAndStoreAllAccessRights(SysUserProfile systemUser)
            throws ServerArchipelException {
        //if rightslist is null, we don't have to delete anything on server
        if (systemUser.getGeneralAccessRightsList() == null) {
            return;
        }
        //delete old records, and get new ones from accessrightslist.
        genericRemoveAll(systemUser.getID(),UserAccessRightsList.class);

        // Runs after the removal so each entry is inserted fresh. An empty list still passes
        // through the removal and leaves the user with no rights rows.
        storeAllUserAccessRights(systemUser);
    }

    /**
     * store general access rights in access rights table for to systemUser
     *
     * @param systemUser systemuser
     */
    private void storeAllUserAccessRights(SysUserProfile systemUser)
            throws ServerArchipelException {
        // Before transferring set all Data Base Flags to 'I' i.e. 'INSERT'
        Iterator<UserAccessRightsList> it = systemUser.getGeneralAccessRightsList().iterator();
        // Every entry is flagged, including ones first loaded from the database, because their old
        // rows were just removed.
        while (it.hasNext()) {
            it.next().setDbFlag('I');
        }
        //persist access rights
        genericStoreAll(systemUser.getID(),systemUser.getGeneralAccessRightsList());
    }

    /**
     * Runs before the user row is deleted.
     */
    @Override
    protected void actionsBeforeRemovePO(long id)
            throws ServerArchipelException {
        // Remove selectioncriteria
        pdSelectionCriteria.removeRecordsForSystemUser(id);
    }

    /**
     * Returns the login name rather than the full name.
     */
    public String getUserNameByID(long sysUserID) throws ServerArchipelException {

        return getUserNameByID(sysUserID, false);
    }

    public String getUserNameByID(long sysUserID, boolean fullName) throws ServerArchipelException {

        // WHERE 1 = 1 gives the ID condition carried in sc a clause to attach to.
        String sqlString = "SELECT " +
                (fullName ? "FULLNAME " : "USERNAME ") +
                "FROM SYSTEMUSER \n" +
                "WHERE 1 = 1 \n";

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("SYSTEMUSER_ID", 1, sysUserID, 9);

        return (String) selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);
    }

    public long getEmployeeByID(long sysUserID) throws ServerArchipelException {

        String sqlString = "SELECT employee_id \n" +
                "FROM SYSTEMUSER \n" +
                "WHERE 1 = 1 \n";

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("SYSTEMUSER_ID", 1, sysUserID, 9);

        // -1 is the fallback when no employee ID comes back.
        return ABSNumberUtils.toLong(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),-1);
    }

    /**
     * Returns Language object of passed Sys User
     */
    public Language getLanguageFromSystemUser(String userName) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlString = "";
        Language language = new Language();

        try {
            // Username matching ignores case here, unlike the exact matches in most other lookups
            // of this class.
            sqlString =
                    " SELECT L.LANGUAGE_ID, \n" +
                            " L.CODE, L.DESCRIPTION, L.LEGACYLANGUAGECODE, L.TRANSLATEDESCRIPTION, \n" +
                            " L.SYSTEMUSER_ID, L.TIMESTAMP, L.USEFORSYSTEMUSER \n " +
                            " FROM SYSTEMUSER SU, LANGUAGES L \n " +
                            " WHERE UPPER(SU.USERNAME) = UPPER(?) \n " +
                            " AND L.LANGUAGE_ID = SU.LANGUAGE_ID ";

            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, userName);

            rs = stmt.executeQuery();

            if (rs.next()) {
                language.setID(rs.getLong(1));
                language.setCode(rs.getString(2));
                language.setDescription(rs.getString(3));
                language.setLegacyLanguageCode(rs.getString(4));
                language.setTranslateDescription("Y".equals(rs.getString(5)));
                language.setSystemUserID(rs.getLong(6));
                language.setTimestamp(rs.getTimestamp(7));
                language.setUseForSystemUser("Y".equals(rs.getString(8)));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // With no matching user, the result is the empty Language made above, not null.
        return language;
    }

    /**
     * @param checkMobileDevice match on the mobile device ID instead of the employee number
     * @param value             employeeNumber/mobileDevice_ID
     * @return the system user of the employee, or null if none is found
     */
    public SysUserProfile getSystemUserByEmployee(long value, boolean checkMobileDevice) throws ServerArchipelException {
        SysUserProfile systemUser = null;
        long systemUserID = -1;

        String sqlString = "SELECT SU.SYSTEMUSER_ID\n" +
                "FROM SYSTEMUSER SU, EMPLOYEE E\n" +
                "WHERE SU.EMPLOYEE_ID = E.EMPLOYEE_ID\n";

        SelectionCriteria sc = new SelectionCriteria();
        // The filter column switches between MOBILEDEVICE_ID and EMPLOYEENUMBER, and the value is
        // a long either way.
        sc.addCondition((checkMobileDevice ? "E.MOBILEDEVICE_ID" : "E.EMPLOYEENUMBER"), 1, value, 9);

        systemUserID = ABSNumberUtils.toLong(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),-1);

        // A found ID triggers a full load through load; otherwise null is returned.
        if (systemUserID != -1) {
            systemUser = new SysUserProfile(systemUserID);
            this.load(systemUser);
        }

        return systemUser;
    }

    /**
     * Counts the users in a group and returns 0 when there are no rows, when the count is NULL or
     * when the query fails.
     */
    public int getNumberOfUsersForUserGroup(long userGroupID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int noOfUsers = 0;

        try {

            String sqlStatement =
                    "select count(su.systemuser_id) \n" +
                            "from systemuser su \n" +
                            "where su.usergroup_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, userGroupID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                noOfUsers = rs.getInt(1);
                if (rs.wasNull()) {
                    noOfUsers = 0;
                }
            }
        } catch (Exception e) {
            noOfUsers = 0;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return noOfUsers;
    }

    public List<String> getAllABSUsersThatDontHaveDomainUsers() throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection conn = Transaction.getConnection();
        ResultSet rs = null;
        List<String> absUsers = null;
        // Returns the usernames that have no domain user set. The result list is null if the
        // query fails before it is created.
        String sqlStatement =
                "select su.username from systemuser su where su.domainuser is null";
        try {
            stmt = conn.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            absUsers = new ArrayList<>();
            while (rs.next()) {
                absUsers.add(rs.getString(1));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return absUsers;
    }

    /**
     * Returns those of the given domain users that are set as domain user
     * of a system user (compared case-insensitively).
     */
    public Set<String> getDomainUsersThatHaveABSUsers(Set<String> allDomainUsers)
            throws ServerArchipelException {

        // An empty set returns early, so no IN condition with zero values is ever built.
        if (allDomainUsers.isEmpty()) {
            return new HashSet<>();
        }
        Set<String> domainUsersThatHaveABSUsers = new HashSet<>();
        PreparedStatement stmt = null;
        Connection conn = Transaction.getConnection();
        ResultSet rs = null;
        String sqlStatement =
                "select su.domainuser from systemuser su where ";
        // This overload yields one placeholder per value, and the loop below binds them in the
        // set's iteration order.
        sqlStatement += prepareConditionsForSqlInSplitted("upper(su.domainuser)", allDomainUsers.size());
        try {
            stmt = conn.prepareStatement(sqlStatement);
            int index = 0;
            for (String domainUsers : allDomainUsers) {
                index++;
                // Values are upper-cased to meet upper(su.domainuser), but the column is read back
                // as stored. An input of "abc" can therefore come back as "Abc", so the result is
                // not always a subset of the input by string equality.
                stmt.setString(index, domainUsers.toUpperCase());
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                domainUsersThatHaveABSUsers.add(rs.getString(1));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return domainUsersThatHaveABSUsers;
    }

    /**
     * Stamps a user row with who changed it and when, using the caller's timestamp unchanged.
     */
    public void updateSystemUserAndTimestamp(long systemUserID, long updatedBySystemUserID,
                                             Timestamp timestamp) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement("update systemuser \n" +
                    "set systemuser.updatedbysystemuser_id = ?, systemuser.timestamp = ? \n" +
                    "where systemuser.systemuser_id = ? ");
            stmt.setLong(1, updatedBySystemUserID);
            stmt.setTimestamp(2, timestamp);
            stmt.setLong(3, systemUserID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Finds, for each route control, the system user whose employee is the manager of the route.
     * Route controls with no such user are absent from the result, and one route control appears
     * once per user that shares that employee.
     */
    public List<DTORouteSystemUserManager> getRouteMangerSystemUserForRouteControl(
            List<String> routeControlIDs) throws ServerArchipelException {
        // Empty input returns an empty list without running a query.
        if (routeControlIDs.isEmpty()) {
            return new ArrayList<>();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DTORouteSystemUserManager> routeSystemUserManagers = new ArrayList<>();

        try {

            String sqlStatement =
                    "\t select SU.SYSTEMUSER_ID, " +
                            "\t\t\t\t\tSU.USERNAME,\r\n" +
                            "\t\t\t\t\tRC.ROUTECONTROL_ID\r\n" +
                            "  from ROUTECONTROL RC, ROUTE R, SYSTEMUSER SU\r\n" +
                            "  where RC.ROUTE_ID = R.ROUTE_ID\r\n" +
                            "  and R.ROUTEMANAGER_ID = SU.EMPLOYEE_ID\r\n" +
                            "  and " + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", routeControlIDs, routeControlIDs.size());

            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;

                DTORouteSystemUserManager dtoRouteSystemUserManager = new DTORouteSystemUserManager();

                dtoRouteSystemUserManager.setSystemUserID(rs.getLong(index++));
                dtoRouteSystemUserManager.setSystemUsername(rs.getString(index++));
                // The IDs come in as strings, but ROUTECONTROL_ID is read back as a long.
                dtoRouteSystemUserManager.setRouteControlID(rs.getLong(index));

                routeSystemUserManagers.add(dtoRouteSystemUserManager);
            }

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return routeSystemUserManagers;
    }

    /**
     * Sets the session user's own language by code; that user is both the edited row and the
     * recorded updater.
     */
    public void updateLanguageFromSystemUser(String languageCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // The code is upper-cased in SQL, so it only matches LANGUAGES codes stored in upper
            // case. An unknown code makes the subquery return no row, which sets LANGUAGE_ID to
            // NULL.
            String sqlStatement =
                    "update systemuser s\r\n" +
                            "   set s.language_id = (select l.language_id from languages l where l.code = upper(?) ),\r\n" +
                            "       s.updatedbysystemuser_id = ?,\r\n" +
                            "       s.timestamp              = ?\r\n" +
                            " where s.systemuser_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, languageCode);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, getSession().getSysUserProfile().getID());

            stmt.executeUpdate();

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Sets INCORRECTLOGINSSINCEPWCHANGE to an absolute value, for example 0 to reset it, and
     * records the session user as the updater.
     */
    public void updateIncorrectLogins(long sysUserID, int logins) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                    "UPDATE SYSTEMUSER SET INCORRECTLOGINSSINCEPWCHANGE = ?, TIMESTAMP = ? , " +
                            " UPDATEDBYSYSTEMUSER_ID = ? WHERE SYSTEMUSER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, logins);
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, getSysUserID());
            stmt.setLong(4, sysUserID);
            stmt.executeUpdate();

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns a lightweight list of ID, username and full name for the users matching sc, ordered
     * by username.
     */
    public ArrayList<SysUserProfile> getSystemUsersMinimalInfo(SelectionCriteria sc)
            throws ServerArchipelException {
        ArrayList<SysUserProfile> systemUsers = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // There is no EMPLOYEE or LANGUAGES join here, so criteria must use SYSTEMUSER, USERGROUP
        // or BUSINESSUNITSPERUSERGROUP columns. DISTINCT collapses the per-business-unit rows.
        String sqlStatement =
                "select distinct SYSTEMUSER.SYSTEMUSER_ID, SYSTEMUSER.USERNAME, SYSTEMUSER.FULLNAME " +
                        " from SYSTEMUSER, USERGROUP " +
                        " left outer join BUSINESSUNITSPERUSERGROUP " +
                        "   on USERGROUP.USERGROUP_ID = BUSINESSUNITSPERUSERGROUP.USERGROUP_ID" +
                        " where USERGROUP.USERGROUP_ID = SYSTEMUSER.USERGROUP_ID";


        String sqlWhere = getSQLWhere(sc);

        // generate list of selected elements
        // if needed order by and where steatments added if needed
        if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND ").concat(sqlWhere).concat(" ORDER BY USERNAME ");
        } else {
            sqlStatement = sqlStatement.concat(" ORDER BY USERNAME ");
        }
        // Execute query
        try {

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                SysUserProfile user = new SysUserProfile();
                user.setID(rs.getLong(1));
                user.setName(rs.getString(2));
                user.setFullName(rs.getString(3));
                systemUsers.add(user);
            }

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return systemUsers;
    }

    /**
     * Returns every user with only the group, language and employee IDs set; nothing related is
     * loaded.
     */
    public List<SysUserProfile> getSystemUserList() throws ServerArchipelException {

        List<SysUserProfile> systemUserList = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement =
                "select SU.SYSTEMUSER_ID,\n" +
                        "       SU.USERGROUP_ID,\n" +
                        "       SU.LANGUAGE_ID,\n" +
                        "       SU.USERNAME,\n" +
                        "       SU.FULLNAME,\n" +
                        "       SU.EMPLOYEE_ID\n" +
                        "  from SYSTEMUSER SU\n";

        try {

            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;

                SysUserProfile user = new SysUserProfile(rs.getLong(index++));
                // The group, language and employee objects the profile holds after construction
                // are reused, and only their IDs are set.
                user.getUserGroup().setID(rs.getLong(index++));
                user.getLanguage().setID(rs.getLong(index++));
                user.setName(rs.getString(index++));
                user.setFullName(rs.getString(index++));

                long employeeId = rs.getLong(index);

                // A NULL employee column removes the employee object, while zero is kept as an ID.
                if (!rs.wasNull()) {
                    user.getEmployee().setID(employeeId);
                } else {
                    user.setEmployee(null);
                }

                systemUserList.add(user);
            }
        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return systemUserList;
    }

    public SysUserProfile getSysUserProfileByUsername(String username) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SysUserProfile systemUser = null;

        try {
            String sqlStatement =
                    "select SU.SYSTEMUSER_ID, SU.USERNAME, SU.FULLNAME\r\n" +
                            "  from SYSTEMUSER SU\r\n" +
                            " where SU.USERNAME = ?";

            stmt = con.prepareStatement(sqlStatement);

            // The username is upper-cased before an exact comparison, so only usernames stored in
            // upper case match.
            stmt.setString(1, username.toUpperCase());

            rs = stmt.executeQuery();

            if (rs.next()) {
                int index = 1;

                systemUser = new SysUserProfile(rs.getLong(index++));
                systemUser.setName(rs.getString(index++));
                systemUser.setFullName(rs.getString(index));
                // systemUserID is set to the profile's own ID.
                systemUser.setSystemUserID(systemUser.getID());
            }
        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return systemUser;
    }

    /**
     * Builds the REST login resource for a username, including its language and user group. It
     * returns null if no user matches. The inner joins also exclude a user whose language or group
     * row does not exist.
     */
    public SystemUserResource getSystemUserForRestAppsLogin(String username) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SystemUserResource systemUser = null;

        try {
            String sqlStatement =
                    "select SU.SYSTEMUSER_ID,\n" +
                            "       SU.FULLNAME,\n" +
                            "       SU.LANGUAGE_ID,\n" +
                            "       L.CODE,\n" +
                            "       L.DESCRIPTION,\n" +
                            "       UG.USERGROUP_ID,\n" +
                            "       UG.GROUPNAME,\n" +
                            "       UG.DESCRIPTION \n" +
                            "  from SYSTEMUSER SU, LANGUAGES L, USERGROUP UG\n" +
                            " where L.LANGUAGE_ID = SU.LANGUAGE_ID\n" +
                            "   AND UG.USERGROUP_ID = SU.USERGROUP_ID\n" +
                            "   AND SU.USERNAME = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, username);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return systemUser;
            }

            int idx = 1;

            systemUser = new SystemUserResource();

            systemUser.setId(rs.getLong(idx++));
            // The username is taken from the argument rather than selected.
            systemUser.setUserName(username);
            systemUser.setFullName(rs.getString(idx++));
            systemUser.setLanguage(
                    new LanguageResource(
                            rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
            systemUser.setUserGroup(
                    new UserGroupResource(
                            rs.getLong(idx++), rs.getString(idx++), rs.getString(idx)));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return systemUser;

    }

    /**
     * Returns only the fields an authentication check needs: name, lockout, active flag and date
     * window. It returns null for an unknown username.
     */
    public SysUserProfile getSysUserDetailsForAuthentication(String username)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SysUserProfile systemUser = null;

        try {
            String sqlStatement =
                    "select SU.USERNAME, SU.LOCKEDOUT, SU.ACTIVE, SU.DATEACTIVE, SU.DATEINACTIVE\n" +
                            "  from SYSTEMUSER SU\n" +
                            " where SU.USERNAME = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // idx is not incremented when binding, so it is still 1 when the first column is read.
            stmt.setString(idx, username);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return systemUser;
            }
            systemUser = new SysUserProfile();

            systemUser.setName(rs.getString(idx++));
            systemUser.setLockedOut("Y".equals(rs.getString(idx++)));
            systemUser.setActive("Y".equals(rs.getString(idx++)));
            systemUser.setDateActive(rs.getDate(idx++));
            systemUser.setDateInactive(rs.getDate(idx));

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return systemUser;
    }

    /**
     * Returns the active user with the lowest ID whose DATEACTIVE to DATEINACTIVE window includes
     * today, carrying only name, full name and ID. It returns null if there is none.
     */
    public SysUserProfile getMinSystemUser() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SysUserProfile systemUser = null;
        int idx = 1;

        try {
            // A NULL DATEACTIVE or DATEINACTIVE makes its comparison not true in SQL, so such
            // users are never chosen.
            String sqlStatement = "\t\t\t\t\tselect SU.USERNAME, SU.FULLNAME, SU.SYSTEMUSER_ID\n" +
                    "\t\t\t\t\t  from SYSTEMUSER SU\n" +
                    "\t\t\t\t\t where SU.ACTIVE = 'Y'\n" +
                    "\t\t\t\t\t   and SU.DATEACTIVE <= ?\n" +
                    "\t\t\t\t\t   and SU.DATEINACTIVE >= ?\n" +
                    "\t\t\t\t\t order by SU.SYSTEMUSER_ID asc\n";

            stmt = con.prepareStatement(sqlStatement);
            Date today = Date.valueOf(LocalDate.now());

            stmt.setDate(idx++, today);
            stmt.setDate(idx, today);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return systemUser;
            }
            // idx is reset because binding the two dates advanced it.
            idx = 1;
            systemUser = new SysUserProfile();

            systemUser.setName(rs.getString(idx++));
            systemUser.setFullName(rs.getString(idx++));
            systemUser.setID(rs.getLong(idx));
            systemUser.setSystemUserID(systemUser.getID());

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return systemUser;
    }


    /**
     * Finds the system user of the service employee for a web contact: the service employee of the
     * business unit's activity if set, otherwise the customer's.
     */
    public SysUserProfile getFollowUpUserForWebContact(
            long businessUnitID, long activityID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SysUserProfile systemUser = null;

        try {
            // BEMP and CEMP are cross-joined, so if the business unit has no row for the activity
            // the product is empty and the customer's employee is never reached. COALESCE falls
            // back only when that row exists with a NULL SERVICEEMPLOYEE_ID. No match returns
            // null.
            String sqlStatement =
                    "select SU.SYSTEMUSER_ID, SU.USERNAME\r\n" +
                            "  from SYSTEMUSER SU\r\n" +
                            " where SU.EMPLOYEE_ID =\r\n" +
                            "       (select COALESCE(BEMP.SERVICEEMPLOYEE_ID, CEMP.SERVICEEMPLOYEE_ID)\r\n" +
                            "          from (select BUA.SERVICEEMPLOYEE_ID\r\n" +
                            "                  from BUSINESSUNITACTIVITIES BUA\r\n" +
                            "                 where BUA.BUSINESSUNIT_ID = ?\r\n" +
                            "                   and BUA.ACTIVITY_ID = ?) BEMP,\r\n" +
                            "               (select C.SERVICEEMPLOYEE_ID\r\n" +
                            "                  from CUSTOMER C\r\n" +
                            "                 where C.CUSTOMER_ID = ?) CEMP)";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, businessUnitID);
            stmt.setLong(index++, activityID);
            stmt.setLong(index, customerID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return systemUser;
            }
            index = 1;
            systemUser = new SysUserProfile(rs.getLong(index++));
            systemUser.setName(rs.getString(index++));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return systemUser;
    }

    /**
     * Returns the incorrect-login count for a domain user, or -1 when no row matches.
     */
    public int getIncorrectLoginsSincePwChange(String domainUserName)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = -1;

        // A row counts when its domain user matches and it is either active today or the ABSADM
        // account, which skips the date check.
        String sqlStatement =
                "select SU.INCORRECTLOGINSSINCEPWCHANGE\n" +
                        "  from SYSTEMUSER SU\n" +
                        " where SU.DOMAINUSER = ?\n" +
                        "   and ((SU.ACTIVE = 'Y' and SU.DATEACTIVE <= ? and SU.DATEINACTIVE >= ?) or\n" +
                        "       SU.USERNAME = ?)\n";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            Date today = Date.valueOf(LocalDate.now());
            stmt.setString(index++, domainUserName);
            stmt.setDate(index++, today);
            stmt.setDate(index++, today);
            stmt.setString(index, ABSADM_USER);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // If several users share the domain user, the first row returned decides.
                result = rs.getShort(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Adds one to the count of every user with this domain user, whether active or not. A NULL
     * count stays NULL, since NULL + 1 is NULL in SQL.
     */
    public void increaseIncorrectLoginsSincePwChange(String domainUserName)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                    "update SYSTEMUSER\r\n" +
                            "   set INCORRECTLOGINSSINCEPWCHANGE = INCORRECTLOGINSSINCEPWCHANGE + 1,\r\n" +
                            "       timestamp                    = ?,\r\n" +
                            "       UPDATEDBYSYSTEMUSER_ID       = ?\r\n" +
                            " where DOMAINUSER = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSysUserID());
            stmt.setString(index, domainUserName);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * LASTLOGOUTTIMESTAMP is written only here; neither LOAD nor STORE includes it.
     */
    public void updateSystemUserLogoutTimestamp(long systemUserID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sql = "update SYSTEMUSER set LASTLOGOUTTIMESTAMP = ? where SYSTEMUSER_ID = ?";
            stmt = con.prepareStatement(sql);
            int index = 1;
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, systemUserID);
            stmt.executeUpdate();

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /*
    Returns all users whose passwords are still stored with the old encryption,
    with their passwords decrypted.
    * */
    public List<DTOSystemUser> getAllNonHashedSysUsers() throws GeneralSecurityException,
            UnsupportedEncodingException, ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null if the query fails before the list is created, and is empty when every user
        // is already hashed.
        List<DTOSystemUser> users = null;

        try {
            String sqlStatement =
                    "select SYSTEMUSER_ID, USERNAME, PASSWORD\n" +
                            "  from SYSTEMUSER\n" +
                            " where PASSWORDENCRYPTION = ?";

            stmt = con.prepareStatement(sqlStatement);

            // Only rows still marked PBEMD5DES are read.
            stmt.setString(1, "PBEMD5DES");

            rs = stmt.executeQuery();
            users = new ArrayList<>();
            while (rs.next()) {

                users.add(new DTOSystemUser(rs.getLong(1),
                        rs.getString(2), ABSCripto.decryptPassword(
                        rs.getString(3))));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return users;
    }


    /**
     * Maps each user ID in a group to its stored PASSWORD value. Returns null if the query fails
     * before the map exists.
     */
    public Map<Long, String> getAllSysUsersFromUserGroup(long userGroupID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, String> users = null;

        try {
            String sqlStatement =
                    "select SYSTEMUSER_ID, PASSWORD from SYSTEMUSER where USERGROUP_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, userGroupID);

            rs = stmt.executeQuery();
            // getFetchSize is only the driver's fetch hint and serves here as the map's initial
            // capacity; the map grows as rows are added.
            users = new HashMap<>(rs.getFetchSize());
            while (rs.next()) {
                users.put(rs.getLong(1), rs.getString(2));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return users;
    }

    /**
     * Hashes the passwords of the given system users with the current encryption.
     */
    public void hashOldPasswords(List<DTOSystemUser> sysUsers) throws ServerArchipelException {
        // Null or empty input logs a warning and returns without touching the database.
        if (sysUsers == null || sysUsers.isEmpty()) {
            logger.warn("There are no system users passwords to hash!");
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    "update SYSTEMUSER set PASSWORD = ?, PASSWORDENCRYPTION = ? where SYSTEMUSER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            ABSEncryption absEncryption = new ABSEncryptionFactory()
                    .getABSEncryption("PBKDF2SHA256B64");

            // Updates are sent in batches of 100. With 250 users the batch runs at 100 and 200
            // inside the loop and once more for the last 50 after it, while exactly 200 users need
            // no extra run.
            int batchSize = 100;
            int count = 0;
            for (DTOSystemUser sysUser : sysUsers) {
                int idx = 1;
                stmt.setString(idx++,
                        absEncryption.encrypt(sysUser.getPassword(), sysUser.getId()));
                stmt.setString(idx++, absEncryption.getEncryption());
                stmt.setLong(idx, sysUser.getId());
                stmt.addBatch();

                //Execute every batchSize items.
                count++;
                if (count % batchSize == 0) {
                    stmt.executeBatch();
                    stmt.clearBatch();
                }
            }
            if (count % batchSize != 0) {//entities in last batch
                stmt.executeBatch();
            }
            logger.info("Hashed {} system user(s)", sysUsers.size());
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        logger.info("Completed Hashing of System Users");
    }

    /**
     * Moves every PBEMD5DES user to a hashed password after logging their usernames. If reading or
     * decrypting throws a security exception, it is only logged and no hashing runs.
     */
    public void retrieveAndHashNonHashedSystemUsers() throws ServerArchipelException {
        try {
            List<DTOSystemUser> users = getAllNonHashedSysUsers();
            if (users == null || users.isEmpty()) {
                return;
            }
            List<String> usernames =
                    users.stream().map(DTOSystemUser::getUsername).collect(Collectors.toList());
            logger.warn("Hashing passwords for the following system users: {}", usernames);
            hashOldPasswords(users);
        } catch (GeneralSecurityException | UnsupportedEncodingException ex) {
            logger.error("", ex);
        }
    }

    /**
     * Exact username match; returns null if there is none.
     */
    public String getSystemUserFullName(String username) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;
        String sqlStatement = "select SU.FULLNAME from SYSTEMUSER SU where SU.USERNAME = ?";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, username);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Checks a username and password and returns only the ID, active flag, lockout flag and weight
     * override. An unknown username or a wrong password returns the empty profile made here rather
     * than throwing, so callers must look at its ID.
     */
    public SysUserProfile findSystemUser(String username, String password)
            throws ServerArchipelException {
        password = ABSStringUtils.isEmpty(password) ? "EMPTY" : password;
        SysUserProfile systemUser = new SysUserProfile();
        String hashedPassword;
        try {
            hashedPassword = getHashedPassword(username, password);
        } catch (InvalidSysUserException isue) {
            // The lookup failure is logged, not rethrown.
            logger.error("", isue);
            return systemUser;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement =
                "    select S.SYSTEMUSER_ID, S.ACTIVE, S.LOCKEDOUT, S.WEIGHTOVERRIDE\n" +
                        "      from SYSTEMUSER S\n" +
                        "     where S.USERNAME = ?\n" +
                        "       and S.PASSWORD = ?\n";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, username);
            // The hash must be computed before this query because the stored hash depends on the
            // user's ID.
            stmt.setString(index, hashedPassword);

            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 1;
                systemUser.setID(rs.getLong(index++));
                systemUser.setActive("Y".equals(rs.getString(index++)));
                systemUser.setLockedOut("Y".equals(rs.getString(index++)));
                systemUser.setWeightOverride(rs.getInt(index));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return systemUser;
    }

    /**
     * Turns the group's roles into SystemUserRole objects flagged inherited, which loadDetails
     * appends to the user's own roles.
     */
    public List<SystemUserRole> getInheritedUserRoles(long userGroupId) throws ServerArchipelException {
        List<UserGroupRole> userGroupRoles = genericLoadAll(userGroupId,UserGroupRole.class);
        return userGroupRoles.stream()
                .map(role -> mapUserGroupRoleToSystemUserRole(role))
                .collect(Collectors.toList());
    }

    private static SystemUserRole mapUserGroupRoleToSystemUserRole(UserGroupRole ugr) {
        // Each role is attached to a profile with ID -1 and copies the group role's dates, remark,
        // system user ID and timestamp.
        SystemUserRole sur = new SystemUserRole(new SysUserProfile(-1), ugr.getUserRole(), ugr.getDateActive());
        sur.setDateInactive(ugr.getDateInactive());
        sur.setRemark(ugr.getRemark());
        sur.setSystemUserID(ugr.getSystemUserID());
        sur.setTimestamp(ugr.getTimestamp());
        sur.setInherited(true);
        return sur;
    }
}
