package obvatia.dto.scan;


public class DTOScansAndCountsPerRouteDate {



}
