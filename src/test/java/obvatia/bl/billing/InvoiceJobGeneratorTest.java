/*
 * Builds billing fixtures and tests the invoice job's generation run. createRentCustomer writes a
 * plant, business unit, currency, language, statuses, line types and a customer renting one mat,
 * all keyed by one ID. loadBusinessUnit and runGenerationJob then create an invoice job, its
 * business unit link and today's schedule, and run InvoiceJobGenerator in a session of that unit
 * through BillingProcessesTest.asBusinessUnit. invoiceLines reads back the customer's invoice
 * lines in a fixed order that the tests compare against. Some tests add rows of their own to this
 * base, and others drive the plant's invoice job process 75 or BillingMgr's periodical run instead
 * of the generator.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.billing.PDInvoiceJob;
import obvatia.dal.billing.PDInvoiceJobBusinessUnit;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.DbUtils;

import java.nio.file.Files;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The invoice job's generation run for a business unit, as the invoice job process starts it. */
class InvoiceJobGeneratorTest extends obvatia.bl.delivery.DeliveryTestData {

    /**
     * A plant, business unit, currency and language of the given ID, the invoice status and line types, and a customer of
     * the business unit (customer number = ID) who rents one mat at 2.50: 10 of them in circulation, 2 samples free.
     */
    static void createRentCustomer(long id) throws Exception {
        // All statements run in one transaction in the listed order; later rows refer to keys that
        // earlier ones insert, such as the business unit's PLANT_ID.
        inTransaction(con -> {
            // Each "#" stands for the ID, so for 600001 the plant code is P600001 and the business
            // unit code BU600001; "# + 100" gives the sample adjustment its own key, 600101.
            for (String sql : new String[] {
                    "insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION) values (#, 'en', 'English')",
                    "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID) values (#, 'P#', 'Billing plant', #)",
                    "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE, DESCRIPTION) values (#, #, 'BU#', 'Billing BU')",
                    "insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, DESCRIPTION) values (#, 'E#', 2, 'Euro')",
                    "insert into STATUS (STATUS_ID, CODE, FACTORYDESCRIPTION, STATUSTYPE) select 600001, '1', 'New', 'IN' from DUAL"
                            + " where not exists (select 1 from STATUS where STATUSTYPE = 'IN' and CODE = '1')",
                    "insert into STATUS (STATUS_ID, CODE, FACTORYDESCRIPTION, STATUSTYPE) select 600002, '30', 'Printed', 'PN' from DUAL"
                            + " where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '30')",
                    "insert into STATUS (STATUS_ID, CODE, FACTORYDESCRIPTION, STATUSTYPE) select 600003, '30', 'Printed', 'WN' from DUAL"
                            + " where not exists (select 1 from STATUS where STATUSTYPE = 'WN' and CODE = '30')",
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (1, 'RENT', 'Rent', 1, 'Y')",
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (18, 'TAX', 'Taxes', 18, 'N')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID, CURRENCY_ID, DATEACTIVE)"
                            + " values (#, #, 'Rent customer', 'Y', #, #, #, DATE '2020-01-01')",
                    "insert into CUSTOMERBILLINGINFO (CUSTOMERBILLINGINFO_ID, CUSTOMER_ID, PRINTINVOICE, SENDSTATEMENT) values (#, #, 1, 0)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, TYPEOFMERCHANDISE, ACTIVE) values (#, 'MAT#', 'Mat', 1, 'Y')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, ACTIVE) values (#, 'L#', 'Y')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (#, 'F#')",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                            + " BILLINGMETHOD, DATEACTIVE, CUSTOMCODE, CUSTOMDESCRIPTION) values (#, #, #, #, #, 1, DATE '2020-01-01', 'MAT#', 'Mat')",
                    "insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (#, 'RENT#', 'Rent', 2, 'Y')",
                    "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, CUSTOMER_LINK_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY,"
                            + " DATEACTIVE) values (#, #, #, #, 2, 1, DATE '2020-01-01')",
                    "insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, PRICE, STARTDATE) values (#, #, #, 2.5, DATE '2020-01-01')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, CODE, ACTIVE) values (#, #, 'D#', 'Y')",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, CODE, ACTIVE) values (#, #, 'DP#', 'Y')",
                    "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                            + " FINISHINGMETHOD_ID, PRODUCTLISTPERCUSTOMER_ID) values (#, #, #, #, #, #)",
                    "insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, ORIGIN, SAMPLEITEM)"
                            + " values (#, #, DATE '2020-01-01', 10, 1, 'N')",
                    "insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, ORIGIN, SAMPLEITEM)"
                            + " values (# + 100, #, DATE '2020-01-01', 2, 1, 'Y')" }) {
                // String.replace swaps every "#" in the statement, not only the first, so one
                // statement can use the ID for several keys and codes.
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
        // Called once the status rows above exist, so the list it creates or updates can include
        // the invoice and note statuses.
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
    }

    /** The business unit with its plant and the plant's language, as the server's caches hold them. */
    static BusinessUnit loadBusinessUnit(long id) throws Exception {
        // Each load reads what the previous one filled in: bu.getPlant() is used only after the
        // unit is loaded, and the plant's language only after the plant.
        BusinessUnit bu = new BusinessUnit(id);
        inTransaction(con -> {
            context.getBean(PDBusinessUnit.class).loadInfo(bu);
            context.getBean(PDPlant.class).loadInfo(bu.getPlant());
            context.getBean(PDLanguage.class).loadInfo(bu.getPlant().getLanguage());
            return null;
        });
        return bu;
    }

    /** An invoice job of the business unit of the ID with a generation run (with finalization) for today, run as
     *  ApplicationAccessService.processInvoiceJobs runs it: in a session of the business unit's plant. */
    static boolean runGenerationJob(long id) throws Exception {
        // The same run, without excluding the customers of clusters.
        return runGenerationJob(id, false);
    }

    static boolean runGenerationJob(long id, boolean excludeCustomersInCluster) throws Exception {
        // Today's date serves as processing, invoice and cut-off date of the schedule, so the
        // schedule is due on the day the test runs.
        Date today = Date.valueOf(LocalDate.now());
        InvoiceJob job = new InvoiceJob();
        job.setCode("J" + id);
        job.setActive(true);
        job.setExcludeCustomersIncluster(excludeCustomersInCluster);
        InvoiceJobBusinessUnit ijbu = new InvoiceJobBusinessUnit();
        InvoiceJobSchedule schedule = new InvoiceJobSchedule();
        // The unit is loaded before the transaction and set on the job's business unit link inside
        // it.
        BusinessUnit bu = loadBusinessUnit(id);
        inTransaction(con -> {
            context.getBean(PDInvoiceJob.class).create(job);
            // The job's ID is read only after create, and the business unit link needs it.
            ijbu.setInvoiceJobID(job.getID());
            ijbu.setBusinessUnit(bu);
            ijbu.setGenerationRun(true);
            context.getBean(PDInvoiceJobBusinessUnit.class).create(ijbu);
            schedule.setInvoiceJob(job);
            // Type run 1 with status 2; the scheduled-process test creates its schedule with
            // status 1 instead.
            schedule.setTypeRun(1);
            schedule.setStatus(2);
            schedule.setProcessingDate(today);
            schedule.setInvoiceDate(today);
            schedule.setCutOffDate(today);
            context.getBean(PDInvoiceJobSchedule.class).create(schedule);
            // Reloads the job's details once the job, its link and its schedule all exist.
            context.getBean(PDInvoiceJob.class).loadDetails(job);
            return null;
        });
        return BillingProcessesTest.asBusinessUnit(id, () -> {
            InvoiceJobGenerator generator = context.getBean(InvoiceJobGenerator.class);
            // The start timestamp is set before generateInvoice is called.
            generator.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
            // Each run logs into a fresh temp directory; the boolean result is what the callers
            // assert on.
            return generator.generateInvoice(schedule, ijbu, Files.createTempDirectory("invjob").toString(), -1, false);
        });
    }

    /** The invoice lines of the customer's invoices: billed quantity, price, amount and line type. */
    static List<Object[]> invoiceLines(long customerID) throws Exception {
        // Index 0 holds the billed quantity, 1 the price, 2 the amount and 3 the line type; rows
        // are ordered by line type, then amount, which fixes the order of the lists the tests
        // expect.
        return inTransaction(con -> DbUtils.queryRows("select l.BILLEDQTY, l.PRICE, l.AMOUNT, l.INVOICELINETYPE_ID from INVOICELINE l, INVOICEHEADER h"
                + " where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = ? order by l.INVOICELINETYPE_ID, l.AMOUNT", customerID));
    }

    @Test
    void aGenerationRunInvoicesTheRentOfTheBusinessUnitsCustomers() throws Exception {
        // The customer's one rent line is worth 25.00: 10 mats × 2.50, and the 2 samples add
        // nothing.
        createRentCustomer(600001);
        boolean done = runGenerationJob(600001);
        assertTrue(done);
        List<Object[]> lines = invoiceLines(600001);
        assertEquals(1, lines.size());
        assertEquals(25.0, ((Number) lines.get(0)[2]).doubleValue(), 0.001);
    }
    /** The plant's invoice job process (75) runs today's schedule for each business unit of the job. */
    @Test
    void theScheduledInvoiceJobProcessInvoicesTheRentOfItsBusinessUnitsCustomers() throws Exception {
        long id = 997031;
        createRentCustomer(id);
        Date today = Date.valueOf(LocalDate.now());
        // The job gets the invoice frequency 'M' that the plant offers and the customer is given,
        // and its schedule starts at status 1, waiting for the process.
        inTransaction(con -> {
            // the job's invoice frequency, which the plant and the customer invoice
            DbUtils.update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, CODE) values (?, 'M')", id);
            DbUtils.update("insert into PLANTINVOICEFREQUENCY (PLANTINVOICEFREQUENCY_ID, INVOICEFREQUENCY_ID, PLANT_ID) values (?, ?, ?)", id, id, id);
            DbUtils.update("update CUSTOMER set INVOICEFREQUENCY_ID = ? where CUSTOMER_ID = ?", id, id);
            InvoiceJob job = new InvoiceJob();
            job.setCode("J" + id);
            job.setActive(true);
            job.setInvoiceFrequency(new InvoiceFrequency(id));
            context.getBean(PDInvoiceJob.class).create(job);
            InvoiceJobBusinessUnit ijbu = new InvoiceJobBusinessUnit();
            ijbu.setInvoiceJobID(job.getID());
            ijbu.setBusinessUnit(new BusinessUnit(id));
            ijbu.setGenerationRun(true);
            context.getBean(PDInvoiceJobBusinessUnit.class).create(ijbu);
            InvoiceJobSchedule schedule = new InvoiceJobSchedule();
            schedule.setInvoiceJob(job);
            schedule.setTypeRun(1);
            schedule.setStatus(1);
            schedule.setProcessingDate(today);
            schedule.setInvoiceDate(today);
            schedule.setCutOffDate(today);
            return context.getBean(PDInvoiceJobSchedule.class).create(schedule);
        });
        // INVOICEJOBLOGDIR points at a fresh temp directory before the process runs.
        setting(id, "INVOICEJOBLOGDIR", "S", Files.createTempDirectory("invjob").toString());
        // Runs plant process 75 for this plant and expects the same 25.00 rent line as the direct
        // generation run.
        runPlantProcess(id, 75, id);
        assertEquals(List.of(25.0), invoiceLines(id).stream().map(l -> DbUtils.asDouble(l[2])).toList());
    }

    /** A run held back by the status quo process of its plant, before a run already generated (3): the process waits for the status quo, it does not fail. */
    @Test
    void theScheduledInvoiceJobProcessWaitsForAHeldBackRunBeforeAGeneratedOne() throws Exception {
        long id = 5008020;
        // createPlantAndCustomer comes from the inherited test data.
        createPlantAndCustomer(id);
        // Job J (id + 1) is linked to the business unit and has today's schedule at status 1; job
        // K (id + 2) has no unit link, and its schedule is already at 3.
        inTransaction(con -> {
            for (String sql : new String[] {
                    "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, CODE) values (#, 'M')",
                    "insert into PLANTINVOICEFREQUENCY (PLANTINVOICEFREQUENCY_ID, INVOICEFREQUENCY_ID, PLANT_ID) values (#, #, #)",
                    // the plant's status quo process (2) is running (1)
                    "insert into PLANTPROCESS (PLANTPROCESS_ID, PROCESS_ID, PLANT_ID, STATUS, ACTIVE) values (# + 1, 2, #, 1, 'N')",
                    "insert into INVOICEJOB (INVOICEJOB_ID, CODE, ACTIVE, INVOICEFREQUENCY_ID) values (# + 1, 'J#', 'Y', #), (# + 2, 'K#', 'Y', #)",
                    "insert into INVOICEJOBBUSINESSUNIT (INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, GENERATIONRUN) values (# + 1, # + 1, #, 'Y')",
                    // today's runs: the first to generate (1), the last one generated already (3)
                    "insert into INVOICEJOBSCHEDULE (INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, TYPERUN, STATUS, PRIORITY, PROCESSINGDATE, INVOICEDATE, CUTOFFDATE) values"
                            + " (# + 1, # + 1, 1, 1, 0, current_date, current_date, current_date), (# + 2, # + 2, 1, 3, 0, current_date, current_date, current_date)" }) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
        setting(id, "INVOICEJOBLOGDIR", "S", Files.createTempDirectory("invjob").toString());
        // The process runs on a thread of its own, because it is expected to keep waiting instead
        // of returning; failure keeps any exception it throws for the message below.
        java.util.concurrent.atomic.AtomicReference<Exception> failure = new java.util.concurrent.atomic.AtomicReference<>();
        Thread run = new Thread(() -> {
            try {
                runPlantProcess(id, 75, id);
            } catch (Exception e) {
                failure.set(e);
            }
        });
        run.start();
        try {
            // until the run ends or sleeps before it looks at the held-back run again
            for (int i = 0; i < 600 && run.isAlive() && !(run.getState() == Thread.State.TIMED_WAITING && "sleep".equals(run.getStackTrace()[0].getMethodName())); i++) {
                Thread.sleep(100);
            }
            // The thread must still be alive, since a finished run means the process returned or
            // failed; the message shows any exception it threw.
            assertTrue(run.isAlive(), "the run ended: " + failure.get());
            // The query yields the held-back schedule's STATUS, which must read 6 while the
            // process waits.
            assertEquals(6, count("select STATUS from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = " + (id + 1)));
        } finally {
            // The interrupt ends the sleep, and join waits for the thread to finish before the
            // cleanup below.
            run.interrupt();
            run.join();
            // Both schedules are moved to status 5, away from the statuses 1 and 3 they were
            // created with.
            inTransaction(con -> DbUtils.update("update INVOICEJOBSCHEDULE set STATUS = 5 where INVOICEJOBSCHEDULE_ID in (?, ?)", id + 1, id + 2));
        }
    }

    @Test
    void aGenerationRunInvoicesTheWashesOfTheNotesDeliveredUpToTheCutOffDateOnce() throws Exception {
        long id = 910001;
        createRentCustomer(id);
        // Line type 2 for washes, plus a towel with the same 0.50 wash price as the mat but with
        // no delivered note line.
        inTransaction(con -> {
            // The cross join with n = 0 and n = 1 makes notes id and id + 1 with the printed note
            // status, delivered three days ago; note id belongs to business unit id and carries 4
            // mats, while note id + 1 belongs to unit id + 1 and carries 6.
            for (String sql : new String[] {
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (2, 'WASH', 'Wash', 2, 'Y')",
                    // washes at 0.50 of the mat and of a towel, which was not delivered
                    "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, TYPEOFMERCHANDISE, ACTIVE) values (# + 1, 'TOW#', 'Towel', 1, 'Y')",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                            + " BILLINGMETHOD, DATEACTIVE, CUSTOMCODE, CUSTOMDESCRIPTION) values (# + 1, #, # + 1, #, #, 1, DATE '2020-01-01', 'TOW#', 'Towel')",
                    "insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (# + 1, 'WASH#', 'Wash', 1, 'Y')",
                    "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, CUSTOMER_LINK_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY,"
                            + " DATEACTIVE) values (# + 1, #, #, # + 1, 1, 1, DATE '2020-01-01')",
                    "insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, PRICETYPE, PRICE, STARTDATE)"
                            + " values (#, # + 1, #, 1, 0.5, DATE '2020-01-01'), (# + 1, # + 1, # + 1, 1, 0.5, DATE '2020-01-01')",
                    // printed notes delivered before the invoice date: 4 mats, and 6 mats invoiced by another business unit
                    "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, INVOICEBUSINESSUNIT_ID, DELIVERYDATE, STATUS_ID) select # + n, # + n, #, # + n,"
                            + " current_date - 3, STATUS_ID from STATUS, (select 0 n from DUAL union select 1 from DUAL) where STATUSTYPE = 'PN' and CODE = '30'",
                    "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT)"
                            + " values (#, #, #, #, #, 4), (# + 1, # + 1, #, #, #, 6)" }) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
        // the plant invoices only the notes of the business unit (a yes/no setting, as the status quo reads it)
        setting(id, "CHECKINVOICEBUSINESSUNIT", "B", "Y");
        // Expected: rent 25.00 and washes 4 × 0.50 = 2.00; the other unit's 6 mats and the
        // undelivered towel add no line.
        assertTrue(runGenerationJob(id));
        // the rent and the washes of the business unit's note, which is invoiced; the other one stays
        assertEquals(List.of(25.0, 2.0), invoiceLines(id).stream().map(l -> DbUtils.asDouble(l[2])).toList());
        // Only note id gets an invoice header, and note id + 1 of the other unit keeps none.
        assertEquals(List.of(id), AbsServerTestBase.<List<Long>>inTransaction(con -> DbUtils.queryLongs("select PACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID - ? in (0, 1)"
                + " and INVOICEHEADER_ID is not null", id)));
    }

    @Test
    void aJobThatExcludesTheCustomersOfClustersDoesNotInvoiceACustomerOfACluster() throws Exception {
        long id = 910500;
        createRentCustomer(id);
        inTransaction(con -> {
            // The cluster is tied to the customer through CUSTOMERSPERCLUSTER and the customer's
            // CUSTOMERSPERCLUSTER_ID.
            DbUtils.update("insert into CLUSTER (CLUSTER_ID, CODE) values (?, 'CL')", id);
            DbUtils.update("insert into CUSTOMERSPERCLUSTER (CUSTOMERSPERCLUSTER_ID, CLUSTER) values (?, ?)", id, id);
            return DbUtils.update("update CUSTOMER set CUSTOMERSPERCLUSTER_ID = ? where CUSTOMER_ID = ?", id, id);
        });
        // Excluding cluster customers leaves this customer with no invoice line at all, not even
        // the rent; the run's result is not asserted.
        runGenerationJob(id, true);
        assertEquals(List.of(), invoiceLines(id));
    }

    @Test
    void aGenerationRunChargesTheCustomersSpecialCharges() throws Exception {
        long id = 910700;
        createRentCustomer(id);
        inTransaction(con -> {
            DbUtils.update("merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (16, 'SPECIAL', 'Special charge', 16, 'N')");
            // 5.00 since 2020; 2.00, and 3.00 from tomorrow on
            DbUtils.update("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, DESCRIPTION, FIXEDAMOUNT, STARTDATE, OLDAMOUNT, NEWAMOUNT) values (?, 'SC', 'Fuel', 'Y',"
                    + " DATE '2020-01-01', 4, 5), (? + 1, 'SD', 'Energy', 'Y', current_date + 1, 2, 3)", id, id);
            // Both charges are assigned to the customer, each through a row of its own.
            return DbUtils.update("insert into CUSTOMERSPECIALCHARGE (SPECIALCHARGE_ID, CUSTOMER_ID) values (?, ?), (? + 1, ?)", id, id, id, id);
        });
        runGenerationJob(id);
        // Ordered by line type, then amount: rent 25.00, then the two special charge lines, 2.00
        // before 5.00.
        assertEquals(List.of(List.of(1L, 25.0), List.of(16L, 2.0), List.of(16L, 5.0)), invoiceLines(id).stream().map(l -> List.of(DbUtils.asLong(l[3]), DbUtils.asDouble(l[2]))).toList());
    }

    /** A taxable customer's rent line takes the tax group that the customer's tax definition gives the product on rent lines (type 1), not the one on wash lines (2). */
    @Test
    void aRentLineTakesTheCustomersTaxGroupOfTheProductOnRentLines() throws Exception {
        long id = 5023001;
        createRentCustomer(id);
        inTransaction(con -> {
            // The customer becomes taxable in a country of its own; tax group id is for rent and
            // id + 1 for washes, both at rate 0, and the product's tax definitions map line type 1
            // to id and type 2 to id + 1.
            for (String sql : new String[] {
                    "insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (#, 'C#', #)",
                    "update CUSTOMER set TAXABLE = 'Y', COUNTRY_ID = # where CUSTOMER_ID = #",
                    "insert into TAXGROUP (TAXGROUP_ID, CODE, DESCRIPTION, COUNTRY_ID, TAXTYPE, TAXRATE, NEWTAXRATE) values (#, 'R#', 'Rent tax', #, 1, 0, 0),"
                            + " (# + 1, 'W#', 'Wash tax', #, 1, 0, 0)",
                    "insert into CUSTOMERPRODUCTTAXDEF (CUSTOMERPRODUCTTAXDEF_ID, CUSTOMER_ID, PRODUCT_ID, TAXGROUP_ID, TYPE) values (#, #, #, #, 1), (# + 1, #, #, # + 1, 2)" }) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
        assertTrue(runGenerationJob(id));
        // Exactly one rent line, carrying tax group id and not the wash group id + 1.
        assertEquals(List.of(id), AbsServerTestBase.<List<Long>>inTransaction(con -> DbUtils.queryLongs("select l.TAXGROUP_ID from INVOICELINE l, INVOICEHEADER h"
                + " where l.INVOICEHEADER_ID = h.INVOICEHEADER_ID and h.DELTOCUSTOMER_LINK_ID = ? and l.INVOICELINETYPE_ID = 1", id)));
    }

    /** A periodical run for a customer number range without an invoice business unit (every unit's customers) invoices the customer's rent and open miscellaneous charges. */
    @Test
    void aPeriodicalRunWithoutAnInvoiceBusinessUnitInvoicesTheRentAndTheMiscellaneousCharges() throws Exception {
        long id = 5023010;
        createRentCustomer(id);
        inTransaction(con -> {
            DbUtils.update("merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (15, 'MISC', 'Miscellaneous', 15, 'Y')");
            // An open charge of 7.00 (1 × 7) dated yesterday, with charge status 0.
            return DbUtils.update("insert into MISCELLANEOUSCHARGE (MISCELLANEOUSCHARGE_ID, CUSTOMER_ID, INVOICELINETYPE_ID, DESCRIPTION, CHARGEDATE, QUANTITY, PRICE, AMOUNT,"
                    + " CHARGESTATUS) values (?, ?, 15, 'Call-out', current_date - 1, 1, 7, 7, 0)", id, id);
        });
        // Minimum and maximum customer number are both the ID, so the range holds only this
        // customer; no business unit is set on the DTO.
        obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO dto = new obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO();
        dto.setMinCustomerNo(id);
        dto.setMaxCustomerNo(id);
        dto.setInvoiceDate(Date.valueOf(LocalDate.now()));
        dto.setCutOffDate(Date.valueOf(LocalDate.now()));
        dto.setProcessingFileName("GenerateTestInvoices");
        // The periodical run is started in a session of the customer's business unit, and its
        // return value is not used.
        BillingProcessesTest.asBusinessUnit(id, () -> context.getBean(BillingMgr.class).generatePeriodicalInvoice(dto));
        // Rent 25.00 under line type 1 and the 7.00 call-out under type 15.
        assertEquals(List.of(List.of(1L, 25.0), List.of(15L, 7.0)), invoiceLines(id).stream().map(l -> List.of(DbUtils.asLong(l[3]), DbUtils.asDouble(l[2]))).toList());
        // The query yields the charge's CHARGESTATUS, which moves from 0 to 2 once the charge is
        // invoiced.
        assertEquals(2L, count("select CHARGESTATUS from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = " + id));
    }
}
