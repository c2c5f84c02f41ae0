/*
 * Service facade for laundry bags and their deliveries. Most methods pass straight through to the
 * PD data-access objects. ID lookups by composite key go through HelperService.getIDByCode, and
 * next-delivery dates come from the DeliverySchemeProcedures bean. The status, workstation, user
 * and localized descriptions are taken from the current session.
 */
package obvatia.bl.bag;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.bag.PDLaundryBag;
import obvatia.dal.bag.PDLaundryBagDelContConfirmCount;
import obvatia.dal.bag.PDLaundryBagDelContWebCount;
import obvatia.dal.bag.PDLaundryBagDelivery;
import obvatia.dal.bag.PDLaundryBagType;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDStatus;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.laundrybag.LaundryBagDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class LaundryBagMgr extends GenericManager implements ILaundryBagMgr {
    
    /**
     * Used to resolve the status ID that is stamped on laundry bag deliveries.
     */
    private AppServerCache appServerCache;
    
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDLaundryBagDelivery pdLaundryBagDelivery;
    private PDLaundryBag pdLaundryBag;
    private PDLaundryBagDelContWebCount pdLaundryBagDelContWebCount;
    private PDLaundryBagDelContConfirmCount pdLaundryBagDelContConfirmCount;
    private PDStatus pdStatus;
    private PDLaundryBagType pdLaundryBagType;
    
    @Override
    public List<LaundryBagDeliveryContents> getLaundryBagProducts(String idCode, long distributionPointID, LocalDate entryDate, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
        return pdLaundryBagDelivery.getLaundryBagProducts(idCode, distributionPointID, entryDate, webLanguagesDTO);
    }

    /**
     * Any lookup exception returns null, and an ID of zero or less also returns null, so callers
     * must null-check the result.
     */
    @Override
    public LaundryBag getLaundryBagByCode(String idCode) throws ServerArchipelException {
        long laundryBagID = -1;
        try {
            laundryBagID = HelperService.getIDByCode("LAUNDRYBAG", "IDCODE", "LAUNDRYBAG_ID", idCode);
        } catch (Exception e) {
            return null;
        }
        LaundryBag laundryBag = null;
        if (laundryBagID > 0) {
            laundryBag = new LaundryBag(laundryBagID);
            // Only the bag's info is loaded into the new object here.
            pdLaundryBag.loadInfo(laundryBag);
        }
        return laundryBag;
    }

    /**
     * Searches from tomorrow onward with both trailing flags false; on failure it logs the error
     * and returns today rather than throwing.
     */
    @Override
    public LocalDate getNextDeliveryDateForLaundryBag(long customerID) {
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        try {
            return deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(new Date(System.currentTimeMillis()), 1), customerID, -1, 0, false, false).toLocalDate();
        } catch (ServerArchipelException e ){
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return LocalDate.now();
        }
    }

    /**
     * Unlike the overload above, the search starts at the given date itself, with both trailing
     * flags true; a failure again falls back to today.
     */
    @Override
    public LocalDate getNextDeliveryDateForLaundryBag(LocalDate date, long customerID) {
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        try {
            return deliverySchemeProcedures.getNextDeliveryDate(Date.valueOf(date), customerID, -1, 0, true, true).toLocalDate();
        } catch (ServerArchipelException e ){
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return LocalDate.now();
        }

    }
    
    public LaundryBagDelivery getLaundryBagDelivery(String idCode, long distributionPointID, LocalDate entryDate) throws ServerArchipelException{
        return pdLaundryBagDelivery.getLaundryBagDelivery(idCode, distributionPointID, entryDate);
    }
    
    public LaundryBagDelivery getLaundryBagDelivery(String idCode, LocalDate entryDate) throws ServerArchipelException{
        return pdLaundryBagDelivery.getLaundryBagDelivery(idCode, entryDate);
    }
    
    public LaundryBagDelivery getLaundryBagDelivery(String idCode) throws ServerArchipelException{
        return pdLaundryBagDelivery.getLaundryBagDelivery(idCode);
    }
    
    /**
     * Stamps a status, the session workstation, the user and the current time onto the given
     * object, then returns that same object. Nothing is persisted in this method.
     */
    public LaundryBagDelivery updateLaundryBagDelivery(LaundryBagDelivery laundryBagDelivery) throws ServerArchipelException{
        laundryBagDelivery.setStatus(new Status(appServerCache.getStatusID("RJ", "10", getSession().getLocale())));
        laundryBagDelivery.setWorkstation(getSession().getWorkstation());
        laundryBagDelivery.setSystemUserID(getSession().getSysUserProfile().getID());
        laundryBagDelivery.setTimestamp(new Timestamp(System.currentTimeMillis()));
        return laundryBagDelivery;
    }
    
    public boolean isStatusOpen(long laundryBagID, long distributionPointID) throws ServerArchipelException{
        return pdLaundryBagDelivery.isStatusOpen(laundryBagID, distributionPointID);
    }

    public Map<Long, Integer> getRejectCounts(long lbdcID) throws ServerArchipelException {
        return pdLaundryBagDelContWebCount.getRejectCounts(lbdcID);
    }

    /**
     * The count argument (2) matches the length of the column and value arrays, which pair up by
     * position; the same rule holds for the four-column lookups below.
     */
    public long getLaundryBagDelContWebCountID(long laundryBagDeliveryContentID, long rejectReasonID) throws ServerArchipelException {
        return HelperService.getIDByCode("LAUNDRYBAGDELCONTWEBCOUNT", "LAUNDRYBAGDELCONTWEBCOUNT_ID", 2, new String[]{"LAUNDRYBAGDELIVERYCONTENTS_ID", "REJECTREASON_ID"}, new Object[]{laundryBagDeliveryContentID, rejectReasonID});
    }

    /**
     * Finds the content row by delivery, product, size and finishing method.
     */
    public long getLaundryBagDeliveryContentID(long laundryBagDeliveryID, long productID, long sizeDefinitionID, long finishinMethodID) throws ServerArchipelException {
        return HelperService.getIDByCode("LAUNDRYBAGDELIVERYCONTENTS", "LAUNDRYBAGDELIVERYCONTENTS_ID", 4, new String[]{"LAUNDRYBAGDELIVERY_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID"}, new Object[]{laundryBagDeliveryID, productID, sizeDefinitionID, finishinMethodID});
    }

    public List<LaundryBagDelivery> getLaundryBagDeliveries(LocalDate entryDate, long customerID, long statusID) throws ServerArchipelException {
        return pdLaundryBagDelivery.getLaundryBagDeliveries(entryDate, customerID, statusID);
    }
    
    /**
     * Loads the statuses of type RJ and overwrites each description with its text in the session's
     * current language; the objects in the list are changed in place.
     */
    public List<Status> getRejectBagStatuses() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();       
        sc.addCondition("type", 1, "RJ", 1);
        List<Status> statusList = pdStatus.getCollection(sc);        
        for (Status status : statusList){
            status.setDescription(status.getDescription(getSession().getCurrentLanguage()).getDescription());            
        }
        return statusList;
    }
    
    @Override
    public boolean existsPLPCWithNoSoilCount(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdProductListPerCustomer.existsPLPCWithNoSoilCount(customerID, productID, sizeDefinitionID, finishingMethodID);
    }

    /**
     * Resolves the product-list row for a distribution point by product, size and finishing
     * method.
     */
    @Override
    public long getProductListPerDistributionPointID(long distributionPointID, long productID, long sizeID, long fmID) throws ServerArchipelException {
        return HelperService.getIDByCode("PRODUCTLISTPERDISTRIBPOINT", "PRODUCTLISTPERDISTRIBPOINT_ID", 4, new String[]{"DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID"}, new Object[]{distributionPointID, productID, sizeID, fmID});
    }

    /**
     * The bag's idCode is matched against the adjustment's REFERENCE column.
     */
    @Override
    public long getOnSiteInventoryAdjustmentID(long productListPerDistributionPointID, String idCode) throws ServerArchipelException {
        return HelperService.getIDByCode("ONSITEINVENTORYADJUSTMENT", "ONSITEINVENTORYADJUSTMENT_ID", 2, new String[]{"PRODUCTLISTPERDISTRIBPOINT_ID", "REFERENCE"}, new Object[]{productListPerDistributionPointID, idCode});
    }
    
    @Override
    public boolean existRejectCountsForDeliveryContent(long laundryBagDeliveryContentID) throws ServerArchipelException {
        return pdLaundryBagDelContWebCount.existRejectCountsForDeliveryContent(laundryBagDeliveryContentID);
    }

    /**
     * Passes through to the web-count data-access object.
     */
    public boolean isRejectReasonLinkedToAnUnprocessedLaundryBagDelivery(long rejectReasonID) throws ServerArchipelException {
        return pdLaundryBagDelContWebCount.isRejectReasonLinkedToAnUnprocessedLaundryBagDelivery(rejectReasonID);
    }
    
    @Override
    public Map<Long, Integer> getConfirmCounts(long lbdcID) throws ServerArchipelException {
        return pdLaundryBagDelContConfirmCount.getConfirmCounts(lbdcID);
    }
    
    @Override
    public int getAllLaundryBagDeliveries(long laundryBagID) throws ServerArchipelException {
        return pdLaundryBagDelivery.getAllLaundryBagDeliveries(laundryBagID);
    }
    
    @Override
    public boolean wasLastLaundryBagDeliveryProcessed(long laundryBagID) throws ServerArchipelException {
        return pdLaundryBagDelivery.wasLastLaundryBagDeliveryProcessed(laundryBagID);
    }

    @Override
    public LaundryBagDTO getLaundryBagDTO(String idCode, LocalDate entryDate) throws ServerArchipelException {
        return pdLaundryBag.getLaundryBagDTO(idCode, entryDate);
    }

    /**
     * Restricts the result to bag category 0 and active "Y", then localizes each description to
     * the session language, just as getRejectBagStatuses does.
     */
    @Override
    public List<LaundryBagType> getLaundryBagTypes() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();       
        sc.addCondition("bagcategory", 1, (long)0, 9);
        sc.addCondition("active", 1, "Y", 9);

        List<LaundryBagType> laundryBagTypes = pdLaundryBagType.getCollection(sc);

        for (LaundryBagType laundryBagType : laundryBagTypes){
            laundryBagType.setDescription(laundryBagType.getDescription(getSession().getCurrentLanguage()).getDescription());
        }
        
        return laundryBagTypes;
    }
    
}
