/*
 * Tests the container content bundle endpoints, which detach unique bundles from a container and
 * move them onto a packing note. Rows are seeded with SQL and each call goes through MockMvc. The
 * endpoints return little, so the outcome is read back with count and value queries. The second
 * test follows the path from a container's bundles to packing note lines, line specials and the
 * bundle's delivery note number.
 */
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
        // Three bundle links, all in container 1000321. The first link has the same ID as the
        // container, and the DELETE below uses that ID.
        sql("insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (1000321, 1000321, 1000321)",
            "insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (1000322, 1000321, 1000322)",
            "insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (1000323, 1000321, 1000323)");
        // The path ID here is a CONTAINERCONTENTBUNDLE_ID, not a container ID, so only link
        // 1000321 goes and two remain.
        rest().perform(delete("/client/containerContentBundles/1000321")).andExpect(status().isOk());
        assertEquals(2L, ((Number) value("select count(*) from CONTAINERCONTENTBUNDLE where CONTAINER_ID = 1000321")).longValue());
        // This POST takes the container ID and removes every link that is left in it.
        rest().perform(post("/client/containerContentBundles/1000321/removeContainerContentBundlesFromContainer")).andExpect(status().isOk());
        assertEquals(0L, ((Number) value("select count(*) from CONTAINERCONTENTBUNDLE where CONTAINER_ID = 1000321")).longValue());
        // An ID that is not a number yields 400.
        rest().perform(delete("/client/containerContentBundles/x")).andExpect(status().isBadRequest());
    }

    /** The container's bundles raise the amounts of the note's line of their product and make a new line (with its specials) for another; the bundles get the note's number and leave the container. */
    @Test
    void connectBundlesToPackingNote() throws Exception {
        customer();
        // Bundle 1000331 matches the note's existing line on product, size definition and
        // finishing method. Bundle 1000332 is for product 1000331, which has no line on the note
        // yet, and is flagged as new items.
        sql("insert into PRODUCT (PRODUCT_ID, CODE) values (1000331, 'RESTPR2')",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYDATE, TIMESTAMP) values (1000331, 1000331, 1000000, current_date, current_timestamp)",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, TIMESTAMP)"
                    + " values (1000331, 1000331, 1000000, 1000000, 1000000, 10, 10, current_timestamp)",
            "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITY) values (1000331, 1000000, 1000000, 1000000, 4)",
            "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITY, NEWITEM) values (1000332, 1000331, 1000000, 1000000, 5, 'Y')",
            "insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (1000331, 1000331, 1000331)",
            "insert into CONTAINERCONTENTBUNDLE (CONTAINERCONTENTBUNDLE_ID, CONTAINER_ID, UNIQUEBUNDLE_ID) values (1000332, 1000331, 1000332)");
        // The answer is a two-element array whose first element is 1000331; what the second
        // element holds is not checked.
        rest().perform(post("/client/containerContentBundles/1000331/connectContainerBundlesToPackingNote").param("packingNoteID", "1000331"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[0]").value(1000331));
        // Worked: the line started at 10 delivered and bundle 1000331 adds its quantity of 4,
        // giving 14.
        assertEquals(14L, ((Number) value("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 1000331")).longValue());
        // the new line: delivered 5, all new items
        assertEquals("5/5", value("select PNL.DELIVEREDAMOUNT || '/' || S.QTYNEWITEM from PACKINGNOTELINE PNL join PACKINGNOTELINESPECIAL S"
                + " on S.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID where PNL.PACKINGNOTE_ID = 1000331 and PNL.PRODUCT_ID = 1000331"));
        // There are two special rows in all over the note's lines, one of which is the new line's
        // special checked above.
        assertEquals(2L, ((Number) value("select count(*) from PACKINGNOTELINESPECIAL where PACKINGNOTELINE_ID in (select PACKINGNOTELINE_ID from PACKINGNOTELINE"
                + " where PACKINGNOTE_ID = 1000331)")).longValue());
        // Both bundles now carry note number 1000331 as their DELIVERYNOTENUMBER.
        assertEquals(2L, ((Number) value("select count(*) from UNIQUEBUNDLE where DELIVERYNOTENUMBER = 1000331")).longValue());
        // The container is left with no bundle links.
        assertEquals(0L, ((Number) value("select count(*) from CONTAINERCONTENTBUNDLE where CONTAINER_ID = 1000331")).longValue());
    }
}
