/*
 * A serializable holder that wraps one ProductListPerCustomer and has only a no-argument
 * constructor, a getter and a setter.
 */
package obvatia.bl.customer;

import java.io.Serializable;

/** A product line of a customer that has no price of the price type. */
public class MissingPricePlpc implements Serializable {
	private ProductListPerCustomer plpc;


    private static final long serialVersionUID = 1L;


    public MissingPricePlpc() {
    }

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}
}
