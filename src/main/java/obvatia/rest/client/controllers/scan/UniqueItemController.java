/*
 * Serves client operations on unique items: lookup by ID code, creating customer-owned items with
 * optional in-scan processing, attaching automatic flags, and sending an item to the stockroom.
 * Creation builds the items through the customer-owned item service and in-scans them. Each item
 * is then mapped to a DTO carrying a shared label layout ID. The stockroom action first resolves
 * its stay and status IDs through the app server cache.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.scan.CustomerOwnedUniqueItemService;
import obvatia.bl.scan.ScanProcessService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.ScannedItemDTO;
import obvatia.rest.client.dtos.scan.UniqueItemAutoFlagResponseDTO;
import obvatia.rest.client.mappers.dtos.scan.UniqueCustomerOwnedItemDTOMapper;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSCollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value="/client/uniqueItems")
@AbsTransactional
public class UniqueItemController implements GenericController {

	private PDUniqueItem pdUniqueItem;
	
	private ScanProcessService scanProcessService;
	
	private ScanService scanService;
	
	private AppServerCache appServerCache;
	
	private UniqueCustomerOwnedItemDTOMapper uniqueCustomerOwnedItemDTOMapper;
	
	private PDLabelLayout pdLabelLayout;
	
	private CustomerOwnedUniqueItemService customerOwnedUniqueItemService;
	
	
	@GetMapping(value="/idCode:{idCode}")
	public ScannedItemDTO getUniqueItemByIdCode(@PathVariable("idCode") String idCode) throws ServerArchipelException {
		return pdUniqueItem.getUniqueItemByIDCode(idCode);
	}
	
	@PostMapping
	@AbsTransactional(doCommit = true)
	public List<ScannedItemDTO> createUniqueItems(@RequestBody List<ScannedItemDTO> scannedItems, @RequestParam boolean processScan) throws ServerArchipelException {
		List<UniqueItemNonPool> uniqueItemNonPoolList = customerOwnedUniqueItemService.makeUniqueCustomerOwnedItems(scannedItems);
		// The last created item is remembered so the loop can treat it differently. It is null
		// when nothing was created, and in that case the loop returns an empty list.
		UniqueItemNonPool lastUniqueItemNonPool = ABSCollectionsUtils.isEmpty(uniqueItemNonPoolList) ? null : uniqueItemNonPoolList.get(uniqueItemNonPoolList.size() - 1);
		ArrayList<ScannedItemDTO> scannedItemList = new ArrayList<>();
		ScannedItemDTO scannedItem;
		long labelLayoutID = -1;
		for(UniqueItemNonPool uniqueItemNonPool : uniqueItemNonPoolList) {
			// Every item but the last is always in-scanned, and the last one only when processScan
			// is true. For example, three items with processScan false process the first two only.
			// The check compares references, so it singles out the final list element.
			if(processScan || uniqueItemNonPool != lastUniqueItemNonPool)
				scanProcessService.processInscan(uniqueItemNonPool, true, new ArrayList<>());
			scannedItem = uniqueCustomerOwnedItemDTOMapper.getScannedItemDTO(uniqueItemNonPool);
			// The label layout is looked up once, for the first item, and that ID is reused for
			// every item in the list.
			if(ABSCollectionsUtils.isEmpty(scannedItemList))
				labelLayoutID = pdLabelLayout.getLabelLayoutForUniqueItem(scannedItem);
			scannedItem.setLabelLayoutID(labelLayoutID);
			scannedItemList.add(scannedItem);
		}
		return scannedItemList;
	}
	
	@PostMapping(value="/repair")
	@AbsTransactional(doCommit = true)
	public UniqueItemAutoFlagResponseDTO repair(@RequestBody long uniqueItemID) throws ServerArchipelException {
		// Repair and rewash differ only in the flag constant they pass to attachAutomaticFlag, and
		// both return its response unchanged.
		return scanProcessService.attachAutomaticFlag(uniqueItemID, 30);
	}
	
	@PostMapping(value="/rewash")
	@AbsTransactional(doCommit = true)
	public UniqueItemAutoFlagResponseDTO rewash(@RequestBody long uniqueItemID) throws ServerArchipelException {
		return scanProcessService.attachAutomaticFlag(uniqueItemID, 19);
	}

	@PostMapping(value="/sendToStock")
	@AbsTransactional(doCommit = true)
	public void sendToStock(@RequestBody long uniqueItemID) throws ServerArchipelException {
		// Stay and status IDs are resolved from the cache using the default locale before the
		// stockroom action runs with them.
		long stayStockroomID = appServerCache.getStayID(1, 10, Locale.getDefault());
		long statusStockroomID = appServerCache.getStatusID("UI", "10", Locale.getDefault());
		scanService.processStockroomActionForUniqueItem(uniqueItemID, stayStockroomID, statusStockroomID);
	}
}
