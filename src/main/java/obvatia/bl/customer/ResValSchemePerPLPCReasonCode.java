/*
 * Plain persistent link between a customer product line, a reason code and the residual value
 * scheme for that pair; it only stores and returns the three references.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

/** The residual value scheme that a reason code gives a product line of a customer (in place of the line's own scheme). */
public class ResValSchemePerPLPCReasonCode extends PersistentObject {

    /**
     * The three references are stored as given and may be null; nothing here checks that a pair
     * occurs only once.
     */
    private ProductListPerCustomer productListPerCustomer;
    private ReasonCode reasonCode;
    private ResidualValueScheme residualValueScheme;

    public ResValSchemePerPLPCReasonCode() {
    }
    public ResValSchemePerPLPCReasonCode(long id) {
        super(id);
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public ResidualValueScheme getResidualValueScheme() {
        return residualValueScheme;
    }

    public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
        this.residualValueScheme = residualValueScheme;
    }
}
