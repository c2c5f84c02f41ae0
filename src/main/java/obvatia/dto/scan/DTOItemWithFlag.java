package obvatia.dto.scan;


public class DTOItemWithFlag {



}
