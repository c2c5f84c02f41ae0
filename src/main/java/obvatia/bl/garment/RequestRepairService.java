/*
 * Keeps an item's repair marking in step: an automatic repair flag, the cache's auto flag 3, plus
 * repair pointers stored against that flag's ID. processRepairPointers is the entry point for a
 * save: an empty pointer list removes both pointers and flag, otherwise the flag is written and,
 * when a product image exists, the pointers are replaced. A flag ID of -1 means the cache has no
 * such flag and turns the pointer lookup and the delete into no-ops.
 */
package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class RequestRepairService extends GenericService {

	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDUniqueItem pdUniqueItem;
	
	private PDRepairType pdRepairType;
	
	private AppServerCache appServerCache;


	/**
	 * The new flag carries today's date and the free text; it is marked 'U' when the item already
	 * has a flag with this ID and 'I' otherwise, then stored as a one-element list.
	 */
	public void createRepairUniqueItemFlag(long uniqueItemID, String freeText) throws ServerArchipelException {
    	Flag autoFlagRepair = appServerCache.getAutoFlag(3);
    	UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(autoFlagRepair, Date.valueOf(LocalDate.now()), freeText);
		boolean existsFlag = pdUniqueItemFlag.existsFlagForUniqueItem( uniqueItemFlag.getID(), uniqueItemID);
		uniqueItemFlag.setDbFlag(existsFlag ? 'U' :  'I');
    	pdUniqueItemFlag.storeAllFlags(uniqueItemID, new ArrayList<>(List.of(uniqueItemFlag)));
	}

    /**
     * Returns an empty list without querying when no automatic repair flag exists in the cache.
     */
    public List<RepairPointerInfo> getRepairPointerList(long uniqueItemID) throws ServerArchipelException {
    	if (getAutomaticFlagRepairID() < 0) {
    		return new ArrayList<>();
    	}
		return pdUniqueItem.getRepairPointers(uniqueItemID, getAutomaticFlagRepairID());
    }

    /**
     * Reads the cache twice; -1 stands for a missing flag.
     */
    public long getAutomaticFlagRepairID(){
    	if(appServerCache.getAutoFlag(3) == null){
    		return -1L;
    	}

    	return appServerCache.getAutoFlag(3).getID();
	}

    public void processRepairPointers(long uniqueItemID, String freeText, List<RepairPointerInfo> repairPointerList, boolean productImageAvailable) throws ServerArchipelException {
    	if( repairPointerList.isEmpty() ) {
			deleteRepairPointersAndRepairFlag( uniqueItemID );
			return;
		}
    	
    	//create automatic flag for repair
		createRepairUniqueItemFlag(uniqueItemID, freeText);
    	
    	// Without a product image only the flag is written, and existing pointers are left
    	// untouched.
    	if (productImageAvailable) {
        	//repair pointers
    		pdUniqueItem.updateRepairPointers(uniqueItemID, getAutomaticFlagRepairID(), new ArrayList<>(repairPointerList));
    	}
    }
    
    public void deleteRepairPointersAndRepairFlag(long uniqueItemID) throws ServerArchipelException {
		
    	long automaticFlagID = getAutomaticFlagRepairID();
    	if (automaticFlagID < 0) {
    		return;
    	}
    	pdUniqueItem.clearAllRepairPointers(uniqueItemID, automaticFlagID);
    	pdUniqueItemFlag.removeUniqueItemFlagForFlag(uniqueItemID, automaticFlagID);
    }
    
    /**
     * True when at least one repair type is found for the item.
     */
    public boolean existsRepairTypes(long uniqueItemID) throws ServerArchipelException {
    	List<RepairType> repairTypes = pdRepairType.getRepairTypes(uniqueItemID);
    	return !repairTypes.isEmpty();
    }
}
