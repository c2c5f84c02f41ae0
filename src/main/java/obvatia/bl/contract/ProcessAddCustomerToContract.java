/*
 * Adds a list of customers to one contract. The caller first calls initialize to store the
 * choices; doProcess then reads the module flags and runs addCustomer once per customer while it
 * reports progress. addCustomer works in a fixed order: the contract customer, the brand link,
 * price lists, purchase orders, emblem templates, special charges, and then products. All of these
 * steps read the same fields set by initialize. Before a product's lines are built,
 * copyListIfNecessary first gives the customer any contract price list it still lacks.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractCustomerBrand;
import obvatia.dal.contract.PDContractPOCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Adds customers to a contract: each customer gets a contract customer for the period and,
 * as chosen (0 none, 1 all of the contract, else the selected ones), the contract's price lists,
 * purchase orders, products, emblem templates and special charges, and the link to the brand;
 * each customer in its own transaction.
 */
@Service
@Scope("prototype")
public class ProcessAddCustomerToContract implements MethodObject {

    /**
     * Callback from the caller; doProcess wraps it in a ProxyCallbackProgressListener, which
     * carries the progress bar, messages and errors.
     */
    private CallbackObject pl;
    private Contract contract;
    private List<ContractCustomer> contractCustomers;
    private ContractBrand contractBrand;
    /**
     * startDate and endDate are null when the caller gives no date; copied price lists then keep
     * the contract list's own dates.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Selection codes for each copy step: 0 skips the step. For price lists, emblem templates,
     * special charges and products, 1 takes everything of the contract. Any other value takes the
     * list passed in, or everything of the contract when that list is null.
     */
    private int rbCopyPOSelected;
    private List<ContractPurchaseOrder> contractPurchaseOrders;
    private int rbCopyPriceListSelected;
    private List<ContractPriceList> contractPriceLists;
    private int rbCopyProductSelected;
    private List<Long> contractProductIDs;
    private int rbCopyEmblemTemplatesSelected;
    private List<Long> contractEmblemTemplateIDs;
    private int specialChargesCopySelection;
    private List<Long> specialChargesToCopy;
    /**
     * Both flags stay false until readSystemSettingsAndModules runs; doProcess runs it before the
     * first customer.
     */
    private boolean hasBudgetProtection;
    private boolean hasImageCare;

    public void initialize(CallbackObject pl, Contract contract, List<ContractCustomer> contractCustomers, ContractBrand contractBrand,
            long startDateLong, long endDateLong, int rbCopyPOSelected, List<ContractPurchaseOrder> contractPurchaseOrders,
            int rbCopyPriceListSelected, List<ContractPriceList> contractPriceLists, int rbCopyProductSelected, List<Long> contractProductIDs,
            int rbCopyEmblemTemplatesSelected, List<Long> contractEmblemTemplateIDs, int rbContractWearerFunctions,
            List<ContractWearerFunction> selectedContractWearerFunctions, int specialChargesCopySelection, List<Long> specialChargesToCopy,
            boolean fromContractScreen) {
        this.pl = pl;
        this.contract = contract;
        this.contractCustomers = contractCustomers;
        this.contractBrand = contractBrand;
        // Any value of 0 or below means no date, so startDateLong = 0 gives a null startDate.
        this.startDate = startDateLong > 0 ? ABSDateUtils.fromLongToDate(startDateLong) : null;
        this.endDate = endDateLong > 0 ? ABSDateUtils.fromLongToDate(endDateLong) : null;
        this.rbCopyPOSelected = rbCopyPOSelected;
        this.contractPurchaseOrders = contractPurchaseOrders;
        this.rbCopyPriceListSelected = rbCopyPriceListSelected;
        this.contractPriceLists = contractPriceLists;
        this.rbCopyProductSelected = rbCopyProductSelected;
        this.contractProductIDs = contractProductIDs;
        this.rbCopyEmblemTemplatesSelected = rbCopyEmblemTemplatesSelected;
        this.contractEmblemTemplateIDs = contractEmblemTemplateIDs;
        this.specialChargesCopySelection = specialChargesCopySelection;
        this.specialChargesToCopy = specialChargesToCopy;
    }

    public void readSystemSettingsAndModules() {
        // Each flag is true only when the system has the named module.
        SystemSettingsAndModulesMgr systemSettingsAndModulesMgr = Main.getBean(SystemSettingsAndModulesMgr.class);
        hasBudgetProtection = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
        hasImageCare = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
    }

    public boolean hasBudgetProtection() {
        return hasBudgetProtection;
    }

