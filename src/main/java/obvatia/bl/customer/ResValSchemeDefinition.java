/*
 * One band of a residual value scheme: an age range and the percentages at its two ends, from
 * which getCalculatedValue interpolates the percentage for an age.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ResValSchemeDefinition extends PersistentObject {


    public ResValSchemeDefinition() {
    }
    public ResValSchemeDefinition(long id) {
        super(id);
    }
    private int fromValue;
    private int toValue;
    private double fromPercentage;
    private double toPercentage;

    public int getFromValue() {
        return fromValue;
    }

    public void setFromValue(int fromValue) {
        this.fromValue = fromValue;
    }

    public int getToValue() {
        return toValue;
    }

    public void setToValue(int toValue) {
        this.toValue = toValue;
    }

    public double getFromPercentage() {
        return fromPercentage;
    }

    public void setFromPercentage(double fromPercentage) {
        this.fromPercentage = fromPercentage;
    }

    public double getToPercentage() {
        return toPercentage;
    }

    public void setToPercentage(double toPercentage) {
        this.toPercentage = toPercentage;
    }

    /** The residual value percentage at the age: from the range's start percentage to its end percentage, linearly. */
    public double getCalculatedValue(int age) {
        // An empty or reversed range would divide by zero or by a negative width, so it yields the
        // start percentage.
        if (toValue <= fromValue) {
            return fromPercentage;
        }
        // The product is a double before the division, so nothing is truncated; range 0 to 52
        // going from 100 to 0 at age 13 gives 100 - 100*13/52 = 75. Ages outside the range are not
        // clamped.
        return fromPercentage + (toPercentage - fromPercentage) * (age - fromValue) / (toValue - fromValue);
    }
}
