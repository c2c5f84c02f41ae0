/*
 * Reads a route control's finalization record to tell whether finalization is still running and,
 * if so, how many minutes it has run. A record with no end timestamp counts as in progress.
 */
package obvatia.bl.billing;

import obvatia.bl.GenericService;
import obvatia.bl.MethodObject;
import obvatia.dal.billing.PDRouteControlFinalization;
import obvatia.exceptions.ServerArchipelException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.springframework.stereotype.Service;

@Service
public class RouteControlFinalizationService extends GenericService implements MethodObject {
    private PDRouteControlFinalization pdRouteControlFinalization;

    /**
     * No record gives false, and a record with an end timestamp also gives false.
     */
    public boolean hasFinalizationInProgress(long routeControlID) throws ServerArchipelException {
        RouteControlFinalization finalization = pdRouteControlFinalization.getRouteFinalizationInfo(routeControlID);

        return finalization != null && finalization.getEndFinalizationTimestamp() == null;
    }

    /**
     * Returns null when there is no active finalization. The start time is read in the system
     * default time zone, and the minutes are whole minutes rounded down, so 179,999 ms elapsed
     * gives 2.
     */
    public Long getMinutesInProgressForActiveFinalization(long routeControlID) throws ServerArchipelException {
        RouteControlFinalization finalization = pdRouteControlFinalization.getRouteFinalizationInfo(routeControlID);

        if (finalization != null && finalization.getEndFinalizationTimestamp() == null) {
            LocalDateTime startDateTime = finalization.getStartFinalizationTimestamp();
            long startMillis = ZonedDateTime.of(startDateTime, ZoneId.systemDefault()).toInstant().toEpochMilli();

            return (System.currentTimeMillis() - startMillis) / 60000;
        }

        return null;
    }

}
