/*
 * Tests looking up an employee by number for a dialog. The rows link the employee to its function
 * and the function to a dialog through EMPLOYEEFUNCTIONDIALOG. The answer says whether that chain
 * reaches the asked dialog code.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class EmployeeControllerTest extends ClientRestTestBase {

    /** An employee by number, allowed in a dialog through the dialogs of its function; an unknown number gives an empty answer. */
    @Test
    void employeeForDialog() throws Exception {
        // Function and dialog are both active, and 'RDLG' is the only dialog linked to function
        // 'RPACK', so allowedInDialog depends only on the dialogCode sent.
        sql("insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, ACTIVE) values (1000081, 'RPACK', 'Y')",
            "insert into DIALOGS (DIALOG_ID, CODE, ACTIVE) values (1000081, 'RDLG', 'Y')",
            "insert into EMPLOYEEFUNCTIONDIALOG (EMPLOYEEFUNCTION_ID, DIALOG_ID) values (1000081, 1000081)",
            "insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, WORKSPOT, EMPLOYEEFUNCTION_ID) values (1000081, 1, 1000081, 'Packer', 3, 1000081)");
        rest().perform(get("/client/employee/number:1000081").param("dialogCode", "RDLG")).andExpect(status().isOk())
                .andExpect(jsonPath("$.employeeID").value(1000081)).andExpect(jsonPath("$.workspot").value(3))
                .andExpect(jsonPath("$.employeeFunctionActive").value(true)).andExpect(jsonPath("$.allowedInDialog").value(true));
        rest().perform(get("/client/employee/number:1000081").param("dialogCode", "OTHER")).andExpect(jsonPath("$.allowedInDialog").value(false));
        // An unknown number still answers with a body, carrying employeeID 0 instead of an error
        // status.
        rest().perform(get("/client/employee/number:1099999").param("dialogCode", "RDLG")).andExpect(jsonPath("$.employeeID").value(0));
    }
}
