/*
 * Checks that the server comes up usable: the shared context must hold a ServerMgr bean, a
 * transaction must run a one-row query against the database, and the hardware-address licence
 * check must throw LicenseException on the machine running the tests.
 */
package obvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.bl.ServerMgr;
import obvatia.exceptions.LicenseException;
import obvatia.license.LicenseKeyCheckHardwareAddress;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** The start of the server: the context of Main, the licence check that stops the start, and a first query. */
class ServerStartTest extends AbsServerTestBase {

    @Test
    void contextHasTheServerAndTheDatabaseAnswers() throws Exception {
        assertNotNull(context.getBean(ServerMgr.class));
        long one = inTransaction(con -> {
            try (ResultSet rs = con.prepareStatement("select 1 from dual").executeQuery()) {
                // next() is called once because the query yields exactly one row, and getLong(1)
                // reads its only column, so the transaction hands back 1.
                rs.next();
                return rs.getLong(1);
            }
        });
        assertEquals(1, one);
    }

    @Test
    void licenceCheckRefusesThisComputer() {
        assertThrows(LicenseException.class, () -> new LicenseKeyCheckHardwareAddress().doKeyCheck());
    }
}
