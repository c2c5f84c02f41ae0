package obvatia.dto.garment;


public class DTOShipmentListLineORPack {



}
