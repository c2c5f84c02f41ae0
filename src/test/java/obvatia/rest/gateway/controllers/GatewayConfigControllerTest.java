/*
 * Checks that the gateway configuration endpoint answers a request that carries no token, and that
 * it serves the server's token-checking public key as Base64 in a one-field JSON body.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import obvatia.AbsServerTestBase;
import obvatia.spring.security.JwtTokenUtil;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The gateway reads the key that checks the server's tokens (GatewayConfigController), without a token. */
class GatewayConfigControllerTest extends AbsServerTestBase {

    @Test
    void publicKeyIsServedWithoutToken() throws Exception {
        // A separate MockMvc with springSecurityFilterChain added, so the request passes through
        // the security filters without any token header.
        var mvc = org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup((org.springframework.web.context.WebApplicationContext) context)
                .addFilters(context.getBean("springSecurityFilterChain", jakarta.servlet.Filter.class)).build();
        String body = mvc.perform(get("/gateway/configuration")).andReturn().getResponse().getContentAsString();
        // The expected value is standard Base64 of the key's encoded bytes, and the body must
        // equal the JSON exactly.
        String key = Base64.getEncoder().encodeToString(context.getBean(JwtTokenUtil.class).getPublicKey().getEncoded());
        assertEquals("{\"jwtPublicKey\":\"" + key + "\"}", body);
    }
}
