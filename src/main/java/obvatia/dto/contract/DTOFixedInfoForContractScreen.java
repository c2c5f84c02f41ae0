/*
 * Bundles seven lists for the contract screen into one serializable bean, each with a getter and a
 * setter and each null until set.
 */
package obvatia.dto.contract;

import java.io.Serializable;
import java.util.List;

/** The lists of the combo boxes of the contract screen. */
public class DTOFixedInfoForContractScreen implements Serializable {

    /**
     * Serializing this object also serializes the seven lists, so their elements must be
     * serializable as well.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Raw List types give no element type, so each reader must cast the elements it takes out, and
     * a wrong cast only fails at run time.
     */
    private List contractUserGroups;
    private List contractTypes;
    private List countries;
    private List gainReasons;
    private List competitors;
    private List lostReasons;
    private List priceIndexes;

    public DTOFixedInfoForContractScreen() {
    }

    public List getContractUserGroups() {
        return contractUserGroups;
    }

    /**
     * Setters keep the list passed in, not a copy, so changes the caller makes afterwards show
     * through the getters.
     */
    public void setContractUserGroups(List contractUserGroups) {
        this.contractUserGroups = contractUserGroups;
    }

    public List getContractTypes() {
        return contractTypes;
    }

    public void setContractTypes(List contractTypes) {
        this.contractTypes = contractTypes;
    }

    public List getCountries() {
        return countries;
    }

    public void setCountries(List countries) {
        this.countries = countries;
    }

    public List getGainReasons() {
        return gainReasons;
    }

    public void setGainReasons(List gainReasons) {
        this.gainReasons = gainReasons;
    }

    public List getCompetitors() {
        return competitors;
    }

    public void setCompetitors(List competitors) {
        this.competitors = competitors;
    }

    public List getLostReasons() {
        return lostReasons;
    }

    public void setLostReasons(List lostReasons) {
        this.lostReasons = lostReasons;
    }

    public List getPriceIndexes() {
        return priceIndexes;
    }

    public void setPriceIndexes(List priceIndexes) {
        this.priceIndexes = priceIndexes;
    }
}
