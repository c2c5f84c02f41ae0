/*
 * Requests the OpenAPI JSON of the Client group through the MockMvc that ClientRestTestBase
 * provides, and checks single values in it with JSONPath expressions.
 */
package obvatia.rest.swagger;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class SwaggerConfigTest extends ClientRestTestBase {

    /** The OpenAPI description of the client group: its paths only, each with the session header, and the bearer security scheme. */
    @Test
    void clientApiDocs() throws Exception {
        // The filter [?(@.name == 'X-Abs-Session')] yields a list, and Spring's value matcher
        // compares a one-element list by its element, so the header must be listed exactly once
        // with required set to true.
        rest().perform(get("/v3/api-docs/Client")).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/client/reasonCodes'].get.parameters[?(@.name == 'X-Abs-Session')].required").value(true)).andExpect(jsonPath("$.paths['/printing/Test']").doesNotExist())
                .andExpect(jsonPath("$.components.securitySchemes.bearerAuth.scheme").value("bearer"));
    }
}
