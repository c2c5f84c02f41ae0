/*
 * Exercises ApplicationAccessMgr, ConfigurationMgr, ApplicationAccessService and
 * PDWorkstationUHFReader against the test database. data inserts, once for the class, a group,
 * user, role, setting, e-mail setting, workflow with two steps, serial device and dialog around ID
 * 470001. Other tests insert their own rows, with their own IDs, inside the test. Writes go
 * through inTransaction, and so do calls that need the thread's transaction. Tests that need a
 * plant's session open it with startSession and close it in finally.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The application-access services (users, groups, roles, settings, e-mail settings, workflows), called on ApplicationAccessMgr as the client does. */
class ApplicationAccessJobsTest extends DeliveryTestData {

    /**
     * Taken once from the Spring context in data and shared by all tests.
     */
    private static ApplicationAccessMgr mgr;

    /**
     * Runs once before all tests, after the base class has started the server, so context is set.
     */
    @BeforeAll
    static void data() throws Exception {
        mgr = context.getBean(ApplicationAccessMgr.class);
        inTransaction(con -> {
            var st = con.createStatement();
            // Group 470001 is the hub: the user, the role link and the workflow lookup below all
            // refer to it.
            st.executeUpdate("insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE) values (470001, 'G470001', 'Group 470001', 'Y')");
            st.executeUpdate("insert into SYSTEMUSER (SYSTEMUSER_ID, ACTIVE, USERGROUP_ID) values (470001, 'Y', 470001)");
            st.executeUpdate("insert into USERROLE (USERROLE_ID, ACTIVE) values (470001, 'Y')");
            // The role link became active on a past date, so getInheritedUserRoleList in roles
            // finds it.
            st.executeUpdate("insert into USERGROUPROLE (USERGROUP_ID, USERROLE_ID, DATEACTIVE) values (470001, 470001, date '2020-01-01')");
            // DATATYPE 'I' with value '42': settings expects it back as the number 42.
            st.executeUpdate("insert into SYSTEMSETTING (SYSTEMSETTING_ID, PLANT_ID, NAME, GROUPNAME, DATATYPE, VALUE) values (470001, 470001, 'S470001', 'G', 'I', '42')");
            // Only document type 1 gets a setting, so emailSettings can check that the lookup for
            // type 2 fails.
            st.executeUpdate("insert into EMAILSETTING (EMAILSETTING_ID, PLANT_ID, DOCUMENTTYPE, FROMACCOUNT) values (470001, 470001, 1, 'plant@example.org')");
            st.executeUpdate("insert into WORKFLOW (WORKFLOW_ID, CODE, DESCRIPTION) values (470001, 'W470001', 'Workflow 470001')");
            // The step with SEQUENCE 2 is inserted first, so the order asserted in workflows
            // follows SEQUENCE rather than insertion order.
            st.executeUpdate("insert into WORKFLOWSTEP (WORKFLOWSTEP_ID, WORKFLOW_ID, SEQUENCE) values (470002, 470001, 2)");
            st.executeUpdate("insert into WORKFLOWSTEP (WORKFLOWSTEP_ID, WORKFLOW_ID, SEQUENCE) values (470001, 470001, 1)");
            st.executeUpdate("insert into SERIALDEVICE (SERIALDEVICE_ID, CODE, DESCRIPTION) values (470001, 'SD470001', 'Scale')");
            // Inserts the Customer dialog only if none exists yet, so an existing one is not
            // duplicated; groups expects access to it.
            st.executeUpdate("insert into DIALOGS (DIALOG_ID, CODE) select 470001, 'Customer' from DUAL where not exists (select 1 from DIALOGS where CODE = 'Customer')");
            return null;
        });
    }

