package obvatia.dto.garment;


public class DTOCheckinMonitorLinkedWOLines {



}
