/*
 * Records soil counted for a cleanroom batch in two levels: a batch-customer row, keyed by batch,
 * distribution point, delivery date and route, and beneath it count-content rows keyed by product,
 * size, finishing method, batch customer and container. processingForCleanroomBatch runs the two
 * steps in that order, because the content row needs the batch customer's ID as part of its key.
 * Each step asks the data layer for an existing row with the same key and creates one only when
 * none is found. A repeated count of an existing content row adds to its quantity instead of
 * creating a duplicate.
 */
package obvatia.bl.ors;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.CleanRoomBachCountContentDTO;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilHeader;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.ors.PDCleanroomBatchCountContent;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;

import java.sql.Date;

import org.springframework.stereotype.Service;

@Service
public class CleanRoomBatchForSoilProcessing implements MethodObject, IABSInjectable {

	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	private PDCleanroomBatchCountContent pdCleanroomBatchCountContent;



	public void processingForCleanroomBatch(SoilCount soilHeader, SoilCountLine soilLine, long customerID,
			CleanRoomBachCountContentDTO cleanRoomBatchDTO) throws ServerArchipelException {		
		
		// The batch customer must be resolved first, since its ID becomes part of the content
		// row's key.
		CleanroomBatchCustomer cleanroomBatchCustomer = createOrUpdateCleanroomBatchCustomer(soilHeader,cleanRoomBatchDTO.getCleanroomBatchID(),cleanRoomBatchDTO.getDvSoilCount(),cleanRoomBatchDTO.getRoute(),cleanRoomBatchDTO.getRequiredSterilizationDate());
		createOrUpdateCleanroomBatchCountContent(soilHeader,soilLine,customerID,cleanRoomBatchDTO,cleanroomBatchCustomer);
	}

	public void createOrUpdateCleanroomBatchCountContent(SoilCount soilHeader, SoilCountLine soilLine, long customerID,
			CleanRoomBachCountContentDTO cleanRoomBatchContent, CleanroomBatchCustomer cleanroomBatchCustomer)
					throws ServerArchipelException {
		CleanroomBatchCountContent cleanroomBatchCountContent = new CleanroomBatchCountContent();
		cleanroomBatchCountContent.setProductLink(new ProductLink(soilLine.getProduct().getID()));
		cleanroomBatchCountContent.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
		cleanroomBatchCountContent.setFinishingMethod(soilLine.getFinishingMethod());
		cleanroomBatchCountContent.setCleanroomBatchCustomer(cleanroomBatchCustomer);
		cleanroomBatchCountContent.setCustomerContainer(cleanRoomBatchContent.getCustomerContainer());
		//verify if already exists		
		cleanroomBatchCountContent.setID(pdCleanroomBatchCountContent.getUnique(cleanroomBatchCountContent));
		// When the product does not require sterilization, the resolved date is null even if the
		// DTO carried one.
		Date requiredSterilizationDate = verifyIfSterilizationDateIsRequired(soilLine,cleanRoomBatchContent.getRequiredSterilizationDate(),customerID);		
		
		if(cleanroomBatchCountContent.getID()<=0) {
			cleanroomBatchCountContent.setQuantity(cleanRoomBatchContent.getQtySoil());

			cleanroomBatchCountContent
					.setDeliveryVariations(cleanRoomBatchContent.getDvSoilCount().getID() > 0 ? cleanRoomBatchContent.getDvSoilCount() : null);

			cleanroomBatchCountContent.setEntryWorkstation(getCurrentWorkstation());
			cleanroomBatchCountContent.setProductWeight(soilLine.getPlpc().getSoilWeight());
			cleanroomBatchCountContent.setSoilCount(soilHeader);	
			if(cleanRoomBatchContent.getRequiredSterilizationDate()!=null) {
				cleanroomBatchCountContent.setRequiredSterilizationDate(requiredSterilizationDate);
			}
			pdCleanroomBatchCountContent.create(cleanroomBatchCountContent);
		}else {
			// Quantities accumulate, for example an existing row of 40 and a new soil quantity of
			// 15 leave QUANTITY at 55.
			pdCleanroomBatchCountContent.updateByAddingToColumn("CLEANROOMBATCHCOUNTCONTENT", "CLEANROOMBATCHCOUNTCONTENT_ID", cleanroomBatchCountContent.getID(), "QUANTITY", cleanRoomBatchContent.getQtySoil());	
			if(cleanRoomBatchContent.getRequiredSterilizationDate()!=null) {
				// This runs whenever the DTO has a date, so the column receives the resolved
				// value, which is null for products that do not require sterilization.
				pdCleanroomBatchCountContent.updateColumn("CLEANROOMBATCHCOUNTCONTENT", "REQUIREDSTERILIZATIONDATE", cleanroomBatchCountContent.getID(), requiredSterilizationDate);
			}
		}
	}
	/**
	 * Returns the given date only when it is non-null and the customer's product list marks this
	 * product, size and finishing method as requiring sterilization; otherwise returns null.
	 */
	public Date verifyIfSterilizationDateIsRequired(SoilCountLine soilLine, Date requiredSterilizationDate,
			long customerID) throws ServerArchipelException {
		if(requiredSterilizationDate!=null) {
			boolean sterilizationDateRequired =  pdProductListPerCustomer.isSterilizationRequired(customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), false);
			if(sterilizationDateRequired) {
				return requiredSterilizationDate;
			}else {
				return null;
			}
			
		}else {
			return null;
		}
	}
	public CleanroomBatchCustomer createOrUpdateCleanroomBatchCustomer(SoilHeader soilHeader, long cleanroomBatchID, DeliveryVariations dvSoilCount, Route route, Date requiredSterilizationDate) throws ServerArchipelException {
		CleanroomBatchCustomer cleanroomBatchCustomer = new CleanroomBatchCustomer();
		cleanroomBatchCustomer.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
		// The header is cast to SoilCount, so any other SoilHeader subtype throws a
		// ClassCastException.
		cleanroomBatchCustomer.setDistributionPoint(((SoilCount) soilHeader).getDistributionPoint());
		cleanroomBatchCustomer.setDeliveryDate(dvSoilCount.getDeliveryDate());
		cleanroomBatchCustomer.setDeliveryRoute(route);
		cleanroomBatchCustomer.setID(pdCleanroomBatchCustomer.getUnique(cleanroomBatchCustomer));
		if(requiredSterilizationDate!=null) {
			// The date is set only on the returned object; it is saved only when the row is
			// created below, and an existing row keeps its stored value.
			cleanroomBatchCustomer.setRequiredSterilizationDate(requiredSterilizationDate);
		}
		
		// An existing batch customer is reused unchanged, and the returned object carries either
		// its ID or the one just created.
		if(cleanroomBatchCustomer.getID()<=0) {
			pdCleanroomBatchCustomer.create(cleanroomBatchCustomer);
		}	
		
		return cleanroomBatchCustomer;
	}

	



}
