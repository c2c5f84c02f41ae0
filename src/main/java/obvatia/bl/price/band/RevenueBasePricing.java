/*
 * Recalculates a revenue price band for each general price list that is due and turns that band's
 * prices into general wash prices. revenueBasePricingProcess opens a committed log part and then
 * calls processGeneralPriceList once per list, each in its own committed transaction. That method
 * averages daily wash revenue over the last N months and picks a higher band from the lowest
 * average. It either moves the list to that band through moveBand or inserts the current band's
 * prices where they differ from the active wash prices, and it always writes a history row. Other
 * public methods serve a manual band change and customer lookups that resolve a master account.
 */
package obvatia.bl.price.band;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GeneralWashPrice;
import obvatia.bl.price.GenericWashPrice;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.price.PDGeneralWashPrice;
import obvatia.dal.price.band.PDActiveRevenuePriceBand;
import obvatia.dal.price.band.PDGeneralPriceListRPBand;
import obvatia.dal.price.band.PDRPBandCalcuationHist;
import obvatia.dal.price.band.PDRPBandPrice;
import obvatia.dto.price.band.DTOCustomerChangeRPBand;
import obvatia.dto.price.band.DTOCustomerRevenuePricingInfo;
import obvatia.dto.price.band.DTOPriceListRPBand;
import obvatia.dto.product.DTOProductSizeFinishingMethodPriceType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class RevenueBasePricing implements MethodObject {

    /**
     * Data access objects for wash prices, bands, band prices, calculation history, invoice lines,
     * packing notes, customers, extra info and currency.
     */
    private PDGeneralWashPrice pdGeneralWashPrice;
    private PDGeneralPriceListRPBand pdGeneralPriceListRPBand;
    private PDRPBandCalcuationHist pdRPBandCalcuationHist;
    private PDRPBandPrice pdRPBandPrice;
    private PDActiveRevenuePriceBand pdActiveRevenuePriceBand;
    private PDInvoiceLine pdInvoiceLine;
    private PDCustomerExtraInfo pdCustomerExtraInfo;
    private PDPackingNote pdPackingNote;
    private PDCustomer pdCustomer;
    private PDCurrency pdCurrency;

    /**
     * Entry point for a plant run. The log part is created before any list is processed, so
     * failure lines for a list always have a part to attach to.
     */
    public void revenueBasePricingProcess(PlantProcess plantProcess) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("RevenuePriceBand_Res");
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);

        // The call goes through runThroughProxy(this) rather than directly on this, so the
        // REQUIRES_NEW and doCommit settings of createAbsLogJobPart can apply to it.
        AbsLogProcessJobPart logPart = runThroughProxy(this).createAbsLogJobPart(plantProcess, res, logProcessJob);

        List<DTOPriceListRPBand> generalPriceListRPBandList = pdGeneralPriceListRPBand.getPriceListRPBandToProcess();

        // Every list uses the plant's invoice amount decimals, because processGeneralPriceList
        // rounds each daily average to that many places.
        Currency plantCurrency = pdCurrency.getPlantCurrency(plantProcess.getPlant().getID());
        for (DTOPriceListRPBand generalPriceListRpBand : generalPriceListRPBandList) {
            generalPriceListRpBand.setInvAmountDecimals(plantCurrency.getInvoiceAmountDecimals());
            try {
                // Each list runs in its own committed transaction, so one failing list does not
                // undo the lists already done.
                runThroughProxy(this).processGeneralPriceList(res, logProcessJob, logPart, generalPriceListRpBand);
            } catch (ServerArchipelException ex) {
                // A ServerArchipelException only stops the current list: its message is logged at
                // level 3 and the loop goes on. Any other exception leaves the method.
                logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), ex.getMessage(), 3);
            }
        }
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public AbsLogProcessJobPart createAbsLogJobPart(PlantProcess plantProcess, ABSResourceBundle res,
                                                    LogProcessJob logProcessJob) {
        return logProcessJob.createAbsLogProcessJobAndPart(null, res.getString("msgProcessTitle"),
                plantProcess.getAbsLogProcessJob());
    }

    /**
     * Builds one daily revenue average per period, chooses a band from the lowest average, logs
     * the result and then moves the band or re-syncs prices. It ends by writing a history row.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void processGeneralPriceList(ABSResourceBundle res, LogProcessJob logProcessJob,
                                        AbsLogProcessJobPart logPart, DTOPriceListRPBand generalPriceListRpBand) throws ServerArchipelException {
        List<Double> avgList = new ArrayList<>();
        // Offsets passed to getPreviousYearMonth run from numberOfPeriods down to 1, so with 3
        // periods the calls use 3, 2 and 1, and avgList keeps that order. Zero or negative periods
        // leave the list empty.
        for (int i = 0; i < generalPriceListRpBand.getNumberOfPeriods(); i++) {
            YearMonth yearMonthPeriod = ABSDateUtils.getPreviousYearMonth(generalPriceListRpBand.getNumberOfPeriods() - i);

            double washRevenuePerPeriod = pdInvoiceLine.getWashRevenueByPeriod(
                    Date.valueOf(yearMonthPeriod.atDay(1)),
                    Date.valueOf(yearMonthPeriod.atEndOfMonth()),
                    generalPriceListRpBand.getGeneralPriceListID()
            );

            // Method 0 divides by the calendar length of the month. Any other value divides by the
            // number of invoiced delivery note dates for the customer in that month.
            long noDaysPeriod = generalPriceListRpBand.getRevenueCalcMethod() == 0
                    ? (long) yearMonthPeriod.lengthOfMonth()
                    : pdPackingNote.getNoOfDeliveryNoteDatesInvoicedInPeriod(
                    generalPriceListRpBand.getCustomerID(),
                    Date.valueOf(yearMonthPeriod.atDay(1)),
                    Date.valueOf(yearMonthPeriod.atEndOfMonth())
            );

            // Zero days gives an average of 0.0 instead of a division by zero. Example: revenue
            // 3100 in a 31-day month gives 100.0, rounded to the invoice decimals.
            double avgRevenue = ABSNumberUtils.round((noDaysPeriod != 0 ? washRevenuePerPeriod / noDaysPeriod : 0.0),
                    generalPriceListRpBand.getInvAmountDecimals());

            avgList.add(avgRevenue);
        }

        // An empty list gives -1, which getNewCalculatedBand treats as below any threshold that is
        // not itself under -1.
        double minAvg = avgList.stream().mapToDouble(a -> a).min().orElse(-1);

        // Only the lowest period average decides, so every period must reach a band's threshold
        // for the list to move up to it.
        GeneralPriceListRPBand newCalculatedBand = getNewCalculatedBand(generalPriceListRpBand, minAvg);

        ActiveRevenuePriceBand newCustRPBand = null;

        String avgListStr = String.join("; ",
                avgList.stream().map(String::valueOf).collect(Collectors.toList()));

        // When no new band is found, the current band code fills both the old and new band slots
        // of the log text.
        String message = MessageFormat.format(res.getString("msgProcessForGeneralPriceList"),
                generalPriceListRpBand.getGplCode(),
                generalPriceListRpBand.getGplDesc(),
                String.valueOf(generalPriceListRpBand.getCustNr()),
                generalPriceListRpBand.getCustName(),
                generalPriceListRpBand.getNumberOfPeriods(),
                avgListStr,
                generalPriceListRpBand.getCode(),
                newCalculatedBand != null ? newCalculatedBand.getCode() : generalPriceListRpBand.getCode());

        logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1);

        // A move needs a new band and either no lock date or one before today's date at midnight,
        // so a lock dated today still blocks it.
        if (newCalculatedBand != null && (generalPriceListRpBand.getLockdedUntil() == null ||
                generalPriceListRpBand.getLockdedUntil().before(Date.valueOf(LocalDate.now())))) {

            logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(),
                    res.getString("msgBandChanged"), 1);

            //--- Move the band
            newCustRPBand = new ActiveRevenuePriceBand();
            newCustRPBand.setGeneralPriceList(new GeneralPriceList(generalPriceListRpBand.getGeneralPriceListID()));
            newCustRPBand.setCode(newCalculatedBand.getCode());
            List<GeneralWashPrice> newWashPriceList = moveBand(newCustRPBand, generalPriceListRpBand.getGeneralPriceListID());

            //--- Write saved prices to log
            logPricesTomorrow(logPart.getID(), newWashPriceList, generalPriceListRpBand, logProcessJob);

        } else {
            // This branch covers both no new band and a new band blocked by the lock. Only the
            // blocked case writes msgBandNotChanged, and both re-sync prices to the current band.
            if (newCalculatedBand != null) {
                message = MessageFormat.format(res.getString("msgBandNotChanged"), String.valueOf(generalPriceListRpBand.getLockdedUntil()));
                logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1);
            }

            //--- Update the wash prices
            updatePriceListWashPricesToBandPrices(generalPriceListRpBand, logPart.getID(), logProcessJob);
        }

        // History is written for every processed list. newCustRPBand stays null unless the band
        // moved, which leaves the new band fields of the row empty.
        createRBPriceHistory(generalPriceListRpBand, avgList, newCustRPBand);
    }

    /**
     * Logs only the wash prices whose start date equals tomorrow's Date.valueOf value. Prices
     * starting today or later than tomorrow are saved without a log line.
     */
    private static void logPricesTomorrow(long logPartID, List<GeneralWashPrice> newWashPriceList, DTOPriceListRPBand generalPriceListRpBand, LogProcessJob logProcessJob) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("RevenuePriceBand_Res");

        List<GeneralWashPrice> newWashPriceListTomorrow = newWashPriceList.stream()
                .filter(p -> Date.valueOf(LocalDate.now().plusDays(1)).equals(p.getStartDate()))
                .collect(Collectors.toList());

        for (GeneralWashPrice gwp : newWashPriceListTomorrow) {
            String message = MessageFormat.format(res.getString("msgPriceTomorrow"),
                    generalPriceListRpBand.getGplCode(),
                    generalPriceListRpBand.getGplDesc(),
                    generalPriceListRpBand.getCode(),
                    String.valueOf(generalPriceListRpBand.getCustNr()),
                    generalPriceListRpBand.getCustName(),
                    gwp.getProduct().getCode(),
                    gwp.getSizeDefinition().getCode(),
                    gwp.getFinishingMethod().getCode(),
                    GenericWashPrice.getPriceTypeWashDesc(gwp.getPriceType()),
                    gwp.getStartDate().toString()
            );

            logProcessJob.writeAbsProcessLogLineToDB(logPartID, message, 1);
        }
    }

    /**
     * Returns the active band with the highest threshold that is above the current threshold and
     * at most minAvg, or null. Example: current 100, minAvg 260, bands 150, 250 and 300 give 250.
     * A lower band is never returned, and minAvg equal to the current threshold gives null.
     */
    private GeneralPriceListRPBand getNewCalculatedBand(DTOPriceListRPBand generalPriceListRpBand, double minAvg) throws ServerArchipelException {
        if (minAvg > generalPriceListRpBand.getDailyRevenueThreshold()) {
            List<GeneralPriceListRPBand> revenueBandList = pdGeneralPriceListRPBand.loadAll(generalPriceListRpBand.getGeneralPriceListID());

            return revenueBandList.stream()
                    .filter(b -> b.isActive()
                            && b.getDailyRevenueThreshold() > generalPriceListRpBand.getDailyRevenueThreshold()
                            && b.getDailyRevenueThreshold() <= minAvg)
                    .max(Comparator.comparing(GeneralPriceListRPBand::getDailyRevenueThreshold))
                    .orElse(null);
        }

        return null;
    }

    private void updatePriceListWashPricesToBandPrices(DTOPriceListRPBand generalPriceListRpBand,
                                                       long logPartID,
                                                       LogProcessJob logProcessJob) throws ServerArchipelException {
        //--- We change the price from GPL to the one with the same date as an old
        //--- price, if there is more than one price in future date we take the one with the smallest startDate
        List<GeneralWashPrice> newWashPriceList = getPLCWashPriceDifferentFromBand(generalPriceListRpBand, logPartID, logProcessJob);

        // Only differing band prices reach the insert, and an empty list skips the call.
        if (!newWashPriceList.isEmpty()) {
            pdGeneralWashPrice.insertNewWashPrices(newWashPriceList);
        }

        //--- Write saved prices to log
        logPricesTomorrow(logPartID, newWashPriceList, generalPriceListRpBand, logProcessJob);
    }

    /**
     * Turns every active price of the new band into a wash price and inserts them. The active band
     * record for the list is then swapped for newBand. The auto run and the manual change both
     * call this method, and it returns the inserted prices so callers can log them.
     */
    public List<GeneralWashPrice> moveBand(ActiveRevenuePriceBand newBand, long generalPriceListID) throws ServerArchipelException {
        List<RPBandPrice> rbPriceList = pdRPBandPrice.loadAllActivePriceForProcess(generalPriceListID, newBand.getCode());

        // Gets one future-dated price per product, size, finishing method and price type, each
        // already given its computed start date.
        List<GeneralWashPrice> currentGWPFutureDateList = getPriceListWithNewDate(generalPriceListID);

        List<GeneralWashPrice> newWashPriceList = getNewGWPPriceList(generalPriceListID, rbPriceList);

        for (GeneralWashPrice gwp : currentGWPFutureDateList) {
            // Matches by product, size and finishing method IDs plus price type, and only the
            // first match is used. A new price with no match keeps the band price's own start
            // date.
            GeneralWashPrice newGwp = newWashPriceList.stream()
                    .filter(g -> g.getProduct().getID() == gwp.getProduct().getID()
                            && g.getSizeDefinition().getID() == gwp.getSizeDefinition().getID()
                            && g.getFinishingMethod().getID() == gwp.getFinishingMethod().getID()
                            && g.getPriceType() == gwp.getPriceType()
                    ).findFirst().orElse(null);
            if (newGwp != null) {
                newGwp.setStartDate(gwp.getStartDate());
            }
        }

        pdGeneralWashPrice.insertNewWashPrices(newWashPriceList);
        // The old active band is removed after the prices are inserted and before the new one is
        // created. A failed removal is only logged, so the create still runs.
        removeCurrentGeneralPriceListBand(generalPriceListID);
        pdActiveRevenuePriceBand.create(newBand);

        return newWashPriceList;
    }

    /**
     * Any exception from remove is handled by logging alone with an empty message and is not
     * rethrown.
     */
    private void removeCurrentGeneralPriceListBand(long currentBandId) {
        try {
            pdActiveRevenuePriceBand.remove(currentBandId);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * Groups the prices returned by getPriceStartDateAfterToday by product, size, finishing method
     * and price type codes. It returns the first price of each group after sorting, with its start
     * date overwritten by a computed date.
     */
    private List<GeneralWashPrice> getPriceListWithNewDate(long generalPriceListID) throws ServerArchipelException {
        List<GeneralWashPrice> priceListFutuerDate = pdGeneralWashPrice.getPriceStartDateAfterToday(generalPriceListID);

        List<GeneralWashPrice> priceList = new ArrayList<>();
        Map<DTOProductSizeFinishingMethodPriceType, List<GeneralWashPrice>> washPriceMap = priceListFutuerDate.stream()
                .collect(Collectors.groupingBy(gwp1 -> new DTOProductSizeFinishingMethodPriceType(
                        gwp1.getProduct().getCode(),
                        gwp1.getSizeDefinition().getCode(),
                        gwp1.getFinishingMethod().getCode(),
                        gwp1.getPriceType()
                )));

        for (Map.Entry<DTOProductSizeFinishingMethodPriceType, List<GeneralWashPrice>> entry : washPriceMap.entrySet()) {
            // The sort goes through compareSQLDates on start date. The loop below relies on this
            // order to stop at the first date past the running date.
            List<GeneralWashPrice> gwpList = entry.getValue().stream().sorted((gp1, gp2) ->
                    ABSDateUtils.compareSQLDates(gp1.getStartDate(), gp2.getStartDate())).collect(Collectors.toList());

            Date startDate = Date.valueOf(LocalDate.now());

            for (GeneralWashPrice gwp : gwpList) {
                // Each start date equal to the running date pushes it one day on, and the first
                // later date ends the walk. Example: today D and dates D, D+1, D+3 give D+1, then
                // D+2, then a stop, so the result is D+2.
                if (ABSDateUtils.compareSQLDates(gwp.getStartDate(), startDate) > 0) {
                    break;
                }

                if (ABSDateUtils.compareSQLDates(gwp.getStartDate(), startDate) == 0) {
                    startDate = ABSDateUtils.getDatePlusDays(startDate, 1);
                }
            }

            // groupingBy only makes groups with at least one element, so get(0) always finds one.
            // The returned object is the loaded price with its start date changed.
            GeneralWashPrice g = gwpList.get(0);
            g.setStartDate(startDate);

            priceList.add(g);
        }

        return priceList;
    }

    /**
     * Builds one wash price per band price, each with its own GeneralPriceList holding the given
     * ID.
     */
    private static List<GeneralWashPrice> getNewGWPPriceList(long generalPriceListId, List<RPBandPrice> rbPriceList) {
        List<GeneralWashPrice> newWashPriceList = new ArrayList<>();

        for (RPBandPrice rbPrice : rbPriceList) {
            GeneralWashPrice gwp = buildGeneralWashPrice(rbPrice, new GeneralPriceList(generalPriceListId));
            newWashPriceList.add(gwp);
        }

        return newWashPriceList;
    }

    /**
     * Stores a history row for one calculation or manual change, dated today. A null avgList, as
     * in the manual change, leaves every average field unset.
     */
    public void createRBPriceHistory(DTOPriceListRPBand generalPriceListRpBand, List<Double> avgList, ActiveRevenuePriceBand newCalculatedBand) throws ServerArchipelException {
        RPBandCalculationHist bandHistory = new RPBandCalculationHist();
        bandHistory.setGeneralPriceList(new GeneralPriceList(generalPriceListRpBand.getGeneralPriceListID()));
        bandHistory.setNumberOfPeriods(generalPriceListRpBand.getNumberOfPeriods());
        bandHistory.setCustomerLink(new CustomerLink(generalPriceListRpBand.getCustomerID()));
        bandHistory.setCurrentBandCode(generalPriceListRpBand.getCode());

        if (newCalculatedBand != null) {
            bandHistory.setNewBandCode(newCalculatedBand.getCode());
            bandHistory.setLockedUntilDate(newCalculatedBand.getLockedUntil());
            // The change counts as manual when numberOfPeriods is 0, as in a DTO built only with
            // ID, code and customer.
            bandHistory.setManualChange(generalPriceListRpBand.getNumberOfPeriods() == 0);
        }

        if (avgList != null) {
            int avgSize = avgList.size();
            // Up to six averages are stored. Periods past the sixth are not saved, and missing
            // ones are stored as null.
            bandHistory.setAverageRevenuePeriod1(avgSize >= 1 ? avgList.get(0) : null);
            bandHistory.setAverageRevenuePeriod2(avgSize >= 2 ? avgList.get(1) : null);
            bandHistory.setAverageRevenuePeriod3(avgSize >= 3 ? avgList.get(2) : null);
            bandHistory.setAverageRevenuePeriod4(avgSize >= 4 ? avgList.get(3) : null);
            bandHistory.setAverageRevenuePeriod5(avgSize >= 5 ? avgList.get(4) : null);
            bandHistory.setAverageRevenuePeriod6(avgSize >= 6 ? avgList.get(5) : null);
        }

        bandHistory.setCalculationDate(Date.valueOf(LocalDate.now()));

        pdRPBandCalcuationHist.create(bandHistory);
    }

    /**
     * Returns new wash prices for the band prices that differ from the list's active wash prices,
     * logging each difference. Active wash prices with no band price are ignored.
     */
    private List<GeneralWashPrice> getPLCWashPriceDifferentFromBand(DTOPriceListRPBand generalPriceListRpBand,
                                                                    long logPartID, LogProcessJob logProcessJob) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("RevenuePriceBand_Res");

        List<GeneralWashPrice> gwpList = pdGeneralWashPrice.getGPLActivePricesForRevenueBands(
                generalPriceListRpBand.getGeneralPriceListID());

        List<RPBandPrice> rbPriceList = pdRPBandPrice.loadAllActivePriceForProcess(generalPriceListRpBand.getGeneralPriceListID(), generalPriceListRpBand.getCode());

        // Both maps are keyed by codes. toMap throws IllegalStateException if two prices share a
        // key.
        Map<DTOProductSizeFinishingMethodPriceType, GeneralWashPrice> washPriceMap = gwpList.stream()
                .collect(Collectors.toMap(
                        gwp -> new DTOProductSizeFinishingMethodPriceType(
                                gwp.getProduct().getCode(),
                                gwp.getSizeDefinition().getCode(),
                                gwp.getFinishingMethod().getCode(),
                                gwp.getPriceType()
                        ),
                        gwp -> gwp
                ));

        Map<DTOProductSizeFinishingMethodPriceType, RPBandPrice> rbPriceMap = rbPriceList.stream()
                .collect(Collectors.toMap(rp -> new DTOProductSizeFinishingMethodPriceType(
                                rp.getProduct().getCode(),
                                rp.getSizeDefinition().getCode(),
                                rp.getFinishingMethod().getCode(),
                                rp.getPriceType()
                        ),
                        rp -> rp
                ));

        // Band prices with no matching active wash price count as different; prices are
        // compared as primitives with exact equality.
        List<DTOProductSizeFinishingMethodPriceType> differentWashPriceList = rbPriceMap.entrySet().stream()
                .filter(rb -> washPriceMap.get(rb.getKey()) == null
                        || rb.getValue().getPrice() != washPriceMap.get(rb.getKey()).getPrice())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        // Carries the computed future start dates, so a replaced price starts on that date instead
        // of today.
        List<GeneralWashPrice> currentGWPFutureDateList = getPriceListWithNewDate(generalPriceListRpBand.getGeneralPriceListID());

        List<GeneralWashPrice> newWashPrices = new ArrayList<>();
        GeneralPriceList currentGPL = new GeneralPriceList(generalPriceListRpBand.getGeneralPriceListID());

        for (DTOProductSizeFinishingMethodPriceType dto : differentWashPriceList) {
            String message = MessageFormat.format(res.getString("msgPriceChanged"),
                    generalPriceListRpBand.getGplCode(),
                    generalPriceListRpBand.getGplDesc(),
                    generalPriceListRpBand.getCode(),
                    String.valueOf(generalPriceListRpBand.getCustNr()),
                    generalPriceListRpBand.getCustName(),
                    dto.getProductCode(),
                    dto.getSizeCode(),
                    dto.getFmCode(),
                    GenericWashPrice.getPriceTypeWashDesc(dto.getPriceType()),
                    washPriceMap.get(dto),
                    rbPriceMap.get(dto).getPrice());
            logProcessJob.writeAbsProcessLogLineToDB(logPartID, message, 1);

            RPBandPrice rbPrice = rbPriceMap.get(dto);

            // Matching uses IDs here, while the maps above use codes.
            GeneralWashPrice newGwp = currentGWPFutureDateList.stream()
                    .filter(g -> g.getProduct().getID() == rbPrice.getProduct().getID()
                            && g.getSizeDefinition().getID() == rbPrice.getSizeDefinition().getID()
                            && g.getFinishingMethod().getID() == rbPrice.getFinishingMethod().getID()
                            && g.getPriceType() == rbPrice.getPriceType()
                    ).findFirst().orElse(null);

            // The start date is written onto the band price object itself, and
            // buildGeneralWashPrice then copies it.
            if (newGwp != null) {
                rbPrice.setStartDate(newGwp.getStartDate());
            } else {
                rbPrice.setStartDate(Date.valueOf(LocalDate.now()));
            }

            newWashPrices.add(buildGeneralWashPrice(rbPrice, currentGPL));
        }

        return newWashPrices;
    }

    /**
     * Copies every pricing field from the band price, including its start date. Callers that pass
     * one GeneralPriceList make every built price share it.
     */
    private static GeneralWashPrice buildGeneralWashPrice(RPBandPrice rbPrice, GeneralPriceList currentGPL) {
        GeneralWashPrice gwp = new GeneralWashPrice();
        gwp.setGeneralPriceList(currentGPL);
        gwp.setProduct(rbPrice.getProduct());
        gwp.setSizeDefinition(rbPrice.getSizeDefinition());
        gwp.setFinishingMethod(rbPrice.getFinishingMethod());
        gwp.setPriceType(rbPrice.getPriceType());
        gwp.setPrice(rbPrice.getPrice());
        gwp.setStartDate(rbPrice.getStartDate());

        return gwp;
    }

    /**
     * Loads the revenue pricing details for the customer, or for its master account when one
     * applies. It creates an extra info record when none exists and then returns a new DTO for
     * that ID.
     */
    public DTOCustomerRevenuePricingInfo getOrCreateRevenueBandCalculationInfo(long customerID) throws ServerArchipelException {
        Customer custMAInfo = pdCustomer.getCustomerInfoMasterAcc(customerID);
        // A master account applies only when getUseMasterAccount() is 3 and the master account ID
        // is above 0. existActiveBandsForCustomer repeats this rule.
        boolean hasMasterAccount = custMAInfo.getUseMasterAccount() == 3
                && custMAInfo.getMasterAccount().getID() > 0;

        long custMAId = hasMasterAccount ? custMAInfo.getMasterAccount().getID() : customerID;

        DTOCustomerRevenuePricingInfo crpInfo = pdCustomerExtraInfo.getRPCalculationDetails(custMAId);

        if (crpInfo == null) {
            pdCustomerExtraInfo.create(new CustomerExtraInfo(custMAId));
            crpInfo = new DTOCustomerRevenuePricingInfo(custMAId);
        }

        // Number and name always come from the record returned by getCustomerInfoMasterAcc,
        // whether or not the master account applies.
        crpInfo.setCustomerNumber(custMAInfo.getNumber());
        crpInfo.setCustomerName(custMAInfo.getName());
        crpInfo.setHasMasterAccount(hasMasterAccount);

        return crpInfo;
    }

    /**
     * Applies a band chosen by a user. custRPBand.getID() is used as the general price list ID.
     * The method moves the band with the given lock date, writes a history row without averages,
     * then opens a log job for dialogCode and writes who made the change, when and from which
     * workstation.
     */
    public void changeCustomerRPBandDown(DTOCustomerRevenuePricingInfo custRPInfo, DTOCustomerChangeRPBand custRPBand, String dialogCode) throws ServerArchipelException {
        ActiveRevenuePriceBand newActiveRPBand = new ActiveRevenuePriceBand();
        newActiveRPBand.getGeneralPriceList().setID(custRPBand.getID());
        newActiveRPBand.setCode(custRPBand.getNewBandCode());
        newActiveRPBand.setLockedUntil(custRPBand.getLockedUntil());

        //--- Move to new Band
        moveBand(newActiveRPBand, custRPBand.getID());

        // This DTO only carries the price list ID, current band code and customer that
        // createRBPriceHistory reads. Its numberOfPeriods is left as the DTO sets it.
        DTOPriceListRPBand generalPriceListRpBand = new DTOPriceListRPBand();
        generalPriceListRpBand.setGeneralPriceListID(custRPBand.getID());
        generalPriceListRpBand.setCode(custRPBand.getCurrentBandCode());
        generalPriceListRpBand.setCustomerID(custRPInfo.getID());

        //--- Save band change
        createRBPriceHistory(generalPriceListRpBand, null, newActiveRPBand);

        ABSResourceBundle res = ABSResourceBundle.getBundle("RevenuePriceBand_Res");
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        AbsLogProcessJobPart logPart = logProcessJob.createAbsLogProcessJobAndPart(dialogCode, res.getString("msgChangeRevenueBandTitle"), null);

        // A null current band code is shown with the noBand resource text.
        String msg = MessageFormat.format(res.getString("msgChangeRevenueBand"),
                custRPBand.getGeneralPriceListCode(),
                String.valueOf(custRPInfo.getCustomerNumber()) + " " + custRPInfo.getCustomerName(),
                custRPBand.getCurrentBandCode() != null ? custRPBand.getCurrentBandCode() : res.getString("noBand"),
                custRPBand.getNewBandCode(),
                custRPBand.getLockedUntil(),
                getCurrentSystemUser().getName(),
                Timestamp.valueOf(LocalDateTime.now()),
                getCurrentWorkstation().getCode()
        );

        logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), msg, 1);
    }

    public boolean existActiveBandsForCustomer(long customerID) throws ServerArchipelException {
        Customer custMAInfo = pdCustomer.getCustomerInfoMasterAcc(customerID);
        boolean hasMasterAccount = custMAInfo.getUseMasterAccount() == 3
                && custMAInfo.getMasterAccount().getID() > 0;

        // Checks the master account's bands when it applies, otherwise the customer's own.
        return pdGeneralPriceListRPBand.existActiveBandsForCustomer(hasMasterAccount ? custMAInfo.getMasterAccount().getID() : customerID);
    }
}
