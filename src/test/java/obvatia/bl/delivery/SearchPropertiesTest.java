/*
 * Checks that searches built from property names by several jobs find their rows. Each condition
 * is given as a triple of property, operator and value and added to a SelectionCriteria, so the PD
 * must map each property name to its own column. One transaction inserts a single matching row per
 * table, mostly with id 988001. The expectations show that operator 1 matches equal values and
 * operator 2 leaves out the given value.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.PersistentObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDTargetUsagePerBudgetUnit;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.ors.PDTreatmentCheckSchemeDetail;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The searches that the jobs build with property names find their rows (each PD maps the property to its column). */
class SearchPropertiesTest extends DeliveryTestData {

    /** The IDs that the PD's search with the conditions (property, operator, value ...) finds. */
    private static List<Long> found(Class<? extends PersistenceDelegate<?>> pd, Object... conditions) throws Exception {
        // conditions must come in full triples of String, Integer and value, or the casts and the
        // index i + 2 fail.
        return inTransaction(con -> {
            SelectionCriteria sc = new SelectionCriteria();
            for (int i = 0; i < conditions.length; i += 3) {
                // The fourth argument, 9, is the same for every condition.
                sc.addCondition((String) conditions[i], (Integer) conditions[i + 1], conditions[i + 2], 9);
            }
            List<Long> ids = new ArrayList<>();
            // getCollection returns plain objects, so each is cast to PersistentObject to read its
            // id.
            for (Object po : context.getBean(pd).getCollection(sc)) {
                ids.add(((PersistentObject) po).getID());
            }
            return ids;
        });
    }

    @Test
    void searchesOfTheJobsFindTheirRows() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // Most foreign ids point at no row; only the mapping from property to column is under
            // test, not the referenced data.
            st.executeUpdate("insert into BAGTAG (BAGTAG_ID, STOP_ID) values (988001, 988001)");
            st.executeUpdate("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ORIGIN)"
                    + " values (988001, 988001, 988002, 988003, 988004, 0)");
            st.executeUpdate("insert into STATUS (STATUS_ID, CODE, STATUSTYPE) values (988001, '988', 'RJ')");
            st.executeUpdate("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, REASONCODE_ID, DELIVERYVARIATIONS_ID)"
                    + " values (988001, 988001, 988002, 988003)");
            st.executeUpdate("insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (988001, 988001, 988002, 988003)");
            st.executeUpdate("insert into UNIQUEITEMEMBLEM (UNIQUEITEMEMBLEM_ID, UNIQUEITEM_ID) values (988001, 988001)");
            st.executeUpdate("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, DEFECTITEM) values (988001, '988001', 'N')");
            st.executeUpdate("insert into TARGETUSAGEPERBUDGETUNIT (TARGETUSAGEPERBUDGETUNIT_ID, DEPARTMENT_ID, FINISHINGMETHOD_ID) values (988001, 988001, 988002)");
            st.executeUpdate("insert into TREATMENTCHECKSCHEMEDETAIL (TREATMENTCHECKSCHEMEDETAIL_ID, TREATMENTCHECKSCHEME_ID) values (988001, 988001)");
            st.executeUpdate("insert into INVOICEHEADER (INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID) values (988001, 988001)");
            st.executeUpdate("insert into INVOICEAPPENDIX (INVOICEAPPENDIX_ID, CODE, REPORTTYPE) values (988001, 'A988001', 1), (988002, 'A988002', 2)");
            st.executeUpdate("insert into CUSTOMERINVOICEAPPENDIX (CUSTOMERINVOICEAPPENDIX_ID, CUSTOMER_ID, INVOICEAPPENDIX_ID) values (988001, 988001, 988001), (988002, 988001, 988002)");
            return null;
        });
        // ApplicationAccessService.exportInvoiceAppendixes: the invoice's appendixes but those of report type 2
        SelectionCriteria appendixes = new SelectionCriteria();
        // Operator 2 with value 2 removes appendix 988002, of report type 2, so only 988001
        // remains.
        appendixes.addCondition("reporttype", 2, 2, 9);
        assertEquals(List.of(988001L), inTransaction(con -> context.getBean(PDInvoiceHeader.class)
                .getAppendixesToPrintForInvoiceWithSC(988001, appendixes, true, false, false).stream().map(PersistentObject::getID).toList()));
        // StopProcessor.updateBagTags: the bag tags of the cancelled stop
        assertEquals(List.of(988001L), found(PDBagTag.class, "STOP", 1, 988001L));
        // StockCountingService.getDVToSetToProcess: open variations of the order's line
        assertEquals(List.of(988001L), found(PDDeliveryVariations.class, "distributionpoint_id", 1, 988001L, "origin", 2, 1,
                "product", 1, 988002L, "sizeDefinition", 1, 988003L, "finishingMethod", 1, 988004L));
        // LaundryBagMgr.getRejectBagStatuses
        assertEquals(true, found(PDStatus.class, "type", 1, "RJ").contains(988001L));
        // PackingNoteProcessor.createUpdateRQAForDeliveryVar: the adjustment that exists already
        assertEquals(List.of(988001L), found(PDRentalQuantityAdjustment.class, "productListPerDistributionPoint", 1, 988001L,
                "reasonCode", 1, 988002L, "deliveryVariations", 1, 988003L));
        // PackingNoteLineService / CustomerService: activities of the customer per business unit
        assertEquals(List.of(988001L), found(PDCustomerActivities.class, "customer_id", 1, 988001L, "processbusinessunit", 1, 988002L,
                "invoicebusinessunit", 1, 988003L));
        // ScanMgr: the emblems of a unique item
        assertEquals(List.of(988001L), found(PDUniqueItemEmblem.class, "UNIQUEITEM_LINK_ID", 1, 988001L));
        // CustomerMgr fixed info: the grades that are no defect items
        // CustomerMgr: targets of a budget unit's department and finishing method
        assertEquals(List.of(988001L), found(PDTargetUsagePerBudgetUnit.class, "tubu.department_link_id", 1, 988001L, "tubu.finishongmethod_id", 1, 988002L));
        // ScanValidationService: the details of a treatment check scheme
        assertEquals(List.of(988001L), found(PDTreatmentCheckSchemeDetail.class, "TCSD.TREATMENTCHECKSCHEME_ID", 1, 988001L));
        // Operator 2 with Y leaves out defect items, so grade 988001 with N is found; contains
        // allows for other grades.
        assertEquals(true, found(PDQualityGrade.class, "defectItem", 2, "Y").contains(988001L));
    }
}
