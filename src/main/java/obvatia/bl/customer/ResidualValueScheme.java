package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ResidualValueScheme extends PersistentObject {

    private String calculationBasis;
    private int calculationWeeks;
    private String maxResidualValueSchemeRange;
    private int replacementPriceType;

    public ResidualValueScheme() {
    }
    public ResidualValueScheme(long id) {
        super(id);
    }

    public String getCalculationBasis() {
        return calculationBasis;
    }

    public void setCalculationBasis(String calculationBasis) {
        this.calculationBasis = calculationBasis;
    }

    public int getCalculationWeeks() {
        return calculationWeeks;
    }

    public void setCalculationWeeks(int calculationWeeks) {
        this.calculationWeeks = calculationWeeks;
    }

    public String getMaxResidualValueSchemeRange() {
        return maxResidualValueSchemeRange;
    }

    public void setMaxResidualValueSchemeRange(String maxResidualValueSchemeRange) {
        this.maxResidualValueSchemeRange = maxResidualValueSchemeRange;
    }

    public int getReplacementPriceType() {
        return replacementPriceType;
    }

    public void setReplacementPriceType(int replacementPriceType) {
        this.replacementPriceType = replacementPriceType;
    }
}
