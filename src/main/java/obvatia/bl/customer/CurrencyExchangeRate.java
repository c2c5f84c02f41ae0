/*
 * Persistent record that carries only its inherited ID.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CurrencyExchangeRate extends PersistentObject {


    public CurrencyExchangeRate() {
    }
    public CurrencyExchangeRate(long id) {
        super(id);
    }

}
