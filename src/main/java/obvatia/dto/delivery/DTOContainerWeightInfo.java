/*
 * Holds two weights, an override user ID, a decimal count and a check flag, each through plain
 * accessors. Nothing is compared or rounded in this class.
 */
package obvatia.dto.delivery;

/**
 * The weighing of a container: the real (scale) weight, the weight calculated from its contents and the user that overrode a difference.
 */
public class DTOContainerWeightInfo {

	/**
	 * Both weights are doubles stored exactly as given. weightDecimals is kept beside them but is
	 * never applied to them here.
	 */
	private double calculatedWeight;
	private double realWeight;
	/**
	 * 0 until set, because a long cannot be null.
	 */
	private long weightOverrideSystemUserID;
	private int weightDecimals;

	public double getCalculatedWeight() {
		return calculatedWeight;
	}

	public void setCalculatedWeight(double calculatedWeight) {
		this.calculatedWeight = calculatedWeight;
	}

	public double getRealWeight() {
		return realWeight;
	}

	public void setRealWeight(double realWeight) {
		this.realWeight = realWeight;
	}

	public long getWeightOverrideSystemUserID() {
		return weightOverrideSystemUserID;
	}

	public void setWeightOverrideSystemUserID(long weightOverrideSystemUserID) {
		this.weightOverrideSystemUserID = weightOverrideSystemUserID;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	/**
	 * Declared below the other accessors. Its getter starts with "should" rather than "is" or
	 * "get", so JavaBeans introspection does not list it as a property.
	 */
	private boolean checkProductAndProductSizeWeights;

	public boolean shouldCheckProductAndProductSizeWeights() {
		return checkProductAndProductSizeWeights;
	}

	public void setCheckProductAndProductSizeWeights(boolean checkProductAndProductSizeWeights) {
		this.checkProductAndProductSizeWeights = checkProductAndProductSizeWeights;
	}
}
