/*
 * Checks that a route control's finalization exists only between its creation and its update.
 * Before any finalization, there is none in progress and no minutes. Right after
 * PDRouteControlFinalization creates one, it is in progress at 0 minutes. Once the finalization is
 * updated, neither holds any more. Each step runs in its own inTransaction call, so each check
 * reads what the step before it wrote.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.dal.billing.PDRouteControlFinalization;

import org.junit.jupiter.api.Test;

/** The finalization of a route control: started by the finalization, in progress until it is ended. */
class RouteControlFinalizationServiceTest extends AbsServerTestBase {

    @Test
    void aStartedFinalizationIsInProgressUntilItEnds() throws Exception {
        RouteControlFinalizationService service = context.getBean(RouteControlFinalizationService.class);
        PDRouteControlFinalization pd = context.getBean(PDRouteControlFinalization.class);
        long routeControlID = 8101;

        // The type witness fixes the result as Boolean so it unboxes for assertFalse. Before any
        // row exists the minutes are null, not 0.
        assertFalse(AbsServerTestBase.<Boolean>inTransaction(con -> service.hasFinalizationInProgress(routeControlID)));
        assertNull(inTransaction(con -> service.getMinutesInProgressForActiveFinalization(routeControlID)));

        inTransaction(con -> pd.createRouteFinalization(routeControlID));
        assertTrue(AbsServerTestBase.<Boolean>inTransaction(con -> service.hasFinalizationInProgress(routeControlID)));
        assertEquals(Long.valueOf(0), AbsServerTestBase.<Long>inTransaction(con -> service.getMinutesInProgressForActiveFinalization(routeControlID)));

        // The block returns null so the lambda yields a value for inTransaction; the update is
        // what ends the finalization.
        inTransaction(con -> {
            pd.updateRouteFinalization(routeControlID);
            return null;
        });
        assertFalse(AbsServerTestBase.<Boolean>inTransaction(con -> service.hasFinalizationInProgress(routeControlID)));
        assertNull(inTransaction(con -> service.getMinutesInProgressForActiveFinalization(routeControlID)));
    }
}
