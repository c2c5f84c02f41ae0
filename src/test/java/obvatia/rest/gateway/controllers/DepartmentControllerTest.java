/*
 * Adds, patches and lists departments of one customer through the gateway and checks the stored
 * rows. The seed holds a cost center, contact person number 7 and two customer delivery days.
 * Department 1 is created with Monday delivery and occupancy 80; department 2 gets no days and a
 * contact. The PATCHes must change only what they carry. Department 2 is then cut out of the list
 * output and sent back in a PATCH, showing that what the gateway hands out it also accepts.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

/** Departments of a customer through the gateway (DepartmentController, DepartmentRestService). */
class DepartmentControllerTest extends AbsServerTestBase {

    @Test
    void departmentsAreAddedUpdatedAndListedWithTheirOccupancyAndDays() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (4380001, 4380001, 'A38 department customer', 1)");
            con.createStatement().executeUpdate("insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (4380001, 4380001, 'A38CC', 'A38 cost center')");
            con.createStatement().executeUpdate("insert into CONTACTPERSONFUNCTION (CONTACTPERSONFUNCTION_ID, CODE) values (4410001, 'R38F')");
            con.createStatement().executeUpdate("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, EMAIL, CONTACTPERSONFUNCTION_ID, ACTIVE) "
                    + "values (4410001, 4380001, 7, 'R38 contact', 'r38@example.com', 4410001, 'Y')");
            // For day numbers 1 and 2 a DAY row is made only if none exists. The customer is then
            // linked to the lowest DAY_ID of that number, which works whether or not the database
            // already holds days.
            for (int day = 1; day <= 2; day++) {
                con.createStatement().executeUpdate("insert into DAY (DAY_ID, CODE, DAYNUMBER) select " + (4380000 + day) + ", 'A38', " + day + " from DUAL where not exists (select 1 from DAY where DAYNUMBER = " + day + ")");
                con.createStatement().executeUpdate("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID) select 4380001, min(DAY_ID) from DAY where DAYNUMBER = " + day);
            }
            return null;
        });
        // Takes the customer number, the department number, then extra fields that start with a
        // comma and follow costCenterCode.
        String department = "{\"customerNumber\":%d,\"departmentNumber\":%d,\"costCenterCode\":\"A38CC\"%s}";
        // Department 1 with Monday delivery only.
        assertEquals(201, send(post("/gateway/departments"), department.formatted(4380001, 1, ",\"description\":\"A38 ward\",\"currentOccupancy\":80,\"legacyDepartmentCode\":\"A38L\",\"deliveryMonday\":true")).getStatus());
        // Department 2 names no delivery day; the counts below show it takes both of the
        // customer's days.
        assertEquals(201, send(post("/gateway/departments"), department.formatted(4380001, 2, ",\"description\":\"A38 kitchen\",\"contactPersonNumber\":7,\"sendDelNoteToEmail\":true")).getStatus());
        // Monday off, Tuesday on, a lower occupancy
        assertEquals(200, send(patch("/gateway/departments"), department.formatted(4380001, 1, ",\"currentOccupancy\":60,\"deliveryMonday\":false,\"deliveryTuesday\":true")).getStatus());
        // Customer 4380099 has no row, so the POST is refused with CUS001.
        var unknownCustomer = send(post("/gateway/departments"), department.formatted(4380099, 3, ",\"description\":\"A38 none\""));
        assertTrue(unknownCustomer.getStatus() == 412 && unknownCustomer.getContentAsString().contains("CUS001"), unknownCustomer.getContentAsString());
        // A PATCH without costCenterCode is refused with 412 and CUS101.
        var noCostCenter = send(patch("/gateway/departments"), "{\"customerNumber\":4380001,\"departmentNumber\":2}");
        assertTrue(noCostCenter.getStatus() == 412 && noCostCenter.getContentAsString().contains("CUS101"), noCostCenter.getContentAsString());

        String list = gateway().perform(get("/gateway/departments?customerNumber=4380001")).andReturn().getResponse().getContentAsString();
        // Department 2 lists currentOccupancy 100 although none was sent; department 1 shows the
        // 60 from its PATCH.
        assertTrue(list.contains("\"departmentNumber\":1,\"description\":\"A38 ward\"") && list.contains("\"legacyDepartmentCode\":\"A38L\",\"currentOccupancy\":60")
                && list.contains("\"description\":\"A38 kitchen\"") && list.contains("\"currentOccupancy\":100"), list);
        // department 1 is delivered on Tuesday only, department 2 on both days of the customer
        String days = "select count(*) from DEPARTMENTDELIVERYDAY DD join DEPARTMENT D on D.DEPARTMENT_ID = DD.DEPARTMENT_ID join DAY on DAY.DAY_ID = DD.DAY_ID"
                + " where D.CUSTOMER_ID = 4380001 and D.DEPARTMENTNUMBER = %d and DAY.DAYNUMBER in (%s)";
        // Department 1 has one day among numbers 1 and 2, and the next check shows that day is 2.
        // The PATCH dropped Monday and added Tuesday.
        assertEquals(1, count(days.formatted(1, "1, 2")));
        assertEquals(1, count(days.formatted(1, "2")));
        // Department 2 has both days, 1 and 2.
        assertEquals(2, count(days.formatted(2, "1, 2")));
        // Occupancy 60 from the PATCH, with the legacy code kept from the POST.
        assertEquals(1, count("select count(*) from DEPARTMENT where CUSTOMER_ID = 4380001 and DEPARTMENTNUMBER = 1 and OCCUPANCY = 60 and LEGACYDEPARTMENTCODE = 'A38L'"));
        // department 2 as the list hands it out, with its contact and delivery note e-mail, sent back with another description
        int at = list.indexOf("\"departmentNumber\":2");
        String kitchen = list.substring(list.lastIndexOf("{", at), list.indexOf("}", at) + 1);
        var back = send(patch("/gateway/departments"), kitchen.replace("A38 kitchen", "A38 canteen"));
        assertEquals(200, back.getStatus(), back.getContentAsString());
        // The round trip kept contact 4410001 (number 7) and stored the delivery note e-mail flag
        // as CONSIGNMENTNOTETOEMAIL 'Y', while only the description changed.
        assertEquals(1, count("select count(*) from DEPARTMENT where CUSTOMER_ID = 4380001 and DEPARTMENTNUMBER = 2 and DESCRIPTION = 'A38 canteen' and CONTACTPERSON_ID = 4410001 and CONSIGNMENTNOTETOEMAIL = 'Y'"));
    }

    private static MockHttpServletResponse send(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request, String body) throws Exception {
        // Every request goes through gateway() with a JSON content type.
        return gateway().perform(request.contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse();
    }
}
