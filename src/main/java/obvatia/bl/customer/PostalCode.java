/*
 * A stored postal code entry linking a country, a code and a city, with the municipality kept as
 * text.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A postal code of a country, with its city. */
public class PostalCode extends PersistentObject {

    private Country country;
    private String code;
    private String city;
    /**
     * A plain String rather than a reference to a Municipality object, so no lookup connects the
     * two here.
     */
    private String municipality;

    public PostalCode() {
    }

    public PostalCode(long id) {
        super(id);
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMunicipality() {
        return municipality;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }
}
