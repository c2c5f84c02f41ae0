/*
 * Converts a packing note line between PackingNoteLine and its resource. The product, size
 * definition and finishing method go through their own mappers, and the delivery and scan
 * quantities, origin and packing sequence are copied as plain values. Unlike the container mapper,
 * every field is written without a condition in both directions, so a null in the source clears
 * the matching reference on the target.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PackingNoteLineResource;

import org.springframework.stereotype.Service;

@Service
public class PackingNoteLineMapper implements GenericMapper<PackingNoteLineResource, PackingNoteLine>
{
	private ProductMapper productMapper;

	private SizeDefinitionMapper sizeDefinitionMapper;

	private FinishingMethodMapper finishingMethodMapper;

	@Override
	public void updateResourceFromPO(PackingNoteLineResource packingNoteLineResource, PackingNoteLine packingNoteLine) throws ServerArchipelException
	{
		// Each nested mapper returns null for null input, so a line without a size definition or
		// finishing method gives a resource with those fields null.
		packingNoteLineResource.setProduct(productMapper.getResourceFromPO(packingNoteLine.getProduct()));
		packingNoteLineResource.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(packingNoteLine.getSizeDefinition()));
		packingNoteLineResource.setFinishingMethod(finishingMethodMapper.getResourceFromPO(packingNoteLine.getFinishingMethod()));
		packingNoteLineResource.setToBeDeliveredAmount(packingNoteLine.getToBeDeliveredAmount());
		packingNoteLineResource.setDeliveredAmount(packingNoteLine.getDeliveredAmount());
		packingNoteLineResource.setScannedBundles(packingNoteLine.getScannedBundles());
		packingNoteLineResource.setBundleQty(packingNoteLine.getBundleQty());
		packingNoteLineResource.setCorrectedDelivery(packingNoteLine.getCorrectedDelivery());
		packingNoteLineResource.setVariationAmount(packingNoteLine.getVariationAmount());
		packingNoteLineResource.setStandardAmount(packingNoteLine.getStandardAmount());
		packingNoteLineResource.setScannedQty(packingNoteLine.getScannedQty());
		// The persistent side reads linked scans through hasLinkedScans, and the way back uses the
		// resource's isLinkedScans; both carry the same flag.
		packingNoteLineResource.setLinkedScans(packingNoteLine.hasLinkedScans());
		packingNoteLineResource.setOrigin(packingNoteLine.getOrigin());
		packingNoteLineResource.setPackingSequence(packingNoteLine.getPackingSequence());

		// The system user and timestamp are copied in both directions, so the persistent line
		// takes whatever values the client sends back.
		packingNoteLineResource.setSystemUserID(packingNoteLine.getSystemUserID());
		packingNoteLineResource.setTimestamp(packingNoteLine.getTimestamp());
	}

	@Override
	public void updatePOFromResource(PackingNoteLine packingNoteLine, PackingNoteLineResource packingNoteLineResource) throws ServerArchipelException
	{
		// Nested persistent objects are created by getPOFromResource with NO_ACTION, so they carry
		// only the ID and the fields the client sent, not the rest of their stored state.
		packingNoteLine.setProduct(productMapper.getPOFromResource(packingNoteLineResource.getProduct()));
		packingNoteLine.setSizeDefinition(sizeDefinitionMapper.getPOFromResource(packingNoteLineResource.getSizeDefinition()));
		packingNoteLine.setFinishingMethod(finishingMethodMapper.getPOFromResource(packingNoteLineResource.getFinishingMethod()));
		// Quantities are copied exactly as received, and nothing here checks the delivered,
		// scanned or standard amounts against each other.
		packingNoteLine.setToBeDeliveredAmount(packingNoteLineResource.getToBeDeliveredAmount());
		packingNoteLine.setDeliveredAmount(packingNoteLineResource.getDeliveredAmount());
		packingNoteLine.setScannedBundles(packingNoteLineResource.getScannedBundles());
		packingNoteLine.setBundleQty(packingNoteLineResource.getBundleQty());
		packingNoteLine.setCorrectedDelivery(packingNoteLineResource.getCorrectedDelivery());
		packingNoteLine.setVariationAmount(packingNoteLineResource.getVariationAmount());
		packingNoteLine.setStandardAmount(packingNoteLineResource.getStandardAmount());
		packingNoteLine.setScannedQty(packingNoteLineResource.getScannedQty());
		packingNoteLine.setLinkedScans(packingNoteLineResource.isLinkedScans());
		packingNoteLine.setOrigin(packingNoteLineResource.getOrigin());
		packingNoteLine.setPackingSequence(packingNoteLineResource.getPackingSequence());

		packingNoteLine.setSystemUserID(packingNoteLineResource.getSystemUserID());
		packingNoteLine.setTimestamp(packingNoteLineResource.getTimestamp());
	}
}
