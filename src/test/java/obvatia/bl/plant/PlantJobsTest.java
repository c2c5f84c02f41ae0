/*
 * Exercises the plant data beans (PDPlant, PDBusinessUnit, PDPlantDepartment, PDEmployee,
 * PDPlantPDFExport) and PlantMgr against the database. Helpers create plants, units and
 * departments through their beans, and each test reads them back through lookup methods. Most
 * tests create and assert inside one inTransaction call, so the new rows and the lookups share a
 * connection. One test seeds rows with plain SQL in a transaction and then asks PlantMgr outside
 * it. Department and PDF export rows carry a DB flag that storeAll acts on: 'I' for a new row, 'U'
 * for a changed one.
 */
package obvatia.bl.plant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.plant.PDPlantPDFExport;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Plants with their business units and departments, their employees and their PDF export settings. */
class PlantJobsTest extends AbsServerTestBase {

    /**
     * Fills the plant's default values first, so that code, name and timezone set afterwards are
     * not overwritten. Returns the ID that PDPlant.create answers; every caller here runs it
     * inside inTransaction.
     */
    private static long createPlant(String code) throws Exception {
        Plant plant = new Plant();
        plant.fillDefaultValues();
        plant.setCode(code);
        plant.setName("Plant " + code);
        plant.setTimezone("Europe/Brussels");
        return context.getBean(PDPlant.class).create(plant);
    }

    /**
     * Links the unit to its plant through a Plant built from the ID alone, not a loaded one, and
     * returns the new unit's ID.
     */
    private static long createBusinessUnit(long plantID, String code) throws Exception {
        BusinessUnit bu = new BusinessUnit();
        bu.setPlant(new Plant(plantID));
        bu.setCode(code);
        bu.setDescription("Unit " + code);
        return context.getBean(PDBusinessUnit.class).create(bu);
    }

    /**
     * Builds a department with DB flag 'I', so storeAll handles it as a new row. No plant is set
     * here, because storeAll is given the plant ID separately.
     */
    private static PlantDepartment newDepartment(String code, boolean isDefault) {
        PlantDepartment department = new PlantDepartment();
        department.setDbFlag('I');
        department.setCode(code);
        department.setDescription("Department " + code);
        department.setDefaultPlantDepartment(isDefault);
        return department;
    }

    @Test
    void plantIsFoundThroughItsBusinessUnitsAndDepartments() throws Exception {
        inTransaction(con -> {
            PDPlant pdPlant = context.getBean(PDPlant.class);
            PDBusinessUnit pdBusinessUnit = context.getBean(PDBusinessUnit.class);
            PDPlantDepartment pdPlantDepartment = context.getBean(PDPlantDepartment.class);

            long plantID = createPlant("PJ1");
            // PJ1-B is created before PJ1-A, so the first-unit assertion below shows that creation
            // order does not decide which unit comes first.
            long laterBU = createBusinessUnit(plantID, "PJ1-B");
            long firstBU = createBusinessUnit(plantID, "PJ1-A");
            List<PlantDepartment> departments = new ArrayList<>(List.of(newDepartment("PD-B", true), newDepartment("PD-A", false)));
            // The membership check further down reads the ID from departments.get(0), so storeAll
            // is expected to set the new IDs on the objects passed in.
            pdPlantDepartment.storeAll(plantID, departments);

            Plant loaded = new Plant(plantID);
            pdPlant.loadInfo(loaded);
            assertEquals("Plant PJ1", loaded.getName());
            // The plant was given its timezone by name only, and loadInfo answers -999 as its
            // hours difference.
            assertEquals(-999, loaded.getTimezoneHrsDiff());
            assertEquals(plantID, pdPlant.getPlantByCode("PJ1").getID());
            assertEquals(plantID, pdPlant.getPlantForBusinessUnit(laterBU));
            assertEquals("PJ1", pdPlant.getPlantCodeForBusinessUnit(laterBU));
            assertEquals(plantID, pdPlant.getPlantForBusinessUnitCode("PJ1-A", true).getID());
            assertEquals(plantID, pdBusinessUnit.getPlantIdForBusinessUnitId(laterBU));
            // the first business unit of a plant is the one with the lowest code
            assertEquals(firstBU, pdBusinessUnit.getFirstBusinessUnitOfPlant(plantID).getID());

            assertEquals(2, pdPlantDepartment.loadAll(plantID).size());
            // PD-B is the default department even though PD-A, stored second, is the first one, so
            // default and first are separate lookups.
            assertEquals("PD-B", pdPlantDepartment.getDefaultPlantDepartment(plantID).getCode());
            assertEquals("PD-A", pdPlantDepartment.getFirstPlantDepartment(plantID).getCode());
            assertTrue(pdPlantDepartment.plantDepartmentBelongsToPlant(departments.get(0).getID(), plantID));
            // The plant now has a default department, so it must be absent from this list; the
            // next test checks the opposite case.
            assertTrue(pdPlant.getPlantsWithoutDefaultPlantDepartment().stream().noneMatch(p -> p.getID() == plantID));
            return null;
        });
    }

