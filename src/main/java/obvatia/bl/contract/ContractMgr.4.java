package obvatia.bl.contract;
import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.LostBusiness;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDStockCountSchedule;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

    private PDStandardDelivery pdStandardDelivery;

    private PDStandardDeliveryLine pdStandardDeliveryLine;

    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;

    private PDDistributionPoint pdDistributionPoint;

    private PDDepartment pdDepartment;

    private PDCustomer pdCustomer;

    private PDStockCountSchedule pdStockCountSchedule;

    private PDSeason pdSeason;

    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    @AbsTransactional(doCommit = true)
    public void recordLostBusiness(CallbackObject pl, Customer customer, LostBusiness lostBusiness)
            throws ServerArchipelException {
        contractService.recordLostBusiness(pl, customer, lostBusiness);
    }

    @AbsTransactional(doCommit = true)
    public void copyProductListPerDistributionPoint(CallbackObject pl, long fromConsumptionPointID,
            long toConsumptionPointID, boolean copyDeliveryStandards, boolean copyNormStockLevels,
            boolean copyRentalQuantities, boolean copyTemporaryStops)
            throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;

        proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "Consumption Point Logistics",
                "Copy consumption point logistics", getSession());

        proxyPL.startProcess();

        try {
            DistributionPoint fromDip = new DistributionPoint(fromConsumptionPointID);
            DistributionPoint toDip = new DistributionPoint(toConsumptionPointID);

            // read distribution point information for from consumption point
            pdDistributionPoint.loadInfo(fromDip);

            // read distribution point information for target consumption point
            pdDistributionPoint.loadInfo(toDip);

            // read departments information for from consumption point
            pdDepartment.loadInfo(fromDip.getDepartment());

            // read departments information for target consumption point
            pdDepartment.loadInfo(toDip.getDepartment());

            // if the department is the same, the amounts need no filtering
            boolean sameDepartment = fromDip.getDepartment().getID() == toDip.getDepartment().getID();

            // read customer information for from consumption point
            pdCustomer.loadInfo(fromDip.getDepartment().getCustomer());
            Customer customer = fromDip.getDepartment().getCustomer();
            boolean usageStandards = customer.getStandardQtyDefinition() == 2;

            // find from standard delivery
            StandardDelivery fromSD = pdStandardDelivery.getDeliveryStandard(fromDip.getID(),
                    (byte) 1);

            // find destination standard delivery
            StandardDelivery toSD = pdStandardDelivery.getDeliveryStandard(toDip.getID(),
                    (byte) 1);

            // Get the current date
            Date today = Date.valueOf(LocalDate.now());

            // read all standard delivery lines for origin consumption point!
            List<StandardDeliveryLine> standardDeliveryLines = null;

            // read all standard delivery lines for target consumption point
            List<StandardDeliveryLine> standardDeliveryLinesTo = null;

            standardDeliveryLines = pdStandardDeliveryLine.loadAll(fromSD.getID());
            
            // sort on plpd countsequence
            contractService.sortbyPlpdCountSequence(standardDeliveryLines);
          
            // read all standard delivery lines for target consumption point
            standardDeliveryLinesTo = pdStandardDeliveryLine.loadAll(toSD.getID());
            
            if ( standardDeliveryLines == null || standardDeliveryLines.isEmpty())
            {
                // indicate it !
                proxyPL.setMessage("No lines found !");
                return;
            }

            proxyPL.setNoOfUnitsBar(standardDeliveryLines.size());

            // for all standard delivery lines create destination standard
            // delivery line
            List<AmountPerDay> amounts = null;
            Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();
            while (it.hasNext()) {
                proxyPL.incrementBar();
                StandardDeliveryLine sdl = it.next();
                
                ProductListPerDistributionPoint oldPLPDP = sdl.getProductListPerDistrPoint();
                long oldPLPDP_ID = oldPLPDP.getID();
                
                // only copy lines that are active today
                if ((ABSDateUtils.compareSQLDates(sdl.getDateActive(), today) <= 0)
                        && (ABSDateUtils.compareSQLDates(sdl.getDateInactive(), today) >= 0)) {
                    
                    boolean isFound = false;
                    
                    // don't copy when a duplicate product is found
                    Iterator<StandardDeliveryLine> itx = standardDeliveryLinesTo.iterator();
                    while (itx.hasNext()) {
                        StandardDeliveryLine sdlTo = itx.next();
                        long productID1 = sdl.getProductListPerDistrPoint().getProduct().getID();
                        long productID2 = sdlTo.getProductListPerDistrPoint().getProduct().getID();
                        long sizeID1 = sdl.getProductListPerDistrPoint().getSizeDefinition().getID();
                        long sizeID2 = sdlTo.getProductListPerDistrPoint().getSizeDefinition().getID();
                        long fmID1 = sdl.getProductListPerDistrPoint().getFinishingMethod().getID();
                        long fmID2 = sdlTo.getProductListPerDistrPoint().getFinishingMethod().getID();
                        
                        if ((productID1 == productID2) && (sizeID1 == sizeID2) && (fmID1 == fmID2)) {
                            // message
                            isFound = true;
                            proxyPL.setMessage(getResourceBundle().getString("msgNotCopiedDuplicateFound") + 
                                    " "+ 
                                    sdl.getProductListPerDistrPoint().getProduct().getCode() +
                                    " / " +
                                    sdl.getProductListPerDistrPoint().getSizeDefinition().getCode() +
                                    " / " +
                                    sdl.getProductListPerDistrPoint().getFinishingMethod().getCode() +
                                    ".");
                            break;
                        }
                    }
                   
                    if(!isFound){        
                    try {
                        // change the pdStandardDeliveryID
                        sdl.setStandardDelivery(toSD);

                        // change the date active backdate to today
                        sdl.setDateActive(today);

                        if (!copyDeliveryStandards) {
                            sdl.setAllAmounts(null);
                        }
                        else if (!sameDepartment && !usageStandards) {
                            // get all amounts
                            amounts = sdl.getAllAmounts();

                            if (amounts != null) {
                                // new amounts
                                List<AmountPerDay> newAmounts = new ArrayList<AmountPerDay>();

                                // keep only the amounts for the days the
                                // target department is delivered on
                                Iterator<AmountPerDay> it1 = amounts.iterator();
                                while (it1.hasNext()) {
                                    AmountPerDay am = it1.next();
                                    if (toDip.getDepartment().isDeliveredOn(am.getDayNumber())) {
                                        // keep this amount
                                        newAmounts.add(am);
                                    }
                                }

                                // set entire amounts here !
                                sdl.setAllAmounts(newAmounts);
                            }
                        }

                        // set the new standard delivery line distribution
                        // point
                        sdl.getProductListPerDistrPoint().setDistributionPoint(toDip);

                        // reset prevYear and delQtyPrevYear !
                        sdl.getProductListPerDistrPoint().setDelQtyPrevYear(0);
                        sdl.getProductListPerDistrPoint().setPrevYear(0);
                        sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(0);

                        // set countSequence
                        sdl.getProductListPerDistrPoint().setCountSequence(
                                (short) (pdProductListPerDistributionPoint
                                        .getMaxSequenceForDistributionPoint(toDip.getID()) + 1));

                        if (!copyNormStockLevels) {
                            sdl.getProductListPerDistrPoint().setAllAmounts(null);
                        }

                        // rely on unique constraint to see if this record
                        // already
                        // exists, and if so, fetch the associated PLPDP
                        boolean skipRentalQuantitiesCopy = false;
                        try {
                            sdl.getProductListPerDistrPoint().setID(
                                    pdProductListPerDistributionPoint.create(sdl
                                            .getProductListPerDistrPoint()));
                        }
                        catch (UniqueConstrainedException ex) {
                            sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(pdProductListPerDistributionPoint.getPLPDPID(
                                    toDip.getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), 
                                    sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), 
                                    sdl.getProductListPerDistrPoint().getFinishingMethod().getID())));
                            
                            skipRentalQuantitiesCopy = true;
                        }

                        // if needed , do rental quantities too !
                        // and only if this is the record will actually create
                        // in database and not in case of 'duplicate' product !!!
                        if (copyRentalQuantities && !skipRentalQuantitiesCopy) {
                            // rentalQuantities
                            List<RentalQuantityAdjustment> rentalQuantities = pdRentalQuantityAdjustment
                                    .loadAll(oldPLPDP_ID);

                            // check rentalQuantities is Null
                            if ((rentalQuantities != null) && !rentalQuantities.isEmpty()) {
                                RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();

                                // set ProductListPerDistributionPoint for RQA
                                rqa.setProductListPerDistributionPoint(sdl
                                        .getProductListPerDistrPoint());

                                // set adjustment date
                                rqa.setAdjustmentDate(Date.valueOf(LocalDate.now()));

                                // set remark
                                rqa.setRemark(getResourceBundle().getString("msgCopyfrom_another"));
                                
                                //set information from the other adjustments
                                int amount = 0;
                                for (RentalQuantityAdjustment r : rentalQuantities) {
                                    
                                    if (rqa.getReasonCode() == null)
                                        rqa.setReasonCode(r.getReasonCode());
                                    
                                    amount = amount + r.getQuantity();
                                }
                                
                                // add all the quantities
                                rqa.setQuantity(amount);

                                // add to database
                                pdRentalQuantityAdjustment.create(rqa);

                                // update the autosoil for the product
                                productService.updateAutosoilForPLPC(rqa
                                        .getProductListPerDistributionPoint().getID());
                            }
                        }

                        // if needed, do temporaryStops too !
                        if (copyTemporaryStops) {
                            // temporaryStops
                            List<TemporaryDeliveryStop> temporaryDeliveryStops = sdl
                                    .getTemporaryDeliveryStops();

                            List<TemporaryDeliveryStop> tempDeliveryStops = new ArrayList<TemporaryDeliveryStop>();
                            if (temporaryDeliveryStops != null) {
                                for (TemporaryDeliveryStop temporaryDeliveryStop : temporaryDeliveryStops) {
                                    // set dbflag to insert
                                    temporaryDeliveryStop.setDbFlag('I');

                                    // add all lines
                                    tempDeliveryStops.add(temporaryDeliveryStop);
                                }
                            }

                            // set lines
                            sdl.setTemporaryDeliveryStops(tempDeliveryStops);
                        }

                        // insert the data record !
                        pdStandardDeliveryLine.create(sdl);
                        proxyPL.setMessage("Create Product " + oldPLPDP.getProduct().getCode());
                    }
                    catch (Exception ex) {
                        proxyPL.setMessage("Fail to add Product " + oldPLPDP.getProduct().getCode()
                                + " " + ex.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
                    }
                    }
                }
            }
        }
        catch (ServerArchipelException | ProcessCancelledException ex) {
            proxyPL.setMessage(ex.getMessage());
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            // End process
            proxyPL.endProcess(getSession());
        }
    }

    @AbsTransactional(doCommit = true)
    public void copyFromProductListPerCustomer(CallbackObject pl,
            long destinationConsumptionPointID, long customerID, boolean includeDEEProducts)
            throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = null;

        String errorMessage = "";
        String msgProd = "";
        String msgOK = "OK";
        String msgNotOK = "Not OK";
        boolean createrecord = false;

        int noCopiedProducts = 0;

        try {
            proxyPL = new ProxyCallbackProgressListener(pl);

            proxyPL.startProcess();

            // find_source
            errorMessage = getResourceBundle().getString("msgFailed_to_find_source");
            long toDepartmentID = HelperService.getIDByCode(
                    "DISTRIBUTIONPOINT",
                    "DISTRIBUTIONPOINT_ID",
                    "DEPARTMENT_ID", 
                    destinationConsumptionPointID);

            // stock Count Schedule.
            errorMessage = getResourceBundle().getString("msgFailed_to_find5");
            List<Department> stockCountScheduleDep = pdStockCountSchedule
                    .getAllDeptForCustomer(customerID);

            boolean isDepartmentStockSchedule = stockCountScheduleDep.contains(new Department(
                    toDepartmentID));

            // find_6
            errorMessage = getResourceBundle().getString("msgFailed_to_find6");
            List<ProductListPerCustomer> products = pdProductListPerCustomer.getCollection(null,
                    customerID, true, false, false, false);

            if ((products == null) || products.isEmpty()) {
                // there is no product list for this customer !
                throw new RuntimeException(getResourceBundle().getString("msgNoPLPCFound"));

            }

            // sort by product code and size code for a more readable
            // result printout
            products = contractService.sortByProductCodes(products);

            // get all delivery schemes available for this customer.
            List<CustomerDeliverySchemePerWeek> delSchemes = pdCustomerDeliveryScheme
                    .loadAllInfo(customerID);

            CustomerDeliverySchemePerWeek cds = null;

            if ((delSchemes != null) && !delSchemes.isEmpty()) {
                // get the first one.
                cds = delSchemes.get(0);
            }
            else {
                // show message no delivery scheme
                proxyPL.setMessage(getResourceBundle().getString("msgNoDelScheme"));
            }

            // find_7
            errorMessage = getResourceBundle().getString("msgFailed_to_find7");
            long toCPStdDelivID = pdStandardDelivery
                    .getDeliveryStandardForDistributionPoint(destinationConsumptionPointID);

            proxyPL.setNoOfUnitsBar(products.size());

            // Prepare message to print
            String msg = ABSStringUtils.rightPad(getResourceBundle().getString("msgProductCode"),
                    12, ' ')
                    + " "
                    + ABSStringUtils
                            .rightPad(getResourceBundle().getString("msgSizeCode"), 9, ' ')
                    + " "
                    + ABSStringUtils.rightPad(getResourceBundle().getString("msgFinMethod"), 10,
                            ' ')
                    + " "
                    + ABSStringUtils.rightPad(getResourceBundle().getString("msgCopy"), 9, ' ')
                    + " "
                    + ABSStringUtils.rightPad(getResourceBundle().getString("msgRemark"), 10,
                            ' ')
                    + " ";

            proxyPL.setMessage(msg);

            // 2nd line
            proxyPL.setMessage(ABSStringUtils.rightPad("", 75, '-'));

            for (ProductListPerCustomer plpc : products) {
                proxyPL.incrementBar();

                msgProd = ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + " "
                        + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ')
                        + " "
                        + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ')
                        + " ";

                // Check if the sizecode is *, don't create a record
                if ("*".equals(plpc.getSizeDefinition().getCode())) {

                    // Error in adding the product
                    msg = msgProd;

                    msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " "

                    + ABSStringUtils.rightPad(getResourceBundle().getString("msgSize*"), 10, ' ');

                    proxyPL.setMessage(msg);
                    continue;
                }

                try {

                    ProductListPerDistributionPoint newPlpd = new ProductListPerDistributionPoint();

                    newPlpd.setDistributionPoint(new DistributionPoint(destinationConsumptionPointID));

                    // set countSequence
                    newPlpd.setCountSequence((short) (pdProductListPerDistributionPoint
                            .getMaxSequenceForDistributionPoint(destinationConsumptionPointID) + 1));
                    newPlpd.setProduct(plpc.getProduct());
                    newPlpd.setSizeDefinition(plpc.getSizeDefinition());
                    newPlpd.setFinishingMethod(plpc.getFinishingMethod());
                    newPlpd.setOrderingMethod((byte) (isDepartmentStockSchedule ? 1 : 2));
                    newPlpd.setHolydayUsageFactor(100);
                    newPlpd.setDelQtyPrevYear(0);
                    newPlpd.setPrevYear(0);
                    newPlpd.setPlannedDelQtyCurrentYear(0);

                    errorMessage = getResourceBundle().getString("msgFailed_to_create");

                    // Check if fixed elements needed to be copied !
                    // if the product has fixed units and its not selected
                    // the product will not be added
                    if (!includeDEEProducts) {
                        if (plpc.getDelayedEvenExchange() != 0) {
                            msg = msgProd;

                            msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')

                            + " "
                                    + ABSStringUtils.rightPad(
                                            getResourceBundle().getString("msgNoFixedDelivery"),
                                            10, ' ');

                            proxyPL.setMessage(msg);
                            continue;
                        }
                    }

                    // Check if product exists for this consumption point in the
                    // plpd table
                    // if exists assign the plpdid to sdh and dont create the
                    // product !

                    long plpdID = pdProductListPerDistributionPoint.getPLPDPID(
                            destinationConsumptionPointID, newPlpd.getProduct().getID(), newPlpd
                                    .getSizeDefinition().getID(), newPlpd.getFinishingMethod()
                                    .getID());

                    if (plpdID <= 0) {
                        newPlpd.setID(pdProductListPerDistributionPoint.create(newPlpd));
                        createrecord = true;
                    }
                    else {
                        // product already exists, reuse its ID
                        msg = msgProd;
                        newPlpd.setID(plpdID);
                    }

                    // Check if Season Type is null !
                    if (plpc.getSeasonType() != null) {
                        // get all the seasons !
                        List<Season> seasons = pdSeason.loadAll(plpc.getSeasonType().getID());

                        // check if Season List is not null !
                        if (seasons != null) {
                            // create building a multi-line message
                            StringBuilder sb = new StringBuilder(msg);

                            // Loop throught all the seasons!
                            for (Season season : seasons) {

                                StandardDeliveryLine sdh = new StandardDeliveryLine();
                                sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
                                sdh.setProductListPerDistrPoint(newPlpd);
                                sdh.setDateActive(Date.valueOf(LocalDate.now()));
                                sdh.setDateInactive(plpc.getDateInactive());
                                sdh.setProductListPerCustomerID(plpc.getID());
                                sdh.setSeason(season);

                                // set the delivery Scheme unless the product
                                // has fixed units and these are not included
                                if (includeDEEProducts || (plpc.getDelayedEvenExchange() == 0)) {
                                    sdh.setDeliveryScheme(cds);
                                }

                                errorMessage = getResourceBundle().getString(
                                        "msgFailed_to_create4");

                                // Check if fixed elements needed to be copied !
                                // don't add the record if the delivery Scheme is
                                // null and the records are deselected from the
                                // selection !.
                                if ((includeDEEProducts) || (plpc.getDelayedEvenExchange() == 0)
                                        || (sdh.getDeliveryScheme() != null)) {
                                    // check if sdl exists ?
                                    boolean sdlExists = pdStandardDeliveryLine
                                            .existsLinesForProductListDistributionPoint(newPlpd
                                                    .getID());

                                    if (sdlExists) {
                                        sb.append(ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " "

                                        + ABSStringUtils.rightPad(getResourceBundle().getString(
                                                "msgAlreadyExist"), 10, ' '));

                                        proxyPL.setMessage(String.valueOf(sb));
                                    }
                                    else {
                                        pdStandardDeliveryLine.create(sdh);
                                        createrecord = true;
                                    }

                                }
                                else {
                                    sb = new StringBuilder(msgProd);
                                    sb.append(ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " "

                                    + ABSStringUtils.rightPad(getResourceBundle().getString(
                                            "msgNoFixedDelivery"), 10, ' '));

                                    proxyPL.setMessage(String.valueOf(sb));
                                    createrecord = false;
                                    break;
                                }
                            }

                            msg = String.valueOf(sb);

                        }

                    }
                    else {
                        // No season Type Found, create record with an empty
                        // season field!
                        StandardDeliveryLine sdh = new StandardDeliveryLine();
                        sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
                        sdh.setProductListPerDistrPoint(newPlpd);
                        sdh.setDateActive(Date.valueOf(LocalDate.now()));
                        sdh.setDateInactive(plpc.getDateInactive());
                        sdh.setProductListPerCustomerID(plpc.getID());

                        // set the delivery Scheme unless the product
                        // has fixed units and these are not included
                        if (includeDEEProducts || (plpc.getDelayedEvenExchange() == 0)) {
                            sdh.setDeliveryScheme(cds);
                        }

                        errorMessage = getResourceBundle().getString("msgFailed_to_create4");

                        // Check if fixed elements needed to be copied !
                        // don't add the record if the delivery Scheme is null
                        // and the records are deselected from the selection !.
                        if ((includeDEEProducts) || (plpc.getDelayedEvenExchange() == 0)
                                || (sdh.getDeliveryScheme() != null)) {
                            // check if sdl exists ?
                            boolean sdlExists = pdStandardDeliveryLine
                                    .existsLinesForProductListDistributionPoint(newPlpd.getID());

                            if (sdlExists) {
                                msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')

                                + " "
                                        + ABSStringUtils.rightPad(getResourceBundle().getString(
                                                "msgAlreadyExist"), 10, ' ');

                                proxyPL.setMessage(msg);
                                continue;
                            }
                            else {
                                pdStandardDeliveryLine.create(sdh);
                                createrecord = true;
                            }

                        }
                        else {
                            msg = msgProd;
                            msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')

                            + " "
                                    + ABSStringUtils.rightPad(getResourceBundle().getString(
                                            "msgNoFixedDelivery"), 10, ' ');
                            proxyPL.setMessage(msg);
                            createrecord = false;
                            continue;
                        }
                    }

                    // if there is create a record both in plpd and sdh tables,
                    // only then increment the count copied products !
                    if (createrecord) {
                        proxyPL.setMessage(msgProd + " " + ABSStringUtils.rightPad(msgOK, 9, ' '));
                        createrecord = false;
                        noCopiedProducts++;
                    }

                }
                catch (Exception ex) {
                    proxyPL.setMessage(getResourceBundle().getString("msgFailProduct")
                            + plpc.getProduct().getCode() + " " + ex.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
                }
            }
        }
        catch (ServerArchipelException ex) {
            proxyPL.setMessage(errorMessage);
        }
        finally {
            // Display the total number of products that are copied !
            proxyPL.setMessage(getResourceBundle().getString("msgTotalProductsCopied") + " "
                    + noCopiedProducts);
            // End process
            proxyPL.endProcess(getSession());
        }

    }

  
}
