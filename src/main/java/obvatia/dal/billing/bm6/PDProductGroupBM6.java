/*
 * Finds the billing method 6 one-off price multiplier for a product. It walks the BM6Levels from
 * the requested one toward ordinal 0 and reads the matching ...BM6 table for each level. The first
 * level whose table has a row for its ID decides the result. Levels with a missing or non-positive
 * ID are skipped, and with no row at all a plant-level result without a multiplier comes back.
 */
package obvatia.dal.billing.bm6;

import java.util.List;

import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.billing.bm6.FactorsBM6.BM6Levels;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The billing method 6 factors of products, product groups and plants (tables PRODUCTBM6,
 * PRODUCTGROUPBM6 and PLANTBM6).
 */
@Repository
public class PDProductGroupBM6 {

	/**
	 * The factors of the most specific level, from the given one down to the plant, that defines
	 * them for the product (its group when no group is given) and plant; a null ID skips its level.
	 * With none defined the plant level comes back without factors.
	 */
	public FactorsBM6 getFactorsBM6Levels(BM6Levels level, Long productGroupID, Long productID, Long plantID) throws ServerArchipelException {
		Long groupID = productGroupID;
		// Without a usable group ID, the product's group is looked up; a null or non-positive
		// result, such as -1, is then skipped in the loop like a missing ID.
		if ((groupID == null || groupID <= 0) && productID != null && productID > 0) {
			groupID = DbUtils.queryLong(-1, "select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = ?", productID);
		}
		// PLPCBM6 is treated as PRODUCT, so the walk starts at the product level's ordinal.
		int from = level == BM6Levels.PLPCBM6 ? BM6Levels.PRODUCT.ordinal() : level.ordinal();
		for (int i = from; i >= 0; i--) {
			BM6Levels l = BM6Levels.values()[i];
			// Any level other than PRODUCT and PRODUCTGROUP uses the plant ID and the PLANT table.
			Long id = l == BM6Levels.PRODUCT ? productID : l == BM6Levels.PRODUCTGROUP ? groupID : plantID;
			if (id == null || id <= 0) {
				continue;
			}
			String table = l == BM6Levels.PRODUCT ? "PRODUCT" : l == BM6Levels.PRODUCTGROUP ? "PRODUCTGROUP" : "PLANT";
			// The table name comes from the level alone; for example, PRODUCTGROUP gives "select
			// ONEOFFPRICEMULTIPLIER from PRODUCTGROUPBM6 where PRODUCTGROUP_ID = ?".
			List<Object[]> rows = DbUtils.queryRows("select ONEOFFPRICEMULTIPLIER from " + table + "BM6 where " + table + "_ID = ?", id);
			if (!rows.isEmpty()) {
				// A row whose multiplier is NULL still ends the walk at this level, returning a
				// null multiplier.
				return factors(l, rows.get(0)[0] == null ? null : ((Number) rows.get(0)[0]).doubleValue());
			}
		}
		return factors(BM6Levels.PLANT, null);
	}

	/**
	 * Only the level and the one-off price multiplier are filled in.
	 */
	private static FactorsBM6 factors(BM6Levels level, Double oneOffPriceMultiplier) {
		FactorsBM6 factors = new FactorsBM6();
		factors.setLevel(level);
		FactorsBM6.LevelFactors levelFactors = new FactorsBM6.LevelFactors();
		levelFactors.setOneOffPriceMultiplier(oneOffPriceMultiplier);
		factors.setLevelBM6(levelFactors);
		return factors;
	}
}
