/*
 * Runs one plant process on a thread: run() records the executing thread, hands the work to the
 * Runner bean, and on any exception stores it and asks LoadBalancerMgr to mark the process failed.
 * Runner also loads the plant with the cached language and finds its first business unit; the
 * session helpers use these two methods. executingThread is shared between run() and
 * killExecution(), which may be called from another thread. Call setRescheduleProcess before run()
 * so its value reaches both the run and the failure handling.
 */
package obvatia.bl.session;

import org.springframework.stereotype.Service;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Language;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsTransactional;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * One run of a plant process (a scheduled job of a plant) on a thread of its own: it runs the
 * process in one committed transaction, keeps the exception the run ended with, and can be killed.
 * The caller opens the session of the run (createSessionForProcessExecution). A failed run marks the process failed.
 */
public class TaskScheduledProcess implements Runnable {

    /** Runs a plant process in a committed transaction of the session of the thread. */
    @Service
    @AbsTransactional(doCommit = true)
    public static class Runner {

        /**
         * Returns the long result of runProcessWithinTrans unchanged; the fourth argument is
         * always null here.
         */
        public long run(PlantProcess plantProcess, boolean rescheduleProcess, String reference) throws Exception {
            return Main.getBean(ApplicationAccessService.class).runProcessWithinTrans(plantProcess, rescheduleProcess, reference, null);
        }

        /** Loads the plant (as the scheduler reads it: its ID) in place, with its language as the server caches it. */
        public void loadPlant(Plant plant) throws ServerArchipelException {
            Main.getBean(PDPlant.class).load(plant);
            // The loaded language is replaced only when the plant has one and the cache returns a
            // non-null entry for its ID; otherwise PDPlant's value stays.
            Language language = plant.getLanguage() == null ? null : Main.getBean(AppServerCache.class).getLanguage(plant.getLanguage().getID());
            if (language != null) {
                plant.setLanguage(language);
            }
        }

        /** The first business unit of the plant, loaded; null when it has none. */
        public BusinessUnit getFirstBusinessUnit(long plantID) throws ServerArchipelException {
            HelperService helperService = Main.getBean(HelperService.class);
            // A result of 0 or less means the plant has no business unit, and the method returns
            // null without a load.
            long buID = helperService.getFirstID("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", plantID);
            return buID > 0 ? helperService.genericLoad(buID, BusinessUnit.class) : null;
        }
    }

    private final PlantProcess plantProcess;
    private final String reference;
    /**
     * Not final: it is passed both to Runner.run and to onProcessException, so it must be set
     * before run() starts.
     */
    private boolean rescheduleProcess;
    /**
     * Volatile so that a thread calling getGeneratedException sees what the run thread wrote.
     */
    private volatile Exception generatedException;
    /**
     * Non-null only while run() executes; killExecution reads it from another thread.
     */
    private volatile Thread executingThread;

    public TaskScheduledProcess(PlantProcess plantProcess, String reference) {
        this.plantProcess = plantProcess;
        this.reference = reference;
    }

    public PlantProcess getPlantProcess() {
        return plantProcess;
    }

    public void setRescheduleProcess(boolean rescheduleProcess) {
        this.rescheduleProcess = rescheduleProcess;
    }

    /** The exception the run ended with, null after a successful run. */
    public Exception getGeneratedException() {
        return generatedException;
    }

    /** A session of the server for the run, in the language of the process's plant. */
    protected Session createSessionForProcessExecution() {
        try {
            // A load failure is only logged, so the session is still created for the plant as it
            // stands.
            Main.getBean(Runner.class).loadPlant(plantProcess.getPlant());
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Plant of plant process " + plantProcess.getID() + " not loaded");
        }
        return Main.getBean(ServerSessionMgr.class).createDummySession(plantProcess.getPlant());
    }

    /** The run works for the first business unit of the process's plant. */
    protected void setBusinessUnitForProcess(Session session) throws ServerArchipelException {
        BusinessUnit businessUnit = Main.getBean(Runner.class).getFirstBusinessUnit(plantProcess.getPlant().getID());
        // Without a business unit the session's current business unit is left unchanged.
        if (businessUnit != null) {
            session.updateBusinessUnit(businessUnit);
        }
    }

    @Override
    public void run() {
        // Recorded first, so killExecution can reach the thread for the whole run.
        executingThread = Thread.currentThread();
        // Cleared so that a task run again does not report the exception of an earlier run.
        generatedException = null;
        try {
            Main.getBean(Runner.class).run(plantProcess, rescheduleProcess, reference);
        } catch (Exception ex) {
            // Stored before the failure handling, so getGeneratedException reports it even when
            // marking the process failed also throws.
            generatedException = ex;
            ExceptionHandlerServer.handleWithLogOnly(ex, "Plant process " + plantProcess.getID() + " failed");
            try { // the run's transaction is rolled back: the process is marked failed in one of its own
                Main.getBean(LoadBalancerMgr.class).onProcessException(plantProcess, rescheduleProcess);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Plant process " + plantProcess.getID() + " not marked failed");
            }
        } finally {
            // Cleared in finally so that a later killExecution cannot interrupt the thread after
            // this run, e.g. while it serves another task.
            executingThread = null;
        }
    }

    /** Stops the run: its thread is interrupted, so that blocking calls and the database work end. */
    protected void killExecution() {
        // Read once into a local, so the null check and the interrupt use the same thread even if
        // run() clears the field between them.
        Thread thread = executingThread;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
