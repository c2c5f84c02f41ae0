package obvatia.rest.printing.dtos;

public class LPSMatShipmentListDTO extends LPSBasicDTO {
}
