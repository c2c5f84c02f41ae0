package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** Make-buy-outs (MBYO) of unique items. */
@Repository
public class PDUniqueItemMBYO implements IPersistenceDelegateBasic {
}
