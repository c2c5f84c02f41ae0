/*
 * Serves revenue price band configuration as a thin layer over data-access objects, where each
 * method hands its arguments to a single collaborator. Band, band-price and active-band queries go
 * to the PD objects held in fields. Customer-level pricing is looked up as a RevenueBasePricing
 * bean on every call. The product, size, finishing method and price type queries narrow in steps,
 * each taking the IDs chosen in the step before. Methods that change data carry @AbsTransactional
 * with doCommit=true, while reads rely only on the class-level annotation.
 */
package obvatia.bl.price.band;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.price.PDGeneralWashPrice;
import obvatia.dal.price.band.PDActiveRevenuePriceBand;
import obvatia.dal.price.band.PDGeneralPriceListRPBand;
import obvatia.dal.price.band.PDRPBandPrice;
import obvatia.dto.price.band.DTOCustomerChangeRPBand;
import obvatia.dto.price.band.DTOCustomerRevenuePricingInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Manager for handling configuration of revenue price bands
 *
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class RevenuePriceBandMgr extends GenericManager implements IRevenuePriceBandMgr {


    /**
     * No constructor or setter in this class assigns these fields, so each must already hold an
     * instance before any method that uses it is called.
     */
    private PDGeneralPriceListRPBand pdGeneralPriceListRPBand;
    private PDGeneralWashPrice pdGeneralWashPrice;
    private PDRPBandPrice pdRPBandPrice;
    private PDActiveRevenuePriceBand pdActiveRevenuePriceBand;
    private PDCustomerExtraInfo pdCustomerExtraInfo;


    /**
     * Fetch the price bands for a general price list
     * @param generalPriceListID: always mandatory
     * @param onlyActive: return only active or deleted bands
     * @return list of bands associated to the reference price list
     */
    public List<GeneralPriceListRPBand> getBandsPerGeneralPriceList(long generalPriceListID, boolean onlyActive) throws ServerArchipelException{
        return pdGeneralPriceListRPBand.getBandsPerGeneralPriceList(generalPriceListID, onlyActive);
    }

    /**
     * First step of the cascade, listing the products priced in the given general price list.
     */
    public List<Product> getProductsForGeneralPriceList(long generalPriceListID) throws ServerArchipelException {
        return pdGeneralWashPrice.getProductsForGeneralPriceList(generalPriceListID);
    }

    /**
     * Second step, which takes a productID picked from the products of the same list.
     */
    public List<SizeDefinition> getSizesForGeneralPriceList(long generalPriceListID, long productID) throws ServerArchipelException {
        return pdGeneralWashPrice.getSizesForGeneralPriceList(generalPriceListID, productID);
    }

    /**
     * Third step, which needs the product and size chosen before.
     */
    public List<FinishingMethod> getFinishingMethodsForGeneralPriceList(long generalPriceListID, long productID, long sizeID) throws ServerArchipelException {
        return pdGeneralWashPrice.getFinishingMethodsForGeneralPriceList(generalPriceListID, productID, sizeID);
    }

    /**
     * Last step, returning price types as plain integers for the chosen product, size and
     * finishing method.
     */
    public List<Integer> getPriceTypesForGeneralPriceList(long generalPriceListID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        return pdGeneralWashPrice.getPriceTypesForGeneralPriceList(generalPriceListID, productID, sizeID, finishingMethodID);
    }

    public boolean priceAlreadyExists(RPBandPrice bandPrice) throws ServerArchipelException {
        return pdRPBandPrice.priceAlreadyExists(bandPrice);
    }

    /**
     * The selection criteria are passed through as given, alongside the active-only flag.
     */
    public List<RPBandPrice> getBandPricesPerGeneralPriceList(long generalPriceListID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException {
        return pdRPBandPrice.getBandPricesPerGeneralPriceList(generalPriceListID, onlyActive, sc);
    }

    public boolean isActiveBandPrice(GeneralPriceListRPBand band) throws ServerArchipelException {
        return pdActiveRevenuePriceBand.isActiveBandPrice(band);
    }

    public boolean existActiveBandsForCustomer(long customerID) throws ServerArchipelException {
        // The bean is fetched through Main.getBean on each call instead of being kept in a field,
        // the same as the other customer-pricing methods.
        return Main.getBean(RevenueBasePricing.class).existActiveBandsForCustomer(customerID);
    }

    public List<DTOCustomerChangeRPBand> getActiveRPBandsForCustomer(long customerID) throws ServerArchipelException {
        // Lists every band for the customer, whereas getActiveRPBand loads a single one by its ID.
        return pdActiveRevenuePriceBand.getRevenueBandsForCustomer(customerID);
    }

    @AbsTransactional(doCommit=true)
    public void changeActiveRPBandDown(DTOCustomerRevenuePricingInfo custRPInfo, DTOCustomerChangeRPBand custRPBand, String dialogCode) throws ServerArchipelException {
        // The dialog code and both DTOs go to RevenueBasePricing unchanged.
        Main.getBean(RevenueBasePricing.class).changeCustomerRPBandDown(custRPInfo, custRPBand, dialogCode);
    }

    public DTOCustomerChangeRPBand getActiveRPBand(long generalpriceRPBandID) throws ServerArchipelException {
        return pdActiveRevenuePriceBand.loadInfo(generalpriceRPBandID);
    }

    @AbsTransactional(doCommit=true)
    public DTOCustomerRevenuePricingInfo getOrCreateRevenueBandCalculationInfo(long customerID) throws ServerArchipelException {
        return Main.getBean(RevenueBasePricing.class).getOrCreateRevenueBandCalculationInfo(customerID);
    }

    @AbsTransactional(doCommit=true)
    public void updateRevenueDetails(DTOCustomerRevenuePricingInfo rp) throws ServerArchipelException {
        // Writes the calculation details straight to the data layer without going through
        // RevenueBasePricing.
        pdCustomerExtraInfo.updateRPCalculationDetails(rp);
    }

    public boolean isPriceBelongingToActiveBand(long priceID) throws ServerArchipelException {
        return pdGeneralWashPrice.isPriceBelongingToActiveBand(priceID);
    }

    public GeneralPriceListRPBand loadDetails(GeneralPriceListRPBand band) throws ServerArchipelException {
        // The return value of load is not used, and the same instance that came in is returned, so
        // loaded details reach the caller only through that object.
        pdGeneralPriceListRPBand.load(band);
        return band;
    }

    @AbsTransactional(doCommit=true)
    public void removeBand(GeneralPriceListRPBand band) throws ServerArchipelException {
        pdGeneralPriceListRPBand.removeBand(band);
    }

}
