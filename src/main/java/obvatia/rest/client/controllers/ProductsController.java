/*
 * Serves product lists for the client. One list holds the products that can be added to a packing
 * note for a distribution point, delivery date and customer. The other is the smart search
 * declared by SmartSearchController. Packing-note products are read through pdPackingNoteLine and
 * wrapped one by one in PackingNoteProductResponse. Search results come from pdProductRest and are
 * mapped by productMapper.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.PackingNoteProductDTO;
import obvatia.bl.product.Product;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.rest.PDProductRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PackingNoteProductResponse;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.mappers.FinishingMethodMapper;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.ProductMapper;
import obvatia.rest.client.mappers.SizeDefinitionMapper;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/products")
@AbsTransactional
public class ProductsController implements SmartSearchController<ProductResource, Product>, GenericController {

	private PDPackingNoteLine pdPackingNoteLine;
	private PDProductRest pdProductRest;
	private ProductMapper productMapper;
	private SizeDefinitionMapper sizeDefinitionMapper;
	private FinishingMethodMapper finishingMethodMapper;

	@GetMapping("/productsForPackingNote")
	public List<PackingNoteProductResponse> getProductsForAddToPackingNote(@RequestParam long packingNoteID,
			@RequestParam long distributionPointID, @RequestParam long deliveryDate,
			@RequestParam long customerID) throws ServerArchipelException {
		// The list is created before the loop, so no matching products gives an empty list, never
		// null.
		List<PackingNoteProductResponse> response = new ArrayList<>();
		for (PackingNoteProductDTO packingNoteProduct : pdPackingNoteLine.getProductsForAddToPackingNote(packingNoteID,
				distributionPointID, ABSDateUtilsJavaScript.fromLongToDate(deliveryDate), customerID)) {
			PackingNoteProductResponse packingNoteProductResponse = new PackingNoteProductResponse();
			packingNoteProductResponse.setProduct(productMapper.getResourceFromPO(packingNoteProduct.getProduct()));
			packingNoteProductResponse.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(packingNoteProduct.getSizeDefinition()));
			packingNoteProductResponse.setFinishingMethod(finishingMethodMapper.getResourceFromPO(packingNoteProduct.getFinishingMethod()));
			packingNoteProductResponse.setBundleQty(packingNoteProduct.getBundleQty());
			// Unlike the single-product lookup in PackingNoteLineController, each entry here also
			// carries the DTO's type.
			packingNoteProductResponse.setType(packingNoteProduct.getType());
			response.add(packingNoteProductResponse);
		}
		return response;
	}

	@GetMapping("/smartSearch")
	@Override
	public List<ProductResource> getCollectionForSmartSearch(@RequestParam List<String> attributes,
			@RequestParam String searchValue, @RequestParam int fetchSize, @RequestParam int pageNumber,
			@RequestParam Map<String,String> filters) throws ServerArchipelException {
		// Because filters is an unnamed @RequestParam Map, Spring fills it with every query
		// parameter. It therefore also holds the attributes, searchValue, fetchSize and pageNumber
		// entries next to any real filters.
		return productMapper.getResourcesFromPersistentObjects(pdProductRest.getCollectionForSmartSearch(attributes,
				searchValue, fetchSize, pageNumber, filters), LoadActions.NO_ACTION);
	}

}