    @Test
    void unknownCodesAndUnitsGiveNoPlant() throws Exception {
        inTransaction(con -> {
            PDPlant pdPlant = context.getBean(PDPlant.class);
            // A bare plant with no units or departments, so every lookup below has nothing to
            // find.
            long plantID = createPlant("PJ2");
            assertNull(pdPlant.getPlantByCode("NO-SUCH-PLANT"));
            assertNull(pdPlant.getPlantForBusinessUnitCode("NO-SUCH-BU", false));
            // getPlantForBusinessUnit answers a primitive, so an unknown unit shows as 0 rather
            // than null.
            assertEquals(0, pdPlant.getPlantForBusinessUnit(-5));
            assertNull(context.getBean(PDBusinessUnit.class).getFirstBusinessUnitOfPlant(plantID));
            assertNull(context.getBean(PDPlantDepartment.class).getDefaultPlantDepartment(plantID));
            assertFalse(context.getBean(PDPlantDepartment.class).plantDepartmentBelongsToPlant(-1, plantID));
            // With no default department, the new plant does appear among the plants without one.
            assertTrue(pdPlant.getPlantsWithoutDefaultPlantDepartment().stream().anyMatch(p -> p.getID() == plantID));
            return null;
        });
    }

    @Test
    void employeeOfAPlantIsStoredAndLoaded() throws Exception {
        inTransaction(con -> {
            long plantID = createPlant("PJ3");
            Employee employee = new Employee();
            employee.setPlant(new Plant(plantID));
            employee.setEmployeeNumber(4711);
            employee.setName("Driver Jones");
            employee.setSearchName("JONES");
            employee.setDateActive(Date.valueOf(LocalDate.of(2020, 1, 1)));
            employee.setEmployeeFunction(new EmployeeFunction(1));
            employee.setReliefDriver(true);
            PDEmployee pdEmployee = context.getBean(PDEmployee.class);
            // The plant is referenced by ID only, and the new employee's ID is taken from
            // PDEmployee.create.
            long id = pdEmployee.create(employee);

            // A fresh Employee holding only the ID is filled by loadInfo, so the assertions read
            // what was stored, not the object that was created.
            Employee loaded = new Employee(id);
            pdEmployee.loadInfo(loaded);
            assertEquals("Driver Jones", loaded.getName());
            assertEquals(4711, loaded.getEmployeeNumber());
            assertEquals(plantID, loaded.getPlant().getID());
            assertTrue(loaded.isReliefDriver());
            return null;
        });
    }

    @Test
    void plantPdfExportSettingsAreStoredPerPlant() throws Exception {
        inTransaction(con -> {
            long plantID = createPlant("PJ4");
            PlantPDFExport export = new PlantPDFExport();
            // Flag 'I' stores the export as a new row of the plant. Report number 12 and file
            // format 1 are what the later update finds the row by.
            export.setDbFlag('I');
            export.setReportNumber(12);
            export.setReportName("Delivery note");
            export.setExportPDF(true);
            export.setKeywordFileFormat(1);
            PDPlantPDFExport pdPlantPDFExport = context.getBean(PDPlantPDFExport.class);
            pdPlantPDFExport.storeAll(plantID, new ArrayList<>(List.of(export)));

            List<?> stored = pdPlantPDFExport.loadAll(plantID);
            assertEquals(1, stored.size());
            PlantPDFExport loaded = (PlantPDFExport) stored.get(0);
            assertEquals("Delivery note", loaded.getReportName());
            assertTrue(loaded.isExportPDF());

            // switching the export off updates the row of the plant, report and file format
            loaded.setDbFlag('U');
            // Changing only the export flag on the loaded object under flag 'U' must update the
            // existing row, not add a second one.
            loaded.setExportPDF(false);
            pdPlantPDFExport.storeAll(plantID, new ArrayList<>(List.of(loaded)));
            // Loaded again from the database, so the assertion sees the stored value rather than
            // the object just changed.
            assertFalse(((PlantPDFExport) pdPlantPDFExport.loadAll(plantID).get(0)).isExportPDF());
            return null;
        });
    }

