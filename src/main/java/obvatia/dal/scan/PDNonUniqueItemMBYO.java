package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;

import org.springframework.stereotype.Repository;

/** Make-buy-outs (NONUNIQUEITEMMBYO) of garments without ID code, as the invoicing charges them. */
@Repository
public class PDNonUniqueItemMBYO implements IPersistenceDelegateBasic {
}
