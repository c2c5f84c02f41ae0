/*
 * Keeps each thread's session and transaction stacks in static thread-locals. Each instance also
 * keeps the list of logged-in sessions and the maps that let only one session at a time work on a
 * packing note line, import for a business unit, add a batch or add batches to a master batch.
 * Server work enters through callInServerSession: it pushes the lazily built server session, calls
 * the work with the ApplicationAccessMgr bean, and pops the session again in a finally block.
 * logout flags the session, drops it from the list and from every lock map, and only then updates
 * the user in the database.
 */
package obvatia.bl.session;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Batch;
import obvatia.bl.scan.BatchJob;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.Holder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The sessions of the server. Each thread works for the session on top of its own session stack
 * (getCurrentSession) and in the transaction on top of its transaction stack
 * (getCurrentTransaction); AbsTransactionAspect pushes and pops the transactions. The server's
 * own work runs in the server session (system user 0) or in a dummy session for a plant.
 */
@Service
public class ServerSessionMgr {

    /** Work to run in the server session with the application access manager. */
    @FunctionalInterface
    public interface ServerSessionRunnable {
        /**
         * May throw any exception: callInServerSession rethrows ServerArchipelException as it is
         * and passes every other exception to ExceptionHandlerServer.
         */
        void run(ApplicationAccessMgr mgr) throws Exception;
    }

    /** Work to run in the server session with the application access manager, with a result. */
    @FunctionalInterface
    public interface ServerSessionCallable<T> {
        T call(ApplicationAccessMgr mgr) throws Exception;
    }

    /**
     * Each thread starts with an empty list used as a stack: push, peek and pop all work at the
     * front, so the first element is the current session.
     */
    private static final ThreadLocal<LinkedList<Holder<Session>>> currentSession = ThreadLocal.withInitial(LinkedList::new);
    /**
     * A per-thread stack of open transactions; the first element is the current transaction.
     */
    private static final ThreadLocal<LinkedList<Transaction>> currentTransactions = ThreadLocal.withInitial(LinkedList::new);

    /**
     * Seeded with the start time in milliseconds and incremented before each use. Example: with a
     * seed of 5000, the first ID is 5001, then 5002.
     */
    private final AtomicLong sessionIDs = new AtomicLong(System.currentTimeMillis());
    /**
     * Single calls on the synchronized list lock it themselves, but any iteration must hold the
     * list's monitor, as the loops below do.
     */
    private final List<Session> allSessions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps a session ID to the packing note line it works on; a later register for the same
     * session replaces the line.
     */
    private final Map<Long, Long> packingNoteLinePerSession = new ConcurrentHashMap<>();
    /**
     * Maps a business unit ID to the ID of the session importing for it; putIfAbsent makes the
     * first session the owner.
     */
    private final Map<Long, Long> importProcessPerBusinessUnit = new ConcurrentHashMap<>();
    /**
     * Maps a session ID to a pair: index 0 is the batch the session added, index 1 is its master
     * batch, which may be null.
     */
    private final Map<Long, Batch[]> addedBatchPerSession = new ConcurrentHashMap<>();
    /**
     * Maps a master batch ID (-1 for none) to the ID of the session that locked adding batches to
     * it.
     */
    private final Map<Long, Long> batchAddLockPerMasterBatch = new ConcurrentHashMap<>();
    /**
     * Volatile so that the double-checked locking in getServerSession publishes a fully built
     * session.
     */
    private volatile Session serverSession;
    private volatile int serverLogLevel;

    /* ---------- the session and transaction of the thread ---------- */

    /** The session stack of the thread: the current session is its first element. */
    public static ThreadLocal<LinkedList<Holder<Session>>> getCurrentSessionObject() {
        return currentSession;
    }

    public static Session getCurrentSession() {
        LinkedList<Holder<Session>> stack = currentSession.get();
        // Returns null when the stack is empty; otherwise the first Holder gives the session.
        return stack == null || stack.isEmpty() ? null : stack.peek().get();
    }

