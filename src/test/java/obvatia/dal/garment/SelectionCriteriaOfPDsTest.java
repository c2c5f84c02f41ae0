/*
 * Seeds reason codes, wearer inventories, emblem reservations and label layouts in one
 * transaction. It then asks each store's getCollection for the rows matching a SelectionCriteria
 * built with addCondition. Each assertion expects exactly one id, so a condition that was ignored
 * would also return another seeded row.
 */
package obvatia.dal.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.PersistentObject;
import obvatia.util.SelectionCriteria;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rows that the callers' selection criteria select, as the jobs build them (reason codes by flag, a wearer's inventory, an emblem line's reservation, a reception, label layouts by type). */
class SelectionCriteriaOfPDsTest extends AbsServerTestBase {

    /**
     * Maps the returned objects to their ids in the order the store returned them, so a list
     * comparison checks both content and count.
     */
    private static List<Long> ids(List<? extends PersistentObject> objects) {
        return objects.stream().map(PersistentObject::getID).toList();
    }

    @Test
    void theCriteriaOfTheJobsSelectTheirRowsOnly() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            st.execute("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER, EXCLUDEEXCESSCHARGE, PROCESSLOSTITEMS) values "
                    + "(890001, 'OTHER', 11, 'N', 'N'), (890002, 'SOIL', 11, 'Y', 'N'), (890003, 'LOST', 0, 'N', 'Y')");
            st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, CIRCINVENTORY, MAXINVENTORY) "
                    + "values (890001, 890001, 890001, 890001, 2, 2), (890002, 890002, 890001, 890001, 2, 2)");
            st.execute("insert into WORKORDERLINEEMBLEMRESERVATION (WORKORDERLINEEMBLEMRESERVATION_ID, QUANTITY) values (890001, 1), (890002, 1)");
            st.execute("insert into LABELLAYOUT (LABELLAYOUT_ID, CODE, LABELTYPE) values (890001, 'L1', 5), (890002, 'L2', 1)");
            // the soil count's reason code and the invoice finalisation's one for lost items
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("inventoryTrigger", 1, Integer.valueOf(11), 9);
            // Both 890001 and 890002 have trigger 11, but only 890002 has EXCLUDEEXCESSCHARGE 'Y',
            // so Boolean.TRUE must match the 'Y' column.
            sc.addCondition("excludeExcessCharge", 1, Boolean.TRUE, 9);
            assertEquals(List.of(890002L), ids(context.getBean(PDReasonCode.class).getCollection(sc)));
            sc = new SelectionCriteria();
            // The property is given in lower case and the value as the string "Y" rather than a
            // Boolean, yet only 890003 is selected.
            sc.addCondition("processlostitems", 1, "Y", 9);
            assertEquals(List.of(890003L), ids(context.getBean(PDReasonCode.class).getCollection(sc)));
            // a route order's check for the wearer employment's product and size
            sc = new SelectionCriteria();
            sc.addCondition("product", 1, 890001L, 9);
            sc.addCondition("sizeDefinition", 1, 890001L, 9);
            // Both inventories have product and size 890001 and a circulating inventory of 2, so
            // only the employment 890002 separates them.
            sc.addCondition("weareremployment_id", 1, 890002L, 9);
            sc.addCondition("circInventory", 3, Integer.valueOf(0), 9);
            assertEquals(List.of(890002L), ids(context.getBean(PDWearerInventory.class).getCollection(sc)));
            // the reservation of an emblem line, which its undo removes
            sc = new SelectionCriteria();
            sc.addCondition("id", 1, 890001L, 9);
            assertEquals(List.of(890001L), ids(context.getBean(PDWorkOrderLineEmblemReservation.class).getCollection(sc)));
            // the contract dialog's layouts of label type 5
            sc = new SelectionCriteria();
            sc.addCondition("labelType", 1, Integer.valueOf(5), 9);
            // Layout L1 has type 5 and L2 has type 1.
            assertEquals(List.of(890001L), ids(context.getBean(PDLabelLayout.class).getCollection(sc)));
            return null;
        });
    }
}
