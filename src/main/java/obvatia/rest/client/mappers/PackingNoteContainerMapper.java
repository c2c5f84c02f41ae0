/*
 * Converts one container of a packing note between PackingNoteContainer and its resource. The
 * container and container type go through their mappers, the weighing category travels as a bare
 * ID, and the weights and weighing data are plain values, with the weighing timestamp sent as a
 * numeric UTC value. Several fields are copied only when a value is present, so a missing value
 * leaves the target's current value in place instead of clearing it.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.product.WeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PackingNoteContainerResource;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.TimeZone;

import org.springframework.stereotype.Service;

@Service
public class PackingNoteContainerMapper implements GenericMapper<PackingNoteContainerResource, PackingNoteContainer>
{
	private ContainerMapper containerMapper;
	private ContainerTypeMapper containerTypeMapper;

	@Override
	public void updateResourceFromPO(PackingNoteContainerResource packingNoteContainerResource, PackingNoteContainer packingNoteContainer) throws ServerArchipelException
	{
		// Skipping null here keeps any container the resource already holds; the nested mapper
		// would otherwise return null and overwrite it.
		if (packingNoteContainer.getContainer() != null)
			packingNoteContainerResource.setContainer(containerMapper.getResourceFromPO(packingNoteContainer.getContainer()));

		packingNoteContainerResource.setSequenceNumber(packingNoteContainer.getSequenceNumber());
		if (packingNoteContainer.getContainerType() != null)
			packingNoteContainerResource.setContainerType(containerTypeMapper.getResourceFromPO(packingNoteContainer.getContainerType()));
		// Only the category's ID is sent to the client, and a null category leaves the resource's
		// ID at whatever it already holds.
		if (packingNoteContainer.getWeighingCategory() != null)
			packingNoteContainerResource.setWeighingCategoryID(packingNoteContainer.getWeighingCategory().getID());
		packingNoteContainerResource.setGrossWeight(packingNoteContainer.getGrossWeight());
		packingNoteContainerResource.setTareWeight(packingNoteContainer.getTareWeight());
		packingNoteContainerResource.setWeightDecimals(packingNoteContainer.getWeightDecimals());
		packingNoteContainerResource.setWeighingSequenceNr(packingNoteContainer.getWeighingSequencenr());
		packingNoteContainerResource.setWeighingTimestamp(ABSDateUtilsJavaScript.fromTimestampToLongUTC(packingNoteContainer.getWeighingTimestamp(), TimeZone.getDefault().getID()));
		packingNoteContainerResource.setPackingNoteID(packingNoteContainer.getPackingNoteID());

		packingNoteContainerResource.setSystemUserID(packingNoteContainer.getSystemUserID());
		packingNoteContainerResource.setTimestamp(packingNoteContainer.getTimestamp());
	}

	@Override
	public void updatePOFromResource(PackingNoteContainer packingNoteContainer, PackingNoteContainerResource packingNoteContainerResource) throws ServerArchipelException
	{
		// The container and container type are rebuilt through their mappers with NO_ACTION, so
		// they hold only the values sent in the resource.
		if (packingNoteContainerResource.getContainer() != null)
			packingNoteContainer.setContainer(containerMapper.getPOFromResource(packingNoteContainerResource.getContainer()));

		packingNoteContainer.setSequenceNumber(packingNoteContainerResource.getSequenceNumber());

		if (packingNoteContainerResource.getContainerType() != null)
			packingNoteContainer.setContainerType(containerTypeMapper.getPOFromResource(packingNoteContainerResource.getContainerType()));

		// An ID of zero or below counts as no category and keeps the current one. A positive ID,
		// for example 7, sets new WeighingCategory(7) directly, without going through a mapper.
		if (packingNoteContainerResource.getWeighingCategoryID() > 0)
			packingNoteContainer.setWeighingCategory(new WeighingCategory(packingNoteContainerResource.getWeighingCategoryID()));

		packingNoteContainer.setGrossWeight(packingNoteContainerResource.getGrossWeight());
		packingNoteContainer.setTareWeight(packingNoteContainerResource.getTareWeight());
		packingNoteContainer.setWeightDecimals(packingNoteContainerResource.getWeightDecimals());
		packingNoteContainer.setWeighingSequencenr(packingNoteContainerResource.getWeighingSequenceNr());
		// A weighing timestamp of zero or below counts as unset, so the persistent weighing
		// timestamp is kept rather than converted from that value.
		if (packingNoteContainerResource.getWeighingTimestamp() > 0)
			packingNoteContainer.setWeighingTimestamp(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(packingNoteContainerResource.getWeighingTimestamp()));
		packingNoteContainer.setPackingNoteID(packingNoteContainerResource.getPackingNoteID());

		packingNoteContainer.setSystemUserID(packingNoteContainerResource.getSystemUserID());
		packingNoteContainer.setTimestamp(packingNoteContainerResource.getTimestamp());
	}
}
