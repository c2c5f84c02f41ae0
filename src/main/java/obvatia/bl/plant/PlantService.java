/*
 * Stores plants and business units through data-access objects, and keeps a process-wide registry
 * of sequence names marked as locked for each business unit. Before a plant is stored, the hour
 * difference between its timezone and the database timezone is worked out and set on it. The
 * registry is one static map from business unit to a list of sequence names, shared by every
 * instance and guarded by synchronizing on the map. The lock, unlock and check methods all go
 * through that one map.
 */
package obvatia.bl.plant;

import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PlantService extends GenericService {

    private PDPlant pdPlant;
    private PDBusinessUnit pdBusinessUnit;
	private PDUniqueORPack pdUniqueORPack;
    private PDPlantDepartment pdPlantDepartment;
    /**
     * Keys are BusinessUnit objects, so lookups depend on BusinessUnit's equals and hashCode; each
     * value is an ArrayList of sequence names for that unit.
     */
    final static HashMap hMapSequencesPerBU = new HashMap();		

    private DatabaseSettingsCache databaseSettingsCache;

    public void updatePlant(PersistentObject obj) throws ServerArchipelException {
        // The element at index 1 of the database settings list is read as the database timezone.
        String databaseTimezone= databaseSettingsCache.getDatabaseSettingsLocaleAndTimezone().get(1);
        String plantTimezone = ((Plant)obj).getTimezone();

        // When either timezone is missing, the fixed value -999 is stored instead of a computed
        // difference.
        if ((databaseTimezone != null) && (plantTimezone != null))
            ((Plant)obj).setTimezoneHrsDiff(ABSDateUtils.getTimeZoneHrsDiff(plantTimezone, databaseTimezone));
        else
            ((Plant)obj).setTimezoneHrsDiff(-999);

        pdPlant.store((Plant)obj);

    }

	/**
	 * The list for a unit is created on first use, and a name is added even if it is already
	 * present, so a name locked twice stays locked until it is unlocked twice.
	 */
	public static void lockBUSequence(BusinessUnit bu, String sequenceName) {
		synchronized (hMapSequencesPerBU) {
			ArrayList sequences = (ArrayList)hMapSequencesPerBU.get(bu);
			if (sequences == null) {
				sequences = new ArrayList();
				hMapSequencesPerBU.put(bu, sequences);
			}
			sequences.add(sequenceName);
		}
	}
	
	/**
	 * ArrayList.remove drops only the first matching entry; a unit with no list is a no-op, and an
	 * emptied list stays in the map.
	 */
	public static void unlockBUSequence(BusinessUnit bu, String sequenceName) {
		synchronized (hMapSequencesPerBU) {
			ArrayList sequences = (ArrayList)hMapSequencesPerBU.get(bu);
			if (sequences != null) {
				sequences.remove(sequenceName);
			}
		}	
	}
	
	/**
	 * Returns true while at least one entry for the name remains in the unit's list.
	 */
	static boolean isBUSequenceLocked(BusinessUnit bu, String sequenceName) {
		synchronized (hMapSequencesPerBU) {
			ArrayList sequences = (ArrayList)hMapSequencesPerBU.get(bu);
			if (sequences == null) {
				// no sequence lock is added for this business unit
				return false;
			}
			else {
				// sequence lock for this business unit is found
				return sequences.contains(sequenceName);
			}
		}		
	}	

    public void updateBusinessUnitAndORDepositLocations(BusinessUnit bu, String oldDepositLocationSterile, String oldDepositLocationNonSterile, boolean updatORLocations) throws ServerArchipelException {

        // The business unit is stored first; the OR pack locations are then updated, with the old
        // sterile location (flag true) and then the old non-sterile location (flag false).
        pdBusinessUnit.store(bu);

        if (updatORLocations) {
            pdUniqueORPack.updateProducingDepositLocationForORPack(bu, oldDepositLocationSterile, true);
            pdUniqueORPack.updateProducingDepositLocationForORPack(bu, oldDepositLocationNonSterile, false);			
		}
    }

    public List<PlantDepartment> getAllPlantDepartments(long plantID) throws ServerArchipelException {
        return pdPlantDepartment.loadAll(plantID);
    }
}
