/*
 * Converts between unique garment items and flat scanned-item transfer objects, in both
 * directions, for a DTO type that a subclass picks. mapUniqueItemToDTO flattens an item into IDs
 * and scalar fields: its wearer employment or distribution point, customer, department, product,
 * size, finishing method, route and flags. mapDTOToUniqueItem goes the other way. It builds a pool
 * item when poolItem is 1 and a non-pool item otherwise, then fills it mostly with ID-only objects
 * plus the few attributes the DTO carries. Both directions use the route and flag mapper fields
 * for those sub-objects, and the list method maps each element in order.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.springframework.stereotype.Service;

/**
 * Subclasses supply the concrete DTO through createScannedItemDTO. Route and flag sub-objects are
 * handed to the two collaborator mappers held in the fields below.
 */
@Service
public abstract class AbstractScannedItemDTOMapper<T extends ScannedItemDTO> implements IABSInjectable {

    /**
     * Converts flag lists both ways. Toward the DTO it is used only when the item's flag list is
     * non-null, and back only when the DTO's list is non-empty.
     */
    private UniqueItemFlagDTOMapper uniqueItemFlagDTOMapper;
    /**
     * Converts the route both ways. It is called only when a route is present, and on the way back
     * the rebuilt route's ID is overwritten with the unique item ID.
     */
    private UniqueItemRouteDTOMapper uniqueItemRouteDTOMapper;

    /**
     * Rebuilds a non-pool item's wearer employment from the flat DTO fields. Locker, dispenser,
     * delivery point and both flags are attached only for IDs above 0. Wearer, customer,
     * distribution point and department are always created, even from an ID of 0.
     */
    private static <T extends ScannedItemDTO> WearerEmployment getWearerEmployment(T scannedItemDTO) {
        WearerEmployment wearerEmployment = new WearerEmployment(scannedItemDTO.getWearerEmploymentID());
        // Once an employment flag ID is present, its start date is converted whatever its value.
        // The wearer flag below also needs a start date above 0 before the date is set.
        if (scannedItemDTO.getWearerEmploymentFlagID() > 0) {
            wearerEmployment.setFlag(new Flag(scannedItemDTO.getWearerEmploymentFlagID()));
            wearerEmployment.setFlagStartDate(ABSDateUtilsJavaScript.fromLongToDate(scannedItemDTO.getWearerEmploymentFlagStartDate()));
        }

        Wearer wearer = new Wearer(scannedItemDTO.getWearerID());
        wearer.setFullName(scannedItemDTO.getWearerName());
        wearer.setWearerNumber(scannedItemDTO.getWearerNumber());
        if (scannedItemDTO.getWearerFlagID() > 0) {
            wearer.setFlag(new Flag(scannedItemDTO.getWearerFlagID()));
            if (scannedItemDTO.getWearerFlagStartDate() > 0) {
                wearer.setFlagStartDate(ABSDateUtilsJavaScript.fromLongToDate(scannedItemDTO.getWearerFlagStartDate()));
            }
        }
        // The customer gets its name, number and the four confirmation and charge-wash settings.
        // The repair charge fields that the to-DTO path writes are not read back here.
        wearer.setCustomer(new Customer(scannedItemDTO.getCustomerID()));
        wearer.getCustomer().setName(scannedItemDTO.getCustomerName());
        wearer.getCustomer().setNumber(scannedItemDTO.getCustomerNumber());

        wearer.getCustomer().setInOutscanConfirmDept(scannedItemDTO.isInOutscanConfirmDept());
        wearer.getCustomer().setChargeWashFirstIssue(scannedItemDTO.isChargeWashFirstIssue());
        wearer.getCustomer().setOutscanConfirmDeptCPChange(scannedItemDTO.getOutscanConfirmDeptCPChange());
        wearer.getCustomer().setOutscanConfirmWearerChange(scannedItemDTO.isOutscanConfirmWearerChange());

        wearerEmployment.setWearer(wearer);
        if (scannedItemDTO.getWearerEmploymentLockerID() > 0) {
            wearerEmployment.setLocker(new Locker(scannedItemDTO.getWearerEmploymentLockerID()));
        }
        if (scannedItemDTO.getWearerEmploymentGarmentDispenserID() > 0) {
            wearerEmployment.setGarmentDispenser(new GarmentDispenser(scannedItemDTO.getWearerEmploymentGarmentDispenserID()));
        }
        if (scannedItemDTO.getDeliveryPointID() > 0) {
            wearerEmployment.setDeliveryPoint(new DeliveryPoint(scannedItemDTO.getDeliveryPointID()));
        }

        // The distribution point and its department are always attached as ID objects. No delivery
        // point is set on this distribution point, unlike the pool path in
        // getDistributionPointForPoolItem.
        wearerEmployment.setDistributionPoint(new DistributionPoint(scannedItemDTO.getDistributionPointID()));
        wearerEmployment.getDistributionPoint().setDepartment(new Department(scannedItemDTO.getDepartmentID()));
        return wearerEmployment;
    }

