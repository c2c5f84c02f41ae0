/*
 * Serializable holder of the one system user whose name TransactionDebugLogger writes in its start
 * line instead of the caller's name, when it is set.
 */
package obvatia.dal.transactiondebug;

import java.io.Serializable;

/** What the transaction debug log of a diagnostics session records: the transactions of one system user. */
public class TransactionDebugParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sysUser;

    public String getSysUser() {
        return sysUser;
    }

    public void setSysUser(String sysUser) {
        this.sysUser = sysUser;
    }
}
