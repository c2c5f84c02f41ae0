package obvatia.dto.garment;


public class DTOPurchaseOrderLine {



}
