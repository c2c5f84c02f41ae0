/*
 * Walks one garment's image through the image endpoints in a fixed order: save, list, replace,
 * list again, delete. The test does not choose the image ID. It reads the ID from UNIQUEITEMIMAGE
 * after the save and uses it in the update and delete requests, so every step after the save
 * depends on it.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class UniqueItemImageControllerTest extends ClientRestTestBase {

    /** A captured image is saved for the garment, listed, replaced and deleted; an unknown garment has no images. */
    @Test
    void images() throws Exception {
        customer();
        sql("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, BUSINESSUNIT_ID) values (1000241, 'RUI241', 1000000, 1)");
        // The body is a JSON array, so several images can be posted at once; one is sent here, and
        // its encoded data is later compared exactly as sent.
        rest().perform(post("/client/uniqueItemImages/saveCapturedImages").param("uniqueItemID", "1000241").contentType(MediaType.APPLICATION_JSON)
                .content("[{\"imageType\":3,\"encodedImageData\":\"AQID\"}]")).andExpect(status().isOk());
        // The result is cast to Number and widened, so the comparison does not depend on which
        // numeric class the column maps to.
        long imageID = ((Number) value("select IMAGE_ID from UNIQUEITEMIMAGE where UNIQUEITEM_LINK_ID = 1000241")).longValue();
        rest().perform(get("/client/uniqueItemImages").param("uniqueItemID", "1000241")).andExpect(jsonPath("$[0].id").value(imageID))
                .andExpect(jsonPath("$[0].encodedImageData").value("AQID"));
        // a new picture for it
        rest().perform(patch("/client/uniqueItemImages/updateImage").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + imageID + ",\"imageType\":3,\"encodedImageData\":\"BAUG\"}")).andExpect(status().isOk());
        // Index 0 is the replaced image because the garment has only the one image saved above.
        rest().perform(get("/client/uniqueItemImages").param("uniqueItemID", "1000241")).andExpect(jsonPath("$[0].encodedImageData").value("BAUG"));
        rest().perform(post("/client/uniqueItemImages/deleteImage").param("uniqueItemID", "1000241").param("imageID", "" + imageID)).andExpect(status().isOk());
        // The count is taken on IMAGE itself, not on the link table, so the delete must remove the
        // image row.
        assertEquals(0L, ((Number) value("select count(*) from IMAGE where IMAGE_ID = " + imageID)).longValue());
        rest().perform(get("/client/uniqueItemImages").param("uniqueItemID", "1099999")).andExpect(jsonPath("$").isEmpty());
    }
}
