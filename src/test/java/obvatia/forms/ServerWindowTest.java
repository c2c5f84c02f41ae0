/*
 * Drives the server's Swing windows against the test database: the main frame with its processes
 * tab, the consistency-check dialog and the report-server SSL dialog. Component creation and
 * event-driven steps go to the event dispatch thread through onEdt, which waits and rethrows.
 * Where a modal dialog would block the caller, they go through invokeLater instead, and the test
 * thread then polls Window.getWindows() for the shown dialog. Components are located with the
 * recursive find and button helpers. One test swaps the ServerMgr's database tool by reflection
 * and holds its check SQL on the Gate latch, to show that the window keeps answering while a check
 * runs.
 */
package obvatia.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import obvatia.AbsServerTestBase;
import obvatia.bl.ServerMgr;
import obvatia.dal.session.DBToolOracle;
import obvatia.util.JABSProgressBar;
import obvatia.util.PropertiesChecked;

/** The server window as the server shows it with a display (CI runs the tests under Xvfb); skipped without one. */
class ServerWindowTest extends AbsServerTestBase {

    /**
     * Runs once before the tests. With DISPLAY set it turns headless off so AWT can open windows;
     * the assumption then skips every test of the class when no display is available.
     */
    @BeforeAll
    static void display() {
        // Spring Boot starts headless; the server itself starts with headless off (Main)
        if (System.getenv("DISPLAY") != null) System.setProperty("java.awt.headless", "false");
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @Test
    void windowWithProcessesPageAndDialogs() throws Exception {
        // Merge with a key makes the insert an upsert, so a rerun against the same database
        // updates the row instead of failing on its id.
        inTransaction(con -> con.createStatement().executeUpdate("merge into DBCONSISTENCYCHECK (DBCONSISTENCYCHECK_ID, DESCRIPTION, STATUS)"
                + " key (DBCONSISTENCYCHECK_ID) values (9400001, 'Window test check', 'failed')"));
        ServerMgr serverMgr = context.getBean(ServerMgr.class);
        // Created on the event dispatch thread, as Swing components must be.
        FrameServer frame = onEdt(() -> new FrameServer(serverMgr, null));
        frame.setServerManager(serverMgr);
        frame.addPlantProcess(9401L, "P1", "Route finalization", new Timestamp(System.currentTimeMillis()), null, 1);
        // An empty task run through invokeAndWait returns only after every event queued before it
        // has been handled, so any table update that addPlantProcess posted to the queue is in
        // place before the table is read.
        onEdt(() -> null);
        JTabbedPane tabs = find(frame, JTabbedPane.class);
        // find takes the first tabbed pane in depth-first order, and the processes page is
        // expected at its index 2. The cast fails with ClassCastException if the tab order
        // changes, and the page name must equal that tab's title.
        ServerPage3Processes page = (ServerPage3Processes) tabs.getComponentAt(2);
        assertEquals(page.getPageName(), tabs.getTitleAt(2));
        // One process was added, so the page's table has exactly one row.
        assertEquals(1, find(page, JTable.class).getRowCount());

        // A plain JDialog owned by the frame serves as the owner window of the dialogs below.
        JDialog settings = onEdt(() -> new JDialog(frame));
        DlgDBConsistencyCheck check = onEdt(() -> new DlgDBConsistencyCheck(settings));
        // onEdt has returned, so this constructor did not block, and the dialog is already shown.
        assertTrue(check.isVisible());
        JTable checks = find(check, JTable.class);
        // Scans every row for the merged check: column 0 holds the id as some Number and column 2
        // the status text.
        assertTrue(java.util.stream.IntStream.range(0, checks.getRowCount()).anyMatch(r -> "failed".equals(checks.getModel().getValueAt(r, 2))
                && Long.valueOf(9400001).equals(((Number) checks.getModel().getValueAt(r, 0)).longValue())));

        // modal: its constructor returns when OK is pressed
        CompletableFuture<Boolean> ssl = new CompletableFuture<>();
        // Started with invokeLater rather than onEdt, because onEdt would wait for the
        // constructor, which returns only after OK, and OK is pressed from this thread further
        // down. The future receives the answer once the dialog closes.
        SwingUtilities.invokeLater(() -> ssl.complete(new DlgManageReportServerSSLConnection(settings, true).isReportServerSSLConnection()));
        DlgManageReportServerSSLConnection dlg = null;
        // Polls every 100 ms, at most 100 times (about 10 seconds), for a showing instance of the
        // dialog.
        for (int i = 0; i < 100 && dlg == null; i++) {
            Thread.sleep(100);
            dlg = (DlgManageReportServerSSLConnection) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof DlgManageReportServerSSLConnection && w.isShowing()).findFirst().orElse(null);
        }
        // With true passed to the constructor, the checkbox starts ticked.
        assertTrue(find(dlg, JCheckBox.class).isSelected());
        DlgManageReportServerSSLConnection shown = dlg;
        // A modal dialog runs its own event loop on the event dispatch thread, so this queued
        // press is still handled while the constructor waits.
        SwingUtilities.invokeLater(shown::actionOkPressed);
        // Waits at most 10 seconds; OK with the box left ticked answers true.
        assertTrue(ssl.get(10, TimeUnit.SECONDS));
        // Disposing the frame also disposes the windows it owns, including the settings dialog.
        onEdt(() -> {
            check.dispose();
            frame.dispose();
            return null;
        });
    }

