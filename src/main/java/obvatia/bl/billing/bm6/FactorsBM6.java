/*
 * Pairs a level with the factors found on it; the factors hold only a nullable one-off price
 * multiplier, and either field stays null until set.
 */
package obvatia.bl.billing.bm6;

import java.io.Serializable;

/**
 * The billing method 6 factors that apply to a product: those of the most specific level that has them.
 */
public class FactorsBM6 implements Serializable {


	private BM6Levels level;
	private LevelFactors levelBM6;

	public BM6Levels getLevel() {
		return level;
	}

	public void setLevel(BM6Levels level) {
		this.level = level;
	}

	public LevelFactors getLevelBM6() {
		return levelBM6;
	}

	public void setLevelBM6(LevelFactors levelBM6) {
		this.levelBM6 = levelBM6;
	}

	/** The levels that factors are defined on, from the most general to the most specific. */
	public enum BM6Levels {
		/**
		 * Constant order runs from general to specific, so ordinal() and compareTo rank
		 * specificity: PRODUCT compares greater than PRODUCTGROUP. Reordering the constants
		 * changes that ranking.
		 */
		PLANT, PRODUCTGROUP, PRODUCT, PLPCBM6
	}

	/** The factors of one level; a factor that the level does not define is null. */
	public static class LevelFactors implements Serializable {
		private Double oneOffPriceMultiplier;

		public Double getOneOffPriceMultiplier() {
			return oneOffPriceMultiplier;
		}

		public void setOneOffPriceMultiplier(Double oneOffPriceMultiplier) {
			this.oneOffPriceMultiplier = oneOffPriceMultiplier;
		}
	}
}
