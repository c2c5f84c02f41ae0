/*
 * Tests of OR pack and cart handling: assembly checks posted to the client REST endpoint, cart
 * checks at a sterilizer, cleanroom batch links, cart contents, box labels, cart ID codes, removal
 * of ragged contents, and concurrent ID code scans. Rows are inserted with plain SQL inside
 * inTransaction, the bean under test comes from the Spring context, and value reads results back
 * as text. Calls into OrsMgr and the persistence beans run between startSession and
 * endNestedSession in a finally block, so an exception does not leave the nested session open.
 * Cart statuses are created only when missing, and the server's status list is refreshed
 * afterwards.
 */
package obvatia.bl.ors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.delivery.DeliveryTestData;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** OR packs checked at assembly (OrsService, as the client posts them): the contents stored, the item's new status and stay, and its scan. */
class OrsServiceTest extends DeliveryTestData {

    /**
     * Gives the first column of the first row as a string, or null when there is no row. Queries
     * join several columns with ||, so one assertion can compare a whole row, e.g. 780001|4|1.
     */
    private static String value(String sql) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        });
    }

    /** Stores the cart status of the code with the ID when missing (other tests' cart statuses stay as they are), in the server's cache. */
    private static void cartStatus(String code, long id) throws Exception {
        // The insert selects from DUAL only when no CA status with that code exists. A repeated
        // call, or one after another test created the code, adds nothing, and the given ID then
        // goes unused.
        inTransaction(con -> con.createStatement().executeUpdate("insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select " + id + ", '" + code + "', 'CA'"
                + " from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'CA' and CODE = '" + code + "')"));
        // Rebuilds the cached status list so the server sees a newly inserted cart status.
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
    }

    /** Posts the pack (product id, sterile or not) with one content line of 4, on the cart when cartID is above 0. */
    private static void assemble(long id, int sterile, long cartID) throws Exception {
        // Plant, customer, product and business unit all use 780000, and OR status 10 is stored as
        // 780001. status returns the ID that the pack is created with.
        createPlantAndCustomer(780000);
        long created = status("OR", "10", 780001);
        inTransaction(con -> {
            var st = con.createStatement();
            // The pack is stored in that starting status with POOLITEM 1 and SIZEDEFINITION_ID 0,
            // and its UNIQUEORPACK row marks the item as an OR pack.
            st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID, STATUS_ID, TIMESTAMP)"
                    + " values (" + id + ", 'OR" + id + "', 1, 780000, 0, 780000, " + created + ", current_timestamp)");
            st.executeUpdate("insert into UNIQUEORPACK (UNIQUEITEM_ID) values (" + id + ")");
            return null;
        });
        // The body carries one contents line: product 780001, amount 4, pack sequence 1. Its fixed
        // part leaves the outer object open. With a cart, the suffix adds cartUniqueID and cart
        // with the same ID and then closes the object; without one, only the closing brace is
        // added.
        String body = "{\"uniqueORPack\": {\"id\": " + id + ", \"primaryID\": \"OR" + id + "\", \"poolItem\": 1, \"businessUnit\": {\"id\": 780000},"
                + " \"status\": {\"id\": " + created + "}, \"productORPack\": {\"id\": 780000, \"sterile\": " + sterile + ", \"product\": {\"id\": 780000, \"packContentsList\":"
                + " [{\"id\": 780001, \"product\": {\"id\": 780001}, \"sizeDefinition\": {\"id\": 0}, \"finishingMethod\": {\"id\": 0}, \"amount\": 4, \"packSequence\": 1}]}}}"
                + (cartID > 0 ? ", \"cartUniqueID\": {\"id\": " + cartID + ", \"cart\": {\"id\": " + cartID + "}}}" : "}");
        // The endpoint must answer 200 OK, after which the stored contents row must hold the
        // product, quantity and sequence from the body.
        rest().perform(post("/client/orPackAssemblyCheckScan/createNonUniqueORPackContents").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.status().isOk());
        assertEquals("780001|4|1", value("select PRODUCT_ID || '|' || QTYNONUNIQUE || '|' || PACKSEQUENCE from UNIQUEORPACKCONTENTS where UNIQUEITEM_ID = " + id));
    }

    @Test
    void nonSterilePackIsAssembledWithoutCart() throws Exception {
        // The status and stay are created before the post, and their returned IDs are what the
        // pack must end with.
        long assembled = status("OR", "20", 780002);
        long stay = stays(3, 30, 780003);
        // Sterile 0 and cartID 0 post a non-sterile pack without the cart part of the body.
        assemble(780000, 0, 0);
        assertEquals(assembled + "|" + stay, value("select STATUS_ID || '|' || STAY_ID from UNIQUEITEM where UNIQUEITEM_ID = 780000"));
        // The scan records transaction type 610 with the new status and stay, while a pack loaded
        // on a cart gets 615 in the next test.
        assertEquals("610|" + assembled + "|" + stay, value("select TRANSACTIONTYPE_ID || '|' || STATUS_ID || '|' || STAY_ID from SCAN where UNIQUEITEM_LINK_ID = 780000"));
    }

    @Test
    void sterilePackIsLoadedOnTheAvailableCart() throws Exception {
        long onCart = status("OR", "25", 780004);
        long stay = stays(3, 35, 780005);
        // Cart codes 10, 20 and 30 are ensured to exist; the cart starts in 10 and must end in 20.
        cartStatus("10", 780006);
        cartStatus("20", 780007);
        cartStatus("30", 780008);
        // an available cart, in the status the server knows as such
        long available = context.getBean(AppServerCache.class).getStatusID("CA", "10", Locale.getDefault());
        inTransaction(con -> con.createStatement().executeUpdate("insert into CART (CART_ID, STATUS_ID) values (780010, " + available + ")"));
        // The pack and the cart both use 780010; the body sends that one ID as cartUniqueID and as
        // cart.
        assemble(780010, 1, 780010);
        assertEquals(onCart + "|" + stay, value("select STATUS_ID || '|' || STAY_ID from UNIQUEITEM where UNIQUEITEM_ID = 780010"));
        assertEquals("615|" + onCart + "|" + stay, value("select TRANSACTIONTYPE_ID || '|' || STATUS_ID || '|' || STAY_ID from SCAN where UNIQUEITEM_LINK_ID = 780010"));
        // Loading the pack moves the cart from code 10 to 20 and links the pack to the cart in
        // UNIQUEORPACKCART.
        assertEquals("20", value("select S.CODE from CART C join STATUS S on S.STATUS_ID = C.STATUS_ID where C.CART_ID = 780010"));
        assertEquals("780010", value("select CART_ID from UNIQUEORPACKCART where UNIQUEITEM_ID = 780010"));
    }

    /** The cart of the ID code checked at a sterilizer (OrsMgr, as the client confirms a sterilization), against the cart scanned first. */
    private static CartInfo sterilizerCart(String idCode, CartInfo first) throws Exception {
        return inTransaction(con -> {
            // The session is ended in finally, so the call that throws for the refused cart still
            // leaves no nested session open.
            startSession(930800);
            try {
                return context.getBean(OrsMgr.class).getCartByIDCodeOrNumberCheckForConfirmStrilization(idCode, 0, 930800, first);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
    }

    /** Carts at a sterilizer: the packs' treatment (code, colour, resterilization) shown; a second cart of another treatment is refused. */
    @Test
    void cartsOfOneSterilizationShareTheirTreatment() throws Exception {
        createPlantAndCustomer(930800);
        // Both carts take the status ID by a subselect on code 30, whichever test inserted that
        // row.
        cartStatus("30", 780008);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into CARTTYPE (CARTTYPE_ID, CODE, MAXVOLUME, CATEGORY) values (930800, 'CT', 100, 1)");
            // Each pass builds cart id with ID code CART<id>, its own treatment type T<id> (RED,
            // resterilization allowed) on sterilizer 930800, and pack id + 1 of that treatment on
            // the cart. The two carts therefore differ only in their treatment.
            for (long id : new long[] { 930800, 930810 }) {
                st.executeUpdate("insert into CART (CART_ID, CARTNUMBER, PLANT_ID, CARTTYPE_ID, STATUS_ID) select " + id + ", " + id + ", 930800, 930800, STATUS_ID"
                        + " from STATUS where STATUSTYPE = 'CA' and CODE = '30'");
                st.executeUpdate("insert into CARTUNIQUEID (CART_ID, PLANT_ID, PRIMARYID) values (" + id + ", 930800, 'CART" + id + "')");
                st.executeUpdate("insert into TREATMENTTYPE (TREATMENTTYPE_ID, CODE, COLOR, ALLOWRESTERILIZATION) values (" + id + ", 'T" + id + "', 'RED', 'Y')");
                st.executeUpdate("insert into STERILIZERPROCESS (STERILIZER_ID, TREATMENTTYPE_ID) values (930800, " + id + ")");
                st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (" + (id + 1) + ", 'OR" + id + "', 930800)");
                st.executeUpdate("insert into UNIQUEORPACK (UNIQUEITEM_ID, TREATMENTTYPE_ID) values (" + (id + 1) + ", " + id + ")");
                st.executeUpdate("insert into UNIQUEORPACKCART (CART_ID, UNIQUEITEM_ID) values (" + id + ", " + (id + 1) + ")");
            }
            st.executeUpdate("insert into STERILIZER (STERILIZER_ID, CODE) values (930800, 'ST')");
            return null;
        });

        // The first cart is checked against no earlier cart and reports its one pack with
        // treatment T930800.
        CartInfo first = sterilizerCart("CART930800", null);
        assertEquals("1 T930800 RED true", first.getPacksLoadedNo() + " " + first.getTreatmentTypeCode() + " " + first.getTreatmentTypeColor() + " "
                + first.isTreatmentAllowResterilization());
        // The second cart's pack has treatment T930810, so checking it against the first cart
        // throws with message sterilizationDifferent.
        assertEquals("sterilizationDifferent", assertThrows(ServerArchipelException.class, () -> sterilizerCart("CART930810", first)).getMessage());
    }

    @Test
    void aSterilizationRunIsLinkedOnceToTheCleanroomBatchOfItsContent() throws Exception {
        // Batch 790001 holds contents rows 790001 and 790002.
        inTransaction(con -> con.createStatement().executeUpdate("insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID) values "
                + "(790001, 790001), (790002, 790001)"));
        OrsService orsService = context.getBean(OrsService.class);
        inTransaction(con -> {
            // The same run is added for the same batch twice, through two different contents rows.
            orsService.addSterilizationRunForCleanRoomBatch(790001, new DTOCleanroomBatchDetails(790001), 790001);
            orsService.addSterilizationRunForCleanRoomBatch(790001, new DTOCleanroomBatchDetails(790002), 790001);
            return null;
        });
        // The run is linked to the batch by only one row, while both contents rows carry the run.
        assertEquals("1", value("select count(*) from STERILIZATIONRUNPERCRB where STERILIZATIONRUN_ID = 790001 and CLEANROOMBATCH_ID = 790001"));
        assertEquals("2", value("select count(*) from CLEANROOMBATCHCONTENT where STERILIZATIONRUN_ID = 790001"));
    }

    /** A cart's current contents (OrsMgr, as the client shows a cart): each pack on it with its product and ID code. */
    @Test
    void aCartsContentsAreItsPacksWithTheirProducts() throws Exception {
        createPlantAndCustomer(780000);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID) values (780031, 'OR780031', 780000, 0), "
                    + "(780032, 'OR780032', 780000, 0)");
            st.executeUpdate("insert into UNIQUEORPACK (UNIQUEITEM_ID, CREATIONTIMESTAMP) values (780031, current_timestamp), (780032, current_timestamp)");
            // Pack 780031 lies on cart 780030 and pack 780032 on cart 780039, so only the first
            // should be read below.
            return st.executeUpdate("insert into UNIQUEORPACKCART (CART_ID, UNIQUEITEM_ID) values (780030, 780031), (780039, 780032)");
        });
        var contents = inTransaction(con -> {
            startSession(780000);
            try {
                return context.getBean(OrsMgr.class).getCurrentContents(null, 780030);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        // Only pack OR780031 comes back, with the code of product 780000.
        assertEquals(List.of("OR780031 PR780000"), contents.stream().map(c -> c.getPrimaryID() + " " + c.getProduct().getCode()).toList());
    }

    /** A box label as the client stores it (OrsMgr): the next number of its distribution point follows it, and it is found by distribution point, batch and number. */
    @Test
    void aStoredBoxLabelCountsAndIsFound() throws Exception {
        CleanroomBatchPKBox box = new CleanroomBatchPKBox();
        box.setDistributionPointID(4984000);
        box.setCleanroomBatchID(4984001);
        box.setBoxNumber(3);
        // createOrUpdateBoxLabel takes a list of quantity rows, so the box goes in through one
        // quantity row, passed in a mutable ArrayList.
        CleanroomBatchPKBoxQty qty = new CleanroomBatchPKBoxQty();
        qty.setCleanroomBatchPKBox(box);
        OrsMgr orsMgr = context.getBean(OrsMgr.class);
        long boxID = inTransaction(con -> orsMgr.createOrUpdateBoxLabel(new java.util.ArrayList<>(List.of(qty))));
        // With box 3 stored for distribution point 4984000, the next number is 4.
        assertEquals(4, (int) inTransaction(con -> orsMgr.getNextBoxLabelNumber(4984000)));
        // Searching by point 4984000, batch 4984001 and number 3 finds exactly the box just
        // stored.
        assertEquals(List.of(boxID), inTransaction(con -> orsMgr.getProductsForBoxLabel(4984000, 4984001, 3, false)).stream()
                .map(q -> q.getCleanroomBatchPKBox().getID()).toList());
    }

    /** A stored cart that had no ID code is given one (PDCart): the ID code row is created. */
    @Test
    void aCartGetsItsFirstIDCode() throws Exception {
        inTransaction(con -> {
            startSession(780000);
            try {
                obvatia.dal.ors.PDCart pdCart = context.getBean(obvatia.dal.ors.PDCart.class);
                Cart cart = new Cart();
                cart.setCartNumber(4984010);
                cart.setCartType(new CartType(4984010));
                cart.setStatus(new obvatia.bl.delivery.Status(4984010));
                // create returns the new cart's ID. It is wrapped in a new Cart and loaded, so the
                // ID code below can be keyed by that ID.
                cart = new Cart(pdCart.create(cart));
                pdCart.loadInfo(cart);
                // The ID code and the cart are linked both ways before store. With no CARTUNIQUEID
                // row yet, store has to create one.
                CartUniqueID idCode = new CartUniqueID(cart.getID());
                idCode.setCart(cart);
                idCode.setPrimaryID("CART4984010");
                cart.setCartUniqueID(idCode);
                pdCart.store(cart);
                return null;
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        // The lookup joins on CARTNUMBER because the generated cart ID is known only inside the
        // transaction.
        assertEquals("CART4984010", value("select U.PRIMARYID from CARTUNIQUEID U, CART C where U.CART_ID = C.CART_ID and C.CARTNUMBER = 4984010"));
    }

    /** One ragged item of a pack's contents is deleted through PDUniqueORPackRagContents; the contents' other ragged item stays. */
    @Test
    void oneRaggedItemOfPackContentsIsDeleted() throws Exception {
        // Contents 5006201 holds ragged items 5006201 and 5006202.
        inTransaction(con -> con.createStatement().executeUpdate("insert into UNIQUEORPACKRAGCONTENTS (UNIQUEORPACKCONTENTS_ID, RAGGEDITEM_ID) "
                + "values (5006201, 5006201), (5006201, 5006202)"));
        inTransaction(con -> {
            startSession(780000);
            try {
                // The contents ID and the ragged item ID together pick the one row to remove.
                UniqueORPackRagContents rag = new UniqueORPackRagContents(5006201);
                rag.setRaggedItem(new obvatia.bl.scan.RaggedItem(5006201));
                context.getBean(obvatia.dal.ors.PDUniqueORPackRagContents.class).remove(rag);
                return null;
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });
        // Only 5006202 is left, so the removal did not take the whole contents.
        assertEquals("5006202", value("select listagg(RAGGEDITEM_ID, ',') from UNIQUEORPACKRAGCONTENTS where UNIQUEORPACKCONTENTS_ID = 5006201"));
    }

    /** ID codes of one run scanned at two workstations at once (OrsMgr, the first scan not yet committed when the second is stored): both are stored. */
    @Test
    void idCodesOfARunScannedAtTwoWorkstationsAtOnceAreBothStored() throws Exception {
        // Two items of product 5017000 are scanned into run 5017000, from workstations 5017001 and
        // 5017002.
        inTransaction(con -> con.createStatement().executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (5017001, 'OR5017001', 5017000), (5017002, 'OR5017002', 5017000)"));
        OrsMgr orsMgr = context.getBean(OrsMgr.class);
        SterilizationRun run = new SterilizationRun(5017000);
        java.util.concurrent.CompletableFuture<Object> second = new java.util.concurrent.CompletableFuture<>();
        inTransaction(con -> {
            // With auto-commit off, the first ID code stays uncommitted while the second thread
            // stores its own.
            con.setAutoCommit(false);
            try {
                orsMgr.storeIDCodePerSterilizationRun("OR5017001", run, new obvatia.bl.applicationaccess.Workstation(5017001));
                // The second store runs on its own thread in a server session of its own, outside
                // this transaction. The future carries its result or its exception back.
                new Thread(() -> {
                    ServerSessionMgr.startSession(context.getBean(ServerSessionMgr.class).getServerSession());
                    try {
                        second.complete(orsMgr.storeIDCodePerSterilizationRun("OR5017002", run, new obvatia.bl.applicationaccess.Workstation(5017002)));
                    } catch (Exception ex) {
                        second.completeExceptionally(ex);
                    }
                }).start();
                // The commit waits for the second store. If that store blocked on the first, get
                // would time out after 60 seconds and the test would fail.
                Object stored = second.get(60, java.util.concurrent.TimeUnit.SECONDS);
                obvatia.dal.Transaction.commit();
                return stored;
            } finally {
                // Auto-commit is restored in finally, so the connection goes back to its earlier
                // mode even when a step throws.
                con.setAutoCommit(true);
            }
        });
        // Two distinct row IDs for the run show that each scan was stored with a key of its own.
        assertEquals("2", value("select count(distinct UNIQUEITEMSPERSTERILIZATIONRUN_ID) from UNIQUEITEMSPERSTERILIZATIONRUN where STERILIZATIONRUN_ID = 5017000"));
    }
}
