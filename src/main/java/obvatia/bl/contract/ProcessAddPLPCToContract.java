/*
 * Copies ProductListPerCustomer records into a contract. For each selected id it loads the PLPC
 * and inserts a contract product with its billing, additional billing, order delivery and
 * miscellaneous records. It adds budget protection, image care and billing-method-6 records when
 * the matching module is present, and links the PLPC when its customer is on the contract. When
 * asked, it also turns the PLPC's current prices into general price lists attached to the
 * contract. initialize must run before doProcess, because every step reads the contract, flags and
 * id list it stores in fields. doProcess drives a progress listener and calls processEachPLPC once
 * per id, and the contract product id from the first insert keys every later record.
 */
package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.PLPCBM6DelDays;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.billing.bm6.ContractProductBM6DelDays;
import obvatia.bl.customer.BudgetProtection;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.price.CustomerBgProtectionPrice;
import obvatia.bl.price.CustomerImageCarePrice;
import obvatia.bl.price.CustomerRentPrice;
import obvatia.bl.price.CustomerReplacementPrice;
import obvatia.bl.price.CustomerSalesPrice;
import obvatia.bl.price.CustomerWashPrice;
import obvatia.bl.price.GeneralBgProtectionPrice;
import obvatia.bl.price.GeneralInsurancePrice;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GeneralRentPrice;
import obvatia.bl.price.GeneralReplacementPrice;
import obvatia.bl.price.GeneralSalesPrice;
import obvatia.bl.price.GeneralWashPrice;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.bm6.PDContractProductBM6;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductAddBilling;
import obvatia.dal.contract.PDContractProductBgProtection;
import obvatia.dal.contract.PDContractProductBilling;
import obvatia.dal.contract.PDContractProductImageCare;
import obvatia.dal.contract.PDContractProductMiscellaneous;
import obvatia.dal.contract.PDContractProductOrderDelivery;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.customer.PDPLPCBudgetProtection;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.price.PDGeneralBgProtectionPrice;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PDGeneralReplacementPrice;
import obvatia.dal.price.PDGeneralSalesPrice;
import obvatia.dal.price.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Per-run state lives in fields set by initialize. Prototype scope makes the container return a
 * new instance on each lookup, so one run's contract, flags and id list are not shared with
 * another run.
 */
@SuppressWarnings("unused")
@Service
@Scope("prototype")
public class ProcessAddPLPCToContract implements MethodObject {

  /**
   * Data-access object for contract products. create returns the id that keys every dependent
   * record, and updateRelease is called only after price lists have been copied.
   */
  private PDContractProduct pdContractProduct;

  private PDProductListPerCustomer pdProductListPerCustomer;

  private PDContractProductPLPC pdContractProductPLPC;

  private PDGeneralPriceList pdGeneralPriceList;

  /**
   * Data-access objects for the per-product records. Each is used in the same load, overwrite,
   * store sequence keyed on the new contract product id.
   */
  private PDContractProductBilling pdContractProductBilling;

  private PDContractProductAddBilling pdContractProductAddBilling;

  private PDContractProductBgProtection pdContractProductBgProtection;

  private PDContractProductOrderDelivery pdContractProductOrderDelivery;

  private PDContractProductMiscellaneous pdContractProductMiscellaneous;

  private PDContractProductImageCare pdContractProductImageCare;

  private PDPLPCBudgetProtection pdPLPCBudgetProtection;

  private PDContractCustomer pdContractCustomer;

  /**
   * Used only when the billing-method-6 module is present and the PLPC uses billing method 6 with
   * BM6 data.
   */
  private PDContractProductBM6 pdContractProductBM6;

  /**
   * Answers the module checks that decide which optional records and price copies a PLPC gets.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Looks up and creates the contract's price lists by price type: 1 wash, 2 rent, 3 replacement,
   * 4 sales, 9 image care and budget protection.
   */
  private PDContractPriceList pdContractPriceList;

  /**
   * The three general-price data-access objects are used only by priceAlreadyExists, to skip lines
   * that are already stored.
   */
  private PDGeneralReplacementPrice pdGeneralReplacementPrice;

  private PDGeneralSalesPrice pdGeneralSalesPrice;

  private PDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;

  /**
   * Target contract. Its code is the marker used to recognise general price lists that belong to
   * the contract. It also supplies dates, currency and description for new lists and records.
   */
  private Contract contract;

  /**
   * Caller's progress callback. doProcess wraps it in a ProxyCallbackProgressListener before any
   * use.
   */
  private CallbackObject pl;
  /**
   * When true, each PLPC also gets its prices copied into contract price lists, which adds one
   * progress unit per PLPC.
   */
  private boolean cbCopyPriceLists;

  /**
   * Selects the opening progress message: 0 or 1 picks one, while the default of -1 and any other
   * value show none.
   */
  private int rbCopyProductSelected = -1;

  /**
   * Ids to process. When null, doProcess returns at once. When empty, the process still starts and
   * ends with a bar of zero units.
   */
  private List<Long> plpcIDs;

  /**
   * Consulted only for customer wash and customer rent prices. When false, those always get a new
   * general list instead of extending the contract's list.
   */
  private boolean createNew;

  /**
   * Must run before doProcess. Only the references are stored, so the loop reads whatever the
   * caller's list holds when doProcess iterates it.
   */
  public void initialize(CallbackObject pl, Contract contract, boolean cbCopyPriceLists,
      int rbCopyProductSelected, List<Long> selectedPLPCProductIDs, boolean createNew) {
    this.pl = pl;
    this.contract = contract;
    this.rbCopyProductSelected = rbCopyProductSelected;
    this.plpcIDs = selectedPLPCProductIDs;
    this.cbCopyPriceLists = cbCopyPriceLists;
    this.createNew = createNew;
  }

  /**
   * Session bound to the current server context. It supplies the user id stamped on new price
   * lists and is handed to endProcess.
   */
  public Session getSession() {
    return ServerSessionMgr.getCurrentSession();
  }