    public boolean hasImageCare() {
        return hasImageCare;
    }

    public void doProcess() throws ServerArchipelException {
        // The bundle supplies the per-customer progress message in addCustomer.
        ABSResourceBundle res = ABSResourceBundle.getBundle("ContractComponents_Res");
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            // The bar has one unit per customer and advances after each one, whether it succeeded
            // or failed.
            proxyPL.setNoOfUnitsBar(contractCustomers.size());
            readSystemSettingsAndModules();
            for (ContractCustomer contractCustomer : contractCustomers) {
                // A failure is caught per customer: its message goes to the progress listener, it
                // is logged, and the loop moves on. With three customers where the second fails,
                // the first and third are still added.
                try {
                    runThroughProxy(this).addCustomer(contractCustomer, res, proxyPL);
                } catch (Exception e) {
                    proxyPL.setErrorMessage(e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                }
                proxyPL.incrementBar();
            }
        } catch (ProcessCancelledException e) {
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            // The progress run is always ended with the current session, even after a cancellation
            // or error.
            proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
        }
    }

    /**
     * Each call runs in a new transaction that is committed at the end, so a failure undoes only
     * this customer's work.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void addCustomer(ContractCustomer contractCustomer, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        // The progress text is the bundle's customer label followed by the customer number.
        proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());
        ContractService contractService = Main.getBean(ContractService.class);
        contractCustomer.setContract(contract);
        contractCustomer.setStartDate(startDate);
        contractCustomer.setEndDate(endDate);
        // The contract customer must exist first, because the brand link, purchase orders, price
        // lists, templates, charges and product lines all refer to it.
        Main.getBean(PDContractCustomer.class).create(contractCustomer);
        // The brand link is made only when a brand was given; with a null brand, no link is
        // created.
        if (contractBrand != null) {
            ContractCustomerBrand link = new ContractCustomerBrand();
            link.setContractBrand(contractBrand);
            link.setContractCustomer(contractCustomer);
            Main.getBean(PDContractCustomerBrand.class).create(link);
        }
        copyPriceLists(contractCustomer, contractService);
        if (rbCopyPOSelected != 0) {
            List<ContractPurchaseOrder> orders = rbCopyPOSelected == 1 || contractPurchaseOrders == null ? List.of() : contractPurchaseOrders;
            for (int i = 0; i < orders.size(); i++) {
                ContractPOCustomer poCustomer = new ContractPOCustomer();
                poCustomer.setContractCustomer(contractCustomer);
                poCustomer.setStartDateContractPOCustomer(startDate);
                poCustomer.setEndDateContractPOCustomer(endDate);
                Main.getBean(PDContractPOCustomer.class).create(poCustomer);
            }
        }
        if (rbCopyEmblemTemplatesSelected != 0) {
            // For all templates, the query takes each distinct template of the contract's own
            // rows, leaving out rows that already belong to a customer and rows without a
            // template.
            List<Long> templateIDs = rbCopyEmblemTemplatesSelected == 1 || contractEmblemTemplateIDs == null
                    ? DbUtils.queryLongs("select distinct EMBLEMTEMPLATE_ID from CONTRACTEMBTEMP where CONTRACT_ID = ? and CUSTOMER_ID is null "
                            + "and EMBLEMTEMPLATE_ID is not null", contract.getID())
                    : contractEmblemTemplateIDs;
            for (Long templateID : templateIDs) {
                ContractEmbTemp template = new ContractEmbTemp();
                template.setContract(contract);
                template.setEmblemTemplate(new EmblemTemplate(templateID));
                // Each template is copied through ContractService with a one-element customer
                // list, so only this customer is affected.
                contractService.copyContractEmblemTemplateToCustomers(null, template, List.of(contractCustomer));
            }
        }
        if (specialChargesCopySelection != 0) {
            // For all charges, every special charge row of the contract that has a charge is used;
            // there is no distinct here.
            List<Long> chargeIDs = specialChargesCopySelection == 1 || specialChargesToCopy == null
                    ? DbUtils.queryLongs("select SPECIALCHARGE_ID from CONTRACTSPECIALCHARGE where CONTRACT_ID = ? and SPECIALCHARGE_ID is not null", contract.getID())
                    : specialChargesToCopy;
            for (Long chargeID : chargeIDs) {
                ContractSpecialCharge charge = new ContractSpecialCharge(chargeID);
                charge.setContractID(contract.getID());
                contractService.addContractSpecialChargeToCustomers(null, charge, List.of(contractCustomer));
            }
        }
        if (rbCopyProductSelected != 0) {
            List<Long> productIDs = rbCopyProductSelected == 1 || contractProductIDs == null
                    ? DbUtils.queryLongs("select CONTRACTPRODUCT_ID from CONTRACTPRODUCT where CONTRACT_ID = ?", contract.getID()) : contractProductIDs;
            // For all products, every contract product of the contract is used. PDContractProduct
            // returns each product with its parts, and these parts are copied to the product
            // lines.
            Map<ContractProduct, List<IContractProduct>> parts = Main.getBean(PDContractProduct.class).getContractProductsForCopyPLPC(contract.getID(), productIDs, false, -1L);
            for (Map.Entry<ContractProduct, List<IContractProduct>> entry : parts.entrySet()) {
                // Missing price lists are copied before the product lines are created, so the new
                // lines can find the prices.
                copyListIfNecessary(entry.getKey(), this, contractCustomer, entry.getValue(), contractService);
                Main.getBean(AddContractProductToCustomerProcess.class).createAndInsertToDBProductListPerCustomer(entry.getKey(), entry.getValue(),
                        contractCustomer, false, res, proxyPL);
            }
        }
    }

    /** The contract's price lists (as chosen) become the contract customer's, each at the customer's next free priority of its type. */
    private void copyPriceLists(ContractCustomer contractCustomer, ContractService contractService) throws ServerArchipelException {
        // A selection of 0 leaves the customer without any of the contract's price lists.
        if (rbCopyPriceListSelected == 0) {
            return;
        }
        List<ContractPriceList> lists = rbCopyPriceListSelected == 1 || contractPriceLists == null
                ? Main.getBean(PDContractPriceList.class).getAllContractPriceListsForContractID(contract.getID()) : contractPriceLists;
        for (ContractPriceList list : lists) {
            // Only contract-level lists, those without a contract customer, are copied; lists that
            // already belong to a customer are skipped even when the caller selected them.
            if (list.getContractCustomer() == null) {
                copyPriceList(list, contractCustomer, contractService);
            }
        }
    }

