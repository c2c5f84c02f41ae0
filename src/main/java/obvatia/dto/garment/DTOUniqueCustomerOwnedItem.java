package obvatia.dto.garment;


public class DTOUniqueCustomerOwnedItem {



}
