/*
 * Holds four flags telling whether today and a future date are scheduled for fixed-day payment,
 * separately for ACH and for credit card. The two lookup methods map customer payment type 12 to
 * the ACH flag and 2 to the credit card flag, and any other type returns false. Flags are set
 * through the four-argument constructor or the setters and are read only through these lookups.
 */
package obvatia.bl.billing;

public class DTOCreditCardFixedPayDaysScheduled {
    private boolean currentDateScheduledForACH;
    private boolean currentDateScheduledForCreditCard;
    private boolean futureDateScheduledForACH;
    private boolean futureDateScheduledForCreditCard;
    
    
    public DTOCreditCardFixedPayDaysScheduled(){
        super();
    }
    
    /**
     * Parameter order is credit card before ACH for each date, which differs from the field order,
     * so callers must pass arguments in this order.
     */
    public DTOCreditCardFixedPayDaysScheduled(boolean currentDateCreditCard,
                                                boolean currentDateACH,
                                                boolean futureDateCreditCard,
                                                boolean futureDateACH){
        currentDateScheduledForCreditCard = currentDateCreditCard;
        currentDateScheduledForACH = currentDateACH;
        futureDateScheduledForCreditCard = futureDateCreditCard;
        futureDateScheduledForACH = futureDateACH;
    }
    
    public void setCurrentDateScheduledForACH(boolean currentDateScheduledForACH){
        this.currentDateScheduledForACH = currentDateScheduledForACH;
    }
    
    public void setCurrentDateScheduledForCreditCard(
            boolean currentDateScheduledForCreditCard) {
        this.currentDateScheduledForCreditCard = currentDateScheduledForCreditCard;
    }
    
    public void setFutureDateScheduledForACH(boolean futureDatesScheduledForACH) {
        this.futureDateScheduledForACH = futureDatesScheduledForACH;
    }

    public void setFutureDateScheduledForCreditCard(
            boolean futureDatesScheduledForCreditCard) {
        this.futureDateScheduledForCreditCard = futureDatesScheduledForCreditCard;
    }
    
    /**
     * Returns false for any payment type other than 12 or 2, whatever the flags hold.
     */
    public boolean isTodayScheduledForCustomerPaymentType(int customerPaymentType){
        boolean result = false;
        
        switch ( customerPaymentType ) {
            case 12:
                result = this.currentDateScheduledForACH;
                break;
            case 2:
                result = this.currentDateScheduledForCreditCard;
                break;
        }
        return result;
    }
    
    public boolean isFutureDateScheduledForCustomerPaymentType(int customerPaymentType){
        boolean result = false;
        
        switch ( customerPaymentType ) {
            case 12:
                result = this.futureDateScheduledForACH;
                break;
            case 2:
                result = this.futureDateScheduledForCreditCard;
                break;
        }
        return result;
    }

}
