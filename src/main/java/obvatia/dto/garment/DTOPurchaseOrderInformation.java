package obvatia.dto.garment;


public class DTOPurchaseOrderInformation {



}