    /** A plant's export of one report and file format (PDPlantPDFExport.load) is loaded from its own row when the plant has several. */
    @Test
    void aPlantPdfExportIsLoadedFromTheRowOfItsReportAndFileFormat() throws Exception {
        inTransaction(con -> {
            PDPlantPDFExport pdPlantPDFExport = context.getBean(PDPlantPDFExport.class);
            List<PlantPDFExport> exports = new ArrayList<>();
            // The loop numbers the reports exports.size() + 1, giving 1 and 2. isEmpty() is true
            // only on the first pass, so only Delivery note has PDF export on. Both use file
            // format 1.
            for (String name : new String[] {"Delivery note", "Invoice"}) {
                PlantPDFExport export = new PlantPDFExport();
                export.setDbFlag('I');
                export.setReportNumber(exports.size() + 1);
                export.setReportName(name);
                export.setExportPDF(exports.isEmpty());
                export.setKeywordFileFormat(1);
                exports.add(export);
            }
            // Stored for plant ID 5004190 without creating the plant first.
            pdPlantPDFExport.storeAll(5004190, new ArrayList<>(exports));

            // Only plant, report number 2 and file format 1 are set before load. A load that took
            // the plant's first row would answer Delivery note with export on.
            PlantPDFExport invoice = new PlantPDFExport(5004190);
            invoice.setReportNumber(2);
            invoice.setKeywordFileFormat(1);
            pdPlantPDFExport.load(invoice);
            assertEquals("Invoice", invoice.getReportName());
            assertFalse(invoice.isExportPDF());
            return null;
        });
    }

    @Test
    void productsRentedOutByAUnitAndTheMachinesOfADepartment() throws Exception {
        inTransaction(con -> {
            // Customer 920401's default unit is 920401. Its line for product 920401 has no rent
            // unit, while its line for product 920402 is rented out by unit 920402.
            for (String sql : new String[] {"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID) values (920401, 920401, 'Unit', 'Y', 920401)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, RENTBUSINESSUNIT_ID) values (920401, 920401, 920401, null), "
                            + "(920402, 920401, 920402, 920402)",
                    "insert into MACHINETYPE (MACHINETYPE_ID, DESCRIPTION) values (920401, 'Dryer')",
                    "insert into MACHINE (MACHINE_ID, PLANT_ID, CODE, DESCRIPTION, MACHINETYPE_ID, ACTIVE) values (920401, 920401, 'D1', 'Dryer 1', 920401, 'Y')",
                    "insert into PLANTDEPARTMENTMACHINE (PLANTDEPARTMENTMACHINE_ID, PLANTDEPARTMENT_ID, MACHINE_ID) values (920401, 920401, 920401)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        PlantMgr plantMgr = context.getBean(PlantMgr.class);
        // a line of the unit's customers, or one that the unit rents out
        assertTrue(plantMgr.existPLPCForProductAndBU(920401, 920401));
        assertTrue(plantMgr.existPLPCForProductAndBU(920402, 920402));
        // Product 920401 only has a line whose customer defaults to unit 920401 and which has no
        // rent unit, so unit 920402 finds none.
        assertFalse(plantMgr.existPLPCForProductAndBU(920401, 920402));
        List<PlantDepartmentMachine> machines = plantMgr.getAllPlantDepartmentMachines(920401);
        assertEquals(1, machines.size());
        // The machine type's description comes through department, machine and machine type, so
        // the loaded machine must carry its type.
        assertEquals("Dryer", machines.get(0).getMachine().getMachinetype().getDescription());
    }

    @Test
    void departmentsOfOtherPlantsComeWithTheirPlant() throws Exception {
        List<PlantDepartment> departments = inTransaction(con -> {
            // Two departments of plants 4985600 and 4985601, neither of them created.
            con.createStatement().executeUpdate("insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE) values (4985600, 4985600, 'D1'), (4985601, 4985601, 'D2')");
            return context.getBean(PlantMgr.class).getAllFromOtherPlants(4985600);
        });
        // The filter keeps only the two seeded IDs, because the list may also hold departments
        // seeded elsewhere. Only D2 may remain, and it must come with its plant 4985601.
        assertEquals(List.of(4985601L), departments.stream().filter(d -> d.getID() >= 4985600 && d.getID() <= 4985601).map(d -> d.getPlant().getID()).toList());
    }

    /** The district links asked for with criteria (one plant's) are those of that plant only. */
    @Test
    void theDistrictLinksOfOnePlantAreThoseOfThatPlant() throws Exception {
        List<DistrictPlant> links = inTransaction(con -> {
            PlantMgr plantMgr = context.getBean(PlantMgr.class);
            // Link ID 5024001 appears with both plant 5024010 and plant 5024011, so the plant
            // condition must drop one of its two links.
            for (long[] link : new long[][] {{5024001, 5024010}, {5024002, 5024010}, {5024001, 5024011}}) {
                DistrictPlant dp = new DistrictPlant(link[0]);
                dp.setPlant(new Plant(link[1]));
                plantMgr.addDistrictPlant(dp);
            }
            SelectionCriteria sc = new SelectionCriteria();
            // The condition names the plant field and takes a long value compared with EQUAL.
            sc.addCondition("plant", SelectionCriteria.EQUAL, 5024010L, SelectionCriteria.AND);
            return plantMgr.getAllDistrictPlants(sc);
        });
        // Only the two links of plant 5024010 are expected, in ascending ID order.
        assertEquals(List.of(5024001L, 5024002L), links.stream().map(DistrictPlant::getID).toList());
        assertTrue(links.stream().allMatch(dp -> dp.getPlant().getID() == 5024010));
    }
}