    @Test
    void sslDialogCancelledAfterAToggleAnswersTheInitialValue() throws Exception {
        // An ownerless settings dialog, so this test needs no main frame.
        JDialog settings = onEdt(() -> new JDialog((java.awt.Frame) null));
        CompletableFuture<Boolean> ssl = new CompletableFuture<>();
        // Same pattern as the first test: the modal constructor runs from a queued task and its
        // answer lands in the future.
        SwingUtilities.invokeLater(() -> ssl.complete(new DlgManageReportServerSSLConnection(settings, true).isReportServerSSLConnection()));
        Window dlg = null;
        for (int i = 0; i < 100 && dlg == null; i++) {
            Thread.sleep(100);
            dlg = Arrays.stream(Window.getWindows()).filter(w -> w instanceof DlgManageReportServerSSLConnection && w.isShowing()).findFirst().orElse(null);
        }
        Window shown = dlg;
        // the user unticks the box, then presses Cancel
        SwingUtilities.invokeLater(() -> {
            // Both clicks run in one task on the event dispatch thread, and doClick runs the
            // listeners at once, so Cancel always follows the untick.
            find(shown, JCheckBox.class).doClick();
            button(shown, "Cancel").doClick();
        });
        // Cancel after unticking still answers true, the value passed in.
        assertTrue(ssl.get(10, TimeUnit.SECONDS));
        onEdt(() -> {
            settings.dispose();
            return null;
        });
    }

    @Test
    void filteringTheConsistencyChecksDropsTheSelectionOfTheRowsShownBefore() throws Exception {
        // a check that the program can correct (it has a correction) and one it cannot
        inTransaction(con -> con.createStatement().executeUpdate("merge into DBCONSISTENCYCHECK (DBCONSISTENCYCHECK_ID, DESCRIPTION, STATUS, CORRECTIONSQL)"
                + " key (DBCONSISTENCYCHECK_ID) values (5005020, 'Not correctable', 'failed', null), (5005021, 'Correctable', 'failed', 'select 1 from DUAL')"));
        JDialog settings = onEdt(() -> new JDialog((java.awt.Frame) null));
        DlgDBConsistencyCheck check = onEdt(() -> new DlgDBConsistencyCheck(settings));
        JTable checks = find(check, JTable.class);
        // all rows selected, then "Select ABS only" ticked: the rows selected before are gone
        int selected = onEdt(() -> {
            checks.selectAll();
            // find returns the first JCheckBox in depth-first order; the test relies on that being
            // the filter box.
            find(check, JCheckBox.class).doClick();
            return checks.getSelectedRowCount();
        });
        assertEquals(0, selected);
        onEdt(() -> {
            settings.dispose();
            return null;
        });
    }

    /** The gate of a check's SQL (a database function of the test): the check runs until the test opens it. */
    public static class Gate {
        /**
         * A count of 1, so a single countDown opens it. Being static, it then stays open for the
         * rest of the JVM, and later calls of pass no longer wait.
         */
        static final CountDownLatch OPEN = new CountDownLatch(1);

        /**
         * Called through the SQL function alias as the check's SQL. Blocks until the latch opens
         * or 60 seconds pass, and returns 0 either way.
         */
        public static int pass() throws InterruptedException {
            OPEN.await(60, TimeUnit.SECONDS);
            return 0;
        }
    }

