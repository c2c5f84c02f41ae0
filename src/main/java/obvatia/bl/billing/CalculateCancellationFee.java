/*
 * Computes a cancellation fee for each of a customer's standard delivery lines that fall within
 * the given department, distribution point, product, size and finishing method ranges, and returns
 * one ReportParam row per line. The fee has two parts: rent over the remaining contract period and
 * deliveries over that same period. Both are scaled by the CANCELLATIONPERCENTAGE setting and
 * rounded to the plant currency's invoice decimals. For each line, serviced days exclude stop
 * days, the contract is extended by whole prolongation periods, and the remaining period drives
 * both amounts. The PD* fields are the data-access objects that each step queries.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.price.GenericRentPrice;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDFreeOfChargeAdjustment;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PDTemporaryRentStop;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.price.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CalculateCancellationFee implements MethodObject {

    private PDStandardDeliveryLine pdStandardDeliveryLine;

    private PDTemporaryRentStop pdTemporaryRentStop;

    private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDInvoiceFrequency pdInvoiceFrequency;

    private PDCustomer pdCustomer;

    private PDDeliveryHistory pdDeliveryHistory;

    private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;

    private PDCountry pdCountry;

    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    
    private PDDeliveryScheme pdDeliveryScheme;
    
    
    public List<ReportParam> calculateCancellationFee(long dateCancellation, long custID, long minDepartmentCode,
            long maxDepartmentCode, long minDistPoinCode, long maxDistPoinCode, String minProdCode, String maxProdCode,
            String minSizeCode, String maxSizeCode, String minFMCode, String maxFMCode) throws Exception {

        
        // Both settings are read once per call and used for every line in the loop.
        final boolean isFreeOfChargeInCplPerDate =  getBooleanSettingValue("FREEOFCHARGEINCPLPERDATE");
        final int cancellationPercentage = getIntSettingValue("CANCELLATIONPERCENTAGE");
        PricesPDHelper pdPrices = getBean(PricesPDHelper.class);
        
        Date currentDate = Date.valueOf(LocalDate.now());
        
        
        ReportParam rp;
        int invDecimals;
        
        List<ReportParam> parameters=new ArrayList<ReportParam>();
        
        // If loading the plant country or its currency fails, amounts are rounded to 2 decimals
        // instead.
        try{
            Country country = getCurrentPlant().getCountry();
            pdCountry.load(country);
            invDecimals = country.getDefaultCurrency().getInvoiceAmountDecimals();
        }
        catch (Exception e2)
        {
            invDecimals=2;
        }
        
        // An exception inside the loop goes to ExceptionHandlerServer.handle. If that returns
        // normally, the rows built before the failure are still returned.
        try {
                  
            rp = null;
            Customer customer = new Customer(custID);
            pdCustomer.loadInfo(customer);
            Date cancellationDate=ABSDateUtils.fromLongToDate(dateCancellation);
            
            // The range arguments only filter which lines are returned; the customer itself is
            // loaded separately above, for its split-invoice flag.
            ArrayList sdlList = pdStandardDeliveryLine.getStandardDeliveriesLinesForCancellation(custID, minDepartmentCode, maxDepartmentCode, minDistPoinCode, maxDistPoinCode, minProdCode, maxProdCode, minSizeCode, maxSizeCode, minFMCode, maxFMCode);
            Iterator itSdl = sdlList.iterator();
            
            long prevDepID = -1;
            long prevDipID = -1;
            double totalDep=0;
            double totalDip=0;
            double totalCust=0;
        
            while ( itSdl.hasNext() ) {
                final StandardDeliveryLine sdl = (StandardDeliveryLine)itSdl.next();

                // Department and distribution point IDs from the previous line are tracked so the
                // running subtotals restart when either one changes.
                if ( prevDepID != sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID()
                        || prevDipID != sdl.getProductListPerDistrPoint().getDistributionPoint().getID() ) {
                    if ( prevDipID != sdl.getProductListPerDistrPoint().getID() && prevDipID != -1 )
                    {
                        totalDip = 0;
                    }
                    if (prevDepID != sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID()
                            && prevDepID != -1 )
                    {
                        totalDep = 0;
                    }
                    prevDepID = sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID();
                    prevDipID = sdl.getProductListPerDistrPoint().getDistributionPoint().getID();
                }
                    
                // Calendar days from line activation to the cancellation date drive the rent
                // period; the days up to today drive the wash average.
                int callendarDays = ABSDateUtils.getDaysBetween( sdl.getDateActive(), cancellationDate);
                int callendarWashDays = ABSDateUtils.getDaysBetween( sdl.getDateActive(), currentDate);
                // Delivery stops are fetched twice: up to the cancellation date for serviced days,
                // and up to today for serviced wash days.
                List<String> allDatesTemporaryDeliveryStops = pdTemporaryDeliveryStop.allDatesForTemporaryDeliveryStopForRent(custID, sdl
                                .getProductListPerDistrPoint().getProduct().getID(), sdl
                                .getProductListPerDistrPoint().getSizeDefinition().getID(), sdl
                                .getProductListPerDistrPoint().getFinishingMethod().getID(), sdl
                                .getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getDateActive(),
                                cancellationDate);
                List<String> allDatesTemporaryDeliveryStopsToday = pdTemporaryDeliveryStop.allDatesForTemporaryDeliveryStopForRent(custID, sdl
                        .getProductListPerDistrPoint().getProduct().getID(), sdl
                        .getProductListPerDistrPoint().getSizeDefinition().getID(), sdl
                        .getProductListPerDistrPoint().getFinishingMethod().getID(), sdl
                        .getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getDateActive(),
                        currentDate);
                List<String> allDatesTemporaryRentStops = pdTemporaryRentStop.allDatesFortemporaryRentStopForRent(custID, sdl
                        .getProductListPerDistrPoint().getProduct().getID(), sdl
                        .getProductListPerDistrPoint().getSizeDefinition().getID(), sdl
                        .getProductListPerDistrPoint().getFinishingMethod().getID(), sdl
                        .getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getDateActive(),
                        cancellationDate);
                
                // Delivery stop dates and rent stop dates are merged, sorted and de-duplicated, so
                // a day that is in both lists is subtracted only once.
                List<String> tempRentStop=new ArrayList<String>(); 
                tempRentStop.addAll(allDatesTemporaryDeliveryStops);
                tempRentStop.addAll(allDatesTemporaryRentStops);
                
                Collections.sort(tempRentStop);
                if( !tempRentStop.isEmpty()){
                    tempRentStop = ABSCollectionsUtils.removeDuplicates(tempRentStop);
                }
                    
                // Serviced wash days subtract only the delivery stops up to today; rent stops do
                // not count here.
                int servicedDays=callendarDays-tempRentStop.size();
                int servicedWashDays=callendarWashDays-allDatesTemporaryDeliveryStopsToday.size();
                                
                int contractDays=sdl.getProductListPerDistrPoint().getContractPeriod();
                
                // Example: contract 91, prolongation 28, serviced 100 gives diff 9, so 0 whole
                // periods plus 1 for the remainder, and contractDays becomes 119. A prolongation
                // period of 0 adds nothing.
                if(servicedDays>sdl.getProductListPerDistrPoint().getContractPeriod()){
                    int diffDays=servicedDays-sdl.getProductListPerDistrPoint().getContractPeriod();
                    
                    int prolongationPeriods=0;
                    if(sdl.getProductListPerDistrPoint().getProlongationPeriod()>0){
                        prolongationPeriods=diffDays/sdl.getProductListPerDistrPoint().getProlongationPeriod()+((diffDays%sdl.getProductListPerDistrPoint().getProlongationPeriod())>0?1:0);
                    }
                    contractDays+=prolongationPeriods*sdl.getProductListPerDistrPoint().getProlongationPeriod();                
                }
                
                // Continuing the example, 119 - 100 leaves a cancellationPeriod of 19 days.
                int cancellationPeriod=contractDays-servicedDays;                
                
                // When the remaining period is shorter than the required advance notice, one more
                // prolongation period is added. With a notice of 28, 19 < 28, so contractDays
                // becomes 147 and the period becomes 47.
                if(cancellationPeriod<sdl.getProductListPerDistrPoint().getCancelAdvancePeriod()){
                    contractDays+=sdl.getProductListPerDistrPoint().getProlongationPeriod();
                    cancellationPeriod+=sdl.getProductListPerDistrPoint().getProlongationPeriod();
                }
                
                // Customer product settings and prices are looked up as of today, not the
                // cancellation date. The delivery scheme frequency is passed, or -1 when the line
                // has no scheme.
                ProductListPerCustomer plpc=pdProductListPerCustomer.getProductListPerCustomer(currentDate,custID,sdl.getProductListPerDistrPoint().getProduct().getID(),
                        sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
                        sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
                        -1, true,true);
                plpc = pdProductListPerCustomer.getAllPricesForPlpc(plpc,currentDate,sdl.getDeliveryScheme()==null?-1:sdl.getDeliveryScheme().getFrequency());

                double priceRent=ABSNumberUtils.round(plpc.getCurrentPriceValue(2),invDecimals);
                int freq = pdInvoiceFrequency.getInvoiceFrequencyForProduct(custID,sdl.getProductListPerDistrPoint().getProduct().getID(),true);
                // A rounded rent price of -999.0 means no direct price was found. For products
                // with invoice-frequency-related rent prices, the first price found in the active
                // price lists for the product's invoice frequency is used instead.
                if(priceRent==-999.0 && plpc.isInvoiceFreqRelatedRentPrice())
                {
                    List<PriceListPerCustomer> priceLists = pdPrices.getAllActivePriceLists(plpc
                            .getCustomer(), 2, currentDate, PriceListPerCustomer.class);
                    List rentPrices;
                        rentPrices = pdPrices.findInvFreqRelatedPrice(priceLists, plpc, currentDate,
                                currentDate, freq, true, true, false, true, null);
                        if(rentPrices!=null && !rentPrices.isEmpty()){
                            priceRent = ((GenericRentPrice)rentPrices.get(0)).getPrice();
                        }
                }
                // A rent price still at -999.0 is charged as 0; the wash price below is handled
                // the same way.
                if(priceRent==-999.0)
                {
                    priceRent=0;
                }
                double discountRent=ABSNumberUtils.round(plpc.getCurrentDiscountValue(2),invDecimals);
                
                double priceWash=ABSNumberUtils.round(plpc.getCurrentPriceValue(1),invDecimals);
                if(priceWash==-999.0)
                {
                    priceWash=0;
                }
                double discountWash=ABSNumberUtils.round(plpc.getCurrentDiscountValue(1),invDecimals);
                
                // Payments are counted in 7-day units unless an invoice-frequency-related price
                // maps the frequency otherwise.
                double daysFreq=7;
                double noPayments=0;
         
                // calculate amount for cancelation fee for rental
                // if product is invoiced invFreqRelatedRentPrice add the noPayments like cancellationPeriod / daysFreq
                if(plpc.isInvoiceFreqRelatedRentPrice()){
                    // Frequency 10 keeps 7 days, 40 uses 28 and 110 uses 30; any other value keeps
                    // the default of 7. With a 47-day period and 7 days, noPayments is 47/7 ≈
                    // 6.714.
                    switch (freq){
                        case 10:
                            daysFreq=7.0;
                            break;
                        case 40:
                            daysFreq=28.0;
                            break;
                        case 110:
                            daysFreq=30.0;
                            break;
                    }
                    noPayments = (double)cancellationPeriod / daysFreq;
                }else{
                    noPayments = (double)cancellationPeriod / daysFreq;
                }
                
                // Quantity is the line's fixed rent quantity, except for billing method 3, where
                // it is read from rental quantity adjustments at the cancellation date.
                int quantity=sdl.getFixedRentQuantity();
                if(plpc.getBillingMethod()==3){
                    quantity=pdRentalQuantityAdjustment.getRentAmountForCancellationFee(sdl.getProductListPerDistrPoint().getID(),dateCancellation);
                }
                
                // The expression is evaluated left to right, so it is already a double when
                // multiplied by the int percentage and /100 does not truncate. Example: 5 × 6.714
                // × 2.00 × 0.9 × 50/100 ≈ 30.21.
                double amountCancellationRent=ABSNumberUtils.round(quantity*noPayments*priceRent*(1-(discountRent/100))*cancellationPercentage/100,invDecimals);
                
                // calculate amount for cancelation fee for deliveries
                double qtyWash=0;
                // Wash quantity is the quantity delivered between activation and the cancellation
                // date. When wash is invoiced on soil, the soiled quantity from on-site inventory
                // adjustments is used instead.
                if(!plpc.isInvWashBasedOnSoil()){
                    qtyWash=pdDeliveryHistory.findQtyDelivered(custID, sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(), sdl.getDateActive(), cancellationDate);
                }
                else{
                    qtyWash=pdOnSiteInventoryAdjustment.findWashQtySoiled(sdl.getProductListPerDistrPoint().getID(), sdl.getDateActive(), cancellationDate);
                }
                
                // Without a delivery scheme the frequency stays 7; otherwise the scheme is loaded
                // first so its frequency is current.
                int freqWash=7; /* per week */
                if(sdl.getDeliveryScheme()!=null){
                    pdDeliveryScheme.loadInfo(sdl.getDeliveryScheme());
                    freqWash=sdl.getDeliveryScheme().getFrequency();
                }
                
                // Free quantity comes from the per-line free-of-charge adjustment when
                // FREEOFCHARGEINCPLPERDATE is on. Otherwise it comes from the customer product
                // list when invoices are not split, or else from the delivery line.
                int qtyFree = 0;                
                if(isFreeOfChargeInCplPerDate) {
                    qtyFree = pdFreeOfChargeAdjustment.getFreeOfChargeAmountPerPLPDip(sdl.getProductListPerDistrPoint().getID());
                }
                else if ( customer.getSplitInvoices() == 0 ){
                    qtyFree = plpc.getQtyFreeOfCharge();
                } else {
                    qtyFree = sdl.getQtyFreeOfCharge();
                }
                

                // Free quantity is scaled per week of the remaining period. Integer arithmetic
                // truncates the payment count and the result, and a cancellation period of 0
                // gives 0.
                int avgQtyFree=cancellationPeriod==0?0:qtyFree*(int)noPayments*7/cancellationPeriod;
                
                // Weekly average wash quantity: delivered quantity per serviced wash day, divided
                // by the scheme frequency and scaled to 7 days. A servicedWashDays of 0 or less
                // gives 0.
                double qtyWashAVG=servicedWashDays<=0?0:ABSNumberUtils.round(qtyWash/servicedWashDays/freqWash*7,invDecimals);
                
                
                // The weekly excess of average wash over free quantity is spread over the
                // remaining period. For example, (20 - 8) × 47 / 7 ≈ 80.57 goes through roundUp
                // before the net wash price and percentage are applied.
                double amountCancellationDelivery=ABSNumberUtils.round(ABSNumberUtils.roundUp((qtyWashAVG-avgQtyFree)*cancellationPeriod/7)*priceWash*(1-(discountWash/100))*cancellationPercentage/100,invDecimals);             
                
                // Each running total is rounded after every addition, so the totals are sums of
                // already rounded amounts.
                totalDep=ABSNumberUtils.round(totalDep+amountCancellationRent+amountCancellationDelivery,invDecimals);
                totalDip=ABSNumberUtils.round(totalDip+amountCancellationRent+amountCancellationDelivery,invDecimals);
                totalCust=ABSNumberUtils.round(totalCust+amountCancellationRent+amountCancellationDelivery,invDecimals);
                
                rp = new ReportParam();
                rp.setNumberValue(sdl.getID());
                // Serviced and remaining periods are shown as weeks/days: 100 days gives "14/2"
                // and 47 days gives "6/5".
                rp.setStringValue1(String.valueOf(servicedDays/7+"/"+servicedDays%7));
                rp.setStringValue2(String.valueOf(cancellationPeriod/7+"/"+cancellationPeriod%7));
                rp.setNumber1Value(quantity);
                rp.setNumber3Value(avgQtyFree);
                rp.setNumber4Value(ABSNumberUtils.roundUp((qtyWashAVG-avgQtyFree)*cancellationPeriod/7));
                // Prices in the row are net of discount but are not rounded, unlike the amounts.
                rp.setNumber5Value(priceRent*(1-(discountRent/100)));
                rp.setNumber6Value(priceWash*(1-(discountWash/100)));
                rp.setNumber7Value(amountCancellationRent );
                rp.setNumber8Value(amountCancellationDelivery);
                rp.setNumber9Value(qtyWashAVG);
                parameters.add(rp);
            }
            
        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    return parameters;    
    }
    
     
}
