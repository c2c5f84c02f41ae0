/*
 * Supports receiving or rejecting laundry bags. Clients find a bag by its ID code or take the last
 * confirmed bag, and list the bag's products. They then record rejected counts per delivery
 * content, or clear them, and confirm a delivery by status alone or by status together with its
 * received weight. Reads use the class-level @AbsTransactional, while every write carries doCommit
 * = true.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.bag.PDLaundryBag;
import obvatia.dal.bag.PDLaundryBagDelContConfirmCount;
import obvatia.dal.bag.PDLaundryBagDelivery;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.receiverejectbags.LaundryBagDeliveryContentDTO;
import obvatia.rest.client.dtos.receiverejectbags.LaundryBagInfoDTO;
import obvatia.rest.client.dtos.receiverejectbags.ReceiveRejectBagProductDTO;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AbsTransactional
@RequestMapping("/client/receiveRejectBags")
public class ReceiveRejectBagsController implements GenericController {
	
	private PDLaundryBag pdLaundryBag;
	private PDLaundryBagDelivery pdLaundryBagDelivery;
	private PDLaundryBagDelContConfirmCount pdLaundryBagDelContConfirmCount;
	
	@GetMapping("/products")
	public List<ReceiveRejectBagProductDTO> getReceiveRejectBagsProducts(@RequestParam long bagID) throws ServerArchipelException {
		return pdLaundryBag.getReceiveRejectBagProducts(bagID);
	}
	
	@GetMapping("/idCode:{idCode}")
	public LaundryBagInfoDTO getLaundryBagInfoByCode(@PathVariable String idCode) throws ServerArchipelException {
		return pdLaundryBag.getLaundryBagInfoByCode(idCode);
	}
	
	@PatchMapping("/updateLaundryBagDeliveryStatus")
	@AbsTransactional(doCommit = true)
	public void updateLaundryBagDeliveryStatus(@RequestParam long laundryBagDeliveryID) throws ServerArchipelException {
		pdLaundryBagDelivery.updateLaundryBagDeliveryStatus(laundryBagDeliveryID);
	}
	
	@GetMapping("/lastBag")
	public LaundryBagInfoDTO getLastLaundryBag() throws ServerArchipelException {	
		// When no bag has been confirmed yet, the endpoint returns null instead of attempting a
		// lookup by code.
		String lastConfirmedBagIDCode = pdLaundryBag.getIDCodeForTheLastConfirmedBag();
		if (lastConfirmedBagIDCode != null) {
			return pdLaundryBag.getLaundryBagInfoByCode(lastConfirmedBagIDCode);
		}
		else {
			return null;
		}
	}
	
	@PostMapping("/saveRejectedCounts")
	@AbsTransactional(doCommit = true)
	public void saveRejectedCounts(@RequestBody List<LaundryBagDeliveryContentDTO> laundryBagDeliveryContentList) throws ServerArchipelException {
		// Each entry is created or updated in list order, so sending the same content twice
		// updates rather than duplicates, as far as the storage call decides. An empty list writes
		// nothing.
		for(LaundryBagDeliveryContentDTO laundryBagDeliveryContent : laundryBagDeliveryContentList) {	
			pdLaundryBagDelContConfirmCount.createOrUpdateLaundryBagDelContConfirmCount(laundryBagDeliveryContent);
		}
	}
	
	@PatchMapping("/confirmReceivedWeight")
	@AbsTransactional(doCommit = true)
	public void confirmReceivedWeight(@RequestParam long laundryBagDeliveryID, @RequestParam double receivedWeight) throws ServerArchipelException {
		// Status and received weight are written in one call, unlike
		// updateLaundryBagDeliveryStatus, which changes the status only.
		pdLaundryBagDelivery.updateLaundryBagDeliveryStatusAndReceivedWeight(laundryBagDeliveryID, receivedWeight);
	}
	
	@PostMapping("/clearCounts")
	@AbsTransactional(doCommit = true)
	public void clearRejectedCounts(@RequestParam long laundryBagDeliveryID) throws ServerArchipelException {
		// This removes the rejected counts of one delivery, undoing what saveRejectedCounts stored
		// for it.
		pdLaundryBagDelContConfirmCount.deleteRejectedCountsForLaundryBagDeliveryID(laundryBagDeliveryID);
	}
	
	
}
