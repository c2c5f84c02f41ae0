/*
 * Carries a residual value and a residual value amount as doubles, together with a currency code
 * string.
 */
package obvatia.rest.client.dtos.scan;

public class ResidualValueDTO {

    private double residualValue;

    /**
     * Both values are binary doubles, so decimal amounts such as 0.1 are stored only
     * approximately, and any rounding happens wherever they are shown.
     */
    private double residualValueAmount;

    private String currencyCode;

    public double getResidualValue() {
        return this.residualValue;
    }

    public void setResidualValue(double residualValue) {
        this.residualValue = residualValue;
    }

    public double getResidualValueAmount() {
        return this.residualValueAmount;
    }

    public void setResidualValueAmount(double residualValueAmount) {
        this.residualValueAmount = residualValueAmount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

}