    /** The system user of the current session, 0 without one. */
    public static long getCurrentSysUserID() {
        Session session = getCurrentSession();
        return session == null || session.getSysUserProfile() == null ? 0 : session.getSysUserProfile().getID();
    }

    /** Makes the session the only session of the thread. */
    public static void startSession(Session session) {
        // Replaces the whole stack, so any nested sessions the thread still had are dropped.
        LinkedList<Holder<Session>> stack = new LinkedList<>();
        stack.push(new Holder<>(session));
        currentSession.set(stack);
    }

    public static void endSession() {
        // After remove, the next get builds a new empty stack through withInitial, and a pooled
        // thread no longer holds the old list.
        currentSession.remove();
    }

    /** Runs the thread in the session until endNestedSession, then in the one before. */
    public static void startNestedSession(Session session) {
        // Must be paired with endNestedSession in a finally block, as callInServerSession does;
        // otherwise this session stays current for later work on the thread.
        currentSession.get().push(new Holder<>(session));
    }

    public static void endNestedSession() {
        LinkedList<Holder<Session>> stack = currentSession.get();
        // pop on an empty LinkedList throws NoSuchElementException, so an extra end call is
        // ignored instead.
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

    public static Transaction getCurrentTransaction() {
        // peek returns null when no transaction is open.
        return currentTransactions.get().peek();
    }

    public static void startNestedTransaction(Transaction transaction) {
        currentTransactions.get().push(transaction);
    }

    public static void endNestedTransaction() {
        LinkedList<Transaction> stack = currentTransactions.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
        // Once the last transaction ends, the thread-local entry is removed; the next get creates
        // a fresh empty list.
        if (stack.isEmpty()) {
            currentTransactions.remove();
        }
    }

    /** The number of transactions open in the thread. */
    public static int getTransactionsNumber() {
        return currentTransactions.get().size();
    }

    /* ---------- server sessions ---------- */

    /** The session of the server itself: system user 0, no workstation. */
    public Session getServerSession() {
        // The unlocked check skips the monitor once the session exists; the second check inside
        // the lock stops two threads from each building one.
        if (serverSession == null) {
            synchronized (this) {
                if (serverSession == null) {
                    // ID 0, port 0 and no workstation, so the server session has no business unit
                    // and a plant department of -1.
                    serverSession = new Session(0, "localhost", 0, serverUser(), null);
                }
            }
        }
        return serverSession;
    }

    private static SysUserProfile serverUser() {
        // Each call builds a new profile object with ID 0, so the server session and the dummy
        // sessions never share one.
        SysUserProfile user = new SysUserProfile(0);
        user.setName("ABSSERVER");
        return user;
    }

    /** A session of the server for work on a plant (no business unit yet, the plant's language). */
    public Session createDummySession(Plant plant) {
        // Gets a fresh generated ID, unlike the server session's 0.
        Session session = new Session(generateSessionID(), "localhost", 0, serverUser(), null);
        Session server = getServerSession();
        // Example: a plant whose language is L gives L; a null plant, or a plant without a
        // language, takes whatever language the server session carries. The locale follows only
        // when that language has a code.
        session.updateCurrentLanguage(plant != null && plant.getLanguage() != null ? plant.getLanguage() : server.getCurrentLanguage());
        if (plant != null) { // a session of the plant (its settings): the callers that work for a business unit set theirs
            // The business unit with ID -1 only carries the plant, so getCurrentPlantID returns
            // the plant's ID.
            session.setBusinessUnit(new obvatia.bl.plant.BusinessUnit(-1));
            session.getCurrentBusinessUnit().setPlant(plant);
        }
        return session;
    }

    /** A session of the server with the user, workstation, business unit and language of the session. */
    public Session createNewDummySessionFromSession(Session from) {
        // The session's getters return its own fields, so the new session shares the same user,
        // workstation and business unit objects. It does not take the UUID, mobile client, batch
        // job or import lock.
        Session session = new Session(generateSessionID(), from.getIPAddress(), from.getPortClient(), from.getSysUserProfile(), from.getWorkstation());
        session.setBusinessUnit(from.getCurrentBusinessUnit());
        session.updateCurrentLanguage(from.getCurrentLanguage());
        // getCurrentLanguageForMenu falls back to the language when no menu language is set, so
        // that fallback is now stored explicitly.
        session.setCurrentLanguageForMenu(from.getCurrentLanguageForMenu());
        session.setCurrentPlantDepartmentID(from.getCurrentPlantDepartmentID());
        return session;
    }

    /** Runs the work in the server session, in the thread, and ends that session again. */
    public void runInServerSession(ServerSessionRunnable work) throws ServerArchipelException {
        // The runnable is wrapped as a callable returning null, so both forms share the same
        // session handling.
        callInServerSession(mgr -> {
            work.run(mgr);
            return null;
        });
    }

    public <T> T callInServerSession(ServerSessionCallable<T> work) throws ServerArchipelException {
        // Pushed on top of the caller's session, so once it is popped the caller's own session is
        // current again.
        startNestedSession(getServerSession());
        try {
            return work.call(Main.getBean(ApplicationAccessMgr.class));
        } catch (ServerArchipelException ex) {
            throw ex;
        } catch (Exception ex) {
            // When the handler returns instead of throwing, the caller gets null, just as from
            // work that returned null.
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            // Runs on success and on every exception, so the server session never stays on the
            // thread's stack.
            endNestedSession();
        }
    }

    /* ---------- user sessions ---------- */

    public long generateSessionID() {
        // incrementAndGet is atomic, so concurrent logins never get the same ID.
        return sessionIDs.incrementAndGet();
    }

    /** The sessions of logged in users; a list that callers may add to and remove from. */
    public List<Session> getAllSessions() {
        // This is the live synchronized list, not a copy; iterate it only inside synchronized on
        // it.
        return allSessions;
    }

    public Session getSessionByUUID(String sessionUUID) {
        // A linear scan under the list's monitor; the first session with the UUID wins. A null
        // UUID finds nothing, because String.equals(null) is false.
        synchronized (allSessions) {
            for (Session session : allSessions) {
                if (session.getSessionUUID().equals(sessionUUID)) {
                    return session;
                }
            }
        }
        return null;
    }

    public void logout(String sessionUUID) {
        Session session = getSessionByUUID(sessionUUID);
        if (session != null) {
            logout(session, true);
        }
    }

    public void logout(long sessionID) {
        Session found = null;
        // The scan does not stop at a match, so the last session with the ID is the one that gets
        // logged out.
        synchronized (allSessions) {
            for (Session session : allSessions) {
                if (session.getSessionID() == sessionID) {
                    found = session;
                }
            }
        }
        if (found != null) {
            logout(found, true);
        }
    }

    /** Ends the session: it is marked logged out, forgotten, and with updateUser its user is logged out in the database. */
    public void logout(Session session, boolean updateUser) {
        // The flag is set first, so code holding a reference, such as findSession's isLogout
        // check, already sees the session as ended.
        session.setLogout(true);
        allSessions.remove(session);
        packingNoteLinePerSession.remove(session.getSessionID());
        // The import and batch-add maps are keyed by other IDs, so every entry owned by this
        // session is removed by value.
        importProcessPerBusinessUnit.values().removeIf(id -> id == session.getSessionID());
        addedBatchPerSession.remove(session.getSessionID());
        batchAddLockPerMasterBatch.values().removeIf(id -> id == session.getSessionID());
        // The server's user 0 and non-positive user IDs skip the database update.
        if (updateUser && session.getSysUserProfile() != null && session.getSysUserProfile().getID() > 0) {
            try {
                updateSystemUserOnLogOut(session.getSysUserProfile().getID());
            } catch (ServerArchipelException ex) {
                // A failure is only logged, so the in-memory logout still stands.
                ExceptionHandlerServer.handleWithLogOnly(ex, "Logout of " + session);
            }
        }
    }

    /** Marks the system user as logged out in the database. */
    public void updateSystemUserOnLogOut(long sysUserID) throws ServerArchipelException {
        runInServerSession(mgr -> mgr.updateSystemUserOnLogOut(sysUserID));
    }

    /** Forgets the sessions that were logged out. */
    public void cleanUpSessions() {
        // removeIf on the synchronized list takes the list's monitor itself.
        allSessions.removeIf(Session::isLogout);
    }

    public int getActiveConnectionsCount() {
        return allSessions.size();
    }

    /** The sessions of users that may run one task at a time. */
    public long getConnectionsSingleCount() {
        synchronized (allSessions) {
            // The stream iterates the list, so it must run under the list's monitor.
            return allSessions.stream().filter(s -> s.getSysUserProfile() != null && s.getSysUserProfile().isSingleTaskSysUser()).count();
        }
    }

    public long getConnectionsFullCount() {
        // Example: 10 listed sessions, 3 of them single-task users, gives 7.
        return allSessions.size() - getConnectionsSingleCount();
    }

    /** Lists the sessions in the server's log. */
    public void showSessionsToUI() {
        synchronized (allSessions) {
            for (Session session : allSessions) {
                ExceptionHandlerServer.addToLog(session.toString(), true);
            }
        }
    }

    public int getServerLogLevel() {
        return serverLogLevel;
    }

    public void setServerLogLevel(int serverLogLevel) {
        this.serverLogLevel = serverLogLevel;
    }

    /** Writes the message to the logger, with the current session, when the server log level asks for it. */
    public void logMessage(Logger logger, String message) {
        // A level above 0 logs at INFO, otherwise at DEBUG. The prefix is the session's toString,
        // for example "Session 42 NAME@WS1 - message", or "null - message" when there is no
        // session.
        if (serverLogLevel > 0) {
            logger.info("{} - {}", getCurrentSession(), message);
        } else {
            logger.debug("{} - {}", getCurrentSession(), message);
        }
    }

    /* ---------- work that only one session may do at a time ---------- */

    public void registerPackingNoteLinePerSession(Session session, long packingNoteLineID) {
        packingNoteLinePerSession.put(session.getSessionID(), packingNoteLineID);
    }

    public void unregisterPackingNoteLinePerSession(Session session) {
        packingNoteLinePerSession.remove(session.getSessionID());
    }

    /** Whether another session works on the packing note line. */
    public boolean isPackingNoteLineProcessedByOtherSession(Session session, long packingNoteLineID) {
        return packingNoteLinePerSession.entrySet().stream()
                .anyMatch(e -> e.getKey() != session.getSessionID() && e.getValue() == packingNoteLineID);
    }

    /** Locks the import of the business unit for the session; fails when another session imports for it. */
    public void registerImportProcessForBusinessUnit(Session session, long businessUnitID) throws ServerArchipelException {
        // putIfAbsent is atomic, so of two sessions racing for the same unit only one becomes
        // owner. A session that registers again keeps its ownership.
        Long owner = importProcessPerBusinessUnit.putIfAbsent(businessUnitID, session.getSessionID());
        if (owner != null && owner != session.getSessionID()) {
            throw new ServerArchipelException("An import for this business unit is running in another session.");
        }
        // Set only once this session owns the import lock.
        session.setLockedImportBusinessUnitID(businessUnitID);
    }

    /** Whether another session scans into the batch job. */
    public boolean isBatchJobLockedByAnotherSession(BatchJob batchJob, Session session) {
        // A null job is never locked.
        if (batchJob == null) {
            return false;
        }
        synchronized (allSessions) {
            for (Session other : allSessions) {
                // Jobs are compared by ID, so a different BatchJob object for the same job still
                // counts.
                if (other.getSessionID() != session.getSessionID() && other.getCurrentBatchJob() != null
                        && other.getCurrentBatchJob().getID() == batchJob.getID()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fails when another session scans into the batch job. */
    public void checkIfBatchJobIsLockedByAnotherSession(BatchJob batchJob, Session session) throws ServerArchipelException {
        if (isBatchJobLockedByAnotherSession(batchJob, session)) {
            throw new ServerArchipelException("The batch job is used by another session.");
        }
    }

    /** Records the batch (of the master batch) that the session added. */
    public void setAddedBatch(Session session, Batch batch, Batch masterBatch) {
        // A null batch clears this session's entry.
        if (batch == null) {
            addedBatchPerSession.remove(session.getSessionID());
        } else {
            addedBatchPerSession.put(session.getSessionID(), new Batch[] {batch, masterBatch});
        }
    }

    /** A batch that another session added, or null. */
    public Batch getAddedBatchByAnotherSession(Session session) {
        return getAddedBatchByAnotherSession(session, null);
    }

    /** A batch that another session added to the master batch (any master batch when null), or null. */
    public Batch getAddedBatchByAnotherSession(Session session, Batch forMasterBatch) {
        // ConcurrentHashMap iteration has no fixed order, so when several sessions match, any one
        // of their batches may be returned.
        for (Map.Entry<Long, Batch[]> e : addedBatchPerSession.entrySet()) {
            Batch[] added = e.getValue();
            if (e.getKey() != session.getSessionID()
                    && (forMasterBatch == null || (added[1] != null && added[1].getID() == forMasterBatch.getID()))) {
                return added[0];
            }
        }
        return null;
    }

    /** Locks (or frees) adding batches to the master batch for the session. */
    public void setBatchAddLocked(Session session, Batch masterBatch, boolean lock) {
        // A null master batch is locked under key -1.
        long key = masterBatch == null ? -1 : masterBatch.getID();
        if (lock) {
            // put overwrites, so a lock that another session held on the same master batch passes
            // to this session.
            batchAddLockPerMasterBatch.put(key, session.getSessionID());
        } else {
            // The two-argument remove deletes the entry only if this session owns it, so it never
            // frees another session's lock.
            batchAddLockPerMasterBatch.remove(key, session.getSessionID());
        }
    }

    /** Whether another session holds a lock on adding batches. */
    public boolean isBatchAddLocked(Session session) {
        // Locks on any master batch count. Example: session 5 locks master 30; isBatchAddLocked
        // then gives true for session 8, even if session 8 works on master 31, and false for
        // session 5.
        return batchAddLockPerMasterBatch.values().stream().anyMatch(owner -> owner != session.getSessionID());
    }

    /**
     * Who holds the lock on adding batches, for the session's message: the other session's ID,
     * user and workstation, or ID -1 when no other session holds it.
     */
    public DTOCode getBatchLockedInfo(Session session) {
        // Takes the first foreign owner in map order and looks it up among the listed sessions.
        for (Long owner : batchAddLockPerMasterBatch.values()) {
            if (owner != session.getSessionID()) {
                synchronized (allSessions) {
                    for (Session other : allSessions) {
                        if (other.getSessionID() == owner) {
                            // The workstation code is null for a session without a workstation.
                            return new DTOCode(owner, other.getSysUserProfile() == null ? "" : other.getSysUserProfile().getName(),
                                    other.getWorkstationCode());
                        }
                    }
                }
                // The owner is no longer listed, so only its ID is returned.
                return new DTOCode(owner, "", "");
            }
        }
        return new DTOCode(-1L, "", "");
    }

    /** The application server of this host and port as registered in the database (a new one when it is not). */
    public ApplicationServer getRegisteredApplicationServer() throws ServerArchipelException {
        AppServerConfig config = Main.getBean(AppServerConfig.class);
        ApplicationServer registered = callInServerSession(mgr -> mgr.getRegisteredServer(config.getHostName(), config.getPortNumber()));
        // Returns a new empty ApplicationServer when nothing is registered, and also when the
        // lookup failed and the exception handler returned.
        return registered != null ? registered : new ApplicationServer();
    }
}
