/*
 * Two lookups keyed by a plant ID, one returning a timestamp and one a yes/no answer; both may
 * throw ServerArchipelException instead of returning.
 */
package obvatia.bl.plant;

import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;

/**
 * The services of the plant manager that other parts of the server call.
 */
public interface IPlantMgr {

	Timestamp getRemitBatchTimeLimitForPlantID(long plantID) throws ServerArchipelException;

	boolean existDepotsForPlant(long plantID) throws ServerArchipelException;
}
