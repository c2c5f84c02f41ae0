package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class UniqueBundleControllerTest extends ScanRestData {

    /**
     * A bundle created in the session's business unit (not validated: its quantity goes to the production
     * replenishment adjustments), then read by its code; none for an unknown code.
     */
    @Test
    void createAndReadBundle() throws Exception {
        bundle(1100220, "RS-BUNDLE-220", 0);
        String created = rest().perform(post("/client/uniqueBundles").contentType(MediaType.APPLICATION_JSON)
                .content("{\"primaryID\":\"RS-NEW-220\",\"quantity\":5,\"product\":{\"id\":1100220},\"sizeDefinition\":{\"id\":1100220}}"))
                .andExpect(jsonPath("$.primaryID").value("RS-NEW-220")).andReturn().getResponse().getContentAsString();
        Number id = JsonPath.read(created, "$.id");
        assertEquals("1-5", value("select BUSINESSUNIT_ID || '-' || QUANTITY from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = " + id));
        assertEquals(5L, ((Number) value("select QUANTITY from PRODREPLENISHADJUSTMENT where UNIQUEBUNDLE_ID = " + id)).longValue());
        rest().perform(get("/client/uniqueBundles/idCode:RS-BUNDLE-220")).andExpect(jsonPath("$.id").value(1100220)).andExpect(jsonPath("$.quantity").value(10));
        rest().perform(get("/client/uniqueBundles/idCode:RS-NONE")).andExpect(content().string(""));
    }

    /** A bundle taken out of one container stays in the other. */
    @Test
    void disconnectBundleFromContainer() throws Exception {
        sql("insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (960010, 960010, 960012)",
            "insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (960011, 960011, 960012)");
        rest().perform(post("/client/uniqueBundles/960012/disconnectUniqueBundleFromContainer").param("containerID", "960010"));
        assertEquals(960011L, ((Number) value("select sum(CONTAINER_ID) from CONTAINERCONTENTBUNDLE where UNIQUEBUNDLE_ID = 960012")).longValue());
    }
}
