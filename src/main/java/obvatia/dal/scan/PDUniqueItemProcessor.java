package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** The queries of the unique item scan-and-count views. */
@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {
}
