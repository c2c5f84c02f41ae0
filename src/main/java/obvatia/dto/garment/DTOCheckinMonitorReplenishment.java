package obvatia.dto.garment;


public class DTOCheckinMonitorReplenishment {



}
