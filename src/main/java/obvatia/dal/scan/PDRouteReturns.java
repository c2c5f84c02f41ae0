package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** The queries of the route returns scan. */
@Repository
public class PDRouteReturns implements IPersistenceDelegateBasic {
}
