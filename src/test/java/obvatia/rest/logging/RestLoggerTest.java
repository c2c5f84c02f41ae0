/*
 * Checks that gateway calls go to WEBSERVICELOG only while
 * TRANSACTIONDEBUGGATEWAYWEBSERVICELOG=YES is in the server's application.properties. The test
 * edits that file on disk between two identical requests, counts log rows for the request path,
 * and puts the original text back in a finally block.
 */
package obvatia.rest.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;

import obvatia.bl.ServerConfig;
import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class RestLoggerTest extends ClientRestTestBase {

    /** With the gateway web service log switched on in the settings, a gateway call is logged with its status; switched off, it is not. */
    @Test
    void gatewayCallIsLogged() throws Exception {
        customer();
        Path settings = Path.of(ServerConfig.getFolders().getConfigFolder(), "application.properties");
        String original = Files.readString(settings);
        // The FUNCTION column holds the request path, so this counts the log rows written for
        // exactly this call.
        String count = "select count(*) from WEBSERVICELOG where FUNCTION = '/gateway/customers/number:1000000'";
        try {
            rest().perform(get("/gateway/customers/number:1000000")).andExpect(status().isOk());
            // Zero rows means the settings file as shipped does not turn on gateway logging.
            assertEquals(0L, ((Number) value(count)).longValue());
            // The appended line takes effect on the next request with no restart, as the next
            // assertion shows.
            Files.writeString(settings, original + "\nTRANSACTIONDEBUGGATEWAYWEBSERVICELOG=YES\n");
            rest().perform(get("/gateway/customers/number:1000000")).andExpect(status().isOk());
            // Exactly one row shows that only the second call was logged; the first call was not
            // written afterwards.
            assertEquals(1L, ((Number) value(count)).longValue());
            // RETURNCODE holds the HTTP status as a string.
            assertEquals("200", value("select RETURNCODE from WEBSERVICELOG where FUNCTION = '/gateway/customers/number:1000000'"));
        } finally {
            // The settings are restored even when an assertion fails, so tests that run later see
            // the original configuration.
            Files.writeString(settings, original);
        }
    }
}