  /**
   * Gates both the budget protection record and the budget protection price copy. Both are skipped
   * when the module is absent.
   */
  public boolean hasBudgetProtectionModule() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
  }

  /**
   * Gates only the image care record. Image care prices under key 9 are copied whatever this
   * returns.
   */
  public boolean hasImageCareModule() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
  }

  /**
   * One of three conditions for adding WIC data in the additional billing step.
   */
  public boolean hasWearerInventoryControlModule() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVENTORYCONTROL);
  }

  /**
   * With a null id list it returns before the listener is created. Otherwise it starts the
   * process, sizes the bar, shows the opening message, runs each id and always ends the process in
   * finally.
   */
  public void doProcess() throws ServerArchipelException {
    if (plpcIDs == null)
      return;

    ProxyCallbackProgressListener proxyPL = null;

    // Message keys for every progress text in this class come from this bundle.
    ABSResourceBundle res =
        ABSResourceBundle.getBundle("ContractCustomerAdd_Res");

    proxyPL = new ProxyCallbackProgressListener(pl);

    try {
      proxyPL.startProcess();
      // Budgets five bar units per PLPC, or six when price lists are copied, matching the
      // unconditional increments in processEachPLPC. For example, 4 ids with copying give 24
      // units. The WIC branch of the additional billing step increments once more for each PLPC it
      // applies to.
      int unitsBar = cbCopyPriceLists ? plpcIDs.size() * 6 : plpcIDs.size() * 5;
      proxyPL.setNoOfUnitsBar(unitsBar);

      // The opening message reflects the caller's radio choice and does not change what is
      // processed.
      if (rbCopyProductSelected == 0) {
        proxyPL
            .setMessage(
                res.getString("determineAndCreateContractProductsFromPLPC"));
      } else if (rbCopyProductSelected == 1) {
        proxyPL
            .setMessage(
                res.getString("saveSelectedContractProductsFromPLPC"));
      }

      // Skips only the loop. An empty list still runs startProcess, a zero-unit bar and
      // endProcess.
      if (!plpcIDs.isEmpty()) {
        for (Long plpcId : plpcIDs) {
          try {
            // Each id is processed through the object returned by runThroughProxy rather than by a
            // direct call. processEachPLPC is annotated with REQUIRES_NEW propagation and
            // doCommit.
            runThroughProxy(this).processEachPLPC(proxyPL, res, plpcId, createNew);
          } catch (Exception e) {
            // An exception for one id shows its message on the listener and is only logged. The
            // loop then goes on with the next id.
            proxyPL
                .setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
          }
        }
      }

    } catch (ProcessCancelledException e) {
      if (proxyPL != null) {
        proxyPL
            .setErrorMessage(e.getMessage());
      }
      // Unlike per-id errors, which are only logged, this exception is passed to the full server
      // handler after its message is shown.
      ExceptionHandlerServer.handle(e);

    } finally {
      if (proxyPL != null) {
        // Ends the process with the current session on every path, including after the handler
        // above.
        proxyPL.endProcess(getSession());
      }
    }
  }

  /**
   * Order matters: the contract product is inserted first because its generated id keys every
   * later record. The five fixed steps each advance the bar once, the module steps do not advance
   * it, and price copying adds one more unit.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void processEachPLPC(ProxyCallbackProgressListener proxyPL,
      ABSResourceBundle res, Long plpcId, boolean createNew) throws ServerArchipelException {

    // Loads the PLPC by id into a fresh object. The product, size definition and finishing code it
    // fills feed the first message and all later steps.
    ProductListPerCustomer plpc = new ProductListPerCustomer(plpcId);
    this.pdProductListPerCustomer.load(plpc);

    String message = res.getString("plpcInformation");
    // The bundle pattern is filled with the product code, size definition code and finishing code,
    // in that order.
    MessageFormat mf = new MessageFormat(message);
    proxyPL.setMessage(mf
        .format(
            new Object[] {
                plpc.getProduct().getCode(),
                plpc.getSizeDefinition().getCode(),
                plpc.getFinishingCode() }));

    proxyPL.setMessage(res.getString("createContractProduct"));

    // Must stay first: every record below is created with contractProduct.getID(), which is set
    // from the insert's returned id.
    ContractProduct contractProduct = createAndInsertToDBContractProduct(plpc);
    proxyPL.setMessage(res.getString("contractProductCreated"));

    proxyPL.incrementBar();

    proxyPL.setMessage(res.getString("createContractProductBilling"));

    // The billing method copied here is also the value the billing-method-6 step tests for later.
    createAndInsertToDBContractProductBilling(plpc,
        contractProduct.getID());
    proxyPL.setMessage(res.getString("contractProductBillingCreated"));

    proxyPL.incrementBar();

    proxyPL.setMessage(res.getString("createContractProductAddBilling"));

    // Also receives the listener and bundle, because its WIC branch shows its own message and
    // increments the bar.
    createAndInsertToDBContractProductAddBilling(proxyPL, res, plpc,
        contractProduct.getID());
    proxyPL.setMessage(res.getString("contractProductAddBillingCreated"));

    proxyPL.incrementBar();

    proxyPL.setMessage(res.getString("createContractProductOrderDelivery"));

    creatAndInsertToDBContractProductOrderDelivery(plpc, contractProduct.getID());
    proxyPL.setMessage(res.getString("contractProductOrderDeliveryCreated"));

    proxyPL.incrementBar();

    proxyPL.setMessage(res.getString("createContractProductMiscellaneous"));

    createAndInsertToDBContractProductMiscellaneous(plpc, contractProduct.getID());
    proxyPL.setMessage(res.getString("contractProductMiscellaneousCreated"));

    proxyPL.incrementBar();

    // When the PLPC has no budget protection record, nothing is written and the method returns
    // null. The messages before and after are shown either way.
    if (hasBudgetProtectionModule()) {
      proxyPL.setMessage(res.getString("createContractProductBgProtection"));

      if (createAndInsertToDBContractProductBgProtection(plpc,
          contractProduct.getID()) != null)
        ;

      proxyPL
          .setMessage(res.getString("contractProductBgProtectionCreated"));
    }

    if (hasImageCareModule()) {
      proxyPL.setMessage(res.getString("createContractProductImageCare"));

      createAndInsertToDBContractProductImageCare(plpc,
          contractProduct.getID());
      proxyPL.setMessage(res.getString("contractProductImageCareCreated"));
    }

    // All three conditions are needed: the module, billing method 6 on the PLPC, and BM6 data on
    // the PLPC. Without the null check the BM6 step could not read its settings.
    if (hasBillingMethod6() && plpc.getBillingMethod() == 6
        && plpc.getPlpcBM6() != null) {

      proxyPL.setMessage(res.getString("createContractProductBM6"));

      createAndInsertToDBContractProductBM6(plpc, contractProduct.getID());
      proxyPL.setMessage(res.getString("contractProductBM6Created"));
    }

    // Runs for every PLPC but writes a link only when its customer is already on this contract.
    createContractProductPLPCIfContractCustomerExists(plpc, contractProduct);

    // Copies prices only when the caller asked for it. createNew is forwarded so that wash and
    // rent customer prices can choose between extending a list and creating one.
    if (cbCopyPriceLists) {

      proxyPL.setMessage(res.getString("determineAndCreateCPLFromPLPC"));

      createContractPriceListFromPLPC(proxyPL, res, plpc, createNew);

      // updateRelease on the new contract product is called only in this branch, after its price
      // lists are written.
      pdContractProduct.updateRelease(contractProduct.getID());

      proxyPL.incrementBar();

    }

  }

  /**
   * Builds the BM6 record for the new contract product from the PLPC's BM6 data. It copies the two
   * scalar settings and one row per delivery-days entry, then saves header and rows in one call.
   */
  public void createAndInsertToDBContractProductBM6(
      ProductListPerCustomer plpc, long contractProductID)
      throws ServerArchipelException {

    List<PLPCBM6DelDays> plpcbm6DelDays =
        plpc.getPlpcBM6().getPlpcBM6DelDays();

    ContractProductBM6 cpBM6 = new ContractProductBM6(contractProductID);

    List<ContractProductBM6DelDays> cpBM6DelDays = new ArrayList<>();
    cpBM6
        .setOneOffPriceMultiplier(plpc
            .getPlpcBM6()
            .getOneOffPriceMultiplier());
    cpBM6
        .setInventoryMaintPerc(plpc
            .getPlpcBM6()
            .getInventoryMaintPerc());
    // Each row copies deliveries per week, circulating inventory multiplier and load percent per
    // day. An empty source list gives a BM6 record with no rows.
    for (PLPCBM6DelDays day : plpcbm6DelDays) {
      ContractProductBM6DelDays cpbm6DelDay =
          new ContractProductBM6DelDays();
      cpbm6DelDay.setDeliveriesPerWeek(day.getDeliveriesPerWeek());
      cpbm6DelDay.setCircInventoryMultiplier(day.getCircInventoryMultiplier());
      cpbm6DelDay.setLoadPercentPerDay(day.getLoadPercentPerDay());
      // A ContractProduct built from the id alone serves as the row's reference, and each row is
      // flagged 'I' for insert.
      cpbm6DelDay.setContractProduct(new ContractProduct(contractProductID));
      cpbm6DelDay.setDbFlag('I');
      cpBM6DelDays.add(cpbm6DelDay);
    }

    cpBM6.setDelDaysPerWeek(cpBM6DelDays);

    pdContractProductBM6.createOrStoreContractProductBM6(cpBM6);
  }

  private boolean hasBillingMethod6() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
  }

  /**
   * Links the new contract product back to its PLPC only when the PLPC's customer is a customer on
   * this contract. A returned id of 0 or less, as for a customer not on the contract, leaves no
   * link.
   */
  private void createContractProductPLPCIfContractCustomerExists(
      ProductListPerCustomer plpc, ContractProduct contractProduct)
      throws ServerArchipelException {
    long contratcCustomerID =
        pdContractCustomer
            .getContractCustomerID(
                plpc.getCustomerID(),
                contract.getID());

    if (contratcCustomerID > 0) {
      ContractProductPLPC contractProductPLPC =
          new ContractProductPLPC(contractProduct.getID());
      contractProductPLPC.setPlpc(plpc);
      pdContractProductPLPC.create(contractProductPLPC);
    }
  }

  /**
   * Starts from what load gives for this contract product id, overwrites only the image care value
   * from the PLPC, and stores. Every other field keeps its loaded value.
   */
  public void createAndInsertToDBContractProductImageCare(
      ProductListPerCustomer plpc, long contractProductId)
      throws ServerArchipelException {
    ContractProductImageCare contractProductImageCare =
        new ContractProductImageCare(contractProductId);
    pdContractProductImageCare.load(contractProductImageCare);
    contractProductImageCare.setImageCare(plpc.getImageCare());

    pdContractProductImageCare.store(contractProductImageCare);
  }

  /**
   * Returns null and writes nothing when the PLPC has no budget protection record. Otherwise it
   * overlays that record's percentages and coverage flags on the loaded contract record and stores
   * it.
   */
  public ContractProductBgProtection createAndInsertToDBContractProductBgProtection(
      ProductListPerCustomer plpc, long contractProductId)
      throws ServerArchipelException {
    PLPCBudgetProtection plpcBudgetProtection =
        pdPLPCBudgetProtection
            .getPLPCBudgetProtection(plpc.getID());

    if (plpcBudgetProtection == null)
      return null;

    ContractProductBgProtection contractProductBgProtection =
        new ContractProductBgProtection(contractProductId);
    pdContractProductBgProtection.load(contractProductBgProtection);

    contractProductBgProtection
        .setMmpSpecificPercentage(plpcBudgetProtection
            .getMmpSpecificPercentage());

    // The MLP percentage on the contract side comes from the PLPC's material loss percentage.
    contractProductBgProtection
        .setMLPSpecificPercentage(plpcBudgetProtection
            .getMaterialLossPercentage());

    contractProductBgProtection
        .setGarmentSetup(plpcBudgetProtection
            .isGarmentSetup());

    contractProductBgProtection
        .setGarmentMaintenance(plpcBudgetProtection
            .isGarmentMaintenance());

    contractProductBgProtection
        .setGarmentLoss(plpcBudgetProtection
            .isGarmentLoss());

    contractProductBgProtection
        .setGarmentLossPercentage(plpcBudgetProtection
            .getGarmentLossPercentage());

    contractProductBgProtection
        .setGarmentRepair(plpcBudgetProtection
            .isGarmentRepair());

    contractProductBgProtection
        .setMBYOPercentage(plpcBudgetProtection
            .getMBYOPercentage());

    contractProductBgProtection
        .setGarmentEmblem(plpcBudgetProtection
            .isGarmentEmblem());

    pdContractProductBgProtection.store(contractProductBgProtection);
    return contractProductBgProtection;
  }

  /**
   * Same load, overwrite, store sequence. It copies custom code and description, article numbers,
   * both sales employees, the commission flag, purchase order data, gain and loss reasons with
   * competitors, and the remark.
   */
  public ContractProductMiscellaneous createAndInsertToDBContractProductMiscellaneous(
      ProductListPerCustomer plpc, long contractProductId)
      throws ServerArchipelException {
    ContractProductMiscellaneous contractProductMiscellaneous =
        new ContractProductMiscellaneous(contractProductId);
    pdContractProductMiscellaneous.load(contractProductMiscellaneous);

    contractProductMiscellaneous.setCustomCode(plpc.getCustomCode());
    contractProductMiscellaneous
        .setCustomDescription(plpc.getCustomDescription());
    contractProductMiscellaneous.setEanNumber(plpc.getEANNumber());
    contractProductMiscellaneous.setNanNumber(plpc.getNANNumber());
    // The first sales employee comes from the PLPC's sales person.
    contractProductMiscellaneous.setSalesEmployee(plpc.getSalesPerson());
    contractProductMiscellaneous.setSalesEmployee2(plpc.getSalesEmployee2());
    contractProductMiscellaneous.setCommissionPayable(plpc
        .isCommissionPayable());

    contractProductMiscellaneous
        .setContractPurchaseOrder(plpc
            .getContractPurchaseOrder());
    contractProductMiscellaneous
        .setContractPurchaseOrderLine(plpc
            .getContractPurchaseOrderLine());
    contractProductMiscellaneous.setGainReason(plpc.getGainReason());
    // The gainedFrom and lostTo values supply the competitor fields.
    contractProductMiscellaneous.setGainCompetitor(plpc.getGainedFrom());
    contractProductMiscellaneous.setLostReason(plpc.getLostReason());
    contractProductMiscellaneous.setLostCompetitor(plpc.getLostTo());
    contractProductMiscellaneous.setRemark(plpc.getRemark());

    pdContractProductMiscellaneous.store(contractProductMiscellaneous);
    return contractProductMiscellaneous;
  }

  /**
   * Same load, overwrite, store sequence for exchange, soil count, counting, web ordering,
   * automatic sales, replacement, return-to-stock and ragged item settings.
   */
  public ContractProductOrderDelivery creatAndInsertToDBContractProductOrderDelivery(
      ProductListPerCustomer plpc, long contractProductId)
      throws ServerArchipelException {
    ContractProductOrderDelivery contractProductOrderDelivery =
        new ContractProductOrderDelivery(contractProductId);
    pdContractProductOrderDelivery.load(contractProductOrderDelivery);

    contractProductOrderDelivery.setDelayedEvenExchange(plpc
        .getDelayedEvenExchange());
    contractProductOrderDelivery.setDeeDeliveryFrequency(plpc
        .getDeeDeliveryFrequency());
    contractProductOrderDelivery.setStraightEvenExchange(plpc
        .isStraightEvenExchange());

    contractProductOrderDelivery.setOrderViaWeb(plpc.isOrderViaWeb());
    contractProductOrderDelivery.setSoilCountMethod(plpc.getSoilCountMethod());
    contractProductOrderDelivery.setCleanCount(plpc.isCleanCount());
    contractProductOrderDelivery.setCodeUniquely(plpc.isCodeUniquely());
    contractProductOrderDelivery.setOnsiteInventoryCount(plpc
        .isOnSiteInventoryCount());
    contractProductOrderDelivery.setAutomaticSales(plpc.isAutomaticSales());
    contractProductOrderDelivery.setCustomerRelated(plpc.isCustomerRelated());
    contractProductOrderDelivery.setAutoReplAfterLifeTime(plpc
        .isAutoReplAfterLifeTime());
    contractProductOrderDelivery.setAllowReturnToStock(plpc
        .getAllowReturnToStock());
    contractProductOrderDelivery.setRaggedItemAction(plpc.getRaggedItemAction());

    pdContractProductOrderDelivery.store(contractProductOrderDelivery);
    return contractProductOrderDelivery;
  }

  /**
   * Same load, overwrite, store sequence for season, residual value and replacement charge
   * settings. It optionally adds WIC limits before the single store.
   */
  public ContractProductAddBilling createAndInsertToDBContractProductAddBilling(
      ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, ProductListPerCustomer plpc,
      long contractProductId) throws ServerArchipelException {
    ContractProductAddBilling contractProductAddBilling =
        new ContractProductAddBilling(contractProductId);
    pdContractProductAddBilling.load(contractProductAddBilling);

    contractProductAddBilling.setSeasonType(plpc
        .getSeasonType());
    contractProductAddBilling.setSeasonalRent(plpc
        .getSeasonalRent());
    contractProductAddBilling.setChargeWashInactiveSeason(plpc
        .isChargeRentInactiveSeason());
    contractProductAddBilling
        .setResidualValueScheme(plpc
            .getResidualValueScheme());
    contractProductAddBilling.setSrcMethod(plpc.getSrcMethod());
    contractProductAddBilling.setSrcPercentageSoilCount(plpc
        .getSrcPercentageSoilCount());
    contractProductAddBilling.setSrcPercentageInventory(plpc
        .getSrcPercentageInventory());
    contractProductAddBilling.setSrcPercentageBilledQty(plpc
        .getSrcPercentageBilledQty());
    contractProductAddBilling.setDeliverReplacementQty(plpc
        .isDeliverReplaceQty());
    contractProductAddBilling.setSrcFrequency(plpc.getSrcFrequency());
    contractProductAddBilling.setSrcChargeRent(plpc
        .getSrcChargeRent());
    contractProductAddBilling.setShowFOCRentOnInvoice(plpc
        .isShowFOCRentOnInvoice());
    contractProductAddBilling.setResetRVUponReissue(plpc
        .getResetRvUponReissue());
    // Links the record to this run's contract, whose wearer inventory control value decides the
    // WIC branch below.
    contractProductAddBilling.setContract(contract);

    // WIC data is added only when the module is present, the PLPC has extra info and the
    // contract's value is exactly 1. Any other value skips the whole block, including the extra
    // bar increment.
    if (hasWearerInventoryControlModule() && plpc.getPlpcExtraInfo() != null
        && contract.getWearerInventoryControl() == 1) {

      proxyPL.incrementBar();

      proxyPL.setMessage(res.getString("createContractProductWIC"));

      // The WIC object takes the add-billing record's own id, read from the loaded record. It then
      // receives the maximum-inventory and circulating-inventory controls from the PLPC extra
      // info.
      contractProductAddBilling
          .setContractProductWIC(
              new ContractProductWIC(contractProductAddBilling.getID()));
      contractProductAddBilling
          .getContractProductWIC()
          .setControlMaxInventory(plpc.getPlpcExtraInfo().getControlMaxInventory());
      contractProductAddBilling
          .getContractProductWIC()
          .setControlCircInventoryPerc(plpc.getPlpcExtraInfo().getControlCircInventoryPerc());
      contractProductAddBilling.setProduct(plpc.getProduct());
    }

    // Stores once, with or without WIC data. The WIC message below is shown in both cases.
    pdContractProductAddBilling.store(contractProductAddBilling);
    
	proxyPL.setMessage(res.getString("contractProductWICCreated"));

    return contractProductAddBilling;
  }

  /**
   * Same load, overwrite, store sequence for billing method, change, overuse, minimum, pool loss,
   * rent-not-returned, depreciation, wash and return-stock settings.
   */
  public ContractProductBilling createAndInsertToDBContractProductBilling(
      ProductListPerCustomer plpc, long contractProductId)
      throws ServerArchipelException {
    ContractProductBilling contractProductBilling =
        new ContractProductBilling(contractProductId);
    pdContractProductBilling.load(contractProductBilling);

    contractProductBilling.setBillingMethod(plpc.getBillingMethod());
    contractProductBilling
        .setChangesPerWeek(plpc.isChangesPerWeek());
    contractProductBilling.setChargeOverUse(plpc.isChargeOverUse());
    contractProductBilling
        .setRentPricePerFrequency(plpc
            .isRentPriceFrequency());
    contractProductBilling
        .setChargeWashesOnlyForCOG(plpc
            .getChargeWashesOnlyForCOG());
    contractProductBilling
        .setInventoryBillingType(plpc
            .getInventoryBillingType());
    contractProductBilling.setMinimumTurnAround(plpc
        .getMinimumTurnAround());
    contractProductBilling
        .setMinimumQuantity(plpc.getMinimumQuantity());
    contractProductBilling
        .setMinimumFrequency(plpc.getMinFrequency());
    contractProductBilling
        .setChargeLossForPool(plpc.isChargeLossForPool());
    contractProductBilling
        .setChargeLossUniquePoolDays(plpc
            .getChargeLossUniquePoolDays());
    contractProductBilling.setPriceUsage(plpc.getPriceUsage());
    contractProductBilling
        .setChargeRentNoReturnPoolAfterWks(plpc
            .getChargeRentNoReturnPoolAfterWeeks());
    contractProductBilling
        .setChargeRentNotReturned(plpc
            .getChargeRentNotReturned());
    contractProductBilling
        .setPercentageAfterDepreciation(plpc
            .getPercentageAfterDepreciation());
    contractProductBilling
        .setInvoiceFreqRelatedRentPrice(plpc
            .isInvoiceFreqRelatedRentPrice());
    contractProductBilling
        .setInvWashBasedOnSoilCount(plpc.isInvWashBasedOnSoil());
    contractProductBilling
        .setChargeWashesPack(plpc.getChargeWashesPack());
    contractProductBilling
        .setReturnStockAllowed(plpc.isReturnStockAllowed());

    pdContractProductBilling.store(contractProductBilling);
    return contractProductBilling;
  }

  /**
   * Builds a new contract product from the PLPC's product, size and finishing method, without
   * loading. The start date comes from the PLPC's active date and the end date from the contract.
   * The id returned by create is set on the object so callers can key dependent records on it.
   */
  public ContractProduct createAndInsertToDBContractProduct(
      ProductListPerCustomer plpc) throws ServerArchipelException {
    ContractProduct contractProduct = new ContractProduct();
    contractProduct.setContract(contract);
    contractProduct.setProduct(plpc.getProduct());
    contractProduct.setSizeDefinition(plpc.getSizeDefinition());
    contractProduct.setFinishingMethod(plpc.getFinishingMethod());
    contractProduct.setStartDate(plpc.getDateActive());
    contractProduct.setEndDate(contract.getEndDate());

    contractProduct.setID(pdContractProduct.create(contractProduct));

    return contractProduct;
  }

  /**
   * Looks up each price type by key in the PLPC's current price map and handles them in this
   * order: 1 wash, 2 rent, 4 sales, 3 replacement, 9 image care. Each price found goes to its
   * type's creator, and the returned status is shown. Budget protection prices are fetched
   * separately for each price component.
   */
  @SuppressWarnings("unchecked")
  public void createContractPriceListFromPLPC(
      ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, ProductListPerCustomer plpc,
      boolean createNew) throws ServerArchipelException {

    Map<Integer, GenericPrice> allPrices = plpc.getCurrPrices();

    List<GenericPrice> changesPerWeekPrices = plpc.getAllChangePerWeekCurrentPrices();

    // This returns only when both sources are null. If only allPrices is null, only the
    // changes-per-week rent prices are copied.
    if (allPrices == null && changesPerWeekPrices == null)
      return;
    // The empty map keeps the lookups below from failing. The budget protection section further
    // down still runs, because it does not read this map.
    if (allPrices == null)
      allPrices = Map.of();

    /*
     * Wash price list from PLPC
     */
    GenericPrice gpWash = allPrices.get(1);
    if (gpWash != null)
      {
        String status = createGeneralPriceListAndContractPriceListForWash(plpc, gpWash,
            createNew);

        proxyPL.setMessage(
            MessageFormat.format(
                res.getString("priceListAdded"),
                "Wash",
                status));
      }

    /*
     * Rent list from PLPC customer price
     */
    GenericPrice gpRent = allPrices.get(2);
    // A key-2 rent price takes precedence. The per-week list is used only when that price is
    // absent, with one creator call per price, and the statuses of those calls are not shown.
    if (gpRent != null) {
      String status = createGeneralPriceListAndContractPriceListForRent(plpc, gpRent,
          createNew);
      proxyPL.setMessage(
          MessageFormat.format(
              res.getString("priceListAdded"),
              "Rent",
              status));
    } else if (changesPerWeekPrices != null) {
      for (GenericPrice price : changesPerWeekPrices) {

        createGeneralPriceListAndContractPriceListForRent(plpc, price,
            createNew);
      }
    }

    /*
     * Sales price from PLPC
     */
    GenericPrice gpSales = allPrices.get(4);
    if (gpSales != null) {
      String status = createGeneralPriceListAndContractPriceListForSales(plpc, gpSales);
      proxyPL.setMessage(
          MessageFormat.format(
              res.getString("priceListAdded"),
              "Sales",
              status));
    }

    /*
     * Replacement price from PLPC
     */
    GenericPrice gpReplacement = allPrices.get(3);
    if (gpReplacement != null) {
      String status =
          createGeneralPriceListAndContractPriceListForReplacement(plpc, gpReplacement);
      proxyPL.setMessage(
          MessageFormat.format(
              res.getString("priceListAdded"),
              "Replacement",
              status));
    }

    /*
     * ImageCare price from PLPC
     */
    GenericPrice gpImageCare = allPrices.get(9);
    if (gpImageCare != null) {
      String status =
          createGeneralPriceListAndContractPriceListForImageCare(plpc, gpImageCare);
      proxyPL.setMessage(
          MessageFormat.format(
              res.getString("priceListAdded"),
              "ImageCare",
              status));
    }

    /*
     * BudgetProtection price from PLPC
     */
    if (hasBudgetProtectionModule()) {
      int bgPriceCreated = 0;
      String status = "";
      // The double cast reads the component list as integers. An element that is not an Integer
      // fails when it is unboxed into priceComponent.
      for (int priceComponent : (List<Integer>) (List<?>) BudgetProtection.getPriceComponentList()) {
        // Looks up the budget protection price valid today for the customer, product, size and
        // component. A null result skips that component.
        GenericPrice gp =
            Main.getBean(PricesPDHelper.class).findBudgetProtectionPrice(plpc.getCustomerID(),
                plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), priceComponent,
                Date.valueOf(LocalDate.now()));
        if (gp != null) {
          status = createGeneralPriceListAndContractPriceListForBudgetProtection(plpc, gp,
              priceComponent);
          bgPriceCreated++;
        }
      }
      // Shows a single message for all components, carrying the status of the last component that
      // had a price. For example, with three components where the first and third have prices,
      // bgPriceCreated is 2 and the message carries the third's status.
      if (bgPriceCreated > 0)
        proxyPL.setMessage(
            MessageFormat.format(
                res.getString("priceListAdded"),
                "BudgetProtection",
                status));

    }
  }


  /**
   * Checks the contract's type-1 list. A customer wash price is added to it only when the list
   * exists, its general list code equals the contract code and createNew is true. Otherwise a new
   * general list and contract price list are built from the customer price. A general wash price
   * is added whenever such a list exists, and otherwise its own general list is turned into one
   * for the contract.
   */
  public String createGeneralPriceListAndContractPriceListForWash(
      ProductListPerCustomer plpc,
      GenericPrice gp, boolean createNew) throws ServerArchipelException {

    ContractPriceList contractPriceList =
        pdContractPriceList.getGeneralPriceListForContract(
            1, contract, false);
    String status = "Created";

    if (gp instanceof CustomerWashPrice) {
      if (contractPriceList != null
          && contractPriceList.getGeneralPriceList().getCode()
              .equals(contract.getCode())
          && createNew) {

        // Transform the PLPC customer price into a general price
        GeneralWashPrice gwp = transformFromCustomerToGeneralWashPrice(plpc, gp);

        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gwp);

        // Reactivates the contract price list when compareSQLDates of its end date against today
        // gives zero or less, the usual compare result for an end date not after today. The status
        // becomes "Activated". Otherwise it stays "Created", even though a line was added.
        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else {

        createGeneralPriceListForContractFromPLPCCustomerPrice(plpc, gp,
            1);

      }

    }
    if (gp instanceof GeneralWashPrice) {
      if (contractPriceList != null
          && contractPriceList.getGeneralPriceList().getCode()
              .equals(contract.getCode())) {
        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else {

        createGeneralPriceListForContractFromPLPCGeneralPrice(gp);

      }

    }
    return status;
  }

  /**
   * Builds a general wash price carrying the customer price's id, general list, price, start date
   * and ratification data. Product, size and finishing method come from the PLPC, and the line is
   * flagged 'I' for insert.
   */
  public GeneralWashPrice transformFromCustomerToGeneralWashPrice(
      ProductListPerCustomer plpc, GenericPrice gp) {
    GeneralWashPrice gwp = new GeneralWashPrice(gp.getID());
    gwp.setGeneralPriceList(gp.getGeneralPriceList());
    gwp.setProduct(plpc.getProduct());
    gwp.setSizeDefinition(plpc.getSizeDefinition());
    gwp.setFinishingMethod(plpc.getFinishingMethod());
    gwp.setPrice(gp.getPrice());
    gwp.setStartDate(gp.getStartDate());
    gwp.setRatificationStartDate(gp.getRatificationStartDate());
    gwp.setRatificationUserID(gp.getRatificationUserID());
    gwp.setRatificationTimestamp(gp.getRatificationTimestamp());
    gwp.setDbFlag('I');
    return gwp;
  }

  /**
   * Follows the same decision as wash, on the type-2 list. createNew again affects only customer
   * prices. This method also receives each changes-per-week price when no key-2 price exists.
   */
  public String createGeneralPriceListAndContractPriceListForRent(
      ProductListPerCustomer plpc,
      GenericPrice gp, boolean createNew) throws ServerArchipelException {

    ContractPriceList contractPriceList =
        pdContractPriceList.getGeneralPriceListForContract(
            2, contract, false);

    String status = "Created";

    if (gp instanceof CustomerRentPrice) {
      if (contractPriceList != null
          && contractPriceList.getGeneralPriceList().getCode()
              .equals(contract.getCode())
          && createNew) {

        // Transform the PLPC customer price into a general price
        GeneralRentPrice grp = transformFromCustomerToGeneralRentPrice(plpc, gp);

        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, grp);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else {

        createGeneralPriceListForContractFromPLPCCustomerPrice(plpc, gp,
            2);

      }

    }
    if (gp instanceof GeneralRentPrice) {
      if (contractPriceList != null
          && contractPriceList.getGeneralPriceList().getCode()
              .equals(contract.getCode())) {
        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else {
        createGeneralPriceListForContractFromPLPCGeneralPrice(gp);

      }

    }
    return status;
  }

  /**
   * Reuses the price's own GeneralPriceList object and marks it active with the contract's code
   * and description. It makes the price the list's only line, flagged 'I', creates the list and
   * sets the returned id on it. It then links the list to the contract using the list's own price
   * type.
   */
  public void createGeneralPriceListForContractFromPLPCGeneralPrice(GenericPrice gp)
      throws ServerArchipelException {
    GeneralPriceList generalPriceList = gp.getGeneralPriceList();
    generalPriceList.setActive(true);
    generalPriceList.setCode(contract.getCode());
    generalPriceList.setDescription(contract.getDescription());

    ArrayList<GenericPrice> priceLines = new ArrayList<>();
    gp.setDbFlag('I');
    priceLines.add(gp);
    generalPriceList.setPriceLines(priceLines);

    long id = pdGeneralPriceList.create(generalPriceList);
    generalPriceList.setID(id);
    createContractPriceList(contract, generalPriceList, generalPriceList.getPriceType());
  }

  /**
   * Casts to CustomerRentPrice to copy changes per week, type of rent, invoice frequency and size
   * billing group. Callers reach this only with customer rent prices, and any other type fails the
   * cast.
   */
  public GeneralRentPrice transformFromCustomerToGeneralRentPrice(
      ProductListPerCustomer plpc, GenericPrice gp) {
    GeneralRentPrice grp = new GeneralRentPrice(gp.getID());
    grp.setGeneralPriceList(gp.getGeneralPriceList());
    grp.setProduct(plpc.getProduct());
    grp.setSizeDefinition(plpc.getSizeDefinition());
    grp.setFinishingMethod(plpc.getFinishingMethod());
    grp.setPrice(gp.getPrice());
    grp.setStartDate(gp.getStartDate());
    grp.setChangesPerWeek(((CustomerRentPrice) gp).getChangesPerWeek());
    grp.setTypeOfRent(((CustomerRentPrice) gp).getTypeOfRent());
    grp.setInvoiceFrequencyNumber(((CustomerRentPrice) gp).getInvoiceFrequencyNumber());
    grp.setRatificationStartDate(gp.getRatificationStartDate());
    grp.setRatificationUserID(gp.getRatificationUserID());
    grp.setRatificationTimestamp(gp.getRatificationTimestamp());
    grp.setSizeBillingGroup(((CustomerRentPrice) gp).getSizeBillingGroup());
    grp.setDbFlag('I');

    return grp;
  }

  /**
   * Customer sales prices follow the wash pattern without a createNew check: they extend a type-4
   * list coded as the contract whenever one exists. General sales prices use the search over all
   * type-4 lists described below.
   */
  public String createGeneralPriceListAndContractPriceListForSales(
      ProductListPerCustomer plpc,
      GenericPrice gp) throws ServerArchipelException {
    ContractPriceList contractPriceList =
        pdContractPriceList.getGeneralPriceListForContract(
            4, contract, false);

    String status = "Created";

    if (gp instanceof CustomerSalesPrice) {
      if (contractPriceList != null
          && contractPriceList.getGeneralPriceList().getCode()
              .equals(contract.getCode())) {

        // Transform the PLPC customer price into a general price
        GeneralSalesPrice gsp = transformFromCustomerToGeneralSalesPrice(plpc, gp);
        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gsp);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else {
        createGeneralPriceListForContractFromPLPCCustomerPrice(plpc, gp,
            4);

      }

    }
    if (gp instanceof GeneralSalesPrice) {
      // General sales prices search the contract's lists of type 4. A list with the
      // contract's code is extended. A list with the price's own code counts as "Already exists".
      // Otherwise a new list is created.
      List<ContractPriceList> allContractPriceList =
          pdContractPriceList.getAllGeneralPriceListForContract(4,
              contract);

      // Picks the first of possibly several type-4 lists whose general list code equals the
      // contract code. When none matches, contractPriceList is set to null and the single lookup
      // above is not used.
      Optional<ContractPriceList> qgOptional = allContractPriceList
          .stream()
          .filter(cpl -> cpl
              .getGeneralPriceList()
              .getCode()
              .equals(contract.getCode()))
          .findFirst();

      if (qgOptional.isPresent()) {
        contractPriceList = qgOptional.get();
      } else {
        contractPriceList = null;
      }

      if (contractPriceList != null) {
        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else
      {
        // Compares against the price's own general list code. For example, a price from list X,
        // when the contract already has a list coded X, yields "Already exists" and nothing is
        // written.
        if (allContractPriceList
            .stream()
            .anyMatch(cpl -> cpl
                .getGeneralPriceList()
                .getCode()
                .equals(gp.getGeneralPriceList().getCode())))
          status = "Already exists";
        else
          createGeneralPriceListForContractFromPLPCGeneralPrice(gp);
      }
    }
    return status;
  }

  /**
   * Copies id, general list, price, start date, ratification data and the size billing group read
   * through a CustomerSalesPrice cast. Unlike wash and rent, it does not set a finishing method.
   */
  public GeneralSalesPrice transformFromCustomerToGeneralSalesPrice(
      ProductListPerCustomer plpc, GenericPrice gp) {
    GeneralSalesPrice gsp = new GeneralSalesPrice(gp.getID());
    gsp.setGeneralPriceList(gp.getGeneralPriceList());
    gsp.setProduct(plpc.getProduct());
    gsp.setSizeDefinition(plpc.getSizeDefinition());
    gsp.setPrice(gp.getPrice());
    gsp.setStartDate(gp.getStartDate());
    gsp.setRatificationStartDate(gp.getRatificationStartDate());
    gsp.setRatificationUserID(gp.getRatificationUserID());
    gsp.setRatificationTimestamp(gp.getRatificationTimestamp());
    gsp.setSizeBillingGroup(((CustomerSalesPrice) gp).getSizeBillingGroup());
    gsp.setDbFlag('I');

    return gsp;
  }

  /**
   * Follows the same structure as sales on type-3 lists. Customer prices need no createNew, and
   * general prices search all type-3 lists for the contract code, then for the price's own list
   * code.
   */
  public String createGeneralPriceListAndContractPriceListForReplacement(
      ProductListPerCustomer plpc, GenericPrice gp)
      throws ServerArchipelException {

    ContractPriceList contractPriceList =
        pdContractPriceList.getGeneralPriceListForContract(
            3, contract, false);

    String status = "Created";

    if (gp instanceof CustomerReplacementPrice) {
      if (contractPriceList != null
          && contractPriceList.getGeneralPriceList().getCode()
              .equals(contract.getCode())) {

        // Transform the PLPC customer price into a general price
        GeneralReplacementPrice grp =
            transformFromCustomerToGeneralReplacementPrice(plpc, gp);
        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, grp);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else {
        createGeneralPriceListForContractFromPLPCCustomerPrice(plpc, gp,
            3);

      }

    }
    if (gp instanceof GeneralReplacementPrice) {

      List<ContractPriceList> allContractPriceList =
          pdContractPriceList.getAllGeneralPriceListForContract(3,
              contract);

      Optional<ContractPriceList> qgOptional = allContractPriceList
          .stream()
          .filter(cpl -> cpl
              .getGeneralPriceList()
              .getCode()
              .equals(contract.getCode()))
          .findFirst();

      if (qgOptional.isPresent()) {
        contractPriceList = qgOptional.get();
      } else {
        contractPriceList = null;
      }

      if (contractPriceList != null) {
        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else
      {
        if (allContractPriceList
            .stream()
            .anyMatch(cpl -> cpl
                .getGeneralPriceList()
                .getCode()
                .equals(gp.getGeneralPriceList().getCode())))
          status = "Already exists";
        else
          createGeneralPriceListForContractFromPLPCGeneralPrice(gp);
      }
    }
    return status;
  }

  /**
   * Copies the same fields as the sales transform, with the size billing group read through a
   * CustomerReplacementPrice cast.
   */
  public GeneralReplacementPrice transformFromCustomerToGeneralReplacementPrice(
      ProductListPerCustomer plpc, GenericPrice gp) {
    GeneralReplacementPrice grp = new GeneralReplacementPrice(gp.getID());
    grp.setGeneralPriceList(gp.getGeneralPriceList());
    grp.setProduct(plpc.getProduct());
    grp.setSizeDefinition(plpc.getSizeDefinition());
    grp.setPrice(gp.getPrice());
    grp.setStartDate(gp.getStartDate());
    grp.setRatificationStartDate(gp.getRatificationStartDate());
    grp.setRatificationUserID(gp.getRatificationUserID());
    grp.setRatificationTimestamp(gp.getRatificationTimestamp());
    grp.setSizeBillingGroup(((CustomerReplacementPrice) gp).getSizeBillingGroup());
    grp.setDbFlag('I');
    return grp;
  }

  /**
   * Type-9 counterpart of the wash logic without createNew. Both branches use the single lookup
   * result, not a search over all lists.
   */
  public String createGeneralPriceListAndContractPriceListForImageCare(
      ProductListPerCustomer plpc, GenericPrice gp)
      throws ServerArchipelException {

    ContractPriceList contractPriceList =
        pdContractPriceList.getGeneralPriceListForContract(
            9, contract, false);

    String status = "Created";

    if (gp instanceof CustomerImageCarePrice) {
      if (contractPriceList != null
          && contractPriceList.getGeneralPriceList().getCode()
              .equals(contract.getCode())) {

        // Transform the PLPC customer price into a general price
        GeneralInsurancePrice gicp =
            transformFromCustomerToGeneralImageCarePrice(plpc, gp);
        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gicp);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else {
        createGeneralPriceListForContractFromPLPCCustomerPrice(plpc, gp,
            9);

      }

    }
    if (gp instanceof GeneralInsurancePrice) {
      if (contractPriceList != null
          && contractPriceList.getGeneralPriceList().getCode()
              .equals(contract.getCode())) {
        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gp);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else {
        createGeneralPriceListForContractFromPLPCGeneralPrice(gp);

      }

    }
    return status;
  }

  /**
   * Unlike the other transforms, it uses the no-argument constructor, so the new line does not
   * take the customer price's id.
   */
  public GeneralInsurancePrice transformFromCustomerToGeneralImageCarePrice(
      ProductListPerCustomer plpc, GenericPrice gp) {
    GeneralInsurancePrice gicp = new GeneralInsurancePrice();
    gicp.setGeneralPriceList(gp.getGeneralPriceList());
    gicp.setProduct(plpc.getProduct());
    gicp.setSizeDefinition(plpc.getSizeDefinition());
    gicp.setFinishingMethod(plpc.getFinishingMethod());
    gicp.setPrice(gp.getPrice());
    gicp.setStartDate(gp.getStartDate());
    gicp.setRatificationStartDate(gp.getRatificationStartDate());
    gicp.setRatificationUserID(gp.getRatificationUserID());
    gicp.setRatificationTimestamp(gp.getRatificationTimestamp());
    gicp.setDbFlag('I');
    return gicp;
  }

  /**
   * Looks up the contract's type-9 list. A customer price first receives its component, because
   * createGeneralBgProtectionPrice reads the component back from it. The line is then added to
   * that list when its code matches the contract. Otherwise a new type-9 general list holding only
   * this line is created and linked to the contract.
   */
  @SuppressWarnings("unchecked")
  public String createGeneralPriceListAndContractPriceListForBudgetProtection(
      ProductListPerCustomer plpc,
      GenericPrice cbgProtectPrice, int priceComponent)
      throws ServerArchipelException {

    ContractPriceList contractPriceList =
        pdContractPriceList.getGeneralPriceListForContract(
            9, contract, false);

    String status = "Created";

    if (cbgProtectPrice instanceof CustomerBgProtectionPrice) {

      ((CustomerBgProtectionPrice) cbgProtectPrice).setPriceComponent(priceComponent);

      if (contractPriceList != null
          && contractPriceList.getGeneralPriceList().getCode()
              .equals(contract.getCode())) {

        GeneralBgProtectionPrice gbgp = createGeneralBgProtectionPrice(plpc,
            contractPriceList.getGeneralPriceList().getID(), cbgProtectPrice);

        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList, gbgp);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else
      {

        GeneralPriceList generalPriceListFromCustomer =
            createNewGeneralPriceList(contract,
                9);

        GeneralBgProtectionPrice gbgp = createGeneralBgProtectionPrice(plpc,
            generalPriceListFromCustomer.getID(), cbgProtectPrice);

        generalPriceListFromCustomer.setPriceLines(new ArrayList<GenericPrice>(List.of(gbgp)));

        pdGeneralPriceList.create(generalPriceListFromCustomer);

        contractPriceList =
            createContractPriceList(contract, generalPriceListFromCustomer,
                9);
      }

    }
    // A general budget protection price receives its component, then goes through the same
    // search-and-decide sequence as general sales and replacement prices, over the lists returned
    // by getAllGeneralPriceListForContract(3, contract).
    if (cbgProtectPrice instanceof GeneralBgProtectionPrice) {

      ((GeneralBgProtectionPrice) cbgProtectPrice).setPriceComponent(priceComponent);

      List<ContractPriceList> allContractPriceList =
          pdContractPriceList.getAllGeneralPriceListForContract(3,
              contract);

      Optional<ContractPriceList> qgOptional = allContractPriceList
          .stream()
          .filter(cpl -> cpl
              .getGeneralPriceList()
              .getCode()
              .equals(contract.getCode()))
          .findFirst();

      if (qgOptional.isPresent()) {
        contractPriceList = qgOptional.get();
      } else {
        contractPriceList = null;
      }

      if (contractPriceList != null) {
        addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(contractPriceList,
            cbgProtectPrice);

        if (ABSDateUtils.compareSQLDates(contractPriceList.getEndDate(),
            Date.valueOf(LocalDate.now())) <= 0) {
          pdContractPriceList
              .reactivateContractPriceListForContract(contractPriceList
                  .getID());
          status = "Activated";
        }
      } else
      {
        if (allContractPriceList
            .stream()
            .anyMatch(cpl -> cpl
                .getGeneralPriceList()
                .getCode()
                .equals(cbgProtectPrice.getGeneralPriceList().getCode())))
          status = "Already exists";
        else
          createGeneralPriceListForContractFromPLPCGeneralPrice(cbgProtectPrice);
      }
    }
    return status;
  }

  /**
   * Builds the general line pointing at the given general list by id. The cast means only customer
   * budget protection prices may be passed, which holds for both calls above.
   */
  private GeneralBgProtectionPrice createGeneralBgProtectionPrice(ProductListPerCustomer plpc,
      long generalPriceListID, GenericPrice cbgProtectPrice) {

    GeneralBgProtectionPrice gbgp = new GeneralBgProtectionPrice();
    gbgp.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
    gbgp.setProduct(plpc.getProduct());
    gbgp.setSizeDefinition(plpc.getSizeDefinition());
    gbgp.setPriceComponent(((CustomerBgProtectionPrice) cbgProtectPrice).getPriceComponent());
    gbgp.setPrice(cbgProtectPrice.getPrice());
    gbgp.setStartDate(cbgProtectPrice.getStartDate());
    gbgp.setDbFlag('I');
    return gbgp;
  }

  /**
   * Creates a general list holding the transformed customer price, then the contract price list
   * for it. priceType is used for both.
   */
  public ContractPriceList createGeneralPriceListForContractFromPLPCCustomerPrice(
      ProductListPerCustomer plpc,
      GenericPrice gp, int priceType)
      throws ServerArchipelException {

    GeneralPriceList generalPriceListFromCustomer =
        createGeneralPriceListFromCustomerSpecificPrice(plpc, contract,
            gp, priceType);

    return createContractPriceList(contract, generalPriceListFromCustomer, priceType);

  }

  /**
   * Returns without writing when priceAlreadyExists reports a match. Otherwise the contract's
   * general list's in-memory lines become a one-element list holding the price, flagged 'I', and
   * that list goes to actionsAfterStorePO. Earlier lines are not in the list that is passed on.
   */
  public void addPriceLinesInGeneralPriceListFromCustomerSpecificPrice(
      ContractPriceList contractPriceList, GenericPrice gp)
      throws ServerArchipelException {

    if (priceAlreadyExists(gp))
      return;

    ArrayList<GenericPrice> existingLines = new ArrayList<>();
    gp.setDbFlag('I');
    existingLines.add(gp);
    contractPriceList.getGeneralPriceList().setPriceLines(existingLines);
    pdGeneralPriceList.actionsAfterStorePO(contractPriceList.getGeneralPriceList());

  }

  /**
   * The contract price list takes its start and end dates from the contract. It is marked agreed
   * and stamped with the session user and the current time. The int price type is narrowed to
   * short, which keeps every type used here (1 to 9) unchanged.
   */
  public ContractPriceList createContractPriceList(Contract contract,
      GeneralPriceList generalPriceListFromCustomer,
      int priceType)
      throws ServerArchipelException {

    ContractPriceList contractPriceList = new ContractPriceList();
    contractPriceList.setContract(contract);
    contractPriceList.setGeneralPriceList(generalPriceListFromCustomer);
    contractPriceList.setStartDate(contract.getStartDate());
    contractPriceList.setEndDate(contract.getEndDate());
    contractPriceList.setAgreed(true);
    contractPriceList.setSystemUserID(getSession().getSysUserProfile().getID());
    contractPriceList.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
    contractPriceList.setPriceType((short) priceType);

    pdContractPriceList.create(contractPriceList);

    return contractPriceList;
  }

  /**
   * Builds the unsaved general list header, fills its lines through the type switch, then creates
   * it. An unknown priceType leaves the line list empty.
   */
  public GeneralPriceList createGeneralPriceListFromCustomerSpecificPrice(
      ProductListPerCustomer plpc,
      Contract contract, GenericPrice gp, int priceType)
      throws ServerArchipelException {
    GeneralPriceList generalPriceListFromCustomer =
        createNewGeneralPriceList(contract, priceType);

    ArrayList<GenericPrice> customerPriceList = new ArrayList<>();

    transformFromCustomerToGeneralPrice(plpc, gp, priceType, customerPriceList);

    generalPriceListFromCustomer.setPriceLines(customerPriceList);
    pdGeneralPriceList.create(generalPriceListFromCustomer);
    return generalPriceListFromCustomer;
  }

  /**
   * Only builds the object, and callers create it. Code, description and currency come from the
   * contract, so the new list's code equals contract.getCode(), the value the extend checks
   * elsewhere compare against.
   */
  private GeneralPriceList createNewGeneralPriceList(Contract contract, int priceType) {
    GeneralPriceList generalPriceListFromCustomer;
    generalPriceListFromCustomer = new GeneralPriceList();
    generalPriceListFromCustomer.setPriceType(priceType);
    generalPriceListFromCustomer.setCode(contract.getCode());
    generalPriceListFromCustomer.setDescription(contract.getDescription());
    generalPriceListFromCustomer.setActive(true);
    generalPriceListFromCustomer.setAutoPriceUpdate(true);
    generalPriceListFromCustomer.setPriceIndexCode(null);
    generalPriceListFromCustomer.setCurrency(contract.getCurrency());
    generalPriceListFromCustomer.setSystemUserID(getSession().getSysUserProfile().getID());
    generalPriceListFromCustomer.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
    generalPriceListFromCustomer.setUsage(1);
    generalPriceListFromCustomer.setUserGroup(null);
    generalPriceListFromCustomer.setDefaultPriceList(false);
    return generalPriceListFromCustomer;
  }

  // Price types: 1 wash, 2 rent, 3 replacement, 4 sales, 9 image care
  public void transformFromCustomerToGeneralPrice(ProductListPerCustomer plpc,
      GenericPrice gp,
      int priceType, ArrayList<GenericPrice> customerPriceList) {
    // Picks the transform that matches the price type and appends its result. Types other than 1,
    // 2, 3, 4 and 9 add nothing.
    switch (priceType) {
      case 1:
        customerPriceList.add(transformFromCustomerToGeneralWashPrice(plpc, gp));
        break;

      case 2:
        customerPriceList.add(transformFromCustomerToGeneralRentPrice(plpc, gp));
        break;

      case 3:
        customerPriceList.add(transformFromCustomerToGeneralReplacementPrice(plpc, gp));
        break;

      case 4:
        customerPriceList.add(transformFromCustomerToGeneralSalesPrice(plpc, gp));
        break;

      case 9:
        customerPriceList.add(transformFromCustomerToGeneralImageCarePrice(plpc, gp));
        break;

      default:
        break;
    }
  }

  /**
   * Only general replacement, sales and budget protection prices are checked against stored
   * prices. Wash, rent and image care prices, and any price without a general list, count as new.
   */
  public boolean priceAlreadyExists(GenericPrice genericPrice) throws ServerArchipelException {
    if (genericPrice.getGeneralPriceList() == null)
      return false;
    if (genericPrice instanceof GeneralReplacementPrice)
      return pdGeneralReplacementPrice.priceAlreadyExists((GeneralReplacementPrice) genericPrice);
    if (genericPrice instanceof GeneralSalesPrice)
      return pdGeneralSalesPrice.priceAlreadyExists((GeneralSalesPrice) genericPrice);
    if (genericPrice instanceof GeneralBgProtectionPrice)
      return pdGeneralBgProtectionPrice.priceAlreadyExists((GeneralBgProtectionPrice) genericPrice);
    return false;
  }

}
