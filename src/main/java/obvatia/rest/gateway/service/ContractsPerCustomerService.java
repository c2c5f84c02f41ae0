package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.rest.PDContractsPerCustomerRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.ContractsPerCustomerDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractsPerCustomerService extends GenericService {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDBusinessUnit pdBusinessUnit;
    private PDContractsPerCustomer pdContractsPerCustomer;
    private PDContractsPerCustomerRest pdContractsPerCustomerRest;
    private RestServicesCommonMethods servicesUtils;

    /**
     * Creates a new contract for a customer based on the provided request details. This method
     * performs a series of validation checks and then proceeds to set the details of the new contract.
     * It ensures that the contract dates are valid and creates the contract in the persistence layer.
     *
     * @param request The contract details that are provided by the client, encapsulated in a DTO.
     * @return The response in a DTO encapsulating the success of the operation.
     * @throws ServerArchipelException if there's an issue during the processing, that is a server-side exception.
     * @throws RestWebServicesException if there's a REST layer related exception.
     */
    public GatewayResponseDTO createContractPerCustomer(ContractsPerCustomerDTO request)
            throws ServerArchipelException, RestWebServicesException {

        Customer cust = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());

        ContractsPerCustomer cpc = servicesUtils.validateContractsPerCustomer(cust, request.getCode(), request.getDateActive(), false);

        setValuesFromRequest(cpc, cust, request, true);

        // setValuesFromRequest has just set dateActive to today, so this rejects with ABS015 any
        // create request whose dateActive is today's date. Any other requested date, or none,
        // passes. The requested date is never stored; the new contract always starts today.
        if (cpc.getDateActive().equals(request.getDateActive())) {
            throw new RestPreconditionFailedException("ABS015");
        }
        // Reached only after the customer, the contract code and the date checks have all passed.
        pdContractsPerCustomer.create(cpc);
        GatewayResponseDTO response = new GatewayResponseDTO();
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Sets values from a request to a ContractsPerCustomer entity. This method populates the
     * ContractsPerCustomer entity with the provided data, and based on the 'create' parameter,
     * it either initializes the entity as a new contract or updates the existing contract.
     *
     * @param contractsPerCustomer The entity to be populated.
     * @param cust The customer associated with the contract.
     * @param request The contract details provided by the client, encapsulated in a DTO.
     * @param create Boolean indicating whether the contract is new (true) or existing (false).
     * @throws ServerArchipelException if there's an issue during the processing, indicating a server-side exception.
     * @throws RestWebServicesException if there's a REST-related exception, e.g., invalid data.
     */
    private void setValuesFromRequest(ContractsPerCustomer contractsPerCustomer, Customer cust, ContractsPerCustomerDTO request, boolean create)
            throws ServerArchipelException, RestWebServicesException {

        if (create) {
            int anniversaryPriceAdj = 1;
            try {
                // The setting is read for the plant of the session's current business unit, not
                // the customer's default business unit. Any failure to read it aborts creation
                // with CPC001.
                anniversaryPriceAdj = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ANNIVERSARYPRICEADJ");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                throw new RestPreconditionFailedException("CPC001");
            }
            contractsPerCustomer.setCode(request.getCode());
            contractsPerCustomer.setCustomer(cust);
            contractsPerCustomer.setDateActive(Date.valueOf(LocalDate.now()));
            contractsPerCustomer.setDateInactive(ABSDateUtils.getABSMaxDate());
            // The first anniversary is exactly one year after today's activation. The contract
            // stays open until the ABS maximum date.
            contractsPerCustomer.setNextAnniversaryDate(ABSDateUtils.getDatePlusYears(contractsPerCustomer.getDateActive(), 1));
            contractsPerCustomer.setContractDocument(null);
            // The sign date always matches the activation date on creation.
            contractsPerCustomer.setSignDate(contractsPerCustomer.getDateActive());
            contractsPerCustomer.setSalesPerson(null);
            contractsPerCustomer.setCommissionPayableSales(false);
            contractsPerCustomer.setCommissionPayableAccMngr(false);

            contractsPerCustomer.setGainReason(null);
            contractsPerCustomer.setGainCompetitor(null);
            contractsPerCustomer.setLostReason(null);
            contractsPerCustomer.setLostCompetitor(null);
            contractsPerCustomer.setSignalingWeeks(0);
            contractsPerCustomer.setAnniversaryPriceAdj(anniversaryPriceAdj);
            contractsPerCustomer.setCpiBased(true);
            contractsPerCustomer.setPriceUpdateMethod(1);
            contractsPerCustomer.setFixedRentPerc(0);
            contractsPerCustomer.setFixedSpecChargePerc(0);
            contractsPerCustomer.setFixedWashPerc(0);
            contractsPerCustomer.setFixedSalesPerc(0);
            contractsPerCustomer.setFixedReplacePerc(0);
            contractsPerCustomer.setFixedWeightPerc(0);
            contractsPerCustomer.setFixedImageCarePerc(0);
            contractsPerCustomer.setPurchaseOrder(null);
            contractsPerCustomer.setPurchaseOrderValue(0);
            contractsPerCustomer.setPurchaseOrderExpirationDate(null);
            contractsPerCustomer.setEstimatedWeeklySales(0);
            contractsPerCustomer.setContinueService(true);
        } else {
            // On update only the dates, continueService and the next anniversary come from the
            // request. All other contract fields keep their stored values.
            contractsPerCustomer.setDateInactive(request.getDateInactive());
            // dateActive must be set before the next line, because the anniversary check reads it
            // back from the entity. It therefore compares against the requested active date, not
            // the stored one.
            contractsPerCustomer.setDateActive(request.getDateActive());
            contractsPerCustomer.setContinueService(request.isContinueService());
            contractsPerCustomer.setNextAnniversaryDate(validateAnniversaryDate(request.getNextAnniversaryDate(), contractsPerCustomer.getDateActive()));
        }

        // plantID stays 0 when the customer has no default business unit or that unit has no
        // plant. That 0 is then what employee validation receives.
        long plantID = 0;
        if (cust != null && cust.getDefaultBU() != null) {
            // Load the business unit with info
            pdBusinessUnit.loadInfo(cust.getDefaultBU());

            // If the plant of the default business unit is not null, get its ID
            if (cust.getDefaultBU().getPlant() != null) {
                plantID = cust.getDefaultBU().getPlant().getID();
            }
        }
        // Without an account manager number the entity keeps its current account manager. On
        // create that is whatever validateContractsPerCustomer returned.
        if (request.getAccountManagerNumber() != null) {
            contractsPerCustomer.setAccountManager(servicesUtils.validateEmployee(request.getAccountManagerNumber(), plantID, true));
        }
    }

    /**
     * Validates the provided anniversary date against the active date.
     * Ensures that next anniversary date is not before the date the contract became active.
     *
     * @param nextAnniversaryDate The provided next anniversary date of the contract.
     * @param dateActive          The date the contract became active.
     * @return The validated nextAnniversaryDate.
     * @throws RestWebServicesException If the nextAnniversaryDate is before the dateActive.
     */
    private static Date validateAnniversaryDate(Date nextAnniversaryDate, Date dateActive) throws RestWebServicesException {
        // A next anniversary date equal to the active date is accepted; only an earlier date is
        // rejected with CPC002.
        if (ABSDateUtils.compareSQLDates(nextAnniversaryDate, dateActive) < 0) {
            throw new RestPreconditionFailedException("CPC002");
        }
        return nextAnniversaryDate;
    }

    /**
     * Retrieves the current session for the ongoing request from the server session manager.
     *
     * @return The current session retrieved from the session manager.
     */
    @Override
    public Session getSession() {
        return ServerSessionMgr.getCurrentSession();
    }

    /**
     * Retrieves a list of paginated contacts associated with a customer.
     * <p>
     * The method fetches the list of contacts based on the provided customer request details
     * and pagination parameters. If the `activeOnly` flag is set to true, the method returns
     * only active contracts.
     * </p>
     *
     * @param paginationParams Pagination details for the request.
     * @param request          The DTO object containing details of the customer contract to be fetched.
     * @param activeOnly       If true, only active contracts are returned. Otherwise, all contracts are returned.
     * @return A paginated list of contracts for the specified customer.
     * @throws ServerArchipelException If any error occurs during the retrieval process.
     */
    public PaginableList<ContractsPerCustomerDTO> getAllContactsPerCustomer(PaginationRequestParamDTO paginationParams, ContractsPerCustomerDTO request, boolean activeOnly) throws ServerArchipelException {
        // Without activeOnly the page from the data layer is returned unchanged, including
        // inactive and future contracts.
        PaginableList<ContractsPerCustomerDTO> contracts = pdContractsPerCustomerRest.getAllContactsPerCustomer(paginationParams, request);

        if (activeOnly) {
            List<ContractsPerCustomerDTO> filteredContracts = contracts.getResourceList().stream()
                    .filter(this::isContractActive)
                    .collect(Collectors.toList());

            // The cursor stays the one from the unfiltered page, while lastTimestamp is the
            // dateActive, in ISO yyyy-MM-dd form, of the last contract that survived the filter. A
            // page can therefore hold fewer entries than requested, or none at all, and still have
            // more pages after it. When nothing survives, lastTimestamp is null.
            String lastTimestamp = filteredContracts.isEmpty() ? null : filteredContracts.get(filteredContracts.size() - 1)
                    .getDateActive().toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE);

            return new PaginableList<>(filteredContracts, contracts.getCursor(), lastTimestamp);
        }

        return contracts;
    }

    /**
     * Determines if a contract is currently active based on its start and end dates.
     *
     * @param contract The contract object to be evaluated.
     * @return True if the contract is active, otherwise false.
     */
    private boolean isContractActive(ContractsPerCustomerDTO contract) {
        Date currentDate = Date.valueOf(LocalDate.now());
        // Active means it started today or earlier and has no end date, or ends strictly after
        // today. A contract whose dateInactive is today counts as inactive. A contract with a null
        // dateActive never counts as active.
        return (contract.getDateActive() != null && (contract.getDateActive().before(currentDate) || contract.getDateActive().equals(currentDate)))
                && (contract.getDateInactive() == null || contract.getDateInactive().after(currentDate));
    }


    /**
     * Updates the details of a contract associated with a customer based on the provided request.
     * <p>
     * This method first retrieves the customer details from the request and then validates the
     * specific contract associated with that customer. Once validated, the contract's details are
     * updated based on the provided request. The changes are then persisted to the data layer.
     *
     * @param request The contract update details, encapsulated in a DTO.
     * @return A response in DTO form indicating the status of the update operation.
     * @throws ServerArchipelException if there's an issue during the processing, that is a server-side exception.
     * @throws RestWebServicesException if there's a REST layer related exception.
     */
    public GatewayResponseDTO updateContractsPerCustomer(ContractsPerCustomerDTO request) throws ServerArchipelException, RestWebServicesException {

        GatewayResponseDTO response = new GatewayResponseDTO();
        Customer cust = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber()); // Retrieve and validate customer

        ContractsPerCustomer cpc = servicesUtils.validateContractsPerCustomer(cust, request.getCode(), request.getDateActive(), true);

        setValuesFromRequest(cpc, cust, request, false);
        try {
            // Persistence failures are logged and reported as ERROR in the response instead of
            // being thrown. Validation failures above still propagate as exceptions.
            pdContractsPerCustomer.store(cpc);
            response.setErrorCode("OK");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            response.setErrorCode("ERROR");
        }

        return response;
    }

}