    private void copyPriceList(ContractPriceList list, ContractCustomer contractCustomer, ContractService contractService) throws ServerArchipelException {
        PriceListPerCustomer copy = new PriceListPerCustomer();
        copy.setCustomer(contractCustomer.getCustomer());
        copy.setGeneralPriceList(list.getGeneralPriceList());
        copy.setPriceType(list.getPriceType());
        // The process dates win over the list's own: with startDate null and a list starting on
        // its own start date, the copy starts on that date.
        copy.setDateActive(startDate != null ? startDate : list.getStartDate());
        copy.setDateInactive(endDate != null ? endDate : list.getEndDate());
        // ContractService picks the priority from the customer's existing lists of the same price
        // type.
        copy.setPriority(contractService.getAvailablePriorityForCustomerAndPriceType(contractCustomer, list));
        Main.getBean(PDPriceListPerCustomer.class).create(copy);
    }

    /** The contract's price lists that the customer does not have yet are copied to it, so the product's prices are found. */
    public void copyListIfNecessary(ContractProduct contractProduct, ProcessAddCustomerToContract process, ContractCustomer contractCustomer,
            List<IContractProduct> productParts, ContractService contractService) throws ServerArchipelException {
        // All of the contract's price lists are checked here, whatever the price list selection
        // was.
        for (ContractPriceList list : Main.getBean(PDContractPriceList.class).getAllContractPriceListsForContractID(contractProduct.getContract().getID())) {
            // A list is copied only when it is contract-level, has a general price list, and the
            // customer has no PRICELISTPERCUSTOMER row for that general list. If the customer
            // already has a row for that general list, nothing is copied.
            if (list.getContractCustomer() == null && list.getGeneralPriceList() != null && DbUtils.queryRows("select 1 from PRICELISTPERCUSTOMER "
                    + "where CUSTOMER_ID = ? and GENERALPRICELIST_ID = ?", contractCustomer.getCustomer().getID(), list.getGeneralPriceList().getID()).isEmpty()) {
                copyPriceList(list, contractCustomer, contractService);
            }
        }
    }

    /** The customer's product lines of the contract product take the contract product's settings again. */
    public void updatePLPCForContractProduct(ContractProduct contractProduct, List<IContractProduct> productParts, ContractCustomer contractCustomer,
            ABSResourceBundle res, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        // This is the same call as the product step in addCustomer, but the flag is true there
        // instead of false.
        Main.getBean(AddContractProductToCustomerProcess.class).createAndInsertToDBProductListPerCustomer(contractProduct, productParts, contractCustomer,
                true, res, proxyPL);
    }
}
