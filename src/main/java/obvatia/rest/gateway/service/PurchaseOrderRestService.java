/*
 * Serves purchase-order requests for the REST gateway: listing and line queries are passed
 * straight to PDPurchaseOrderRest, and a single order is looked up through the same list query.
 * Confirmation runs every check first: order number present, business unit allowed for the session
 * user, order exists, status is one of two allowed values, remark length. Only after all checks
 * pass does it write anything. It then updates the parent work-order lines and work orders (when
 * any exist), then the order's lines and header, all with the same confirmed date.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.rest.PDPurchaseOrderRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.ConfirmPurchaseOrderRequestDTO;
import obvatia.rest.gateway.dtos.ConfirmPurchaseOrderResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.PurchaseOrderDTO;
import obvatia.rest.gateway.dtos.PurchaseOrderLineDTO;
import obvatia.rest.gateway.dtos.PurchaseOrderRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class PurchaseOrderRestService extends GenericService {

    private PDPurchaseOrderRest pdPurchaseOrderRest;

    private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;

    private RestServicesCommonMethods servicesUtils;

    private AppServerCache appServerCache;

    public PaginableList<PurchaseOrderDTO> getPurchaseOrdersList(PaginationRequestParamDTO paginationRequestParam, PurchaseOrderRequestDTO request) throws ServerArchipelException {
        return pdPurchaseOrderRest.getPurchaseOrdersList(paginationRequestParam, request);
    }

    public PurchaseOrderDTO getPurchaseOrder(Long purchaseOrderNumber, String businessUnitCode) throws ServerArchipelException {
        PurchaseOrderRequestDTO request = new PurchaseOrderRequestDTO();
        request.setPurchaseOrderNumber(purchaseOrderNumber);
        request.setBusinessUnitCode(businessUnitCode);
        // Reuses the list query with fixed pagination arguments and keeps only the first element,
        // so a missing match or an empty or null list gives null rather than an exception.
        PaginableList<PurchaseOrderDTO> purchaseOrderList = pdPurchaseOrderRest.getPurchaseOrdersList(new PaginationRequestParamDTO(0L, Timestamp.valueOf(LocalDateTime.parse("1970-01-01T01:00:00.000")), 1), request);
        if (purchaseOrderList != null && purchaseOrderList.getResourceList() != null && !purchaseOrderList.getResourceList().isEmpty()) {
            return purchaseOrderList.getResourceList().get(0);
        }
        return null;
    }

    public PaginableList<PurchaseOrderLineDTO> getPurchaseOrderLinesList(PaginationRequestParamDTO paginationRequestParam, Long purchaseOrderNumber, String businessUnitCode) throws ServerArchipelException {
        return pdPurchaseOrderRest.getPurchaseOrderLinesList(paginationRequestParam, purchaseOrderNumber, businessUnitCode);
    }

    public ConfirmPurchaseOrderResponseDTO confirmPurchaseOrder(ConfirmPurchaseOrderRequestDTO request) throws RestWebServicesException,
            ServerArchipelException {
        //purchase Order Number is mandatory
        if (request.getPurchaseOrderNumber() == null) {
            throw new RestBadRequestException("PUR003");
        }
        // The business unit resolved here supplies the ID used both for the user-group access
        // check and for the order lookup below.
        BusinessUnit businessUnit = servicesUtils.retrieveBusinessUnitFromRequest(request.getBusinessUnitCode(), false);
        if (!pdBusinessUnitPerUserGroup.isBusinessUnitDefinedForUser(getSession().getSysUserProfile().getID(), businessUnit.getID())) {
            throw new RestPreconditionFailedException("BUN003");
        }
        //verify if Purchase Order exists in DB and get the PurchaseOrderHeader object
        PurchaseOrderHeader purchaseOrderHeader = pdPurchaseOrderRest.getPurchaseOrderByNumberAndBusinessUnit(request.getPurchaseOrderNumber(), businessUnit.getID());
        if (purchaseOrderHeader == null) {
            throw new RestPreconditionFailedException("PUR001");
        }
        //check status of the PurchaseOrderHeader
        long statusNew = appServerCache.getStatusID("PO", "10", Locale.getDefault());
        long statusSend = appServerCache.getStatusID("PO", "20", Locale.getDefault());
        // Only an order whose status ID equals one of the two IDs looked up from the cache can be
        // confirmed; any other status is rejected before any update.
        if (purchaseOrderHeader.getStatus().getID() != statusNew && purchaseOrderHeader.getStatus().getID() != statusSend) {
            throw new RestPreconditionFailedException("PUR002");
        }
        //use the system date if the confirmation date is not after it
        Long requestedDate = request.getConfirmationDate();
        // A requested date is an epoch-style long turned into a SQL date; a missing one stays null
        // and is left to compareSQLDates below.
        Date confirmedDate = (requestedDate != null ? Date.valueOf(ABSDateUtils.fromLongToLocalDate(requestedDate)) : null);
        Date currentDate = new Date(System.currentTimeMillis());
        // Any requested date that is not after today is replaced by today, so a past date or
        // today's date both become the current date; only a future date is kept.
        if (ABSDateUtils.compareSQLDates(confirmedDate, currentDate) <= 0) {
            confirmedDate = currentDate;
        }
        //verify remark length
        if (request.getRemark() != null && request.getRemark().length() > 300) {
            throw new RestPreconditionFailedException("WOR021");
        }
        //retrieve the parent WO ids
        List<Long> workOrderIDs = pdPurchaseOrderRest.getWorkOrdersIDForPurchaseOrder(purchaseOrderHeader.getID());
        //update the parent work orders
        if (!workOrderIDs.isEmpty()) {
            //update the confirmed delivery date for parent Work Order Lines.
            pdPurchaseOrderRest.updateWorkOrderLinesForPurchaseOrderConfirmation(purchaseOrderHeader.getID(), confirmedDate);
            //update parent WO
            pdPurchaseOrderRest.updateWorkOrdersForPurchaseOrderConfirmation(workOrderIDs);
        }
        //same as above; only for PO
        pdPurchaseOrderRest.updatePurchaseOrderLinesForConfirmation(purchaseOrderHeader.getID(), confirmedDate);
        // The header update comes last and is the only write that stores the remark.
        pdPurchaseOrderRest.updatePurchaseOrderHeaderForConfirmation(purchaseOrderHeader.getID(), confirmedDate, request.getRemark());
        //construct response
        ConfirmPurchaseOrderResponseDTO response = new ConfirmPurchaseOrderResponseDTO();
        // Every failure leaves through an exception, so a returned response always carries OK.
        response.setErrorCode("OK");

        return response;
    }
}
