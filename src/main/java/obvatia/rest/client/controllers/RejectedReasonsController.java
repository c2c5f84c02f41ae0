/*
 * Exposes one GET that lists the reject reasons used for service exceptions, read through
 * pdRejectReason and mapped to RejectReasonResource objects by rejectReasonMapper.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDRejectReason;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.RejectReasonResource;
import obvatia.rest.client.mappers.RejectReasonMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/rejectedReasons")
@AbsTransactional
public class RejectedReasonsController implements GenericController {

	private RejectReasonMapper rejectReasonMapper;
	private PDRejectReason pdRejectReason;

	@GetMapping
	public List<RejectReasonResource> getRejectReasonsForServiceExceptions() throws ServerArchipelException {
		// No parameters are taken; the storage call alone decides which reasons count as
		// service-exception reasons.
		return rejectReasonMapper.getResourcesFromPersistentObjects(pdRejectReason.getRejectReasonsForServiceExceptions());
	}

}
