/*
 * Checks PlantMgr's employee queries against rows inserted with plain SQL: the employees of a
 * plant, the employee of a system user, the dialog check, the paged search table, and loading an
 * employee with its mobile device. The dialog check answers an employee ID on success and a
 * negative reason code otherwise. Each test inserts its own plant, function and employee rows with
 * distinct IDs, then calls the manager or PDEmployee and compares IDs or fields.
 */
package obvatia.bl.plant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The employees of a plant (PlantMgr): per plant, per system user, and who may work in a dialog on a day. */
class EmployeesTest extends AbsServerTestBase {

    @Test
    void employeesOfAPlantAndTheirDialogCheck() throws Exception {
        inTransaction(con -> {
            // Apart from 500601, each employee fails one rule of the dialog check. Function 500602
            // of employee 500602 has a dialog link that is not selectable. Employee 500603 is
            // inactive from 2021. Employee 500604 belongs to plant 500602. Employee 500605 also
            // belongs to plant 500602 but has workspot 1.
            for (String sql : new String[] {"insert into PLANT (PLANT_ID, CODE, NAME) values (500601, '500601', 'Plant 500601'), (500602, '500602', 'Other')",
                    "insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, ACTIVE) values (500601, 'DRV', 'Y'), (500602, 'OFF', 'Y')",
                    "insert into DIALOGS (DIALOG_ID, CODE, ACTIVE) values (500601, 'DLG500601', 'Y')",
                    "insert into EMPLOYEEFUNCTIONDIALOG (EMPLOYEEFUNCTION_ID, DIALOG_ID, SELECTABLE) values (500601, 500601, 'Y'), (500602, 500601, 'N')",
                    "insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMPLOYEEFUNCTION_ID, WORKSPOT, DATEACTIVE, DATEINACTIVE, EMAIL) values "
                            + "(500601, 500601, 500601, 'Active driver', 500601, 0, date '2020-01-01', date '2099-12-31', 'driver@example.org'), "
                            + "(500602, 500601, 500602, 'Not allowed', 500602, 0, date '2020-01-01', date '2099-12-31', null), "
                            + "(500603, 500601, 500603, 'Left', 500601, 0, date '2020-01-01', date '2021-01-01', null), "
                            + "(500604, 500602, 500604, 'Other plant', 500601, 0, date '2020-01-01', date '2099-12-31', null), "
                            + "(500605, 500602, 500605, 'Any plant', 500601, 1, date '2020-01-01', date '2099-12-31', null)",
                    "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, EMPLOYEE_ID, ACTIVE) values (500601, 'U500601', 500601, 'Y')"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        PlantMgr plantMgr = context.getBean(PlantMgr.class);
        List<Employee> employees = plantMgr.getAllEmployeesForPlant(500601);
        // The list includes 500603 although it is no longer active, and it leaves out 500604 and
        // 500605 of the other plant, workspot 1 included. The IDs are sorted first because the
        // order is not part of the check.
        assertEquals(List.of(500601L, 500602L, 500603L), employees.stream().map(Employee::getID).sorted().toList());
        // System user 500601 is linked to employee 500601, the only employee given an email.
        assertEquals("driver@example.org", plantMgr.getEmployeeForSystemUser(500601).getEmail());

        // Today's date as the long value that checkEmployeeDialog takes. Employee 500603's end
        // date 2021-01-01 lies before it, while 2099-12-31 does not.
        long today = ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now()));
        // Employee numbers equal the IDs here, so on success the number '500601', given as text,
        // comes back as ID 500601.
        assertEquals(500601, plantMgr.checkEmployeeDialog("500601", 500601, today, "DLG500601"));
        assertEquals(500605, plantMgr.checkEmployeeDialog("500605", 500601, today, "DLG500601")); // workspot 1: any plant
        assertEquals(-4, plantMgr.checkEmployeeDialog("500602", 500601, today, "DLG500601")); // function may not use the dialog
        assertEquals(-3, plantMgr.checkEmployeeDialog("500603", 500601, today, "DLG500601")); // no longer active
        assertEquals(-2, plantMgr.checkEmployeeDialog("500604", 500601, today, "DLG500601")); // of another plant
        assertEquals(-1, plantMgr.checkEmployeeDialog("599999", 500601, today, "DLG500601")); // unknown
    }

    @Test
    void theEmployeeSearchTableCountsAndReadsAPageInItsOwnOrder() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME) values (500611, '500611', 'Plant 500611')");
            con.createStatement().executeUpdate("insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, ACTIVE) values (500611, 'PCK', 'Y')");
            // The rows are inserted in reverse, Second before First, so the page order has to come
            // from the query and not from the insertion order.
            con.createStatement().executeUpdate("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMPLOYEEFUNCTION_ID) values "
                    + "(500612, 500611, 500612, 'Second', 500611), (500611, 500611, 500611, 'First', 500611)");
            return null;
        });
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("plant_id", 500611L);
        PlantMgr plantMgr = context.getBean(PlantMgr.class);
        assertEquals(List.of(2L), plantMgr.getDetailsEmployeesForSearchField(sc, null)); // begin row 0: the count
        // Once rows 1 to 10 are asked for, the same call answers the employees themselves instead
        // of the count.
        sc.setBeginRow(1);
        sc.setEndRow(10);
        List<?> page = plantMgr.getDetailsEmployeesForSearchField(sc, null);
        assertEquals(List.of(500611L, 500612L), page.stream().map(e -> ((Employee) e).getID()).toList());
    }

    @Test
    void anEmployeeIsLoadedWithTheMobileDeviceThatHeUses() throws Exception {
        String device = inTransaction(con -> {
            con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME) values (500621, '500621', 'Plant 500621')");
            con.createStatement().executeUpdate("insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, ACTIVE) values (500621, 'DRV', 'Y')");
            con.createStatement().executeUpdate("insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION) values (500621, 'PDA-1', 'Scanner of route 1')");
            con.createStatement().executeUpdate("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMPLOYEEFUNCTION_ID, MOBILEDEVICE_ID) "
                    + "values (500621, 500621, 500621, 'Driver', 500621, 500621)");
            // The Employee carries only its ID, and load fills it from the rows above, including
            // the mobile device's code and description.
            Employee employee = new Employee(500621);
            context.getBean(obvatia.dal.plant.PDEmployee.class).load(employee);
            return employee.getMobileDevice().getCode() + " " + employee.getMobileDevice().getDescription();
        });
        assertEquals("PDA-1 Scanner of route 1", device);
    }
}
