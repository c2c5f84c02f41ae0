package obvatia.dto.garment;


public class DTOWorkOrderDelivery {



}
