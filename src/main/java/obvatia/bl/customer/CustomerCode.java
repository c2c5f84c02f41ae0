/*
 * getCode returns the constant's own name, so CustomerCode.ABS.getCode() gives "ABS". Renaming a
 * constant therefore changes its code.
 */
package obvatia.bl.customer;

/**
 * Short names of the companies (the database settings' company short name) for which the server
 * has company-specific behaviour.
 */
public enum CustomerCode {
    ABS, AMM, BDE, BNL, CBD, DFD, ELI, HPL, HUE, LAV, LLG, MAL, NAF, PCO, POS, SMG, UND, UNF, VEN;

    public String getCode() {
        return name();
    }
}
