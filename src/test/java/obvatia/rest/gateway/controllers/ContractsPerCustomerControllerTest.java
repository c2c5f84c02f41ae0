/*
 * Drives the contracts-per-customer gateway endpoints through MockMvc against seeded rows. Each
 * test inserts a customer with plain SQL and sets plant 1's anniversary price adjustment setting.
 * It then posts, lists and patches contracts, checking status codes and JSON fragments. The
 * setting has to be in place before the first POST, because creating a contract reads it. 201
 * marks a created contract, and 412 marks a request the service refuses, with the refusal code in
 * the body.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.plant.Plant;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Contracts of a customer through the gateway (ContractsPerCustomerController, ContractsPerCustomerService). */
class ContractsPerCustomerControllerTest extends AbsServerTestBase {

    @Test
    void contractIsCreatedAndListedForItsCustomer() throws Exception {
        // Id and customer number are both 1200030, so the requests below, which name the customer
        // only by number, land on this row.
        inTransaction(con -> con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (1200030, 1200030, 'GW contract customer', 1)"));
        // Called after the customer insert and before any POST.
        anniversaryPriceAdjustment();

        var created = rest().perform(post("/gateway/contractsPerCustomer").contentType(MediaType.APPLICATION_JSON)
                .content("{\"customerNumber\":1200030,\"code\":\"GWC\",\"dateActive\":\"2020-01-01\"}")).andReturn().getResponse();
        // The response body is the assertion message, so a wrong status shows the service's own
        // explanation.
        assertEquals(201, created.getStatus(), created.getContentAsString());
        String list = rest().perform(get("/gateway/contractsPerCustomer?customerNumber=1200030")).andReturn().getResponse().getContentAsString();
        // The list is matched as raw text, so the check depends on the JSON being written as
        // "code":"GWC" with no spaces.
        assertTrue(list.contains("\"code\":\"GWC\""), list);
        // a new contract without a requested start date (it starts today anyway)
        var undated = rest().perform(post("/gateway/contractsPerCustomer").contentType(MediaType.APPLICATION_JSON)
                .content("{\"customerNumber\":1200030,\"code\":\"GWD\"}")).andReturn().getResponse();
        assertEquals(201, undated.getStatus(), undated.getContentAsString());
        // a change of a contract that the customer does not have
        var change = rest().perform(patch("/gateway/contractsPerCustomer/1200030/NOPE").contentType(MediaType.APPLICATION_JSON)
                .content("{\"dateActive\":\"2020-01-01\"}")).andReturn().getResponse();
        // Contract code NOPE was never created for customer 1200030. Both the 412 and the code
        // CPC003 sit in one assertTrue, so a failure on either prints the body.
        assertTrue(change.getStatus() == 412 && change.getContentAsString().contains("CPC003"), change.getContentAsString());
        // a customer that does not exist
        var unknown = rest().perform(post("/gateway/contractsPerCustomer").contentType(MediaType.APPLICATION_JSON)
                .content("{\"customerNumber\":1299999,\"code\":\"GWC\",\"dateActive\":\"2020-01-01\"}")).andReturn().getResponse();
        // Customer 1299999 has no row, so the same body that gave 201 for 1200030 now gets 412.
        assertEquals(412, unknown.getStatus(), unknown.getContentAsString());
    }

    @Test
    void contractIsListedWithItsAccountManager() throws Exception {
        // Only the last executeUpdate result is returned; the first two matter only for their
        // rows. The employee points at the function through EMPLOYEEFUNCTION_ID 3750050.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (3750050, 3750050, 'W4 contract customer', 1)");
            con.createStatement().executeUpdate("insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE) values (3750050, 'W4EF')");
            return con.createStatement().executeUpdate("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMPLOYEEFUNCTION_ID) values (3750050, 1, 37505, 'W4 manager', 3750050)");
        });
        anniversaryPriceAdjustment();
        var created = rest().perform(post("/gateway/contractsPerCustomer").contentType(MediaType.APPLICATION_JSON)
                .content("{\"customerNumber\":3750050,\"code\":\"W4K\",\"accountManagerNumber\":37505}")).andReturn().getResponse();
        assertEquals(201, created.getStatus(), created.getContentAsString());
        // ACCOUNTMANAGER holds the employee id 3750050 as text, while the list below answers with
        // the number 37505. The gateway translates between the two in both directions.
        assertEquals(1, count("select count(*) from CONTRACTSPERCUSTOMER where CUSTOMER_ID = 3750050 and ACCOUNTMANAGER = '3750050'"));
        String list = rest().perform(get("/gateway/contractsPerCustomer?customerNumber=3750050")).andReturn().getResponse().getContentAsString();
        assertTrue(list.contains("\"accountManagerNumber\":37505"), list);
    }

    /** Plant 1's anniversary price adjustment setting, which a new contract reads. */
    private static void anniversaryPriceAdjustment() {
        SystemSetting ss = new SystemSetting();
        ss.setPlant(new Plant(1));
        ss.setName("ANNIVERSARYPRICEADJ");
        ss.setDataType("I");
        ss.setValue("2");
        // The manager bean comes from the shared Spring context, so the setting is the one the
        // requests see. The value is the string "2" with data type code "I".
        context.getBean(SystemSettingsAndModulesMgr.class).updateSystemSettingsList(ss);
    }
}
