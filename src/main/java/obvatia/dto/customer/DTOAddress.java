/*
 * Carries an address as six separate strings: street, house number, postal code, city, state and
 * country. No part is checked or formatted, so any part may be null or empty. The full constructor
 * fills all six at once, in field order.
 */
package obvatia.dto.customer;

import java.io.Serializable;

/** An address in its text parts. */
public class DTOAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private String street;
    private String houseNumber;
    private String postalCode;
    private String city;
    private String state;
    private String country;

    /**
     * Leaves all six parts null until their setters run.
     */
    public DTOAddress() {
    }

    /**
     * Takes the parts in the same order as the fields. All six are Strings, so swapping two
     * arguments still compiles but stores them in the wrong fields.
     */
    public DTOAddress(String street, String houseNumber, String postalCode, String city, String state, String country) {
        this.street = street;
        this.houseNumber = houseNumber;
        this.postalCode = postalCode;
        this.city = city;
        this.state = state;
        this.country = country;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
