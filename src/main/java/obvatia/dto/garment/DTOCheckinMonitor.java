package obvatia.dto.garment;


public class DTOCheckinMonitor {



}
