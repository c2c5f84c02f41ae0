package obvatia.dto.scan;


public class DTOItemDetailsRouteReturns {



}
