/*
 * Holds a customer's interface data: chain and national account codes and descriptions as text,
 * plus the Chain and NationalAccount objects they refer to.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInterface extends PersistentObject {

    private Chain chain;
    /**
     * Code and description are plain strings kept apart from the chain object. Setting the code
     * does not look up or change the chain, so the two can differ until a caller sets both.
     */
    private String chainCode;
    private String chainDesc;
    /**
     * The same rule holds for the national account: these strings and the nationalAccount field
     * below are set independently.
     */
    private String nationalAccountCode;
    private String nationalAccountDesc;

    public CustomerInterface() {
    }
    public CustomerInterface(long id) {
        super(id);
    }

    public Chain getChain() {
        return chain;
    }

    public void setChain(Chain chain) {
        this.chain = chain;
    }

    public String getChainCode() {
        return chainCode;
    }

    public void setChainCode(String chainCode) {
        this.chainCode = chainCode;
    }

    public String getChainDesc() {
        return chainDesc;
    }

    public void setChainDesc(String chainDesc) {
        this.chainDesc = chainDesc;
    }

    public String getNationalAccountCode() {
        return nationalAccountCode;
    }

    public void setNationalAccountCode(String nationalAccountCode) {
        this.nationalAccountCode = nationalAccountCode;
    }

    public String getNationalAccountDesc() {
        return nationalAccountDesc;
    }

    public void setNationalAccountDesc(String nationalAccountDesc) {
        this.nationalAccountDesc = nationalAccountDesc;
    }

    /** The national account of the imported customer, created when its code is new. */
    private NationalAccount nationalAccount;

    public NationalAccount getNationalAccount() {
        return nationalAccount;
    }

    public void setNationalAccount(NationalAccount nationalAccount) {
        this.nationalAccount = nationalAccount;
    }
}
