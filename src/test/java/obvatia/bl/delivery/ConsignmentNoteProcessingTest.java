/*
 * Builds a plant, a customer, statuses and a consignment note with raw SQL. It then calls
 * DeliveryMgr inside a server session to add a packing note to a consignment note, to print and
 * process that note, and to split a customer's processed notes into consignment notes by stop
 * number. Each manager call sits between startSession and a finally that ends the nested session.
 * Results are read back through value as single concatenated strings, so one assertion checks
 * several columns.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dto.product.DTOProductForConsNote;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A delivery note added to a new consignment note (DeliveryMgr): its products as lines, and the consignment note in status 20. */
class ConsignmentNoteProcessingTest extends DeliveryTestData {

    /**
     * This number serves as the customer id of the consignment note, the product id and the
     * distribution point id below.
     */
    private static final long PLANT = 700100;

    /**
     * Runs the query in its own transaction and returns the first column of the first row as a
     * string, or null when no row comes back; any later rows are ignored.
     */
    private static String value(String sql) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        });
    }

    @Test
    void packingNoteIsAddedToTheConsignmentNote() throws Exception {
        createPlantAndCustomer(PLANT);
        // Only the id of status 10 is kept, because the consignment note is inserted in that
        // status; the other statuses exist so the manager can find the codes it moves notes to.
        long newStatus = status("CN", "10", 700101);
        status("CN", "20", 700102);
        status("PN", "20", 700103);
        // the statuses and stays that processing the note looks up for its bundles
        status("PN", "30", 700090);
        stays(4, 20, 700092, 2, 20, 700093, 2, 70, 700094);
        for (String code : new String[] { "12", "14", "16", "20" }) {
            status("BN", code, 700080 + Long.parseLong(code));
        }
        // The remark and delivery date seeded here are expected on the packing note afterwards.
        inTransaction(con -> con.createStatement().executeUpdate("insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, CUSTOMER_ID,"
                + " STATUS_ID, REMARK, DELIVERYDATE) values (700100, 700100, 700100, " + newStatus + ", 'By courier', date '2026-03-02')"));

        inTransaction(con -> {
            // The manager call needs a session for the plant, and ending it in finally keeps a
            // failing call from leaving the session open.
            startSession(PLANT);
            try {
                // the consignment note as the client has it (createAndGetConsignmentNote)
                ConsignmentNote consignmentNote = new ConsignmentNote(700100);
                // Loaded from the committed row, so the object passed on carries the stored
                // status, remark and date.
                context.getBean(PDConsignmentNote.class).load(consignmentNote);
                DTOProductForConsNote product = new DTOProductForConsNote();
                product.setID(PLANT);
                product.setSizeDefinition(new SizeDefinition(0));
                product.setFinishingMethod(new FinishingMethod(0));
                // The assertion below expects 12 as both the delivered and the to-be-delivered
                // amount, which is the sum of this 10 and the cog quantity of 2.
                product.setDeliveredQty(10);
                product.setDeliveredCogQty(2);
                product.setProductPutUpType(2);
                context.getBean(DeliveryMgr.class).addPackingNoteForConsignmentNote(consignmentNote, null, new DistributionPoint(PLANT), -1, List.of(product));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });

        assertEquals("20", value("select S.CODE from CONSIGNMENTNOTE CN join STATUS S on S.STATUS_ID = CN.STATUS_ID where CN.CONSIGNMENTNOTE_ID = 700100"));
        // Expects status 20, the remark and date taken from the consignment note, and the plant as
        // processing business unit.
        assertEquals("20|By courier|2026-03-02|" + PLANT, value("select S.CODE || '|' || PN.REMARK || '|' || to_char(PN.DELIVERYDATE, 'YYYY-MM-DD') || '|' || PN.PROCESSBUSINESSUNIT_ID"
                + " from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID where PN.CONSIGNMENTNOTE_ID = 700100"));
        assertEquals("12|12|2|2", value("select PNL.DELIVEREDAMOUNT || '|' || PNL.TOBEDELIVEREDAMOUNT || '|' || PNL.DELIVEREDCOGQTY || '|' || PNL.PUTUPTYPE"
                + " from PACKINGNOTELINE PNL join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID where PN.CONSIGNMENTNOTE_ID = 700100"));

        // printed and processed (DeliveryMgr, as the client does it): its notes processed, the consignment note in status 30
        status("CN", "30", 930103);
        status("PN", "30", 700090);
        inTransaction(con -> {
            startSession(PLANT);
            try {
                context.getBean(DeliveryMgr.class).printAndProcessConsignmentNote(null, 700100, 0);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
        // One string checks the packing note's status and, through a subquery, the consignment
        // note's status, and both must be 30.
        assertEquals("30|30", value("select S.CODE || '|' || (select CS.CODE from CONSIGNMENTNOTE CN join STATUS CS on CS.STATUS_ID = CN.STATUS_ID"
                + " where CN.CONSIGNMENTNOTE_ID = 700100) from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID where PN.CONSIGNMENTNOTE_ID = 700100"));
    }

    /** The customer's processed notes of the date on two route stops go on one consignment note per stop, each with its stop number. */
    @Test
    void aCustomersNotesOnTwoRouteStopsGetAConsignmentNotePerStop() throws Exception {
        // Used alike as plant, customer, department and distribution point id.
        long id = 5026100;
        createPlantAndCustomer(id);
        status("CN", "10", 5026101);
        long processed = status("PN", "30", 5026102);
        inTransaction(con -> {
            // Each pair is a note id and a stop number: 5026111 and 5026113 share stop 1, and
            // 5026112 is alone on stop 2.
            for (long[] note : new long[][] { { 5026111, 1 }, { 5026112, 2 }, { 5026113, 1 } }) {
                con.createStatement().executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID,"
                        + " DELIVERYDATE, STOPNUMBER) values (" + note[0] + ", " + note[0] + ", " + processed + ", " + id + ", " + id + ", " + id + ", date '2026-03-04', "
                        + note[1] + ")");
            }
            return null;
        });

        List<ConsignmentNote> notes = inTransaction(con -> {
            startSession(id);
            try {
                // The date is passed as a yyyymmdd number that matches the notes' delivery date.
                return context.getBean(DeliveryMgr.class).generateAllConsignmentNotesForCustomer(id, -1, 20260304);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });

        // Three notes on two stops must yield two consignment notes, the first for stop 1 and the
        // second for stop 2.
        assertEquals(2, notes.size());
        assertEquals("1|5026111,5026113", value("select CN.STOPNUMBER || '|' || listagg(PN.PACKINGNOTE_ID, ',') within group (order by PN.PACKINGNOTE_ID) from PACKINGNOTE PN"
                + " join CONSIGNMENTNOTE CN on CN.CONSIGNMENTNOTE_ID = PN.CONSIGNMENTNOTE_ID where CN.CONSIGNMENTNOTE_ID = " + notes.get(0).getID() + " group by CN.STOPNUMBER"));
        assertEquals("2|5026112", value("select CN.STOPNUMBER || '|' || listagg(PN.PACKINGNOTE_ID, ',') within group (order by PN.PACKINGNOTE_ID) from PACKINGNOTE PN"
                + " join CONSIGNMENTNOTE CN on CN.CONSIGNMENTNOTE_ID = PN.CONSIGNMENTNOTE_ID where CN.CONSIGNMENTNOTE_ID = " + notes.get(1).getID() + " group by CN.STOPNUMBER"));
    }
}
