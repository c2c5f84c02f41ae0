package obvatia.bl.scan;

import org.springframework.stereotype.Service;

/** The route returns scan and its route completion. */
@Service
public class RouteReturnsProcedures {
}
