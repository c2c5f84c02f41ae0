/*
 * Carries a delivery scheme's code plus two int settings, frequency and offsetWeek, as a
 * PersistentResource over DeliveryScheme with plain accessors.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.DeliveryScheme;

public class DeliverySchemeResource extends PersistentResource<DeliveryScheme> {
    private String deliverySchemeCode;
    /**
     * Neither int is range-checked here, so zero or negative values are stored and returned as
     * given.
     */
    private int frequency, offsetWeek;

    public String getDeliverySchemeCode() {
        return deliverySchemeCode;
    }

    public void setDeliverySchemeCode(String deliverySchemeCode) {
        this.deliverySchemeCode = deliverySchemeCode;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getOffsetWeek() {
        return offsetWeek;
    }

    public void setOffsetWeek(int offsetWeek) {
        this.offsetWeek = offsetWeek;
    }
}
