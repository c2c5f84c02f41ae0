package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ContainerContentBundleControllerTest extends ClientRestTestBase {

    /** A content bundle is deleted, then all bundles of a container; an ID that is no number is refused. */
    @Test
    void removeBundles() throws Exception {
        sql("insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (1000321, 1000321, 1000321)",
            "insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (1000322, 1000321, 1000322)",
            "insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (1000323, 1000321, 1000323)");
        rest().perform(delete("/client/containerContentBundles/1000321")).andExpect(status().isOk());
        assertEquals(2L, ((Number) value("select count(*) from CONTAINERCONTENTBUNDLE where CONTAINER_ID = 1000321")).longValue());
        rest().perform(post("/client/containerContentBundles/1000321/removeContainerContentBundlesFromContainer")).andExpect(status().isOk());
        assertEquals(0L, ((Number) value("select count(*) from CONTAINERCONTENTBUNDLE where CONTAINER_ID = 1000321")).longValue());
        rest().perform(delete("/client/containerContentBundles/x")).andExpect(status().isBadRequest());
    }
}
