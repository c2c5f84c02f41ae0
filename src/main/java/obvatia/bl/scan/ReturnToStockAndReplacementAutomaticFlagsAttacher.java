/*
 * Attaches automatic flags to a non-pool unique item when its wearer inventory still has
 * quantities to be returned because of a decreased maximum. Each public entry point runs in its
 * own new, committed transaction. It first loads and locks the wearer inventory for the item's
 * wearer employment, product, size and finishing method. It then checks its conditions, stores the
 * flags and updates that wearer inventory for outscan. The replacement path also links the item to
 * the work order line found from that wearer inventory. Both checks skip items that already carry
 * automatic flag type 4.
 */
package obvatia.bl.scan;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Attaches automatic flags to unique items during return to stock and replacement.
 */

@Service
public class ReturnToStockAndReplacementAutomaticFlagsAttacher implements MethodObject {
	
	/**
	 * Data-access helpers through which every read and write below runs, inside the new
	 * transaction each public method opens.
	 */
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDWearerInventory pdWearerInventory;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDUniqueItem pdUniqueItem;
	private PDWorkOrder pdWorkOrder;
	
	
	/**
	 * @param uniqueItemNonPool the unique item to use for creating the flag
	 * @param checkSubstitute whether the substitute product and size are used to find the wearer inventory
	 */
	@AbsTransactional(propagation=AbsPropagation.REQUIRES_NEW, doCommit=true)
	public void attachAutomaticReplacementFlag(UniqueItemNonPool uniqueItemNonPool, boolean checkSubstitute) 
			throws ServerArchipelException {
		
		// The lock is taken before the checks, so the quantities read here and the outscan update
		// below act on the same locked row in this transaction; a null result means no wearer
		// employment and leads to no writes.
		WearerInventory uiWearerInventory = getAndLockWearerInventory(uniqueItemNonPool,
				checkSubstitute);
		
		if (shouldAttachReplacementFlag(uniqueItemNonPool, uiWearerInventory)) {			

			// Holds the optional show-on-replacement flag (type 20) first and the replacement flag
			// (type 4) last, each marked for insert or update.
			List<UniqueItemFlag> flags = getReplacementUniqueItemFlagListForUI(uniqueItemNonPool);
			pdUniqueItemFlag.storeAll(uniqueItemNonPool.getID(), flags);
			
			WorkOrderLine replacementWorkOrderLine = 
					pdWorkOrderLine.getWorkOrderLineBasedOnOldWearerInventory(
					uiWearerInventory.getID());
			
			//link it
			linkUniqueItemToReplacementWO(uniqueItemNonPool, replacementWorkOrderLine);
			
			// Runs after the flags and the link are stored, so all of these writes commit together
			// or not at all.
			pdWearerInventory.updateWearerInventoryForOutscan(uiWearerInventory.getID(), false, 
					uniqueItemNonPool.isFreeExtraGarment());
		}
	}
	
