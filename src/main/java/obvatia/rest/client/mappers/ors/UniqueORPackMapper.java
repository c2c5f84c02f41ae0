/*
 * Maps a UniqueORPack to and from its REST resource. Treatment type, business unit, status and
 * product go through nested mappers. The expiration date is turned into a long for the client and
 * back into a date on the way in. The product is only sent out when it really is a ProductORPack,
 * but on the way in it is always set from the resource's productORPack field.
 */
package obvatia.rest.client.mappers.ors;

import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.UniqueORPack;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ors.UniqueORPackResource;
import obvatia.rest.client.mappers.BusinessUnitMapper;
import obvatia.rest.client.mappers.GenericMapper;
import obvatia.rest.client.mappers.StatusMapper;
import obvatia.util.ABSDateUtilsJavaScript;

import org.springframework.stereotype.Service;

@Service
public class UniqueORPackMapper implements GenericMapper<UniqueORPackResource, UniqueORPack> {

	/**
	 * Nested mappers for the product, business unit, status and treatment type references.
	 */
	private ProductORPackMapper productORPackMapper;
	private BusinessUnitMapper businessUnitMapper;
	private StatusMapper statusMapper;
	private TreatmentTypeMapper treatmentTypeMapper;
	
	public UniqueORPackMapper() {
		super();
	}
	
	@Override
	public void updateResourceFromPO(UniqueORPackResource resource, UniqueORPack po) throws ServerArchipelException {
		resource.setPrimaryID(po.getPrimaryID());
		resource.setTreatmentType(treatmentTypeMapper.getResourceFromPO(po.getTreatmentType()));
		resource.setBusinessUnit(businessUnitMapper.getResourceFromPO(po.getBusinessUnit()));
		resource.setPoolItem(po.getPoolItem());
		resource.setStatus(statusMapper.getResourceFromPO(po.getStatus()));
		// The expiration date travels to the client as a long; the inbound method reverses this
		// with fromLongToDate.
		resource.setExpirationDate(ABSDateUtilsJavaScript.fromDateToLong(po.getExpirationDate()));
		// Pattern matching narrows the product to ProductORPack. If the product is some other type
		// or null, the productORPack field of the resource is simply not set.
		if (po.getProduct() instanceof ProductORPack productORPack) {
			resource.setProductORPack(this.productORPackMapper.getResourceFromPO(productORPack));
		}
		resource.setSystemUserID(po.getSystemUserID());
		resource.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(UniqueORPack po, UniqueORPackResource resource) throws ServerArchipelException {
		po.setPrimaryID(resource.getPrimaryID());
		po.setTreatmentType(treatmentTypeMapper.getPOFromResource(resource.getTreatmentType()));
		po.setBusinessUnit(businessUnitMapper.getPOFromResource(resource.getBusinessUnit()));
		po.setPoolItem(resource.getPoolItem());
		po.setStatus(statusMapper.getPOFromResource(resource.getStatus()));
		po.setExpirationDate(ABSDateUtilsJavaScript.fromLongToDate(resource.getExpirationDate()));
		// Unlike the outbound method, there is no type check here, so the product is always
		// replaced by whatever ProductORPackMapper returns for the resource's productORPack.
		po.setProduct(productORPackMapper.getPOFromResource(resource.getProductORPack()));
		po.setSystemUserID(resource.getSystemUserID());
		po.setTimestamp(resource.getTimestamp());
	}

}
