/*
 * Translates an integer ERP object type from 1 to 7 into either a matching data-access object or
 * an interface table name. The order is consumption point, cost center, customer, delivery point,
 * department, contact person, dialog flex fields. One method resolves an ERP record ID to its
 * persistent object, and the other marks a transfer record as successfully transferred through
 * ErpHelper. Prototype scope gives each retrieval of the bean a new instance.
 */
package obvatia.bl.erp;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.dal.ErpHelper;
import obvatia.dal.erp.PDErpIDialogFlexFields;
import obvatia.dal.erp.PDErp_I_ConsumptionPoint;
import obvatia.dal.erp.PDErp_I_ContactPerson;
import obvatia.dal.erp.PDErp_I_CostCenter;
import obvatia.dal.erp.PDErp_I_Customer;
import obvatia.dal.erp.PDErp_I_DeliveryPoint;
import obvatia.dal.erp.PDErp_I_Department;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ErpUtils implements MethodObject {
    
    private PDErp_I_Customer pdErpCustomer;
    private PDErp_I_Department pdErpDepartment;
    private PDErp_I_ConsumptionPoint pdErpConsumptionPoint;
    private PDErp_I_CostCenter pdErpCostCenter;
    private PDErp_I_DeliveryPoint pdErpDeliveryPoint;
    private PDErp_I_ContactPerson pdErpContactPerson;
    private  PDErpIDialogFlexFields pdErpDialogFlexFields;

    /**
     * The numbering must match the table mapping below. An unknown type falls through the switch
     * and returns null without an error.
     */
    public PersistentObject getAbsObjectForErpObject(long erpObjectId, int erpObjectType) throws ServerArchipelException {
        PersistentObject object = null;
        switch (erpObjectType) {
            case 1:
                object = pdErpConsumptionPoint.getAbsObjectForErpObject(erpObjectId);
                break;
            case 2:
                object = pdErpCostCenter.getAbsObjectForErpObject(erpObjectId);
                break;
            case 3:
                object = pdErpCustomer.getAbsObjectForErpObject(erpObjectId);
                break;
            case 4:
                object = pdErpDeliveryPoint.getAbsObjectForErpObject(erpObjectId);
                break;
            case 5:
                object = pdErpDepartment.getAbsObjectForErpObject(erpObjectId);
                break;
            case 6:
                object = pdErpContactPerson.getAbsObjectForErpObject(erpObjectId);
                break;
            case 7:
                object = pdErpDialogFlexFields.getAbsObjectForErpObject(erpObjectId);
                break; 
        }
        return object;
    }

    public void updateSuccessfullyTransferredObject(long transferId, int erpObjectType) throws ServerArchipelException {
        // Delegates with a null log text.
        updateSuccessfullyTransferredObject(transferId, erpObjectType, null);
    }

    /**
     * Same type numbering as getAbsObjectForErpObject.
     */
    public void updateSuccessfullyTransferredObject(long transferId, int erpObjectType, String logText) throws ServerArchipelException {
        String tableName = null;
        switch (erpObjectType) {
            case 1:
                tableName = "ERP_I_CONSUMPTIONPOINT";
                break;
            case 2:
                tableName = "ERP_I_COSTCENTER";
                break;
            case 3:
                tableName = "ERP_I_CUSTOMER";
                break;
            case 4:
                tableName = "ERP_I_DELIVERYPOINT";
                break;
            case 5:
                tableName = "ERP_I_DEPARTMENT";
                break;
            case 6:
                tableName = "ERP_I_CONTACTPERSON";
                break;
            case 7:
                tableName = "ERP_I_DIALOGFLEXFIELDS";
                break;
        }
        // An unknown type throws IllegalArgumentException before any database update is attempted.
        if (tableName == null) {
            throw new IllegalArgumentException("Illegal argument: erpObjectType=" + erpObjectType);
        }
        // A new helper is created on every call rather than held as a field.
        ErpHelper erpHelper = new ErpHelper();
        erpHelper.updateTransferStatusGeneric(tableName, transferId, logText);
    }

}