	/**
	 * Attaches automatic flag type 7 (decrease max inventory) when the wearer inventory still owes
	 * returns; throws ScanException before storing anything if flag type 7 is not defined.
	 */
	@AbsTransactional(propagation=AbsPropagation.REQUIRES_NEW, doCommit=true)
	public void attachAutomaticFlagReturnToStockDecreaseMaxInv(UniqueItemNonPool uniqueItemNonPool, boolean checkSubstitute) 
			throws ServerArchipelException, ScanException {
		
		WearerInventory uiWearerInventory = getAndLockWearerInventory(uniqueItemNonPool,
				checkSubstitute);
		
		if (shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItemNonPool, uiWearerInventory)) {			
			
			// automatic flag type 7: decrease max inventory
			Flag flagDecreaseMax = Main.getBean(ScanProceduresHelper.class)
					.getAutomaticFlag(7);
			// A missing type 7 definition aborts with a message read from the ServerMessages_Res
			// bundle.
			if (flagDecreaseMax == null) {
				throw new ScanException(ABSResourceBundle.getBundle(
						"ServerMessages_Res")
						.getString("msgAutomaticFlagDecreaseMaxInv"));
			}
			
			UniqueItemFlag uiFlag = buildUniqueItemFlagForDecreaseMaxInv(flagDecreaseMax);
			
			List<UniqueItemFlag> flags = new ArrayList<UniqueItemFlag>();
			flags.add(uiFlag);
			
			pdUniqueItemFlag.storeAll(uniqueItemNonPool.getID(), flags);
			
			// The free-extra status chosen in the check is passed on so the outscan update matches
			// it.
			boolean uinpFreeExtraItem = uniqueItemNonPool.isFreeExtraGarment();
			pdWearerInventory.updateWearerInventoryForOutscan(uiWearerInventory.getID(), false, 
					uinpFreeExtraItem);
			
		}
	}
	
	/*
	 * Finds and locks the Wearer Inventory of the unique item's wearer employment,
	 * using the substitute product and size when requested and available.
	 */
	private WearerInventory getAndLockWearerInventory(UniqueItemNonPool uniqueItemNonPool, boolean checkSubstitute) 
			throws ServerArchipelException {
 		// Without a wearer employment there is no inventory to lock, and both checks treat the
 		// null as "do not attach".
 		if (uniqueItemNonPool.getWearerEmployment() == null) {
 			return null;
 		}
 			
 		// The substitute is used only when checkSubstitute is true and a substitute product
 		// exists; the size below tests the same condition, so product and size always come from
 		// the same source. Example: checkSubstitute true with no substitute product uses the
 		// original product and size.
 		long productID = checkSubstitute && uniqueItemNonPool.getSubstituteProduct() != null 
 				? uniqueItemNonPool.getSubstituteProduct().getID() : uniqueItemNonPool.getProduct().getID();
 			
 		long sizeID = checkSubstitute && uniqueItemNonPool.getSubstituteProduct() != null 
 				? uniqueItemNonPool.getSubstituteSizeDefinition().getID() : uniqueItemNonPool.getSizeDefinition().getID();
 		// A missing finishing method is passed as -1.
 		return pdWearerInventory.loadInfoAndLockWearerInventory(
 			uniqueItemNonPool.getWearerEmployment().getID(),
 			productID, 
 			sizeID, 
 			uniqueItemNonPool.getFinishingMethod() != null ? uniqueItemNonPool.getFinishingMethod().getID() : -1,
 					true);
	}
	
	private boolean shouldAttachReplacementFlag(UniqueItem uniqueItem, 
			WearerInventory uiWearerInventory) throws ServerArchipelException {
		if (uiWearerInventory == null) {
			return false;
		}
		UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
		// The activation value is read per wearer inventory; only the value 3 enables the
		// replacement flag.
		int activateReplacementFlagValue = pdWorkOrder.getWorkOrderActivateReplacementFlagValue(uiWearerInventory.getID());
		// activate replacement flag value 3, automatic flag type 4: replacement
		return uiWearerInventory.getQtyToBeReturnedDecreaseMax() > 0 
				&& activateReplacementFlagValue == 3
				&& uniqueItemNonPool.getReplacementWorkOrder() == null 
				&& !existsAutomaticFlagForUniqueItem(4, 
				uniqueItemNonPool.getID());
	}
	
	private boolean shouldAttachFlagReturnToStockDecreaseMaxInv(UniqueItem uniqueItem, WearerInventory uiWearerInventory) 
			throws ServerArchipelException {
		
		if (uiWearerInventory == null) {
			return false;
		}
		// Free extra garments are measured against the free quantity, all others against the max
		// quantity. Example: max 2, free 0 and a free extra item gives false.
		boolean uinpFreeExtraItem = uniqueItem instanceof UniqueItemNonPool 
				&& ((UniqueItemNonPool) uniqueItem).isFreeExtraGarment();
		// The parentheses group the two quantity cases before the existing-flag test; that test
		// looks for automatic flag type 4, as in the replacement check.
		return (uiWearerInventory.getQtyToBeReturnedDecreaseMax() > 0 
				&& !uinpFreeExtraItem 
				|| uiWearerInventory.getQtyToBeReturnedDecreaseFree() > 0 
				&& uinpFreeExtraItem)
				&& !existsAutomaticFlagForUniqueItem(4, 
				uniqueItem.getID()); 
	}
	
	private boolean existsAutomaticFlagForUniqueItem(int automaticFlagType, long uniqueItemId) 
				throws ServerArchipelException {
		return pdUniqueItemFlag.existsAutomaticFlagForUnique(automaticFlagType, uniqueItemId);
	}
	
	/**
	 * Always marked 'I' for insert, with flag type 1 and today as start date, without looking for
	 * an existing row of this flag.
	 */
	private static UniqueItemFlag buildUniqueItemFlagForDecreaseMaxInv(Flag flagDecreaseMax) {
		UniqueItemFlag uiflag = new UniqueItemFlag(flagDecreaseMax.getID());
		uiflag.setFlagType((short) 1);
		uiflag.setStartDate(Date.valueOf(LocalDate.now()));
		uiflag.setDbFlag('I');
		return uiflag;
	}
	
	private void linkUniqueItemToReplacementWO(UniqueItemNonPool uniqueItemNonPool, 
			WorkOrderLine replacementWorkOrderLine) throws ServerArchipelException {
		// Writes the work order to the stored item, then sets REPLACEMENTWORKORDERLINE_ID on the
		// UNIQUEITEMNONPOOL row keyed by UNIQUEITEM_ID; the last argument 2 is passed as it
		// stands.
		pdUniqueItem.updateReplacementWoForUI(replacementWorkOrderLine.getWorkOrder().getID(), uniqueItemNonPool.getID());
		
		pdUniqueItemFlag.updateColumn("UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", uniqueItemNonPool.getID(), 
					"REPLACEMENTWORKORDERLINE_ID", replacementWorkOrderLine.getID(), 
					2);
		// The in-memory item is updated too, so callers see the link without reloading it.
		uniqueItemNonPool.setReplacementWorkOrderLine(replacementWorkOrderLine);
		uniqueItemNonPool.setReplacementWorkOrder(replacementWorkOrderLine.getWorkOrder());
	}
	
	
	
	private List<UniqueItemFlag> getReplacementUniqueItemFlagListForUI(UniqueItemNonPool uniqueItemNonPool)
		throws ServerArchipelException {
		
		// automatic flag type 20: show on replacement
		Flag flagShowOnReplacement = Main.getBean(ScanProceduresHelper.class).getAutomaticFlag(20);
		
		// automatic flag type 4: replacement
		Flag flagForReplacement = Main.getBean(ScanProceduresHelper.class).getAutomaticFlag(4);
		// The type 20 flag is added only when it is defined; the type 4 flag is always added.
		UniqueItemFlag uniqueItemFlagBeforeReplacement = flagShowOnReplacement != null
				? getUniqueItemFlagBeforeReplacement(uniqueItemNonPool.getID(), flagShowOnReplacement) : null;
		UniqueItemFlag uniqueItemFlagForReplacement = getUniqueItemFlagForReplacement(uniqueItemNonPool.getID(), flagForReplacement);
		
		List<UniqueItemFlag> flags = new ArrayList<UniqueItemFlag>();
		if (uniqueItemFlagBeforeReplacement != null) {
			flags.add(uniqueItemFlagBeforeReplacement);
		}
		flags.add(uniqueItemFlagForReplacement);
		return flags;
	}
	
	private UniqueItemFlag getUniqueItemFlagForReplacement(long uniqueItemId, Flag flagForReplacement) 
			throws ServerArchipelException {
		UniqueItemFlag uniqueItemFlagForReplacement = new UniqueItemFlag(flagForReplacement.getID());		
		uniqueItemFlagForReplacement.setFlagType(flagForReplacement.getFlagType());
		// Starts at the maximum date from ABSDateUtils, unlike the other flags, which start today.
		uniqueItemFlagForReplacement.setStartDate(ABSDateUtils.getABSMaxDate());		
		// 'U' when the item already has this flag, otherwise 'I'; the same choice is made for the
		// type 20 flag.
		if (pdUniqueItemFlag.existsFlagForUniqueItem(flagForReplacement.getID(), uniqueItemId)) {
			uniqueItemFlagForReplacement.setDbFlag('U');
		} else {
			uniqueItemFlagForReplacement.setDbFlag('I');
		}
		return uniqueItemFlagForReplacement;
	}
	
	private UniqueItemFlag getUniqueItemFlagBeforeReplacement(long uniqueItemId, Flag flagShowOnReplacement) 
			throws ServerArchipelException {
		// Carries more than the replacement flag: code, descriptions, user, timestamp and item ID.
		UniqueItemFlag uniqueItemFlagBeforeReplacement = new UniqueItemFlag(flagShowOnReplacement.getID());
		uniqueItemFlagBeforeReplacement.setCode(flagShowOnReplacement.getCode());
		uniqueItemFlagBeforeReplacement.setAllDescriptions(flagShowOnReplacement.getAllDescriptions());
		uniqueItemFlagBeforeReplacement.setStartDate(Date.valueOf(LocalDate.now()));
		// Needs a current server session to get the user profile ID.
		uniqueItemFlagBeforeReplacement.setSystemUserID(ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
		uniqueItemFlagBeforeReplacement.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		uniqueItemFlagBeforeReplacement.setUniqueItemID(uniqueItemId);
		uniqueItemFlagBeforeReplacement.setFlagType(flagShowOnReplacement.getFlagType());
		
		if (pdUniqueItemFlag.existsFlagForUniqueItem(flagShowOnReplacement.getID(), uniqueItemId)) {
			uniqueItemFlagBeforeReplacement.setDbFlag('U');
		} else {
			uniqueItemFlagBeforeReplacement.setDbFlag('I');
		}
		return uniqueItemFlagBeforeReplacement;
	}

}
