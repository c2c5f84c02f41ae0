package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** The unique items in the buffers of the production processes. */
@Repository
public class PDUniqueItemBufferInfo implements IPersistenceDelegateBasic {
}
