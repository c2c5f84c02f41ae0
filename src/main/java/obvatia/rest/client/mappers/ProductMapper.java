/*
 * Maps a product and its REST resource in both directions by copying plain fields. The product
 * group, the weighing category and the pack contents list are delegated to their own mappers. When
 * building the resource, a missing stored description is replaced by one in the current session's
 * language. The reverse direction copies the description exactly as sent.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ProductResource;

import org.springframework.stereotype.Service;

@Service
public class ProductMapper implements GenericMapper<ProductResource, Product> {
	/**
	 * These mappers convert the nested parts in both directions.
	 */
	private ProductGroupMapper productGroupMapper;
	private WeighingCategoryMapper weighingCategoryMapper;
	private PackContentsMapper packContentsMapper;
	
	@Override
	public void updateResourceFromPO(ProductResource productResource, Product product) throws ServerArchipelException {
		productResource.setCode(product.getCode());
		productResource.setDescription(getDescription(product));
		productResource.setPackType(product.getPackType());
		productResource.setUniquePoolItem(product.isUniquePoolItem());
		productResource.setProductGroup(productGroupMapper.getResourceFromPO(product.getProductGroup()));
		productResource.setTheoreticalWeight(product.getTheoreticalWeight());
		productResource.setWeighingCategory(weighingCategoryMapper.getResourceFromPO(product.getWeighingCategory()));
		// The whole pack contents list is handed to the pack contents mapper without a null check.
		productResource.setPackContentsList(packContentsMapper.getResourcesFromPersistentObjects(product.getAllPackContents()));
		productResource.setActive(product.isActive());
		productResource.setPack(product.isPack());
		productResource.setSystemUserID(product.getSystemUserID());
		productResource.setTimestamp(product.getTimestamp());
	}

	/**
	 * Returns the stored description when it is non-null. Otherwise it asks the product for its
	 * description in the current session's language, so that path needs an active server session.
	 */
	private static String getDescription(Product product) {
		return product.getDescription() != null ? product.getDescription()
				: product.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}

	@Override
	public void updatePOFromResource(Product product, ProductResource productResource) throws ServerArchipelException {
		product.setCode(productResource.getCode());
		// No fallback applies here, so a null description from the client becomes null on the
		// product.
		product.setDescription(productResource.getDescription());
		product.setPackType(productResource.getPackType());
		product.setUniquePoolItem(productResource.isUniquePoolItem());
		product.setProductGroup(productGroupMapper.getPOFromResource(productResource.getProductGroup()));
		product.setTheoreticalWeight(productResource.getTheoreticalWeight());
		product.setWeighingCategory(weighingCategoryMapper.getPOFromResource(productResource.getWeighingCategory()));
		// This replaces the product's pack contents with the list the client sent.
		product.setAllPackContents(packContentsMapper.getPersistentObjectsFromResources(productResource.getPackContentsList(), LoadActions.NO_ACTION));
		product.setActive(productResource.isActive());
		product.setPack(productResource.isPack());
		product.setSystemUserID(productResource.getSystemUserID());
		product.setTimestamp(productResource.getTimestamp());
	}
}
