/*
 * Drives the gateway's product and product-group endpoints with JSON posts, patches and gets.
 * Referenced rows such as groups, sizes and finishing methods are set up by SQL, and answers are
 * checked by substring and, where stored columns matter, by count queries. The tests expect 201
 * for creation, 200 for a patch, 412 with a readable message for an unknown or duplicate code, and
 * 400 for a missing finishing method. Pack contents page by limit, sinceTimestamp and cursor. The
 * last tests tie an OR pack label layout or an image to a product by SQL and find them in its
 * JSON.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;
import obvatia.bl.garment.Image;
import obvatia.dal.garment.PDImage;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;

/** Products through the gateway (ProductController, ProductRestService, PDProductRest). */
class ProductControllerTest extends AbsServerTestBase {

    @Test
    void productIsAddedOnceAndServedByCode() throws Exception {
        // The group the product names by code is written first.
        inTransaction(con -> con.createStatement().executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (1200050, 'GW12PG')"));
        String product = "{\"code\":\"GW12P\",\"description\":\"Gw product\",\"productGroupCode\":\"GW12PG\"}";
        var added = rest().perform(post("/gateway/products").contentType(MediaType.APPLICATION_JSON).content(product)).andReturn().getResponse();
        // The response body is the failure message.
        assertEquals(201, added.getStatus(), added.getContentAsString());
        String one = rest().perform(get("/gateway/products/GW12P")).andReturn().getResponse().getContentAsString();
        assertTrue(one.contains("\"description\":\"Gw product\"") && one.contains("\"productGroupCode\":\"GW12PG\""), one);
        // the same code again
        var again = rest().perform(post("/gateway/products").contentType(MediaType.APPLICATION_JSON).content(product)).andReturn().getResponse();
        // A second post of an existing code is refused with 412, and the body carries the code
        // PRO004.
        assertEquals(412, again.getStatus());
        assertTrue(again.getContentAsString().contains("PRO004"), again.getContentAsString());
    }

    @Test
    void sizesAndPackContentsAddedToAProductAreListed() throws Exception {
        // Group, finishing method and size definition come by SQL; the products, the size link and
        // the pack contents come through the endpoints.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (970050, 'GW97PG')");
            con.createStatement().executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (970050, 'GW97F')");
            return con.createStatement().executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (970050, 'GW97S')");
        });
        for (String body : new String[] {"{\"code\":\"GW97P\",\"description\":\"Pack\",\"productGroupCode\":\"GW97PG\"}",
                "{\"code\":\"GW97C\",\"description\":\"Contents\",\"productGroupCode\":\"GW97PG\"}"}) {
            assertEquals(201, rest().perform(post("/gateway/products").contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getStatus());
        }
        // Links size GW97S to the contents product; the pack contents below name that pair.
        var size = rest().perform(post("/gateway/products/sizes").contentType(MediaType.APPLICATION_JSON).content("{\"productCode\":\"GW97C\",\"sizeCode\":\"GW97S\"}"))
                .andReturn().getResponse();
        assertEquals(201, size.getStatus(), size.getContentAsString());
        String sizes = rest().perform(get("/gateway/products/sizes/GW97C")).andReturn().getResponse().getContentAsString();
        assertTrue(sizes.contains("\"code\":\"GW97S\""), sizes);
        // Quantity 3, a location and a remark are posted; the get below checks the contents
        // product and the quantity.
        var pack = rest().perform(post("/gateway/products/packContents").contentType(MediaType.APPLICATION_JSON)
                .content("{\"productCode\":\"GW97P\",\"contentsProductCode\":\"GW97C\",\"contentsSizeCode\":\"GW97S\",\"contentsFinMethodCode\":\"GW97F\",\"quantity\":3,\"location\":\"W4L\",\"remark\":\"W4 remark\"}"))
                .andReturn().getResponse();
        assertEquals(201, pack.getStatus(), pack.getContentAsString());
        String contents = rest().perform(get("/gateway/products/packContents/GW97P")).andReturn().getResponse().getContentAsString();
        assertTrue(contents.contains("\"contentsProductCode\":\"GW97C\"") && contents.contains("\"quantity\":3"), contents);
        // a PATCH of the quantity keeps the location and remark
        var patched = rest().perform(patch("/gateway/products/packContents").contentType(MediaType.APPLICATION_JSON)
                .content("{\"productCode\":\"GW97P\",\"contentsProductCode\":\"GW97C\",\"contentsSizeCode\":\"GW97S\",\"contentsFinMethodCode\":\"GW97F\",\"quantity\":5}"))
                .andReturn().getResponse();
        assertEquals(200, patched.getStatus(), patched.getContentAsString());
        contents = rest().perform(get("/gateway/products/packContents/GW97P")).andReturn().getResponse().getContentAsString();
        // The substring needs quantity, location and remark next to each other in this order in
        // the JSON, so it also depends on the serializer's field order.
        assertTrue(contents.contains("\"quantity\":5,\"location\":\"W4L\",\"remark\":\"W4 remark\""), contents);
    }

