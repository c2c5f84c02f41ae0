package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** Counts of the containers of multi-read scan batches. */
@Repository
public class PDMultiReadScanBatchContKnt implements IPersistenceDelegateBasic {
}
