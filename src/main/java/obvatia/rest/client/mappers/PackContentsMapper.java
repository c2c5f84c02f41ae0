/*
 * Converts a pack-contents entry (product, size definition, finishing method, amount, uniqueness
 * flag, sequence and alternatives) between PackContents and PackContentsResource. Nested objects
 * go through their own mappers, so each conversion also calls ProductMapper, SizeDefinitionMapper,
 * FinishingMethodMapper and PackContentsAlternativeMapper.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.PackContents;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PackContentsResource;
import obvatia.rest.client.mappers.ors.PackContentsAlternativeMapper;

import org.springframework.stereotype.Service;

@Service
public class PackContentsMapper implements GenericMapper<PackContentsResource, PackContents>
{
	private ProductMapper productMapper;

	private SizeDefinitionMapper sizeDefinitionMapper;

	private FinishingMethodMapper finishingMethodMapper;

	private PackContentsAlternativeMapper packContentsAlternativeMapper;

	public PackContentsMapper()
	{
		super();
	}

	@Override
	public void updateResourceFromPO(PackContentsResource packContentsResource, PackContents packContents) throws ServerArchipelException
	{
		// The single-argument mapper calls use NO_ACTION and return null for null input, so a
		// missing product, size or finishing method becomes null on the resource.
		packContentsResource.setProduct(productMapper.getResourceFromPO(packContents.getProduct()));
		packContentsResource.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(packContents.getSizeDefinition()));
		packContentsResource.setFinishingMethod(finishingMethodMapper.getResourceFromPO(packContents.getFinishingMethod()));
		packContentsResource.setAmount(packContents.getAmount());
		packContentsResource.setUniquelyCoded(packContents.isUniquelyCoded());
		packContentsResource.setPackSequence(packContents.getPackSequence());
		// A null or empty alternatives collection becomes an empty list, never null, and any
		// alternative that fails to convert appears as a null element.
		packContentsResource.setPackContentsAlternatives(packContentsAlternativeMapper.getResourcesFromPersistentObjects(packContents.getAllPackContentsAlternative()));

		packContentsResource.setSystemUserID(packContents.getSystemUserID());
		packContentsResource.setTimestamp(packContents.getTimestamp());
	}

	@Override
	public void updatePOFromResource(PackContents packContents, PackContentsResource packContentsResource) throws ServerArchipelException
	{
		// Nested persistent objects are built fresh from the resource, with only the ID and copied
		// fields and no load from persistence. A null nested resource clears the field.
		packContents.setProduct(productMapper.getPOFromResource(packContentsResource.getProduct()));
		packContents.setSizeDefinition(sizeDefinitionMapper.getPOFromResource(packContentsResource.getSizeDefinition()));
		packContents.setFinishingMethod(finishingMethodMapper.getPOFromResource(packContentsResource.getFinishingMethod()));
		packContents.setAmount(packContentsResource.getAmount());
		packContents.setUniquelyCoded(packContentsResource.isUniquelyCoded());
		packContents.setPackSequence(packContentsResource.getPackSequence());
		// Here too a null alternatives list from the client becomes an empty list, which replaces
		// the pack's existing alternatives.
		packContents.setAllPackContentsAlternative(packContentsAlternativeMapper.getPersistentObjectsFromResources(packContentsResource.getPackContentsAlternatives(), LoadActions.NO_ACTION));

		packContents.setSystemUserID(packContentsResource.getSystemUserID());
		packContents.setTimestamp(packContentsResource.getTimestamp());
	}
}