    @Test
    void theWindowAnswersWhileACheckRunsAndShowsTheCheckedStatusWhenItEnds() throws Exception {
        inTransaction(con -> {
            // Registers Gate.pass as the SQL function GATE5009040, so running the check's CHECKSQL
            // calls it; "if not exists" keeps a rerun from failing.
            con.createStatement().execute("create alias if not exists GATE5009040 for 'obvatia.forms.ServerWindowTest$Gate.pass'");
            return con.createStatement().executeUpdate("merge into DBCONSISTENCYCHECK (DBCONSISTENCYCHECK_ID, DESCRIPTION, STATUS, CHECKSQL) key (DBCONSISTENCYCHECK_ID)"
                    + " values (5009040, 'Slow check', 'failed', 'select GATE5009040() from DUAL')");
        });
        // the server's database tool, as startServer creates it
        ServerMgr serverMgr = (ServerMgr) AopTestUtils.getUltimateTargetObject(context.getBean(ServerMgr.class));
        // The bean above is unwrapped from any Spring proxy, so reflection reads and writes the
        // fields of the real ServerMgr; its properties supply the new tool's user name.
        PropertiesChecked prop = (PropertiesChecked) ReflectionTestUtils.getField(serverMgr, "prop");
        // Kept so the finally block can put the original tool back for later tests.
        Object dbTool = ReflectionTestUtils.getField(serverMgr, "dbTool");
        ReflectionTestUtils.setField(serverMgr, "dbTool", new DBToolOracle(null, prop.getProperty("DBUser"), context.getEnvironment().getProperty("DBPassword"), prop, null));
        JDialog settings = onEdt(() -> new JDialog((java.awt.Frame) null));
        try {
            DlgDBConsistencyCheck check = onEdt(() -> new DlgDBConsistencyCheck(settings));
            JTable checks = find(check, JTable.class);
            try {
                // the check selected and run; while it runs, the window answers
                onEdt(() -> {
                    // rowOf gives -1 when the check is missing from the table.
                    int row = rowOf(checks, 5009040);
                    checks.setRowSelectionInterval(row, row);
                    return null;
                });
                // Run check is clicked from a queued task so this thread can go on without waiting
                // for it.
                SwingUtilities.invokeLater(() -> button(check, "Run check").doClick());
                CompletableFuture<Boolean> answered = new CompletableFuture<>();
                // If the check's SQL ran on the event dispatch thread, this task would wait behind
                // the gate and the 10-second get would time out; completing shows the window still
                // answers.
                SwingUtilities.invokeLater(() -> answered.complete(true));
                assertTrue(answered.get(10, TimeUnit.SECONDS));
            } finally {
                // Opened in finally, so the check is not left waiting the full 60 seconds when the
                // assertion above fails.
                Gate.OPEN.countDown();
            }
            // when it ends, the table shows the check's new status
            Object status = null;
            // Polls up to 100 times at 100 ms for column 2 of the check's row to read OK, each
            // read done on the event dispatch thread.
            for (int i = 0; i < 100 && !"OK".equals(status); i++) {
                Thread.sleep(100);
                status = onEdt(() -> checks.getModel().getValueAt(rowOf(checks, 5009040), 2));
            }
            assertEquals("OK", status);
            // the progress reaches its end: the bar is full, and the result is shown until it is closed
            JOptionPane result = null;
            for (int i = 0; i < 100 && result == null; i++) {
                Thread.sleep(100);
                // Searches every showing window for an option pane whose message starts with the
                // completion text; find gives null for windows without one, and those are filtered
                // out.
                result = Arrays.stream(Window.getWindows()).filter(Window::isShowing).map(w -> find(w, JOptionPane.class))
                        .filter(p -> p != null && String.valueOf(p.getMessage()).startsWith("Database check completed")).findFirst().orElse(null);
            }
            assertTrue(result != null);
            // The progress window is owned by the check dialog; get throws if there is none.
            JABSProgressBar progress = (JABSProgressBar) Arrays.stream(check.getOwnedWindows()).filter(w -> w instanceof JABSProgressBar).findFirst().get();
            JProgressBar bar = find(progress, JProgressBar.class);
            // One check was run, so the bar's maximum and value are both 1 and the process is
            // marked ended.
            assertEquals(Arrays.asList(1, 1, true), Arrays.asList(bar.getMaximum(), bar.getValue(), progress.isProcessEnded()));
            // The callback thread is found among the live threads by its name, Callback- followed
            // by the callback object's id; get throws if no thread has that name.
            Thread callback = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("Callback-" + progress.getCallbackObject().getId())).findFirst().get();
            JOptionPane shown = result;
            // Setting the value is what pressing OK does on an option pane, and the dialog built
            // for it closes on that change.
            SwingUtilities.invokeLater(() -> shown.setValue(JOptionPane.OK_OPTION));
            // closed, the message lets the callback thread end
            callback.join(10000);
            // join waits at most 10 seconds, so this checks that the thread really ended rather
            // than the wait running out.
            assertTrue(!callback.isAlive());
        } finally {
            // Restores the original tool even when an assertion fails.
            ReflectionTestUtils.setField(serverMgr, "dbTool", dbTool);
            onEdt(() -> {
                settings.dispose();
                return null;
            });
        }
    }

    /**
     * Index of the first row whose column 0 holds the given id, compared as long; -1 when no row
     * does.
     */
    private static int rowOf(JTable checks, long checkID) {
        return java.util.stream.IntStream.range(0, checks.getRowCount())
                .filter(r -> checkID == ((Number) checks.getModel().getValueAt(r, 0)).longValue()).findFirst().orElse(-1);
    }

    /**
     * Depth-first search that starts with c itself, for the first button whose text equals text
     * exactly; null when none matches.
     */
    private static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton b && text.equals(b.getText())) return b;
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                AbstractButton found = button(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Like Callable, so checked exceptions from Swing work pass through onEdt.
     */
    private interface UiWork<T> {
        T run() throws Exception;
    }

    /**
     * Runs work with invokeAndWait and returns its result on the calling thread. An Exception
     * thrown inside is caught there and rethrown here unchanged, while an Error such as an
     * AssertionError reaches the caller wrapped in InvocationTargetException. Must not be called
     * on the event dispatch thread itself, where invokeAndWait throws.
     */
    private static <T> T onEdt(UiWork<T> work) throws Exception {
        // One-element arrays carry the result and the failure out of the lambda, which can only
        // capture effectively final locals.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = work.run();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) throw failure[0];
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /**
     * Depth-first search that checks c itself first; null when nothing matches, and also for a
     * null c.
     */
    private static <T extends Component> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
