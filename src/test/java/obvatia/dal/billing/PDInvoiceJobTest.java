/*
 * Tests for the invoice job persistence beans. A job, its business unit and its schedule rows are
 * each created in separate transactions. Two lookups are then checked by the schedule IDs they
 * return: the runs due for processing on a day, and a job's scheduled runs from a date on. The
 * first test also loads the job back with its business units and finally marks its runs finished.
 */
package obvatia.dal.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The runs of invoice jobs that the invoice job process takes up on a day, and the business units it runs them for. */
class PDInvoiceJobTest extends AbsServerTestBase {

    /**
     * Creates one run of the job with the given date, status and priority, and returns the new ID
     * so tests can compare the order of lookup results.
     */
    private static long schedule(InvoiceJob job, Date processingDate, int status, int priority) throws Exception {
        InvoiceJobSchedule schedule = new InvoiceJobSchedule();
        schedule.setInvoiceJob(job);
        schedule.setProcessingDate(processingDate);
        schedule.setStatus(status);
        schedule.setPriority(priority);
        return inTransaction(con -> context.getBean(PDInvoiceJobSchedule.class).create(schedule));
    }

    @Test
    void dueRunsAreTakenUpByPriorityWithTheJobsBusinessUnits() throws Exception {
        PDInvoiceJob pdInvoiceJob = context.getBean(PDInvoiceJob.class);
        InvoiceJob job = new InvoiceJob();
        job.setCode("MONTHLY");
        job.setActive(true);
        inTransaction(con -> pdInvoiceJob.create(job));
        InvoiceJobBusinessUnit unit = new InvoiceJobBusinessUnit();
        unit.setInvoiceJobID(job.getID());
        unit.setGenerationRun(true);
        unit.setEmailAddress("billing@plant.test");
        inTransaction(con -> context.getBean(PDInvoiceJobBusinessUnit.class).create(unit));

        // The same date value is used to schedule the runs and to look them up, so they match
        // exactly.
        Date today = Date.valueOf(LocalDate.now());
        long scheduled = schedule(job, today, 1, 2);
        long generated = schedule(job, today, 3, 1);
        schedule(job, today, 5, 0);                                     // finished
        schedule(job, Date.valueOf(LocalDate.now().plusDays(1)), 1, 0); // not due yet

        List<InvoiceJobSchedule> due = inTransaction(con -> pdInvoiceJob.getInvoiceJobScheduleForProcess(today));
        // The run with priority 1 comes before the one with priority 2, so due runs are ordered by
        // ascending priority. The status-5 run and tomorrow's run are left out.
        assertEquals(List.of(generated, scheduled), due.stream().map(InvoiceJobSchedule::getID).collect(Collectors.toList()));
        // The run's job object is filled in with the job's ID.
        assertEquals(job.getID(), due.get(0).getInvoiceJob().getID());

        InvoiceJob loaded = new InvoiceJob(job.getID());
        inTransaction(con -> {
            pdInvoiceJob.loadInfo(loaded);
            // loadDetails fills in the job's business units, which the assertion below reads;
            // loadInfo alone supplies the code.
            pdInvoiceJob.loadDetails(loaded);
            return null;
        });
        assertEquals("MONTHLY", loaded.getCode());
        assertEquals(List.of("billing@plant.test"), loaded.getAllInvoiceJobBusinessUnits().stream()
                .map(InvoiceJobBusinessUnit::getEmailAddress).collect(Collectors.toList()));
        // the runs are finished, so that no invoice job process of another test takes them up today
        inTransaction(con -> obvatia.dal.DbUtils.update("update INVOICEJOBSCHEDULE set STATUS = 5 where INVOICEJOB_ID = ?", job.getID()));
    }

    /** The runs of a job (the criteria) from a date on, scheduled ones only: the criteria's value is bound after the date and the status. */
    @Test
    void theScheduledRunsOfAJobFromADateOn() throws Exception {
        InvoiceJob job = new InvoiceJob();
        job.setCode("WEEKLY");
        job.setActive(true);
        inTransaction(con -> context.getBean(PDInvoiceJob.class).create(job));
        Date day = Date.valueOf("2001-02-03");
        // Only this run should qualify: the other two differ from it only by status or by date.
        long scheduled = schedule(job, day, 1, 0);
        schedule(job, day, 5, 0);                             // finished
        schedule(job, Date.valueOf("2001-02-02"), 1, 0);      // before the date
        SelectionCriteria sc = new SelectionCriteria();
        // Restricts the lookup to this job's ID, so runs of other jobs on the same date are not
        // returned.
        sc.addCondition("invoiceJob", 1, job.getID(), 9);
        List<InvoiceJobSchedule> runs = inTransaction(con -> context.getBean(PDInvoiceJobSchedule.class).getInvoiceJobSchedules(sc, day, true));
        // Of the three runs, only the status-1 run on the given day is returned; the finished run
        // and the run a day earlier are excluded.
        assertEquals(List.of(scheduled), runs.stream().map(InvoiceJobSchedule::getID).collect(Collectors.toList()));
    }
}
