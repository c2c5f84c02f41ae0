package obvatia.dto.garment;


public class DTOCheckinMonitorCorrections {



}
