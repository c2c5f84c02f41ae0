/*
 * Manages contract purchase orders (POs) and their links to customers and invoices. It creates and
 * updates a PO together with its per-customer date ranges. It builds the PO choices shown for one
 * invoice, which are the POs already linked plus a blank entry for lines without a PO, and it
 * finds POs that can replace an existing one across several invoices. Moving invoice lines to
 * another PO also shifts the settled amounts between the POs when the invoice has the settled
 * status, then writes a log job that describes the change. A value of -1 for an invoice header ID
 * or status tells the methods to take that value from the PO DTO instead.
 */
package obvatia.bl.contract;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractPOCustomer;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dto.DTOCode;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomer;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractPurchaseOrderService extends GenericService {

    private PDContract pdContract;

    private PDContractPOCustomer pdContractPOCustomer;

    private PDContractPurchaseOrder pdContractPurchaseOrder;

    /**
     * Invoice-line persistence, used to read line amounts and descriptions and to move lines
     * between POs.
     */
    private PDInvoiceLine pdInvoiceLine;

    private AppServerCache appServerCache;

    /**
     * Creates the PO record first, because the customer link built afterwards is keyed by
     * cpo.getID(). Returns the ID produced by create.
     */
    public long addContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException {
        long contractPurchaseOrderID = pdContractPurchaseOrder.create(cpo, false);

        if (cpo.isSingleCustomerPO() && !ABSCollectionsUtils.isEmpty(cpo.getContractPOCustomers())) {
            // For a single-customer PO, any entries after the first are ignored.
            DTOContractPurchaseOrderCustomer dto = cpo.getContractPOCustomers().get(0); // only one configuration will be saved
            createContractPOCustomer(cpo, dto);
        }

        return contractPurchaseOrderID;
    }

    /**
     * Stores the PO header, then applies each customer row according to its DB flag: 'D' removes
     * the row, 'I' inserts it and 'U' changes only its start and end dates. Rows with any other
     * flag are left untouched.
     */
    public void updateContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException {

        pdContractPurchaseOrder.store(cpo);

        for (DTOContractPurchaseOrderCustomer dtoContractPOCustomer : cpo.getContractPOCustomers()) {
            if (dtoContractPOCustomer.getDbFlag() == 'D') {
                pdContractPOCustomer.removeContractPOCustomer(cpo.getID(), dtoContractPOCustomer.getID());
            } else if (dtoContractPOCustomer.getDbFlag() == 'I') {

                // On a single-customer PO, a row flagged by hasRemovedBeforeCreate first has any
                // existing link with the same ID deleted, so the insert below does not add a
                // second link.
                if (cpo.isSingleCustomerPO() && dtoContractPOCustomer.hasRemovedBeforeCreate()) {
                    pdContractPOCustomer.removeContractPOCustomer(cpo.getID(), dtoContractPOCustomer.getID());
                }

                createContractPOCustomer(cpo, dtoContractPOCustomer);
            } else if (dtoContractPOCustomer.getDbFlag() == 'U') {
                pdContractPOCustomer.updateContractPOCustomerStartDateAndEndDate(cpo.getID(), dtoContractPOCustomer);
            }
        }
    }

    /**
     * The DTO's ID is used as the contract customer ID, and its start and end dates become the
     * validity range of the link.
     */
    private void createContractPOCustomer(ContractPurchaseOrder cpo, DTOContractPurchaseOrderCustomer dto)
        throws ServerArchipelException {

        ContractPOCustomer cpoc = new ContractPOCustomer(cpo.getID());
        cpoc.setContractCustomer(new ContractCustomer(dto.getID()));
        cpoc.setStartDateContractPOCustomer(dto.getStartDate());
        cpoc.setEndDateContractPOCustomer(dto.getEndDate());
        pdContractPOCustomer.create(cpoc);
    }

    /**
     * Returns the POs linked to the invoice with a blank entry appended last. The blank entry's ID
     * is Long.MAX_VALUE, which changeContractPO treats as the marker for invoice lines that have
     * no PO.
     */
    public List<DTOContractPONumber> getAllCPOsLinkedToInvoiceIncludingBlank(long invoiceHeaderID, long customerID,
        long invoiceNumber, long lInvoiceDate) throws ServerArchipelException {

        java.sql.Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);
        // The PO type decides which entries become editable: the linked entries for types 0 and 3,
        // the blank entry only for type 0.
        int contractPOType = pdContract.getPurchaseOrderTypeForCustomer(customerID);
        List<DTOContractPONumber> linkedContractPOs = pdContractPurchaseOrder.getAllCPOsLinkedToInvoice(invoiceHeaderID);
        List<DTOContractPONumber> linkedFilteredContractPOs = filteredLinkedContractPOs(linkedContractPOs, customerID,
            lInvoiceDate, contractPOType);
        DTOContractPONumber blankPO = new DTOContractPONumber();
        blankPO.setID(Long.MAX_VALUE);
        blankPO.setInvoiceNumber(String.valueOf(invoiceNumber));
        blankPO.setInvoiceDate(invoiceDate);

        //Blank PO set invoice amount which does not have any connected CPO
        double invoiceNetAmount = pdInvoiceLine.getAmountOfInvoiceLinesWithNoAttachedPO(invoiceHeaderID);
        // The blank entry carries the net amount of the lines that have no PO. The same amount is
        // passed to the lookup of POs that could take those lines.
        blankPO.setInvoicedValue(invoiceNetAmount);
        //Blank PO filtered dropdown so only PO numbers which are not linked
        if (contractPOType == 0) {
            blankPO.setEnablePONumbersList(true);
            blankPO.setAvailablePONumbersList(pdContractPurchaseOrder.getAllCPOsAvailableToBeAssignedToInvoice(customerID,
                invoiceDate, invoiceHeaderID, invoiceNetAmount));
        }

        linkedFilteredContractPOs.add(blankPO);

        return linkedFilteredContractPOs;
    }

    /**
     * Mutates and returns the same list. For PO types other than 0 and 3 the entries are returned
     * without candidates and stay disabled.
     */
    private List<DTOContractPONumber> filteredLinkedContractPOs(List<DTOContractPONumber> linkedContractPOs, long customerID,
        long lInvoiceDate, int contractPOType) throws ServerArchipelException {

        java.sql.Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);
        if (contractPOType == 0 || contractPOType == 3) {
            for (DTOContractPONumber linkedCPO : linkedContractPOs) {
                // Each linked PO has its own try block, so a failing lookup only leaves that entry
                // without the enable flag, and the remaining entries are still processed.
                try {
                    linkedCPO.setAvailablePONumbersList(pdContractPurchaseOrder.getAllCPOsAvailableForChanging(customerID,
                        invoiceDate, linkedCPO.getID(), linkedCPO.getInvoicedValue()));

                    // Type 3 additionally restricts the available POs by their invoice line types
                    if (contractPOType == 3) {
                        linkedCPO.setInvoiceLineTypes(pdContractPurchaseOrder.getAllCPOInvoiceLineTypes(linkedCPO.getID()));

                        linkedCPO.getAvailablePONumbersList().forEach((availablePO) -> {
                            try {
                                availablePO
                                    .setInvoiceLineTypes(pdContractPurchaseOrder.getAllCPOInvoiceLineTypes(availablePO.getID()));
                            } catch (Exception ex) {
                                ExceptionHandler.handle(ex);
                            }
                        });

                        // Keeps a candidate only if its line types fit the linked PO. If the
                        // linked PO has no types, only candidates without types are kept.
                        // Otherwise a candidate is kept when it has no types or covers all of
                        // them. Example: linked {A,B} keeps {A,B,C} and {}, but drops {A}.
                        linkedCPO.setAvailablePONumbersList((ArrayList<DTOContractPONumber>) linkedCPO
                            .getAvailablePONumbersList().stream()
                            .filter(availablePo -> linkedCPO.getInvoiceLineTypes().isEmpty() ? availablePo.getInvoiceLineTypes()
                                .isEmpty() : availablePo.getInvoiceLineTypes().isEmpty() || availablePo.getInvoiceLineTypes()
                                    .containsAll(linkedCPO.getInvoiceLineTypes()))
                            .collect(Collectors.toList()));
                    }
                    //Enable PO field
                    linkedCPO.setEnablePONumbersList(true);
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                }
            }
        }
        return linkedContractPOs;
    }

    /**
     * Returns an empty list when there are no invoices or the existing line types are null.
     * Otherwise it queries candidates with the distinct customer IDs and the summed invoice value:
     * two invoices of 100 and 250 pass 350.
     */
    public List<DTOContractPONumber> getAllCPOsAvailableForChangingOnMultipleInvoices(long existingCpoId,
        List<InvoiceLineType> existingCpoInvoiceLineTypes,
        int contractPOType,
        List<DTOContractPurchaseOrderUsage> invoicesToChange) throws ServerArchipelException {

        if (ABSCollectionsUtils.isEmpty(invoicesToChange) || existingCpoInvoiceLineTypes == null) {
            return new ArrayList<>();
        }

        List<Long> customerIDs = invoicesToChange.stream().map(DTOContractPurchaseOrderUsage::getCustomerId).distinct()
            .collect(Collectors.toList());

        double totalInvoicedValue = invoicesToChange.stream().mapToDouble(DTOContractPurchaseOrderUsage::getValue).sum();

        List<DTOContractPONumber> availableCPOs = pdContractPurchaseOrder.getAllCPOsAvailableForChangingOnMultipleInvoices(
            customerIDs, existingCpoId, totalInvoicedValue);

        try {
            // Loads each candidate's links for just the involved customers. isCPOMatchingInvoices
            // below depends on these links being present.
            availableCPOs.forEach((availablePO) -> {
                try {
                    availablePO.setContractPOCustomers(
                        pdContractPOCustomer.getContractPOCustomerDTOsForGivenCustomers(availablePO.getID(), customerIDs));
                } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                }
            });

            // Drops every candidate that does not cover each selected invoice by customer and
            // date.
            availableCPOs = availableCPOs.stream().filter(availablePo -> isCPOMatchingInvoices(availablePo, invoicesToChange))
                .collect(Collectors.toList());

            if (contractPOType == 3) {
                availableCPOs.forEach((availablePO) -> {
                    try {
                        availablePO.setInvoiceLineTypes(
                            pdContractPurchaseOrder.getAllCPOInvoiceLineTypes(availablePO.getID()));

                    } catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                });

                // Applies the same line-type rule as for single invoices, here compared against
                // the line types of the PO being replaced.
                availableCPOs = availableCPOs.stream()
                    .filter(availablePo -> existingCpoInvoiceLineTypes.isEmpty()
                        ? availablePo.getInvoiceLineTypes().isEmpty() : availablePo.getInvoiceLineTypes().isEmpty()
                            || availablePo.getInvoiceLineTypes().containsAll(existingCpoInvoiceLineTypes))
                    .collect(Collectors.toList());
            }
        } catch (Exception ex) {
            // If a step fails here, the list is returned as filtered up to that point.
            ExceptionHandler.handle(ex);
        }
        return availableCPOs;
    }

    /**
     * True only when every invoice has a link with its customer ID and a date range that contains
     * the invoice date, with both ends inclusive. A candidate without links is rejected, while an
     * empty invoice list would pass.
     */
    private boolean isCPOMatchingInvoices(DTOContractPONumber availablePO,
        List<DTOContractPurchaseOrderUsage> invoicesToChange) {

        if (ABSCollectionsUtils.isEmpty(availablePO.getContractPOCustomers())) {
            return false;
        }

        for (DTOContractPurchaseOrderUsage invoice : invoicesToChange) {
            boolean foundMatchingCPO = availablePO.getContractPOCustomers().stream()
                .anyMatch(cpo -> {
                    // In these link DTOs the ID holds the customer ID, the same value that
                    // createContractPOCustomer stores as the contract customer. An invoice dated
                    // on the end date matches, but one a day later does not.
                    return cpo.getID() == invoice.getCustomerId()
                        && ABSDateUtils.compareSQLDates(cpo.getStartDate(), invoice.getInvoiceDate()) <= 0
                        && ABSDateUtils.compareSQLDates(invoice.getInvoiceDate(), cpo.getEndDate()) <= 0;
                });
            if (!foundMatchingCPO) {
                return false;
            }

        }
        return true;
    }

    /**
     * Applies the same old-to-new change to each selected invoice one by one, logging each under
     * the dialog name "Contract". A failure stops the loop, and earlier invoices stay changed.
     */
    public void changeContractPOOnMultipleInvoices(DTOContractPONumber oldContractPurchaseOrder,
        DTOContractPONumber newContractPurchaseOrder,
        List<DTOContractPurchaseOrderUsage> selectedInvoicesIds) throws ServerArchipelException {

        String parentDialog = "Contract";

        for (DTOContractPurchaseOrderUsage invoice : selectedInvoicesIds) {
            changeContractPOForInvoiceAndContractPO(invoice.getID(), String.valueOf(invoice.getInvoiceNumber()),
                invoice.getInvoiceStatusId(), parentDialog, oldContractPurchaseOrder, newContractPurchaseOrder);
        }
    }

    /**
     * Each map entry pairs the old PO with its replacement. A key with ID Long.MAX_VALUE is the
     * blank entry, so the invoice's lines without a PO are assigned to the new PO. Any other key
     * moves that PO's lines. HashMap iteration order is unspecified.
     */
    public void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID,
        String invoiceNumber, long invoiceStatus, String parentDialog) throws ServerArchipelException {

        for (Map.Entry<DTOContractPONumber, DTOContractPONumber> entry : contractPoList.entrySet()) {
            DTOContractPONumber oldPO = entry.getKey();
            DTOContractPONumber newPO = entry.getValue();

            if (oldPO.getID() != Long.MAX_VALUE) {
                changeContractPOForInvoiceAndContractPO(invoiceHeaderID, invoiceNumber, invoiceStatus, parentDialog, oldPO, newPO);
            } else {
                updateNewContractPOForInvoice(invoiceHeaderID, invoiceNumber, invoiceStatus, parentDialog, oldPO, newPO);
            }
        }
    }

    private DTOCode getBasicCustomerInfo(long invoiceHeaderID, DTOContractPONumber newPO) throws ServerArchipelException {
        return pdContractPurchaseOrder.getDelCustomerBasicInfoBasedOnIH(invoiceHeaderID, newPO.getID());
    }

    /**
     * A header ID of -1 falls back to the header ID stored on the PO DTO.
     */
    private String getLineNumberAndDescription(long invoiceHeaderID, DTOContractPONumber newPO) throws ServerArchipelException {
        return pdInvoiceLine.getInvoiceLinesAndDescriptionConnectedToCPO(newPO.getID(), (invoiceHeaderID == -1L
            ? newPO.getInvoiceHeaderID() : invoiceHeaderID));
    }

    /**
     * A status of -1 falls back to the invoice status stored on the PO DTO.
     */
    private long getCurrentInvoiceStatus(long invoiceStatus, DTOContractPONumber newPO) {
        return (invoiceStatus == -1L ? newPO.getInvoiceStatusID() : invoiceStatus);
    }

    /**
     * Looks up the status with code "2" in group "IN" for the session locale. Callers compare it
     * with the invoice status to decide whether PO amounts must be adjusted.
     */
    private long getSettledStatusId() throws ServerArchipelException {
        return appServerCache.getStatusID("IN", "2", getSession().getLocale());
    }

    public void updateNewContractPOForInvoice(long invoiceHeaderID, String invoiceNumber, long invoiceStatus,
        String parentDialog, DTOContractPONumber oldPO, DTOContractPONumber newPO) throws ServerArchipelException {
        // Assigns the lines that have no PO to the new PO. The descriptions are read later, after
        // this reassignment, because they are queried for lines connected to the new PO.
        pdInvoiceLine.updateInvoiceLinesWithNewContractPO(newPO.getID(), invoiceHeaderID);

        //Get basic info
        long settledStatusId = getSettledStatusId();
        long currentInvoiceStatus = getCurrentInvoiceStatus(invoiceStatus, newPO);

        // For a settled invoice, the new PO gains the blank entry's invoiced value. There is no
        // old PO to reduce.
        if (settledStatusId == currentInvoiceStatus) {
            double invoicedAmount = oldPO.getInvoicedValue();
            pdContractPurchaseOrder.updateChangePOSettledInvoice(newPO.getID(), invoicedAmount);
        }

        // Clearing the old PO number makes the log show an empty old PO.
        oldPO.setPoNumber("");
        String lineNumberAndDescription = getLineNumberAndDescription(invoiceHeaderID, newPO);
        DTOCode basicCustomerInfo = getBasicCustomerInfo(invoiceHeaderID, newPO);
        //Create logging 
        loggingForChangeContractPO(invoiceHeaderID, invoiceNumber, parentDialog, oldPO, newPO, lineNumberAndDescription,
            basicCustomerInfo);
    }

    /**
     * Moves one invoice's lines from the old PO to the new one and returns the moved amount when
     * the invoice is settled, otherwise 0.
     */
    public double changeContractPOForInvoiceAndContractPO(long invoiceHeaderID, String invoiceNumber,
        long invoiceStatus, String parentDialog, DTOContractPONumber oldPO, DTOContractPONumber newPO)
        throws ServerArchipelException {

        // With -1, both the header ID and the invoice number come from the old PO DTO.
        if (invoiceHeaderID == -1L) {
            invoiceHeaderID = oldPO.getInvoiceHeaderID();
            invoiceNumber = oldPO.getInvoiceNumber();
        }

        // The descriptions and the amount are read before the lines are moved, because both
        // queries select lines still attached to the old PO.
        String lineNumberAndDescription = getLineNumberAndDescription(invoiceHeaderID, oldPO);
        double invoiceAmount = pdInvoiceLine.getInvoiceAmountForPO(oldPO.getID(), invoiceHeaderID);
        pdInvoiceLine.changeContractPO(oldPO.getID(), newPO.getID(), invoiceHeaderID);

        //Get basic info
        long settledStatusId = getSettledStatusId();
        DTOCode basicCustomerInfo = getBasicCustomerInfo(invoiceHeaderID, newPO);
        // Unlike updateNewContractPOForInvoice, the status fallback here uses the old PO.
        long currentInvoiceStatus = getCurrentInvoiceStatus(invoiceStatus, oldPO);
        //Update POs - if necessary
        if (settledStatusId == currentInvoiceStatus) {
            // Shifts the amount between the POs. For example, an amount of 120 gives the old PO
            // -120 and the new PO +120, and 120 is returned.
            pdContractPurchaseOrder.updateChangePOSettledInvoice(oldPO.getID(), -invoiceAmount);
            pdContractPurchaseOrder.updateChangePOSettledInvoice(newPO.getID(), invoiceAmount);
        }

        //Create logging 
        loggingForChangeContractPO(invoiceHeaderID, invoiceNumber, parentDialog, oldPO, newPO, lineNumberAndDescription,
            basicCustomerInfo);

        return settledStatusId == currentInvoiceStatus ? invoiceAmount : 0d;
    }

    /**
     * Opens a log job named after parentDialog, writes one summary line, then one line for each
     * ';'-separated entry of the line description. An empty description still yields one line.
     * Only ServerArchipelException is caught and logged, but the log is ended in every case.
     */
    public void loggingForChangeContractPO(long invoiceHeaderID, String invoiceNumber, String parentDialog,
        DTOContractPONumber oldPO, DTOContractPONumber newPO, String lineNumberAndDescription,
        DTOCode basicCustomerInfo)
        throws ServerArchipelException {
        ScheduledProcessLogFile logProcessing = null;
        ABSResourceBundle bundle = getResourceBundle();
        // Split happens before the try, so a null description throws before any log is opened.
        String[] invoiceLinesChangedPO = lineNumberAndDescription.split(";");
        try {
            String message = bundle.getString("msgInvoicePOChange");
            logProcessing = createAbsLogProcessJob(parentDialog, message, null);

            message = bundle.getString("msgInvoiceNumber") + ": " + invoiceNumber
                + ", " + bundle.getString("msg_repl_Customer") + ": "
                + basicCustomerInfo.getID() + " " + basicCustomerInfo.getDescription() + ", "
                + bundle.getString("msgContract") + ": " + basicCustomerInfo.getCode()
                + ", " + bundle.getString("msgOldPO") + " " + oldPO.getPoNumber()
                + ", " + bundle.getString("msgNewPO") + " " + newPO.getPoNumber();

            logProcessing.addMessageLinePlusNewLine(message, 1);

            for (String il : invoiceLinesChangedPO) {
                // With a header ID of -1, the invoice number printed comes from the old PO DTO.
                message = bundle.getString("msgInvoiceAmount") + "  " + (invoiceHeaderID == -1L
                    ? oldPO.getInvoiceNumber() : invoiceNumber) + bundle.getString("msgLines") + " " + il;
                logProcessing.addMessageLinePlusNewLine(message, 1);
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            if (logProcessing != null) {
                logProcessing.end();
            }
        }
    }

    /**
     * Creates a log job through the LogProcessJob bean when none is given. If no job results, the
     * ID stays -1. The log file is stamped with the current time as date, underscore, hour, 'h',
     * minutes. Its destination comes from the setting of the current business unit's plant.
     */
    private ScheduledProcessLogFile createAbsLogProcessJob(String name, String processNameForJobPart,
        AbsLogProcessJob absLogProcessJob) throws ServerArchipelException {
        if (absLogProcessJob == null) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(name);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        }
        long absLogProcessJobID = -1;
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
        }
        AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();
        absLogProcessJobPart.setAbsLogProcessJob(absLogProcessJob);
        absLogProcessJobPart.setProcessName(processNameForJobPart);
        int settingLogDestination = ScheduledProcessLogFile
            .getSettingLogDestination(this.getSession().getCurrentBusinessUnit().getPlant());
        LocalDateTime d = LocalDateTime.now();
        return new ScheduledProcessLogFile(processNameForJobPart,
            d.format(DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm")), absLogProcessJobID,
            settingLogDestination);
    }

}
