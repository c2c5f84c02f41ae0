/*
 * Residual value scheme: its calculation settings and the list of age bands, from which
 * getProperDefinition picks the band for an age.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ResidualValueScheme extends PersistentObject {

    private int calculationBasis;
    private int calculationWeeks;
    private int maxResidualValueSchemeRange;
    /**
     * Starts as an empty list; the setter replaces the reference and the getter returns the same
     * list, so changes made through it show here.
     */
    private java.util.List<ResValSchemeDefinition> allDefinitions = new java.util.ArrayList<>();
    private int replacementPriceType;

    public ResidualValueScheme() {
    }
    public ResidualValueScheme(long id) {
        super(id);
    }

    public int getCalculationBasis() {
        return calculationBasis;
    }

    public void setCalculationBasis(int calculationBasis) {
        this.calculationBasis = calculationBasis;
    }

    public int getCalculationWeeks() {
        return calculationWeeks;
    }

    public void setCalculationWeeks(int calculationWeeks) {
        this.calculationWeeks = calculationWeeks;
    }

    public int getMaxResidualValueSchemeRange() {
        return maxResidualValueSchemeRange;
    }

    public void setMaxResidualValueSchemeRange(int maxResidualValueSchemeRange) {
        this.maxResidualValueSchemeRange = maxResidualValueSchemeRange;
    }

    public int getReplacementPriceType() {
        return replacementPriceType;
    }

    public void setReplacementPriceType(int replacementPriceType) {
        this.replacementPriceType = replacementPriceType;
    }

    public java.util.List<ResValSchemeDefinition> getAllDefinitions() {
        return allDefinitions;
    }

    public void setAllDefinitions(java.util.List<ResValSchemeDefinition> allDefinitions) {
        this.allDefinitions = allDefinitions;
    }

    /** The definition whose range (from, to) holds the age; null when none does. */
    public ResValSchemeDefinition getProperDefinition(int age) {
        // The first match in list order wins and both bounds are inclusive, so with bands 0 to 52
        // and 52 to 104, age 52 goes to whichever comes first in the list.
        for (ResValSchemeDefinition def : allDefinitions) {
            if (age >= def.getFromValue() && age <= def.getToValue()) {
                return def;
            }
        }
        // A caller must handle null before calling getCalculatedValue on the result.
        return null;
    }
}
