package obvatia.bl.customer;

import java.io.Serializable;

/** A web user of a customer as the customer screen lists it. */
public class WebUserInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;


    public WebUserInfoDTO() {
    }
}
