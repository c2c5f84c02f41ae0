/*
 * Checks washing-process lookups against rows inserted with plain SQL: the processes linked to a
 * product, the one chosen for an outscan by customer, product and size, the rewash processes, and
 * a plant's sort address and machine links. Each test inserts its fixture in one inTransaction
 * call and loads a Plant through PDPlant. It then runs the managers inside a nested dummy session
 * of that plant, which a finally block ends. The two tests use separate ID ranges (5005xx and
 * 9201xx).
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDWashingProcess;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Washing processes: those of a product, the one an outscan uses for a customer's product and size, the rewash processes. */
class WashingProcessTest extends AbsServerTestBase {

    @Test
    void washingProcessesOfProductsAndCustomers() throws Exception {
        // PDSizeDefinition is asked for the '*' size. A '*' size with ID 500503 is inserted only
        // when getSizeStarID() reports none (zero or less), and the same call is made again
        // afterwards. The returned ID is therefore the '*' size the database holds, whether or not
        // one already existed.
        long star = inTransaction(con -> {
            for (String sql : new String[] {"insert into LANGUAGES (LANGUAGE_ID, CODE) values (500501, 'NL')",
                    "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID) values (500501, '500501', 'Plant 500501', 500501)",
                    "insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, COLOR, WASHINGPROCESSTYPE) values (500501, 'W1', 'RED', 0), "
                            + "(500502, 'W2', 'BLUE', 0), (500503, 'W3', 'GREEN', 1)",
                    "insert into WASHINGPROCESS_DESC (WASHINGPROCESS_ID, LANGUAGE_ID, DESCRIPTION) values (500501, 500501, 'Hot'), (500502, 500501, 'Cold'), "
                            + "(500503, 500501, 'Rewash')",
                    "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, WASHINGPROCESS_ID) values (500501, 'P500501', 'Y', 500503)",
                    "insert into PRODUCTWASHINGPROCESS (PRODUCTWASHINGPROCESS_ID, PRODUCT_ID, WASHINGPROCESS_ID, SEQUENCENUMBER) values "
                            + "(500501, 500501, 500501, 1), (500502, 500501, 500502, 2)",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, ACTIVE) values (500501, 'L500501', 'Y'), (500502, 'M500501', 'Y')"}) {
                con.createStatement().executeUpdate(sql);
            }
            PDSizeDefinition pdSizeDefinition = context.getBean(PDSizeDefinition.class);
            if (pdSizeDefinition.getSizeStarID() <= 0) {
                con.createStatement().executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, ACTIVE) values (500503, '*', 'Y')");
            }
            return pdSizeDefinition.getSizeStarID();
        });
        // The customer's product list needs the '*' size's ID in its values, so it is built only
        // after the first transaction returned that ID. Customer 500501 gets W1 for product 500501
        // in size 500501, and W2 for the same product in size '*'.
        inTransaction(con -> con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, "
                + "SIZEDEFINITION_ID, WASHINGPROCESS_ID) values (500501, 500501, 500501, 500501, 500501), (500502, 500501, 500501, " + star + ", 500502)"));

        // The plant is loaded in its own transaction and has language 500501, the only language in
        // which the inserted processes have descriptions.
        ServerSessionMgr.startNestedSession(context.getBean(ServerSessionMgr.class).createDummySession(inTransaction(con -> {
            Plant plant = new Plant(500501);
            context.getBean(obvatia.dal.plant.PDPlant.class).loadInfo(plant);
            return plant;
        })));
        try {
            // Only the two PRODUCTWASHINGPROCESS links come back here, not the product's own W3.
            // Sorting the codes makes the check independent of the order they are returned in.
            List<WashingProcess> ofProduct = context.getBean(ProductMgr.class).getAllWashingProcesses(500501, 500501);
            assertEquals(List.of("W1", "W2"), ofProduct.stream().map(WashingProcess::getCode).sorted().toList());
            inTransaction(con -> {
                PDWashingProcess pdWashingProcess = context.getBean(PDWashingProcess.class);
                // the customer's line of the product and size, else its line of the product in any size ('*'), else the product's own
                assertEquals("W1", pdWashingProcess.getWashingProcesForOutscan(500501, 500501, 500501).getCode());
                // Size 500502 has no line of its own for the customer, so the '*' line's W2 is
                // chosen.
                assertEquals("W2", pdWashingProcess.getWashingProcesForOutscan(500501, 500501, 500502).getCode());
                // Customer 500599 has no lines, so product 500501's own WASHINGPROCESS_ID 500503
                // (W3) is used. This case shows that the first argument is the customer.
                assertEquals("W3", pdWashingProcess.getWashingProcesForOutscan(500599, 500501, 500501).getCode());
                // Neither customer 500599 nor product 500599 has a row, so there is nothing to
                // fall back on and the lookup gives null.
                assertNull(pdWashingProcess.getWashingProcesForOutscan(500599, 500599, 500501));
                // W3 is the only process inserted with WASHINGPROCESSTYPE 1, and it must be among
                // the rewash processes with its 'Rewash' description.
                assertTrue(pdWashingProcess.existsRewashWashingProcess());
                assertTrue(pdWashingProcess.getAllRewashProcesses().stream().anyMatch(wp -> wp.getID() == 500503 && "Rewash".equals(wp.getDescription())));
                return null;
            });
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    @Test
    void sortAddressOfThePlantAndTheWashingProcessesOfMachines() throws Exception {
        // The plant, its language and one active machine of type 'Tunnel' are inserted together,
        // then loaded into the Plant the session is built on.
        Plant plant = inTransaction(con -> {
            for (String sql : new String[] {"insert into LANGUAGES (LANGUAGE_ID, CODE) values (920101, 'NL')",
                    "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID) values (920101, '920101', 'Plant 920101', 920101)",
                    "insert into MACHINETYPE (MACHINETYPE_ID, DESCRIPTION, ALLOWONCLEANROOMBATCHES) values (920101, 'Tunnel', 'Y')",
                    "insert into MACHINE (MACHINE_ID, PLANT_ID, CODE, MACHINETYPE_ID, ACTIVE) values (920101, 920101, 'M920101', 920101, 'Y')"}) {
                con.createStatement().executeUpdate(sql);
            }
            Plant loaded = new Plant(920101);
            context.getBean(obvatia.dal.plant.PDPlant.class).loadInfo(loaded);
            return loaded;
        });
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(plant);
        // The session carries a business unit whose plant is the one just loaded. The sort address
        // is checked per plant below.
        BusinessUnit bu = new BusinessUnit(920101);
        bu.setPlant(plant);
        session.setBusinessUnit(bu);
        ServerSessionMgr.startNestedSession(session);
        try {
            PDWashingProcess pdWashingProcess = context.getBean(PDWashingProcess.class);
            // create returns the new ID, which is used below to pick this row out of collections
            // that can hold other washing processes too.
            long id = inTransaction(con -> {
                WashingProcess wp = new WashingProcess();
                wp.setCode("W920101");
                wp.setSortAddress("S-12");
                return pdWashingProcess.create(wp);
            });
            // the sort address stored for the plant is the one the plant's list shows
            assertEquals("S-12", inTransaction(con -> pdWashingProcess.getCollection(null)).stream().filter(wp -> wp.getID() == id).findFirst()
                    .orElseThrow().getSortAddress());
            // and the one that the list filters on
            obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
            sc.addEqualCondition("sortAddress", "S-12");
            assertEquals(List.of(id), inTransaction(con -> pdWashingProcess.getCollection(sc)).stream().map(WashingProcess::getID).toList());
            // The process is linked to machine 920101 only now. The machine is active and belongs
            // to plant 920101, so the process is expected both for the machine and for the plant's
            // active machines.
            inTransaction(con -> con.createStatement().executeUpdate("insert into MACHINEWASHINGPROCESS (MACHINE_ID, WASHINGPROCESS_ID) values (920101, " + id + ")"));
            ProductMgr productMgr = context.getBean(ProductMgr.class);
            assertEquals(List.of("W920101"), productMgr.getWashingProcessesForMachine(920101).stream().map(WashingProcess::getCode).toList());
            assertEquals(List.of("W920101"), productMgr.getWashingProcessesForActiveMachinesOfPlant(920101).stream().map(WashingProcess::getCode).toList());
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }
}
