/*
 * Checks the non-business-day endpoint. It must return the customer's own closed days, limited to
 * the department asked, together with its plant's closed days; it must reject a request without
 * the year, and it must answer the reference year.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class CalendarDateControllerTest extends ClientRestTestBase {

    /** A customer's closed days of a year: its own (all departments or the one asked) and its plant's; all parameters required. */
    @Test
    void nonBusinessDays() throws Exception {
        customer();
        // Three closed days are seeded: 2 May 2031 for the customer, 25 December 2031 for plant 1,
        // and 1 June 2031 only for department 1099999.
        sql("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, CUSTOMER_ID, NONBUSINESSDAY, CLOSESTATUS) values (1000061, 1000000, date '2031-05-02', 1)",
            "insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, PLANT_ID, NONBUSINESSDAY, CLOSESTATUS) values (1000062, 1, date '2031-12-25', 1)",
            "insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, CUSTOMER_ID, DEPARTMENT_ID, NONBUSINESSDAY) values (1000063, 1000000, 1099999, date '2031-06-01')");
        // Department 1000000 is asked, so 1 June is left out. The remaining two days come back in
        // date order as yyyymmdd numbers, 20310502 then 20311225.
        rest().perform(get("/client/calendarDateControl/nonBusinessDays").param("customerID", "1000000").param("departmentID", "1000000").param("year", "2031"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[0]").value(20310502)).andExpect(jsonPath("$[1]").value(20311225));
        // The same request without year must be refused with 400.
        rest().perform(get("/client/calendarDateControl/nonBusinessDays").param("customerID", "1000000").param("departmentID", "1000000"))
                .andExpect(status().isBadRequest());
        // referenceYear needs no parameters and must answer 200.
        rest().perform(get("/client/calendarDateControl/referenceYear")).andExpect(status().isOk());
    }
}