    /** A pack holding one product in two sizes, both changed at one time: the next page from the first page's cursor has the other size. */
    @Test
    void packContentsOfOneProductInTwoSizesAreAllServedAcrossPages() throws Exception {
        // Two rows of pack G70PACK hold the same contents product in sizes G70S and G70M, with one
        // finishing method and the same TIMESTAMP.
        inTransaction(con -> {
            for (String sql : new String[] {"insert into PRODUCT (PRODUCT_ID, CODE) values (5007000, 'G70PACK'), (5007001, 'G70C')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5007000, 'G70S'), (5007001, 'G70M')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (5007000, 'G70F')",
                "insert into PACKCONTENTS (PACKCONTENTS_ID, PACK_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, AMOUNT, TIMESTAMP) values"
                        + " (5007000, 5007000, 5007001, 5007000, 5007000, 1, TIMESTAMP '2094-04-04 04:04:04'), (5007001, 5007000, 5007001, 5007001, 5007000, 2, TIMESTAMP '2094-04-04 04:04:04')"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Without sinceTimestamp, the first page with limit=1 holds only the G70S row.
        String first = rest().perform(get("/gateway/products/packContents/G70PACK?limit=1")).andReturn().getResponse().getContentAsString();
        assertTrue(first.contains("\"contentsSizeCode\":\"G70S\"") && !first.contains("G70M"), first);
        String cursor = first.replaceAll(".*\"cursor\":(\\d+).*", "$1");
        // The next page repeats the shared timestamp, so only the cursor separates it from the
        // first page; it must hold G70M.
        String next = rest().perform(get("/gateway/products/packContents/G70PACK?limit=1&sinceTimestamp=2094-04-04T04:04:04&cursor=" + cursor)).andReturn().getResponse().getContentAsString();
        assertTrue(next.contains("\"contentsSizeCode\":\"G70M\""), next);
    }

    @Test
    void productGroupIsAddedAndServedWithItsTurnoverGroupAndExclusions() throws Exception {
        // The activity exists before the group that names it is posted.
        inTransaction(con -> con.createStatement().executeUpdate("insert into ACTIVITY (ACTIVITY_ID, CODE) values (990050, 'GW99A')"));
        var added = rest().perform(post("/gateway/products/productGroups").contentType(MediaType.APPLICATION_JSON)
                .content("{\"code\":\"GW99PG\",\"activityCode\":\"GW99A\",\"excludeCorrShortages\":true}")).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // The loss and advance turnover groups are set by SQL rather than through the endpoint,
        // and the get below must serve their codes.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE) values (990050, 'GW99L'), (990051, 'GW99V')");
            return con.createStatement().executeUpdate("update PRODUCTGROUP set LOSSTURNOVERGROUP_ID = 990050, ADVANCETURNOVERGROUP_ID = 990051 where CODE = 'GW99PG'");
        });
        String one = rest().perform(get("/gateway/products/productGroups/GW99PG")).andReturn().getResponse().getContentAsString();
        assertTrue(one.contains("\"activityCode\":\"GW99A\"") && one.contains("\"lossTurnoverGroupCode\":\"GW99L\"")
                && one.contains("\"advanceTurnoverGroupCode\":\"GW99V\""), one);
        // excludeCorrOrderDeliveries was not sent and reads false.
        assertTrue(one.contains("\"excludeCorrShortages\":true") && one.contains("\"excludeCorrOrderDeliveries\":false"), one);
        // turnover groups, tax group and legacy code sent by the gateway are stored; a patch changes what it carries
        inTransaction(con -> {
            // The country defines tax, and the tax group belongs to it.
            con.createStatement().executeUpdate("insert into COUNTRY (COUNTRY_ID, CODE, DEFINETAX) values (4450000, 'P45C', 'Y')");
            con.createStatement().executeUpdate("insert into TAXGROUP (TAXGROUP_ID, CODE, COUNTRY_ID) values (4450000, 'P45T', 4450000)");
            return con.createStatement().executeUpdate("insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE) values (4450000, 'P45R'), (4450001, 'P45W')");
        });
        // First a post creates P45PG with rent turnover P45R, tax group P45T and legacy code P45L;
        // then a patch sends rent P45W, wash P45R and legacy P45M, but no tax group.
        for (var request : new RequestBuilder[] {post("/gateway/products/productGroups").contentType(MediaType.APPLICATION_JSON)
                .content("{\"code\":\"P45PG\",\"rentTurnoverGroupCode\":\"P45R\",\"taxGroupCode\":\"P45T\",\"legacyCode\":\"P45L\"}"),
                patch("/gateway/products/productGroups").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"code\":\"P45PG\",\"rentTurnoverGroupCode\":\"P45W\",\"washTurnoverGroupCode\":\"P45R\",\"legacyCode\":\"P45M\"}")}) {
            var written = rest().perform(request).andReturn().getResponse();
            assertTrue(written.getStatus() < 300, written.getContentAsString());
            one = rest().perform(get("/gateway/products/productGroups/P45PG")).andReturn().getResponse().getContentAsString();
            // After the post (201) the rent code must end in R, and after the patch in W. The tax
            // group stays P45T both times, since the patch leaves it out.
            assertTrue(one.contains("\"taxGroupCode\":\"P45T\"") && one.contains("\"rentTurnoverGroupCode\":\"P45" + (written.getStatus() == 201 ? "R\"" : "W\"")), one);
        }
        // After the loop, one holds the group as read after the patch.
        assertTrue(one.contains("\"washTurnoverGroupCode\":\"P45R\"") && one.contains("\"legacyCode\":\"P45M\""), one);
        // Exactly one PRODUCTGROUPTAX row ties P45PG to the tax group, and the columns hold the
        // patched ids: rent 4450001 (P45W) and wash 4450000 (P45R).
        assertEquals(1, count("select count(*) from PRODUCTGROUP G join PRODUCTGROUPTAX T on T.PRODUCTGROUP_ID = G.PRODUCTGROUP_ID where G.CODE = 'P45PG' and T.TAXGROUP_ID = 4450000"
                + " and G.RENTTURNOVERGROUP_ID = 4450001 and G.WASHTURNOVERGROUP_ID = 4450000 and G.LEGACYPRODUCTGROUPCODE = 'P45M'"));
        // An unknown sales turnover code is refused with 412, and the message names the code.
        var unknown = rest().perform(patch("/gateway/products/productGroups").contentType(MediaType.APPLICATION_JSON)
                .content("{\"code\":\"P45PG\",\"salesTurnoverGroupCode\":\"P45X\"}")).andReturn().getResponse();
        assertTrue(unknown.getStatus() == 412 && unknown.getContentAsString().contains("Turnover group P45X does not exist."), unknown.getContentAsString());
    }

    @Test
    void productGroupsKeepTheirDescriptionAndActiveAndAPatchChangesOnlyWhatItCarries() throws Exception {
        // GW26A is posted without active, and GW26B with active false.
        for (String body : new String[] {"{\"code\":\"GW26A\",\"description\":\"Towels\",\"excludeCorrShortages\":true}",
                "{\"code\":\"GW26B\",\"description\":\"Sheets\",\"active\":false}"}) {
            var added = gateway().perform(post("/gateway/products/productGroups").contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse();
            assertEquals(201, added.getStatus(), added.getContentAsString());
        }
        // The patch carries only the description.
        var changed = gateway().perform(patch("/gateway/products/productGroups").contentType(MediaType.APPLICATION_JSON)
                .content("{\"code\":\"GW26A\",\"description\":\"Bath towels\"}")).andReturn().getResponse();
        assertEquals(200, changed.getStatus(), changed.getContentAsString());
        String a = gateway().perform(get("/gateway/products/productGroups/GW26A")).andReturn().getResponse().getContentAsString();
        // GW26A reads active true and keeps excludeCorrShortages true from its post.
        assertTrue(a.contains("\"description\":\"Bath towels\"") && a.contains("\"active\":true") && a.contains("\"excludeCorrShortages\":true"), a);
        String b = gateway().perform(get("/gateway/products/productGroups/GW26B")).andReturn().getResponse().getContentAsString();
        assertTrue(b.contains("\"description\":\"Sheets\"") && b.contains("\"active\":false"), b);
        // Still one description row for GW26A after the patch, so the new text did not add a
        // second row.
        assertEquals(1, count("select count(*) from PRODUCTGROUP_DESC D join PRODUCTGROUP G on G.PRODUCTGROUP_ID = D.PRODUCTGROUP_ID where G.CODE = 'GW26A'"));
        // a group that isn't there
        var unknown = gateway().perform(patch("/gateway/products/productGroups").contentType(MediaType.APPLICATION_JSON).content("{\"code\":\"GW26X\"}"))
                .andReturn().getResponse();
        // Patching a group that does not exist answers 412 with a message naming its code.
        assertTrue(unknown.getStatus() == 412 && unknown.getContentAsString().contains("Product group GW26X does not exist."), unknown.getContentAsString());
    }

    @Test
    void addedSizesAreActiveAndPackContentsWithoutFinishingMethodAreRefused() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (260050, 'GW26PG')");
            return con.createStatement().executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (260050, 'GW26S'), (260051, 'GW26M')");
        });
        for (String body : new String[] {"{\"code\":\"GW26P\",\"description\":\"Pack\",\"productGroupCode\":\"GW26PG\"}",
                "{\"code\":\"GW26C\",\"description\":\"Contents\",\"productGroupCode\":\"GW26PG\"}"}) {
            assertEquals(201, gateway().perform(post("/gateway/products").contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getStatus());
        }
        // Each size definition is linked to the contents product by its own post.
        for (String size : new String[] {"GW26S", "GW26M"}) {
            var added = gateway().perform(post("/gateway/products/sizes").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"productCode\":\"GW26C\",\"sizeCode\":\"" + size + "\"}")).andReturn().getResponse();
            assertEquals(201, added.getStatus(), added.getContentAsString());
        }
        // onlyActive=true still lists both sizes; the count below checks ACTIVE 'Y' in the table
        // directly.
        String sizes = gateway().perform(get("/gateway/products/sizes/GW26C?onlyActive=true")).andReturn().getResponse().getContentAsString();
        assertTrue(sizes.contains("\"code\":\"GW26S\"") && sizes.contains("\"code\":\"GW26M\""), sizes);
        assertEquals(2, count("select count(*) from PRODUCTSIZE where SIZEDEFINITION_ID in (260050, 260051) and ACTIVE = 'Y'"));
        // no finishing method code, or an empty one, is told as missing
        for (String method : new String[] {"", ",\"contentsFinMethodCode\":\"\""}) {
            // The first pass leaves the field out and the second sends it empty; both must get 400
            // with the same message.
            var noMethod = gateway().perform(post("/gateway/products/packContents").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"productCode\":\"GW26P\",\"contentsProductCode\":\"GW26C\",\"contentsSizeCode\":\"GW26S\",\"quantity\":2" + method + "}")).andReturn().getResponse();
            assertTrue(noMethod.getStatus() == 400 && noMethod.getContentAsString().contains("The finishing method code is mandatory."), noMethod.getContentAsString());
        }
        // Neither refused post wrote a pack-contents row for the contents product.
        assertEquals(0, count("select count(*) from PACKCONTENTS where PRODUCT_ID = (select PRODUCT_ID from PRODUCT where CODE = 'GW26C')"));
    }

    @Test
    void orPackProductIsServedWithItsAssemblyLabelLayout() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (4986300, 'GW4986PG')"));
        String product = "{\"code\":\"GW4986P\",\"description\":\"OR pack\",\"productGroupCode\":\"GW4986PG\"}";
        assertEquals(201, rest().perform(post("/gateway/products").contentType(MediaType.APPLICATION_JSON).content(product)).andReturn().getResponse().getStatus());
        // The PRODUCTORPACK row finds the product by code because the product's id is made by the
        // post.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into LABELLAYOUT (LABELLAYOUT_ID, CODE) values (4986300, 'LL4986')");
            con.createStatement().executeUpdate("insert into TREATMENTTYPE (TREATMENTTYPE_ID, CODE) values (4986300, 'TT4986')");
            return con.createStatement().executeUpdate("insert into PRODUCTORPACK (PRODUCT_ID, ASSEMBLYLABELLAYOUT_ID, TREATMENTTYPE_ID) "
                    + "select PRODUCT_ID, 4986300, 4986300 from PRODUCT where CODE = 'GW4986P'");
        });
        String one = rest().perform(get("/gateway/products/GW4986P")).andReturn().getResponse().getContentAsString();
        // The get serves the assembly label layout's code as orPackLabelLayoutCode.
        assertTrue(one.contains("\"orPackLabelLayoutCode\":\"LL4986\""), one);
    }

    @Test
    void aProductsPictureStoredAsAnImageIsServedWithTheProduct() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (4989000, 'GW4989PG')"));
        Image image = new Image();
        image.setCode("IM4989");
        image.setImage(new byte[] {1, 2, 3});
        // The image is stored through PDImage inside a transaction, and the id it returns links it
        // to the product below.
        long imageID = inTransaction(con -> context.getBean(PDImage.class).create(image));
        String product = "{\"code\":\"GW4989P\",\"description\":\"Pictured\",\"productGroupCode\":\"GW4989PG\"}";
        assertEquals(201, rest().perform(post("/gateway/products").contentType(MediaType.APPLICATION_JSON).content(product)).andReturn().getResponse().getStatus());
        // IMAGE_ID is set by SQL after the product post.
        inTransaction(con -> con.createStatement().executeUpdate("update PRODUCT set IMAGE_ID = " + imageID + " where CODE = 'GW4989P'"));
        String one = rest().perform(get("/gateway/products/GW4989P")).andReturn().getResponse().getContentAsString();
        // The three image bytes 1, 2, 3 appear in the JSON as their Base64 text.
        assertTrue(one.contains("\"imageCode\":\"IM4989\"") && one.contains("\"image\":\"AQID\""), one);
        // and the repair request of a garment of the product shows it
        inTransaction(con -> con.createStatement().executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) select 4989000, 'UI4989', PRODUCT_ID from PRODUCT where CODE = 'GW4989P'"));
        // The repair request for that unique item, fetched by its id, carries the same Base64
        // image.
        String repair = rest().perform(get("/client/requestRepair/4989000")).andReturn().getResponse().getContentAsString();
        assertTrue(repair.contains("\"uniqueItemEncodedImage\":\"AQID\""), repair);
    }
}
