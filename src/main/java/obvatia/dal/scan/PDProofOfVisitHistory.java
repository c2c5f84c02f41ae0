package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** The proof of visit history of route stops. */
@Repository
public class PDProofOfVisitHistory implements IPersistenceDelegateBasic {
}