    @Test
    void users() throws Exception {
        // The map is keyed by the user ID as a Long.
        assertTrue(mgr.getAllSysUsersFromUserGroup(470001).containsKey(470001L));
        // The table is then checked directly to confirm the user is gone.
        mgr.deleteSystemUser(470001);
        assertEquals(0L, (long) inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select count(*) from SYSTEMUSER where SYSTEMUSER_ID = 470001");
            rs.next();
            return rs.getLong(1);
        }));
    }

    @Test
    void groups() throws Exception {
        // The call adds the dialog access entries the group lacks, as the Customer check below
        // shows.
        UserGroup group = mgr.loadAndUpdateUserGroupWithMissingDialogs(470001);
        assertEquals("G470001", group.getGroupName());
        assertTrue(group.getUserGroupDialogAccessForDialogCode("Customer") != null);
        // The group from data is among the groups offered for workflows.
        assertTrue(mgr.getUserGroupsForWorkflow().stream().anyMatch(g -> g.getID() == 470001));
    }

    @Test
    void aGroupsRightsAsALoginReadsThemAndTheInstructionsOfAScreen() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // INVOICEDTILLDATE 1 and ALLOWREPLACESBC 'Y' are the two rights checked below.
            st.executeUpdate("insert into USERGROUP (USERGROUP_ID, GROUPNAME, ACTIVE, INVOICEDTILLDATE, ALLOWREPLACESBC) values (470002, 'G470002', 'Y', 1, 'Y')");
            // The user takes the lowest language ID present, so no language has to be inserted for
            // it.
            st.executeUpdate("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, ACTIVE, USERGROUP_ID, DOMAINUSER, LANGUAGE_ID) select 470002, 'U470002', 'Y', 470002, 'DOMAIN470002', min(LANGUAGE_ID) from LANGUAGES");
            // Two instructions on one screen; a single match is enough for true.
            st.executeUpdate("insert into USERINSTRUCTIONPERSCREEN (USERINSTRUCTIONPERSCREEN_ID, SCREEN) values (470001, 'Screen470'), (470002, 'Screen470')");
            return null;
        });
        // INVOICEDTILLDATE 1: no access to what is invoiced till date
        assertFalse(mgr.isUserGroupAllowInvoicedTill(470002));
        // The lower-case domain name finds the user stored as 'DOMAIN470002'; ALLOWREPLACESBC 'Y'
        // reads as allowing smart barcodes.
        assertTrue(mgr.getUserCredentialsForDomainLoginOrSSO("domain470002").getUserGroup().isAllowSmartBarcodes());
        assertTrue(mgr.hasUserInstructionsPerScreen("Screen470"));
        assertFalse(mgr.hasUserInstructionsPerScreen("Other470"));
    }

    @Test
    void theIdCodeRangesOfAPackageTypeAndTheModeOfItsChipScan() throws Exception {
        // Two ranges of package type 47: 1000 to 1999 as type 1 and primary, and 5000 to 5999 as
        // type 2; the bounds are stored as strings.
        inTransaction(con -> con.createStatement().executeUpdate("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, "
                + "PACKAGETYPE, TYPE, MINIMUMRANGE, MAXIMUMRANGE, PRIMARYID, GENERATEIDCODES) values (470001, 470001, 47, 1, '1000', '1999', 'Y', 'Y'), "
                + "(470002, 470001, 47, 2, '5000', '5999', 'N', 'Y')"));
        ConfigurationMgr configurationMgr = context.getBean(ConfigurationMgr.class);
        // 1500 to 2500 overlaps 1000 to 1999.
        assertTrue(configurationMgr.existsRangesOverlapForType(-1, "1500", "2500", 47));
        // 2000 to 2999 lies between the two ranges and touches neither.
        assertFalse(configurationMgr.existsRangesOverlapForType(-1, "2000", "2999", 47));
        // barcodes (type 1, B) as primary ID and chips (type 2, C) as secondary: mode 2
        assertEquals(2, configurationMgr.getModeForAssignChipScan(470001, 47));
    }

    @Test
    void roles() throws Exception {
        // Only the one role linked in data is inherited.
        assertEquals(1, mgr.getInheritedUserRoleList(470001).size());
    }

    @Test
    void settings() throws Exception {
        // The 'I' setting's text '42' comes back as an integer value.
        assertEquals(42, mgr.fillSystemSettingMinMapForPlant(new Plant(470001)).get("S470001").getValue());
        // the COM-port settings of a workstation, kept through ConfigurationMgr
        ConfigurationMgr configurationMgr = context.getBean(ConfigurationMgr.class);
        ComportConfiguration cc = new ComportConfiguration();
        cc.setWorkstation(new Workstation(470001));
        cc.setComport(3);
        cc.setSerialDevice(new SerialDevice(470001));
        // The returned ID is the one used to load the row and to delete it again.
        long id = configurationMgr.addComportConfiguration(cc);
        ComportConfiguration loaded = (ComportConfiguration) configurationMgr.getComportConfiguration(id);
        assertEquals(3, loaded.getComport());
        assertEquals(470001, loaded.getWorkstation().getID());
        // The serial device is loaded with its code, not just the ID set above.
        assertEquals("SD470001", loaded.getSerialDevice().getCode());
        // Removes the row so that no COM-port configuration is left behind.
        configurationMgr.deleteComportConfiguration(id);
    }

    /**
     * A multi-read UHF reader created for a workstation (PDWorkstationUHFReader.create) is among the workstation's readers
     * (ConfigurationMgr.getAllWorkstationUHFReaders), and the workstation counts as having a multi-read reader attached.
     */
    @Test
    void aMultiReadUHFReaderCreatedForAWorkstationIsAmongItsReaders() throws Exception {
        // The configuration carries the description that the loaded readers must show.
        inTransaction(con -> con.createStatement().executeUpdate("insert into UHFREADERCONFIGURATION (UHFREADERCONFIGURATION_ID, DESCRIPTION, PLANT_ID)"
                + " values (5025020, 'R5025', 470001)"));
        obvatia.dal.uhf.PDWorkstationUHFReader pd = context.getBean(obvatia.dal.uhf.PDWorkstationUHFReader.class);
        obvatia.bl.uhf.WorkstationUHFReader reader = new obvatia.bl.uhf.WorkstationUHFReader();
        reader.setUhfReaderConfiguration(new obvatia.bl.uhf.UhfReaderConfiguration(5025020));
        reader.setWorkstation(new Workstation(5025020));
        reader.setMultiRead(true);
        // create uses the thread's transaction connection, hence inTransaction.
        long id = inTransaction(con -> pd.create(reader));
        // Checks every written column, not only that the row exists.
        assertEquals(1, count("select count(*) from WORKSTATIONUHFREADER where WORKSTATIONUHFREADER_ID = " + id
                + " and WORKSTATION_ID = 5025020 and MULTIREAD = 'Y' and UHFREADERCONFIGURATION_ID = 5025020"));
        // PDWorkstationUHFReader.read sets the configuration by ID alone, so the description
        // checked next shows that ConfigurationMgr fills it in.
        List<obvatia.bl.uhf.WorkstationUHFReader> readers = inTransaction(con -> context.getBean(ConfigurationMgr.class)
                .getAllWorkstationUHFReaders(new Workstation(5025020)));
        assertEquals(1, readers.size());
        assertEquals("R5025", readers.get(0).getUhfReaderConfiguration().getDescription());
        assertEquals(5025020, readers.get(0).getWorkstation().getID());
        assertTrue(readers.get(0).isMultiRead());
        // Counts the row just created, whose MULTIREAD is 'Y'.
        boolean multiReadAttached = inTransaction(con -> pd.areMultiReadUHFReadersAttachedToWorkstation(5025020));
        assertTrue(multiReadAttached);
    }

    @Test
    void aDateSettingReadsBackAsExported() throws Exception {
        inTransaction(con -> {
            // A plant of its own, so the export holds only this setting.
            con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME) values (4955001, '4955001', 'Plant 4955001')");
            // DATATYPE 'D': a date setting stored as text.
            return con.createStatement().executeUpdate("insert into SYSTEMSETTING (SYSTEMSETTING_ID, PLANT_ID, NAME, GROUPNAME, DATATYPE, VALUE)"
                    + " values (4955001, 4955001, 'D4955001', 'G', 'D', '2026-03-15')");
        });
        Map<String, SystemSettingMin> settings = mgr.fillSystemSettingMinMapForPlant(new Plant(4955001));
        // Exports to target/ and returns the written files; the first one belongs to the single
        // plant passed in.
        List<String> files = mgr.exportSystemSettings(Map.of(new Plant(4955001), settings), "target/");
        Object imported = context.getBean(SystemSettingDebugProcessing.class).importSystemSettingsPerPlantForDebug(files.get(0)).get("D4955001").getValue();
        // The imported value is a java.util.Date at the same instant as the start of that day in
        // the default time zone, which is what java.sql.Date.valueOf gives.
        assertEquals(java.sql.Date.valueOf("2026-03-15").getTime(), ((java.util.Date) imported).getTime());
    }

    @Test
    void theSystemSettingsScriptIsTheLastOfItsNames() throws Exception {
        java.nio.file.Path folder = java.nio.file.Path.of(obvatia.util.ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder());
        java.nio.file.Files.createDirectories(folder);
        // The names are zero-padded 01 to 09, so name order and number order agree.
        for (int n = 1; n <= 9; n++) {
            java.nio.file.Files.writeString(folder.resolve("System_Settings_0" + n + ".sql"), "");
        }
        // The last name wins: 09.
        assertEquals(folder.resolve("System_Settings_09.sql").toString(), mgr.getFileSystemSettings());
    }

    @Test
    void aServerThatIsNotRegisteredHasNoIdAndDoesNotBecomeTheMasterOfItsCluster() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, CODE) values (5008030, 'C5008030')"));
        // No server is registered for this host and port, so the ID is -1.
        assertEquals(-1L, (long) inTransaction(con -> context.getBean(ApplicationAccessService.class).getApplicationServerID("host5008030", 5008)));
        // Without a server ID, the cluster gets no master.
        assertFalse(mgr.tryToBecomeMaster(5008030, 5008030, -1, "host5008030", 5008));
        // count of a column counts only non-null values, so 0 means MASTERAPPLICATIONSERVER_ID
        // stayed NULL.
        assertEquals(0, count("select count(MASTERAPPLICATIONSERVER_ID) from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = 5008030"));
    }

    @Test
    void aPrinterOfAWorkstationIsLoadedWithItsLink() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into LABELPRINTER (LABELPRINTER_ID, CODE, PLANT_ID) values (4955002, 'LP4955002', 1)");
            // The link row carries the default flag that is read back below.
            return con.createStatement().executeUpdate("insert into WORKSTATIONPRINTER (WORKSTATION_ID, LABELPRINTER_ID, DEFAULTPRINTER) values (4955002, 4955002, 'Y')");
        });
        // The arguments are the workstation, then the printer; both are 4955002 here.
        WorkstationPrinter wp = (WorkstationPrinter) mgr.getWorkstationPrinter(4955002, 4955002);
        assertEquals("LP4955002", wp.getCode());
        // The default flag comes from the WORKSTATIONPRINTER row, not from the printer.
        assertTrue(wp.isDefaultPrinter());
    }

    @Test
    void emailSettings() throws Exception {
        // the lookup of the mail jobs (MessageService), in the transaction the calling job holds
        EmailSetting setting = inTransaction(con -> context.getBean(ApplicationAccessService.class).getEmailSettingsForPlantAndDocType(470001, 1));
        assertEquals("plant@example.org", setting.getFromAccount());
        // no setting for the document type: the mail job must stop, not send with defaults
        assertThrows(ServerArchipelException.class, () -> inTransaction(con -> context.getBean(ApplicationAccessService.class).getEmailSettingsForPlantAndDocType(470001, 2)));
    }

    @Test
    void teleservicesEmailIsRefusedWithoutTheAddressOfTheTeleserviceSystem() throws Exception {
        // createPlantAndCustomer and setting come from DeliveryTestData; only the customer-service
        // address is set, not ORACLETSEMAILADDRESS.
        createPlantAndCustomer(950003);
        setting(950003, "CUSTOMERSERVICEEMAIL", "S", "service@example.org");
        startSession(950003);
        try {
            ServerArchipelException refused = assertThrows(ServerArchipelException.class,
                    () -> mgr.sendTeleservicesEmail(new TeleservicesExport(950003)));
            // The refusal's message names the missing setting.
            assertTrue(refused.getMessage().contains("ORACLETSEMAILADDRESS"), refused.getMessage());
        } finally {
            // Ends the session opened by startSession even if an assertion fails, so the next test
            // starts back in the server session.
            ServerSessionMgr.endNestedSession();
        }
    }

    @Test
    void aDataWarehouseTableSettingIsAddedAndRemovedByItsTableName() throws Exception {
        startSession(4979001);
        try {
            DwhSettingsPerTable table = new DwhSettingsPerTable();
            table.setTableName("T4979001");
            table.setLoadYN(true);
            // 'I' adds the table setting and 'D' below removes it again, matched by table name.
            table.setDbFlag('I');
            // The list is passed as a modifiable ArrayList, since List.of gives an unmodifiable
            // one.
            mgr.updateAllDwh_SettingsPerTable(new java.util.ArrayList<>(List.of(table)));
            assertTrue(mgr.getAllDwh_SettingsPerTable(-1).stream().anyMatch(t -> "T4979001".equals(t.getTableName()) && t.isLoadYN()));
            table.setDbFlag('D');
            mgr.updateAllDwh_SettingsPerTable(new java.util.ArrayList<>(List.of(table)));
            // After 'D', no setting with this table name remains.
            assertFalse(mgr.getAllDwh_SettingsPerTable(-1).stream().anyMatch(t -> "T4979001".equals(t.getTableName())));
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    @Test
    void anAuditTableIsDimensionalWhenItsInfoSaysSo() throws Exception {
        // Two audit tables, of which only the one with DIMENSION_TABLE 'Y' is dimensional.
        inTransaction(con -> con.createStatement().executeUpdate("insert into A_TABLELIST_TABLEINFO (TABLENAME, DIMENSION_TABLE) values ('T4979002', 'Y'), ('T4979003', 'N')"));
        assertTrue(mgr.isAuditTableDimensional("T4979002"));
        assertFalse(mgr.isAuditTableDimensional("T4979003"));
    }

    @Test
    void workflows() throws Exception {
        Workflow workflow = mgr.getWorkflowForWizardMenu(470001);
        assertEquals("W470001", workflow.getCode());
        List<WorkflowStep> steps = workflow.getWorkflowSteps();
        // The steps come back in SEQUENCE order: 470001 has 1 and 470002 has 2.
        assertEquals(List.of(470001L, 470002L), steps.stream().map(WorkflowStep::getID).toList());
    }
}
