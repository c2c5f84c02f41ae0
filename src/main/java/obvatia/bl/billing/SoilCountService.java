package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.SoilCountLineWSDTO;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtilsJavaScript;
import org.springframework.stereotype.Service;

/**
 * The soil counts that the client enters per distribution point and date: their lines as the REST client
 * shows them, saving the counts and processing the completed count.
 */
@Service
public class SoilCountService implements MethodObject, IABSInjectable {

	private PDSoilCount pdSoilCount;
	private PDSoilCountLine pdSoilCountLine;

	public List<SoilCountLineWSDTO> loadAndMapSoilCountLinesToDTOs(List<Long> soilCountLineIDs) throws ServerArchipelException {
		List<SoilCountLineWSDTO> result = new ArrayList<>();
		for (Long id : soilCountLineIDs) {
			SoilCountLine line = new SoilCountLine(id);
			pdSoilCountLine.load(line);
			result.add(toDTO(line));
		}
		return result;
	}

	/**
	 * The lines of the count of the distribution point on the date (as the client sends dates); a new count gets a
	 * line per counted product of the customer, committed in a transaction of its own (the client's load does not commit).
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List<SoilCountLineWSDTO> getOrCreateSoilCount(long distributionPointID, long customerID, long countDate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtilsJavaScript.fromLongToDate(countDate);
		long soilCountID = DbUtils.queryLong(0, "select SOILCOUNT_ID from SOILCOUNT where DISTRIBUTIONPOINT_LINK_ID = ? and COUNTDATE = ?", distributionPointID, date);
		if (soilCountID == 0) {
			SoilCount soilCount = new SoilCount();
			soilCount.setCountDate(date);
			soilCount.setDistributionPoint(new DistributionPoint(distributionPointID));
			soilCountID = pdSoilCount.create(soilCount);
			for (Object[] row : DbUtils.queryRows("select PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER"
					+ " where CUSTOMER_ID = ? and SOILCOUNTMETHOD > 0 and (DATEINACTIVE is null or DATEINACTIVE > ?) order by PRODUCTLISTPERCUSTOMER_ID", customerID, date)) {
				SoilCountLine line = new SoilCountLine();
				line.setSoilCount(soilCount);
				line.setPlpc(new ProductListPerCustomer(DbUtils.asLong(row[0])));
				line.setProduct(new Product(DbUtils.asLong(row[1])));
				line.setSizeDefinition(row[2] == null ? null : new SizeDefinition(DbUtils.asLong(row[2])));
				line.setFinishingMethod(row[3] == null ? null : new FinishingMethod(DbUtils.asLong(row[3])));
				pdSoilCountLine.create(line);
			}
		}
		return loadAndMapSoilCountLinesToDTOs(DbUtils.queryLongs("select SOILCOUNTLINE_ID from SOILCOUNTLINE where SOILCOUNT_ID = ? order by SOILCOUNTLINE_ID", soilCountID));
	}

	public List<SoilCountLineWSDTO> saveCounts(List<SoilCountLineWSDTO> dtos) throws ServerArchipelException {
		List<SoilCountLineWSDTO> result = new ArrayList<>();
		for (SoilCountLineWSDTO dto : dtos) {
			SoilCountLine line = new SoilCountLine(dto.getSoilCountLineID());
			pdSoilCountLine.load(line);
			line.setCountKeyPad(dto.getCountKeyPad());
			line.setCountAbused(dto.getCountAbused());
			line.setCounted(dto.getCountKeyPad());
			pdSoilCountLine.store(line);
			result.add(toDTO(line));
		}
		return result;
	}

	/** Saves the counts and completes the counts that they belong to. */
	public void processCounts(List<SoilCountLineWSDTO> dtos) throws ServerArchipelException {
		List<Long> soilCountIDs = new ArrayList<>();
		for (SoilCountLineWSDTO dto : saveCounts(dtos)) {
			long id = DbUtils.queryLong(0, "select SOILCOUNT_ID from SOILCOUNTLINE where SOILCOUNTLINE_ID = ?", dto.getSoilCountLineID());
			if (id > 0 && !soilCountIDs.contains(id)) {
				soilCountIDs.add(id);
			}
		}
		for (Long id : soilCountIDs) {
			SoilCount soilCount = new SoilCount(id);
			pdSoilCount.load(soilCount);
			getBean(BillingService.class).processCompleteSoilCount(soilCount, false, true, -1, null, -1);
		}
	}

	private static SoilCountLineWSDTO toDTO(SoilCountLine line) {
		SoilCountLineWSDTO dto = new SoilCountLineWSDTO();
		dto.setSoilCountLineID(line.getID());
		dto.setCountKeyPad(line.getCountKeyPad());
		dto.setCountAbused(line.getCountAbused());
		if (line.getProduct() != null) {
			ProductResource product = new ProductResource();
			product.setId(line.getProduct().getID());
			dto.setProduct(product);
		}
		if (line.getSizeDefinition() != null) {
			SizeDefinitionResource size = new SizeDefinitionResource();
			size.setId(line.getSizeDefinition().getID());
			dto.setSizeDefinition(size);
		}
		if (line.getFinishingMethod() != null) {
			FinishingMethodResource fm = new FinishingMethodResource();
			fm.setId(line.getFinishingMethod().getID());
			dto.setFinishingMethod(fm);
		}
		return dto;
	}
}
