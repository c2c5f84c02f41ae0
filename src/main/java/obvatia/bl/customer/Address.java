/*
 * A persistent address holding city, street and zip code as plain strings; no value is checked or
 * formatted here.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Address extends PersistentObject {

    private String city;
    private String street;
    private String zipCode;

    public Address() {
    }
    /**
     * An address that carries only its id, with all its fields still null.
     */
    public Address(long id) {
        super(id);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
