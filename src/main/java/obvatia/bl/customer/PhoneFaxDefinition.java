/*
 * A stored number format rule for a country, with its place in the order, a prefix, a length and
 * whether it is the default.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A phone and fax number format of a country. */
public class PhoneFaxDefinition extends PersistentObject {

    private Country country;
    /**
     * Orders the definitions within one country. No uniqueness is checked here.
     */
    private int sequence;
    private String prefix;
    private int length;
    /**
     * Nothing in this class stops two definitions of the same country from both being marked as
     * the default.
     */
    private boolean defaultDefinition;

    public PhoneFaxDefinition() {
    }

    public PhoneFaxDefinition(long id) {
        super(id);
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isDefaultDefinition() {
        return defaultDefinition;
    }

    public void setDefaultDefinition(boolean defaultDefinition) {
        this.defaultDefinition = defaultDefinition;
    }
}
