/*
 * Adds flex field templates, and single fields to existing templates, through the gateway with
 * MockMvc, then reads them back by dialog code and checks status and response text. Each test uses
 * its own dialog code, GW12 or MHG6, so their rows never meet.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Flex field templates through the gateway (FlexFieldController, FlexFieldRestService). */
class FlexFieldControllerTest extends AbsServerTestBase {

    @Test
    void templateWithItsFieldIsAddedOnceAndListedForItsDialog() throws Exception {
        // A template for dialog GW12 and group G1 with one string field F1; the same body is
        // posted twice.
        String template = "{\"dialogCode\":\"GW12\",\"flexFieldGroupCode\":\"G1\",\"description\":\"Gw\",\"flexFields\":[{\"flexFieldCode\":\"F1\",\"description\":\"Field\",\"dataType\":\"S\"}]}";
        var added = rest().perform(post("/gateway/flexFieldTemplates").contentType(MediaType.APPLICATION_JSON).content(template)).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        String list = rest().perform(get("/gateway/flexFieldTemplates?dialogCode=GW12")).andReturn().getResponse().getContentAsString();
        assertTrue(list.contains("\"G1\"") && list.contains("\"F1\""), list);
        // the same template again
        var again = rest().perform(post("/gateway/flexFieldTemplates").contentType(MediaType.APPLICATION_JSON).content(template)).andReturn().getResponse();
        // The second post of the identical template is refused with 412 rather than adding a copy.
        assertEquals(412, again.getStatus());
        assertTrue(again.getContentAsString().contains("FLX002"), again.getContentAsString());
    }

    /** A field added to a template hands the template on again to a client that paged past it. */
    @Test
    void templateWithAnAddedFieldIsListedAgain() throws Exception {
        // The template is seeded with a timestamp earlier than the sinceTimestamp used below, so
        // its own timestamp alone puts it before that point.
        inTransaction(con -> con.createStatement().executeUpdate("insert into FLEXFIELDTEMPLATE (FLEXFIELDTEMPLATE_ID, DIALOGCODE, FLEXFIELDGROUPCODE, ACTIVE, TIMESTAMP)"
                + " values (4997001, 'MHG6', 'G6', 'Y', TIMESTAMP '2000-01-01 00:00:00')"));
        // Adds field F6 to the seeded template, naming it by dialog and group code.
        var added = rest().perform(post("/gateway/flexFieldTemplates/flexField").contentType(MediaType.APPLICATION_JSON)
                .content("{\"dialogCode\":\"MHG6\",\"flexFieldGroupCode\":\"G6\",\"flexFieldCode\":\"F6\",\"description\":\"Field\",\"dataType\":\"S\"}")).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // Listing since a time after the seeded timestamp still returns G6 with F6, which shows
        // that the field add brought the template into this window.
        String list = rest().perform(get("/gateway/flexFieldTemplates?dialogCode=MHG6&sinceTimestamp=2001-01-01T00:00:00")).andReturn().getResponse().getContentAsString();
        assertTrue(list.contains("\"G6\"") && list.contains("\"F6\""), list);
    }
}
