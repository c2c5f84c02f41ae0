/*
 * Stores a plant, a customer and one invoice with its route transaction, then runs the export bean
 * once on that invoice. Afterwards it reads back the route transaction's status and error message
 * and the invoice's e-mail status.
 */
package obvatia.bl.webservices.ra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.delivery.DeliveryTestData;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The export and e-mail of the invoices of a route assistant's run (ExportAndSendInvoicesForRA, a prototype bean of the
 * server): an invoice that cannot be exported (no report engine here) leaves its route transactions failed with the reason.
 */
class ExportAndSendInvoicesForRATest extends DeliveryTestData {

    @Test
    void invoiceThatCannotBeExportedMarksItsRouteTransactionsFailed() throws Exception {
        // The setup of DeliveryTestData is run with 597000, the id that the customer update and
        // the invoice's customer link below refer to.
        createPlantAndCustomer(597000);
        inTransaction(con -> {
            con.createStatement().executeUpdate("update CUSTOMER set LANGUAGE_ID = 597000 where CUSTOMER_ID = 597000");
            // Before the run the invoice's e-mail status is 0 and its route transaction's status
            // is 1.
            con.createStatement().executeUpdate("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, EMAILSTATUS, DELTOCUSTOMER_LINK_ID, "
                    + "INVOICEFREQUENCY_ID) values (597000, 597000, 1, 0, 597000, 597000)");
            return con.createStatement().executeUpdate("insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, INVOICEHEADER_ID, PROCESSSTATUS) values (597000, 597000, 1)");
        });
        Plant plant = new Plant(597000);
        plant.setCode("P597000");
        // The bean is fetched from the context and initialized with the invoice list, the plant
        // and a log file built on the current session before exportAndEmailInvoices runs. The
        // plant object carries only its id and code.
        ExportAndSendInvoicesForRA export = context.getBean(ExportAndSendInvoicesForRA.class);
        export.initialize(List.of(new InvoiceHeader(597000)), plant, new RALogFile(plant, "DEV597", "GWM", ServerSessionMgr.getCurrentSession(), "RA", "SendInvoices"));
        export.exportAndEmailInvoices();

        String[] result = inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select R.PROCESSSTATUS, R.PROCESSERRORMESSAGE, I.EMAILSTATUS from ROUTETRANSACTION R "
                    + "join INVOICEHEADER I on I.INVOICEHEADER_ID = R.INVOICEHEADER_ID where R.ROUTETRANSACTION_ID = 597000");
            rs.next();
            return new String[] {rs.getString(1), rs.getString(2), rs.getString(3)};
        });
        // After the run the route transaction's status is 3, its error message names the invoice,
        // and the invoice's e-mail status is still 0.
        assertEquals("3", result[0]);
        assertTrue(result[1].contains("No report engine is available to render the direct invoice (EU) 597000"), result[1]);
        assertEquals("0", result[2]);
    }
}
