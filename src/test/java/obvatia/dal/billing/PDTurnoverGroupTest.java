/*
 * Creates a turnover group, reads it into a new object by the returned id, changes its
 * description, stores it and reads it again, all in one transaction under a test scan session.
 */
package obvatia.dal.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.session.ServerSessionMgr;

import org.junit.jupiter.api.Test;

/** Turnover groups as the maintenance stores them: created, changed and read back. */
class PDTurnoverGroupTest extends AbsServerTestBase {

    @Test
    void aTurnoverGroupIsCreatedChangedAndReadBack() throws Exception {
        String description = inTransaction(con -> {
            // The session is started inside the transaction and ended in finally, so a failing
            // step does not leave a nested session open.
            ScanTestSession.start(con);
            try {
                PDTurnoverGroup pd = context.getBean(PDTurnoverGroup.class);
                TurnoverGroup group = new TurnoverGroup();
                group.setCode("TG-1");
                group.setDescription("Rent");
                long id = pd.create(group);
                TurnoverGroup loaded = new TurnoverGroup(id);
                pd.loadInfo(loaded);
                loaded.setDescription("Rent of garments");
                pd.store(loaded);
                TurnoverGroup again = new TurnoverGroup(id);
                pd.loadInfo(again);
                // Joining code and description lets one assertion show that storing the changed
                // description kept the code.
                return again.getCode() + " " + again.getDescription();
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        assertEquals("TG-1 Rent of garments", description);
    }
}