    /**
     * Rebuilds the product from its flattened fields, with ID-only objects for color, supplier,
     * fabric and washing process. The treatment check scheme is set only when its ID is above 0,
     * which mirrors the null check on the way out.
     */
    private static <T extends ScannedItemDTO> Product getProduct(T scannedItemDTO) {
        Product product = new Product(scannedItemDTO.getProductID());
        product.setCode(scannedItemDTO.getProductCode());
        product.setDescription(scannedItemDTO.getProductDescription());
        product.setTypeOfMerchandise(scannedItemDTO.getProductTypeOfMerchandise());
        product.setMaxWashes(scannedItemDTO.getProductMaxWashes());
        product.setColor(new Color(scannedItemDTO.getProductColorID()));
        product.setMaximumNumberOfRepairs(scannedItemDTO.getProductMaxRepairs());
        product.setSupplier(new Supplier(scannedItemDTO.getProductSupplierID()));
        product.setFabric(new Fabric(scannedItemDTO.getProductFabricID()));
        product.setWashingProcess(new WashingProcess(scannedItemDTO.getProductWashingProcessID()));
        if (scannedItemDTO.getProductTreatmentCheckSchemeID() >0) {
            product.setTreatmentCheckScheme(new TreatmentCheckScheme(scannedItemDTO.getProductTreatmentCheckSchemeID()));
        }
        return product;
    }

