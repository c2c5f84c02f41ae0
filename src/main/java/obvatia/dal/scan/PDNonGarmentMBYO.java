package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** Non-garment make-buy-outs (MBYO) of customers. */
@Repository
public class PDNonGarmentMBYO implements IPersistenceDelegateBasic {
}
