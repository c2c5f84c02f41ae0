/*
 * Maps one entry of a multi-read scan batch between its business object and its REST resource.
 * Product and size definition are converted through their own mappers. The unique item, the owning
 * batch and the pack contents travel only as numeric IDs. Toward the resource, each ID is written
 * only when the related object is present. Coming back, a reference object is built from the ID
 * only when that ID is positive, so the resource stays flat in both directions.
 */
package obvatia.rest.client.mappers.scan;

import obvatia.bl.product.PackContents;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.MultiReadScanBatchContentsResource;
import obvatia.rest.client.mappers.GenericMapper;
import obvatia.rest.client.mappers.ProductMapper;
import obvatia.rest.client.mappers.SizeDefinitionMapper;

import org.springframework.stereotype.Service;

@Service
public class MultiReadScanBatchContentsMapper implements GenericMapper<MultiReadScanBatchContentsResource, MultiReadScanBatchContents> {

    /**
     * Converts the entry's product in both directions.
     */
    private ProductMapper productMapper;
    /**
     * Converts the entry's size definition in both directions.
     */
    private SizeDefinitionMapper sizeDefinitionMapper;

    @Override
    public void updateResourceFromPO(
	    MultiReadScanBatchContentsResource multiReadScanBatchContentsResource,
	    MultiReadScanBatchContents multiReadScanBatchContents)
	    throws ServerArchipelException {

	multiReadScanBatchContentsResource.setProduct(productMapper.getResourceFromPO(multiReadScanBatchContents.getProduct()));
	multiReadScanBatchContentsResource.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(multiReadScanBatchContents.getSizeDefinition()));
	// A missing unique item leaves the resource's ID field untouched, so it keeps whatever value
	// it already held.
	if (multiReadScanBatchContents.getUniqueItem() != null) {
	    multiReadScanBatchContentsResource.setUniqueItemID(multiReadScanBatchContents.getUniqueItem().getID());
	}
	// Only the batch's ID is sent, not the batch object itself.
	if (multiReadScanBatchContents.getMultiReadScanBatch() != null) {
	    multiReadScanBatchContentsResource.setMultiReadScanBatchID(multiReadScanBatchContents.getMultiReadScanBatch().getID());
	}
	if (multiReadScanBatchContents.getPackContents() != null) {
	    multiReadScanBatchContentsResource.setPackContentsID(multiReadScanBatchContents.getPackContents().getID());
	}
	multiReadScanBatchContentsResource.setSystemUserID(multiReadScanBatchContents.getSystemUserID());
	multiReadScanBatchContentsResource.setTimestamp(multiReadScanBatchContents.getTimestamp());

    }

    /**
     * Each plain ID from the resource becomes a reference object, and this mapper sets nothing on
     * it beyond the ID passed to its constructor.
     */
    @Override
    public void updatePOFromResource(
	    MultiReadScanBatchContents multiReadScanBatchContents,
	    MultiReadScanBatchContentsResource multiReadScanBatchContentsResource)
	    throws ServerArchipelException {

	multiReadScanBatchContents.setProduct(productMapper.getPOFromResource(multiReadScanBatchContentsResource.getProduct()));
	multiReadScanBatchContents.setSizeDefinition(sizeDefinitionMapper.getPOFromResource(multiReadScanBatchContentsResource.getSizeDefinition()));
	// Zero or a negative ID counts as absent. An ID of 0 leaves the unique item as it was, while
	// an ID of 42 sets a new UniqueItemNonPool built from 42.
	if (multiReadScanBatchContentsResource.getUniqueItemID() > 0) {
	    multiReadScanBatchContents.setUniqueItem(new UniqueItemNonPool(multiReadScanBatchContentsResource.getUniqueItemID()));
	}
	// Same rule for the owning batch: only a positive ID replaces it with a MultiReadScanBatch
	// built from that ID.
	if (multiReadScanBatchContentsResource.getMultiReadScanBatchID() > 0) {
	    multiReadScanBatchContents.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchContentsResource.getMultiReadScanBatchID()));
	}
	// Same rule for pack contents: only a positive ID sets a PackContents reference.
	if (multiReadScanBatchContentsResource.getPackContentsID() > 0) {
	    multiReadScanBatchContents.setPackContents(new PackContents(multiReadScanBatchContentsResource.getPackContentsID()));
	}
	multiReadScanBatchContents.setSystemUserID(multiReadScanBatchContentsResource.getSystemUserID());
	multiReadScanBatchContents.setTimestamp(multiReadScanBatchContentsResource.getTimestamp());

    }

}