    /**
     * Fills the DTO in this order: common fields, owner-specific fields, customer, distribution
     * point and department, counters, product, size, finishing method, route, product list, flags
     * and label. Later steps can overwrite earlier ones. The delivery-point-active value set in
     * the non-pool branch is replaced when a distribution point ID is present. Business unit,
     * status, stay, product and size definition are read without null checks.
     */
    public T mapUniqueItemToDTO(UniqueItem uniqueItem) throws ServerArchipelException {

        // Each call gets one new DTO from the subclass, and every later step writes into it.
        T scannedItemDTO = createScannedItemDTO();

        scannedItemDTO.setUniqueItemID(uniqueItem.getID());
        scannedItemDTO.setIdCode(uniqueItem.getPrimaryID());
        scannedItemDTO.setPoolItem(uniqueItem.getPoolItem());
        scannedItemDTO.setBusinessUnitID(uniqueItem.getBusinessUnit().getID());
        scannedItemDTO.setStatusID(uniqueItem.getStatus().getID());
        scannedItemDTO.setStayID(uniqueItem.getStay().getID());
        scannedItemDTO.setStayType(uniqueItem.getStay().getStayType());
        scannedItemDTO.setStayNr(uniqueItem.getStay().getStayNr());
        // A missing previous stay becomes -1. The reverse mapping restores a previous stay only
        // for IDs above 0, so both -1 and 0 come back as no previous stay.
        scannedItemDTO.setPrevStayID(uniqueItem.getPrevStay() != null ? uniqueItem.getPrevStay().getID() : -1);
        // Scan timestamps become UTC epoch longs using the JVM default time zone ID. On the way
        // back a value of 0 or less leaves the date unset.
        scannedItemDTO.setLastInscanDate(ABSDateUtilsJavaScript.fromTimestampToLongUTC(uniqueItem.getLastInScanDate(), TimeZone.getDefault().getID()));
        scannedItemDTO.setLastOutscanDate(ABSDateUtilsJavaScript.fromTimestampToLongUTC(uniqueItem.getLastOutScanDate(), TimeZone.getDefault().getID()));

        // Wearer fields are copied only for a non-pool item whose employment is set. The
        // employment flag, locker, dispenser, wearer flag and delivery point are each copied only
        // when present, so absent ones keep the DTO's initial values.
        if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
            UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
            scannedItemDTO.setWearerEmploymentID(uniqueItemNonPool.getWearerEmployment().getID());
            scannedItemDTO.setWearerID(uniqueItemNonPool.getWearerEmployment().getWearer().getID());
            scannedItemDTO.setWearerName(uniqueItemNonPool.getWearerEmployment().getWearer().getFullName());
            scannedItemDTO.setWearerNumber(uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber());
            if (uniqueItemNonPool.getWearerEmployment().getFlag() != null) {
                scannedItemDTO.setWearerEmploymentFlagID(uniqueItemNonPool.getWearerEmployment().getFlag().getID());
                scannedItemDTO.setWearerEmploymentFlagStartDate(ABSDateUtilsJavaScript.fromDateToLong(uniqueItemNonPool.getWearerEmployment().getFlagStartDate()));
            }
            if (uniqueItemNonPool.getWearerEmployment().getLocker() != null) {
                scannedItemDTO.setWearerEmploymentLockerID(uniqueItemNonPool.getWearerEmployment().getLocker().getID());
            }
            if (uniqueItemNonPool.getWearerEmployment().getGarmentDispenser() != null) {
                scannedItemDTO.setWearerEmploymentGarmentDispenserID(uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().getID());
            }
            if (uniqueItemNonPool.getWearerEmployment().getWearer().getFlag() != null) {
                scannedItemDTO.setWearerFlagID(uniqueItemNonPool.getWearerEmployment().getWearer().getFlag().getID());
                scannedItemDTO.setWearerFlagStartDate(ABSDateUtilsJavaScript.fromDateToLong(uniqueItemNonPool.getWearerEmployment().getWearer().getFlagStartDate()));
            }
            if (uniqueItemNonPool.getWearerEmployment().getDeliveryPoint() != null) {
                scannedItemDTO.setDeliveryPointID(uniqueItemNonPool.getWearerEmployment().getDeliveryPoint().getID());
            }
            // The active flag comes from the employment's distribution point's delivery point. If
            // the item has a distribution point ID above 0, the block further down sets it again.
            if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null && uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getDeliveryPoint() != null) {
                scannedItemDTO.setDeliveryPointOfDistributionPointActive(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getDeliveryPoint().isActive());
            }
            scannedItemDTO.setFreeExtraGarment(uniqueItemNonPool.isFreeExtraGarment());
        } else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
            UniqueItemPool uniqueItemPool = (UniqueItemPool) uniqueItem;
            scannedItemDTO.setDeliveryPointID(uniqueItemPool.getDistributionPoint().getDeliveryPoint().getID());
        }

        // The customer is found by the priority order in getUniqueItemCustomer. When none is
        // found, every customer field, including the repair charge settings, keeps the DTO's
        // initial value.
        Customer uniqueItemCustomer = getUniqueItemCustomer(uniqueItem);
        if (uniqueItemCustomer != null) {
            scannedItemDTO.setCustomerID(uniqueItemCustomer.getID());
            scannedItemDTO.setCustomerName(uniqueItemCustomer.getName());
            scannedItemDTO.setCustomerNumber(uniqueItemCustomer.getNumber());

            scannedItemDTO.setChargeWashFirstIssue(uniqueItemCustomer.isChargeWashFirstIssue());
            scannedItemDTO.setInOutscanConfirmDept(uniqueItemCustomer.isInOutscanConfirmDept());
            scannedItemDTO.setOutscanConfirmDeptCPChange(uniqueItemCustomer.getOutscanConfirmDeptCPChange());
            scannedItemDTO.setOutscanConfirmWearerChange(uniqueItemCustomer.isOutscanConfirmWearerChange());
            
            scannedItemDTO.setChargeRepairs(uniqueItemCustomer.getChargeRepairs());
    	    scannedItemDTO.setChargeRepairCOG(uniqueItemCustomer.getChargeRepairCog());
        }

        // A missing related customer becomes -1, and mapDTOToUniqueItem restores a related
        // customer only for IDs above 0.
        scannedItemDTO.setRelatedCustomerID(uniqueItem.getRelatedCustomer() != null ? uniqueItem.getRelatedCustomer().getID() : -1);

        // With a distribution point ID above 0, the description and active flag come from the pool
        // item's own distribution point or the non-pool item's employment, and the department
        // comes from the item. Otherwise a pool item falls back to its last distribution point
        // info. That fills lastDistributionPointID rather than distributionPointID, so the reverse
        // mapping rebuilds it as last distribution point info.
        if (uniqueItem.getDistributionPointID() > 0) {
            scannedItemDTO.setDistributionPointID(uniqueItem.getDistributionPointID());
            if (uniqueItem instanceof UniqueItemPool) {
                UniqueItemPool uniqueItemPool = (UniqueItemPool) uniqueItem;
                scannedItemDTO.setDeliveryPointOfDistributionPointActive(uniqueItemPool.getDistributionPoint().getDeliveryPoint().isActive());
                scannedItemDTO.setDistributionPointDescription(uniqueItemPool.getDistributionPoint().getDescription());
            } else if (uniqueItem instanceof UniqueItemNonPool) {
                UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
                scannedItemDTO.setDistributionPointDescription(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getDescription());
                scannedItemDTO.setDeliveryPointOfDistributionPointActive(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getDeliveryPoint().isActive());
            }
            scannedItemDTO.setDepartmentID(uniqueItem.getDepartment().getID());
            scannedItemDTO.setDepartmentDescription(uniqueItem.getDepartment().getDescription());
        } else if (uniqueItem instanceof UniqueItemPool) {
            UniqueItemPool uniqueItemPool = (UniqueItemPool) uniqueItem;
            if (uniqueItemPool.getLastDistributionPointInfo() != null) {
                scannedItemDTO.setLastDistributionPointID(uniqueItemPool.getLastDistributionPointInfo().getID());
                scannedItemDTO.setDistributionPointDescription(uniqueItemPool.getLastDistributionPointInfo().getDescription());
                scannedItemDTO.setDepartmentID(uniqueItemPool.getLastDistributionPointInfo().getDepartment().getID());
                scannedItemDTO.setDepartmentDescription(uniqueItemPool.getLastDistributionPointInfo().getDepartment().getDescription());
                scannedItemDTO.setDeliveryPointOfDistributionPointActive(uniqueItemPool.getLastDistributionPointInfo().getDeliveryPoint().isActive());
            }
        }

        // Counters, residual values and the rent start are copied unchanged in both directions.
        scannedItemDTO.setWashesTotal(uniqueItem.getWashesTotal());
        scannedItemDTO.setRewashTotal(uniqueItem.getRewashTotal());
        scannedItemDTO.setRepairsTotal(uniqueItem.getRepairsTotal());
        // Optional references are sent as IDs only when present. The reverse mapping recreates
        // them only for IDs above 0.
        if (uniqueItem.getReplacementWorkOrder() != null) {
            scannedItemDTO.setReplacementWorkOrderID(uniqueItem.getReplacementWorkOrder().getID());
        }
        if (uniqueItem.getSubstituteProduct() != null) {
            scannedItemDTO.setSubstituteProductID(uniqueItem.getSubstituteProduct().getID());
        }
        if (uniqueItem.getSubstituteSizeDefinition() != null) {
            scannedItemDTO.setSubstituteSizeDefinitionID(uniqueItem.getSubstituteSizeDefinition().getID());
        }
        scannedItemDTO.setResidualValue(uniqueItem.getResidualValue());
        scannedItemDTO.setResidualValueAmount(uniqueItem.getResidualValueAmount());
        scannedItemDTO.setStartRentFrom(uniqueItem.getStartRentFrom());

        // The product is flattened into scalar and ID fields, which getProduct turns back into a
        // product object.
        scannedItemDTO.setProductID(uniqueItem.getProduct().getID());
        scannedItemDTO.setProductCode(uniqueItem.getProduct().getCode());
        scannedItemDTO.setProductDescription(uniqueItem.getProduct().getDescription());
        scannedItemDTO.setProductTypeOfMerchandise(uniqueItem.getProduct().getTypeOfMerchandise());
        scannedItemDTO.setProductMaxWashes(uniqueItem.getProduct().getMaxWashes());
        scannedItemDTO.setProductColorID(uniqueItem.getProduct().getColor().getID());
        scannedItemDTO.setProductMaxRepairs(uniqueItem.getProduct().getMaximumNumberOfRepairs());
        scannedItemDTO.setProductSupplierID(uniqueItem.getProduct().getSupplier().getID());
        scannedItemDTO.setProductFabricID(uniqueItem.getProduct().getFabric().getID());
        scannedItemDTO.setProductWashingProcessID(uniqueItem.getProduct().getWashingProcess().getID());
        if (uniqueItem.getProduct().getTreatmentCheckScheme() != null) {
            scannedItemDTO.setProductTreatmentCheckSchemeID(uniqueItem.getProduct().getTreatmentCheckScheme().getID());
        }

        // Size definition ID, code and description are read without a null check.
        // getSizeDefinition rebuilds them, keeping the code only when it is non-null.
        scannedItemDTO.setSizeDefinitionID(uniqueItem.getSizeDefinition().getID());
        scannedItemDTO.setSizeCode(uniqueItem.getSizeDefinition().getCode());
        scannedItemDTO.setSizeDescription(uniqueItem.getSizeDefinition().getDescription());

        // Finishing method fields stay unset when there is none. The reverse mapping rebuilds the
        // method only for an ID above 0.
        if (uniqueItem.getFinishingMethod() != null) {
            scannedItemDTO.setFinishingMethodID(uniqueItem.getFinishingMethod().getID());
            scannedItemDTO.setFinishingMethodCode(uniqueItem.getFinishingMethod().getCode());
            scannedItemDTO.setFinishingMethodDescription(uniqueItem.getFinishingMethod().getDescription());
            scannedItemDTO.setFinishingMethodColor(uniqueItem.getFinishingMethod().getColor());
        }

        // The route is converted by the route mapper only when the item has one.
        if (uniqueItem.getUniqueItemRoute() != null) {
            scannedItemDTO.setUniqueItemRoute(uniqueItemRouteDTOMapper.mapUniqueItemRouteToDTO(uniqueItem.getUniqueItemRoute()));
        }

        // Only the product list ID is sent. The reverse mapping also reads a delayed-even-exchange
        // value that this direction does not write.
        if (uniqueItem.getPlpc() != null) {
            scannedItemDTO.setProductListPerCustomerID(uniqueItem.getPlpc().getID());
        }

        // A null flag list leaves the DTO's flag list unset. Otherwise the whole list is converted
        // by the flag mapper.
        if (uniqueItem.getAllUniqueItemFlags() != null) {
            scannedItemDTO.setUniqueItemFlagList(uniqueItemFlagDTOMapper.mapUniqueItemFlagListToDTOList(uniqueItem.getAllUniqueItemFlags()));
        }

        // A missing label layout becomes -1, and the reverse mapping restores it only for IDs
        // above 0.
        scannedItemDTO.setLabelLayoutID(uniqueItem.getCodeLabelLayout() != null ? uniqueItem.getCodeLabelLayout().getID() : -1);
        scannedItemDTO.setCustomerOwnedGood(uniqueItem.isCustomerOwned());

        return scannedItemDTO;
    }

    /**
     * Picks the customer in a fixed priority order. A non-pool item uses its own customer. A pool
     * item uses the customer of its current distribution point's department, then of its last
     * distribution point's department, then its related customer. For example, a pool item with no
     * current distribution point but with last distribution point info returns that department's
     * customer. A non-pool item whose customer is null returns null, because every later branch
     * needs a pool item.
     */
    private static Customer getUniqueItemCustomer(UniqueItem uniqueItem) {
        if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getCustomer() != null) {
            return ((UniqueItemNonPool) uniqueItem).getCustomer();
        } else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
            return ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
        } else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool) uniqueItem).getLastDistributionPointInfo() != null) {
            return ((UniqueItemPool) uniqueItem).getLastDistributionPointInfo().getDepartment().getCustomer();
        } else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
            return ((UniqueItemPool) uniqueItem).getRelatedCustomer();
        } else {
            return null;
        }
    }

    /**
     * Called once per mapUniqueItemToDTO call. It must return a new object each time, otherwise
     * every element of a mapped list would be the same DTO.
     */
    protected abstract T createScannedItemDTO();

    /**
     * Null or empty input returns a new empty list. Otherwise it returns one DTO per item, in
     * input order, and an exception from any item ends the whole call without a partial list.
     */
    public List<T> mapUniqueItemListToDTOList(List<UniqueItem> uniqueItemList) throws ServerArchipelException {
        List<T> scannedItemDTOList = new ArrayList<>();
        if (ABSCollectionsUtils.isEmpty(uniqueItemList)) {
            return scannedItemDTOList;
        }
        for (UniqueItem uniqueItem : uniqueItemList) {
            scannedItemDTOList.add(mapUniqueItemToDTO(uniqueItem));
        }
        return scannedItemDTOList;
    }

    /**
     * Rebuilds a unique item from the DTO. The type depends only on poolItem: 1 gives a pool item,
     * and any other value, such as 0 or 2, gives a non-pool item. A pool item gets either a
     * current distribution point or, when that ID is not above 0, last distribution point info.
     * Both are built from the same DTO delivery point, department and customer fields. Most
     * references are ID-only objects carrying just the attributes the DTO holds.
     */
    public UniqueItem mapDTOToUniqueItem(T scannedItemDTO) throws ServerArchipelException {
        UniqueItem uniqueItem;
        if (scannedItemDTO.getPoolItem() == 1) {
            UniqueItemPool uniqueItemPool = new UniqueItemPool();
            // The current distribution point wins over the last one. With distributionPointID 5
            // and lastDistributionPointID 7, only the current point (ID 5) is set.
            if (scannedItemDTO.getDistributionPointID() > 0) {
                uniqueItemPool.setDistributionPoint(getDistributionPointForPoolItem(scannedItemDTO, scannedItemDTO.getDistributionPointID()));
            } else if (scannedItemDTO.getLastDistributionPointID() > 0) {
                uniqueItemPool.setLastDistributionPointInfo(getDistributionPointForPoolItem(scannedItemDTO, scannedItemDTO.getLastDistributionPointID()));
            }
            // The related customer carries the confirmation settings from the DTO's customer
            // fields. The later related customer mapping keeps this customer, so these settings
            // survive on the returned item.
            if (scannedItemDTO.getRelatedCustomerID() > 0) {
                Customer relatedCustomer = new Customer(scannedItemDTO.getRelatedCustomerID());
                relatedCustomer.setChargeWashFirstIssue(scannedItemDTO.isChargeWashFirstIssue());
                relatedCustomer.setInOutscanConfirmDept(scannedItemDTO.isInOutscanConfirmDept());
                relatedCustomer.setOutscanConfirmWearerChange(scannedItemDTO.isOutscanConfirmWearerChange());
                relatedCustomer.setOutscanConfirmDeptCPChange(scannedItemDTO.getOutscanConfirmDeptCPChange());
                uniqueItemPool.setRelatedCustomer(relatedCustomer);
            }
            uniqueItem = uniqueItemPool;

        } else {
            UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool();
            // A non-pool item always gets a wearer employment, even when the DTO's employment and
            // wearer IDs are 0, because getWearerEmployment creates those objects unconditionally.
            uniqueItemNonPool.setWearerEmployment(getWearerEmployment(scannedItemDTO));
            uniqueItemNonPool.setFreeExtraGarment(scannedItemDTO.isFreeExtraGarment());
            uniqueItem = uniqueItemNonPool;
        }

        // The common fields are set after the pool or non-pool branch because they live on the
        // shared UniqueItem type.
        uniqueItem.setID(scannedItemDTO.getUniqueItemID());
        uniqueItem.setPrimaryID(scannedItemDTO.getIdCode());
        uniqueItem.setPoolItem(scannedItemDTO.getPoolItem());
        uniqueItem.setBusinessUnit(new BusinessUnit(scannedItemDTO.getBusinessUnitID()));
        uniqueItem.setStatus(new Status(scannedItemDTO.getStatusID()));
        // Only the stay ID is restored. The stay type and number that the to-DTO path sends are
        // not read back.
        uniqueItem.setStay(new Stay(scannedItemDTO.getStayID()));
        if (scannedItemDTO.getPrevStayID() > 0) {
            uniqueItem.setPrevStay(new Stay(scannedItemDTO.getPrevStayID()));
        }
        if (scannedItemDTO.getLastInscanDate() > 0) {
            uniqueItem.setLastInScanDate(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(scannedItemDTO.getLastInscanDate()));
        }
        if (scannedItemDTO.getLastOutscanDate() > 0) {
            uniqueItem.setLastOutScanDate(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(scannedItemDTO.getLastOutscanDate()));
        }
        // This guard keeps the related customer already built for a pool item. A non-pool item
        // gets a bare customer holding only the ID.
        if (scannedItemDTO.getRelatedCustomerID() > 0 && uniqueItem.getRelatedCustomer() == null) {
            uniqueItem.setRelatedCustomer(new Customer(scannedItemDTO.getRelatedCustomerID()));
        }

        uniqueItem.setWashesTotal(scannedItemDTO.getWashesTotal());
        uniqueItem.setRewashTotal(scannedItemDTO.getRewashTotal());
        uniqueItem.setRepairsTotal(scannedItemDTO.getRepairsTotal());
        if (scannedItemDTO.getReplacementWorkOrderID() > 0) {
            uniqueItem.setReplacementWorkOrder(new WorkOrder(scannedItemDTO.getReplacementWorkOrderID()));
        }
        if (scannedItemDTO.getSubstituteProductID() > 0) {
            uniqueItem.setSubstituteProduct(new Product(scannedItemDTO.getSubstituteProductID()));
        }
        if (scannedItemDTO.getSubstituteSizeDefinitionID() > 0) {
            uniqueItem.setSubstituteSizeDefinition(new SizeDefinition(scannedItemDTO.getSubstituteSizeDefinitionID()));
        }

        uniqueItem.setResidualValue(scannedItemDTO.getResidualValue());
        uniqueItem.setResidualValueAmount(scannedItemDTO.getResidualValueAmount());
        uniqueItem.setStartRentFrom(scannedItemDTO.getStartRentFrom());

        // Product and size definition are always rebuilt, even for IDs of 0. The finishing method
        // is rebuilt only for an ID above 0.
        uniqueItem.setProduct(getProduct(scannedItemDTO));
        uniqueItem.setSizeDefinition(getSizeDefinition(scannedItemDTO));
        if (scannedItemDTO.getFinishingMethodID() > 0) {
            uniqueItem.setFinishingMethod(getFinishingMethod(scannedItemDTO));
        }
        if (scannedItemDTO.getUniqueItemRoute() != null) {
            UniqueItemRoute uniqueItemRoute = uniqueItemRouteDTOMapper.mapDTOToUniqueItemRoute(scannedItemDTO.getUniqueItemRoute());
            // The rebuilt route takes the unique item's ID, tying it to this item whatever ID the
            // route DTO carried.
            uniqueItemRoute.setID(scannedItemDTO.getUniqueItemID());
            uniqueItem.setUniqueItemRoute(uniqueItemRoute);
        }

        // The product list is restored only for an ID above 0, along with its
        // delayed-even-exchange value from the DTO.
        if (scannedItemDTO.getProductListPerCustomerID() > 0) {
            uniqueItem.setPlpc(new ProductListPerCustomer(scannedItemDTO.getProductListPerCustomerID()));
            uniqueItem.getPlpc().setDelayedEvenExchange(scannedItemDTO.getPlpcDelayedEvenExchange());
        }

        // An empty flag list is treated like null: the item keeps its own (empty) flag list.
        if (ABSCollectionsUtils.isNotEmpty(scannedItemDTO.getUniqueItemFlagList())) {
            List<UniqueItemFlag> uniqueItemFlags = uniqueItemFlagDTOMapper.mapDTOListToUniqueItemFlagList(scannedItemDTO.getUniqueItemFlagList());
            uniqueItem.setAllUniqueItemFlags(uniqueItemFlags);
        }

        // The label layout is set only for an ID above 0, so the -1 sent for a missing layout
        // leaves it unset.
        if (scannedItemDTO.getLabelLayoutID() > 0) {
            uniqueItem.setCodeLabelLayout(new LabelLayout(scannedItemDTO.getLabelLayoutID()));
        }

        uniqueItem.setCustomerOwned(scannedItemDTO.isCustomerOwnedGood());

        return uniqueItem;
    }

    /**
     * Builds the current or the last distribution point for a pool item. Both come from the same
     * DTO delivery point, department and customer fields, and only the distribution point ID
     * passed in differs. The customer gets the four confirmation and charge-wash settings but no
     * name or number.
     */
    private DistributionPoint getDistributionPointForPoolItem(T scannedItemDTO, long distributionPointID) {
        DistributionPoint distributionPoint = new DistributionPoint(distributionPointID);
        distributionPoint.setDeliveryPoint(new DeliveryPoint(scannedItemDTO.getDeliveryPointID()));
        Department department = new Department(scannedItemDTO.getDepartmentID());
        Customer customer = new Customer(scannedItemDTO.getCustomerID());
        customer.setChargeWashFirstIssue(scannedItemDTO.isChargeWashFirstIssue());
        customer.setInOutscanConfirmDept(scannedItemDTO.isInOutscanConfirmDept());
        customer.setOutscanConfirmWearerChange(scannedItemDTO.isOutscanConfirmWearerChange());
        customer.setOutscanConfirmDeptCPChange(scannedItemDTO.getOutscanConfirmDeptCPChange());
        department.setCustomer(customer);
        distributionPoint.setDepartment(department);
        return distributionPoint;
    }

    /**
     * The size code is set only when the DTO's code is non-null. The description is always copied,
     * even when null.
     */
    private static <T extends ScannedItemDTO> SizeDefinition getSizeDefinition(T scannedItemDTO) {
        SizeDefinition sizeDefinition = new SizeDefinition(scannedItemDTO.getSizeDefinitionID());
        if (scannedItemDTO.getSizeCode() != null) {
            sizeDefinition.setCode(scannedItemDTO.getSizeCode());
        }
        sizeDefinition.setDescription(scannedItemDTO.getSizeDescription());
        return sizeDefinition;
    }

    /**
     * Rebuilds the finishing method with all four DTO fields. The caller calls it only when the
     * finishing method ID is above 0.
     */
    private static <T extends ScannedItemDTO> FinishingMethod getFinishingMethod(T scannedItemDTO) {
        FinishingMethod finishingMethod = new FinishingMethod(scannedItemDTO.getFinishingMethodID());
        finishingMethod.setCode(scannedItemDTO.getFinishingMethodCode());
        finishingMethod.setDescription(scannedItemDTO.getFinishingMethodDescription());
        finishingMethod.setColor(scannedItemDTO.getFinishingMethodColor());
        return finishingMethod;
    }
}
