package obvatia.bl.customer;

import java.io.Serializable;

/** A distribution point of a customer with its allocation status, for the web portal. */
public class DepartmentStockForWeb implements Serializable {

    private static final long serialVersionUID = 1L;


    public DepartmentStockForWeb() {
    }
}
