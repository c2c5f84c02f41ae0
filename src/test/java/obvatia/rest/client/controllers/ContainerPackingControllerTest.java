/*
 * Tests the container packing endpoints: scanning and locking bulk notes, processing and reopening
 * a packed note, adding a bin note, and processing at a workstation that marks notes as packed.
 * packingNote seeds a note with two lines and one weighed container, on top of shared master data
 * that it inserts only once per JVM. readNote builds the note JSON the packing screen sends by
 * merging the note with its lines. Tests post that JSON back and check the stored
 * PACKINGNOTECONTAINER, WEIGHINGTRANSACTION and PACKINGNOTE rows, often with listagg queries. Each
 * test uses its own note number so the shared master data can be reused.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import obvatia.rest.client.ClientRestTestBase;
import obvatia.spring.interceptor.SessionHeaderInterceptor;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

class ContainerPackingControllerTest extends ClientRestTestBase {

    /** A scanned bulk note gives itself as parent and its bin notes (the notes that it is parent of); locking takes them all to the workstation; an unknown number gives none. */
    @Test
    void scanAndLock() throws Exception {
        customer();
        // Note 1000342 has 1000341 as both its bulk note and its parent note, so scanning 1000341
        // gives 1000341 as parent and 1000342 as its bin note.
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID) values (1000341, 1000341, 1000000)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, BULKPACKINGNOTE_ID, PARENTPACKINGNOTE_ID) values (1000342, 1000342, 1000000, 1000341, 1000341)");
        rest().perform(get("/client/containerPacking/1000341/scan")).andExpect(status().isOk())
                .andExpect(jsonPath("$.parentPackingNote.id").value(1000341)).andExpect(jsonPath("$.binPackingNotes[0].id").value(1000342));
        // Locking the parent also takes the bin note: both notes are expected to get
        // INPROCESSATWORKSTATION_ID 1.
        rest().perform(post("/client/containerPacking/1000341/lock")).andExpect(status().isOk());
        assertEquals(2L, ((Number) value("select count(*) from PACKINGNOTE where INPROCESSATWORKSTATION_ID = 1 and PACKINGNOTE_ID in (1000341, 1000342)")).longValue());
        // This parent has no bulk link, and its child has note number -1, yet the child still
        // comes back as the bin note. Bin notes are found through PARENTPACKINGNOTE_ID even
        // without a bulk link.
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER) values (960040, 960040)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, PARENTPACKINGNOTE_ID) values (960041, -1, 960040)");
        rest().perform(get("/client/containerPacking/960040/scan")).andExpect(jsonPath("$.binPackingNotes[0].id").value(960041));
        // An unknown note number gives no parentPackingNote.
        rest().perform(get("/client/containerPacking/1099999/scan")).andExpect(jsonPath("$.parentPackingNote").doesNotExist());
    }

    /**
     * Set once the shared master data in packingNote have been inserted, so later calls insert
     * only their own note rows.
     */
    private static boolean packingData;

    /**
     * Packing note N (number N, in progress) in container N with two lines: 5 of product K32P1 (2 kg, weighing category 3200001) and
     * 10 of K32P2 (1 kg, category 3200002), weighed at 35 kg gross with 5 kg tare; containers 3200001 (last at the note's point) and 3200002 of two types.
     */
    private static void packingNote(long n) throws Exception {
        // The class lock makes the check and the set of packingData one step across threads.
        // Without it, two callers could both see false and try to insert the same customer and
        // product IDs.
        synchronized (ContainerPackingControllerTest.class) {
            if (!packingData) {
                packingData = true;
                // Each status row is inserted only when no PN status with that code exists, so an
                // existing row keeps its own ID. The note insert below looks up the status by code
                // and never by 3200020.
                sql("insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 3200020, '20', 'PN' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '20')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 3200025, '25', 'PN' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'PN' and CODE = '25')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (3200000, 3200000, 'K32 customer', 1, 'Y')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (3200000, 3200000, 1, 'K32 dept', 'Y')",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (3200000, 3200000, 1, 'K32 DP')",
                    "insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, ACTIVE) values (3200001, 'K32WC1', 'Y')",
                    "insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, ACTIVE) values (3200002, 'K32WC2', 'Y')",
                    "insert into PRODUCT (PRODUCT_ID, CODE, THEORETICALWEIGHT, WEIGHINGCATEGORY_ID) values (3200001, 'K32P1', 2, 3200001)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, THEORETICALWEIGHT, WEIGHINGCATEGORY_ID) values (3200002, 'K32P2', 1, 3200002)",
                    "insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, ACTIVE) values (3200001, 'K32CT1', 'Y')",
                    "insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, ACTIVE) values (3200002, 'K32CT2', 'Y')",
                    "insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, CONTAINERTYPE_ID, LASTDISTRIBUTIONPOINT_ID) values (3200001, 'K32C1', 1, 3200001, 3200000)",
                    "insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, CONTAINERTYPE_ID) values (3200002, 'K32C2', 1, 3200002)");
                // Called after the master data inserts and before any request uses them.
                refreshServerCaches();
            }
        }
        // The note gets the ID of the status with code 20 by lookup. Its line IDs are n and n + 1,
        // so a caller must leave n + 1 free as well. Worked: 5 × 2 kg + 10 × 1 kg gives 20 kg of
        // theoretical weight. The container is 35 kg gross with 5 kg tare, so 30 kg real.
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP, STATUS_ID) select "
                + n + ", " + n + ", 3200000, 3200000, 1, current_date, 1, current_timestamp, STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '20'",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, PACKINGSEQUENCE, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) values (" + n + ", " + n + ", 3200001, 1, 5, 5)",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, PACKINGSEQUENCE, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) values (" + (n + 1) + ", " + n + ", 3200002, 2, 10, 10)",
            "insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID, CONTAINERTYPE_ID, SEQUENCENUMBER, GROSSWEIGHT, TAREWEIGHT, WEIGHTDECIMALS)"
                    + " values (" + n + ", " + n + ", 3200001, 3200001, 1, 35, 5, 1)");
    }

    /** The note as the packing screen reads it: by its number with its containers, and its lines. */
    private static ObjectNode readNote(MockMvc rest, long n) throws Exception {
        // The note is read with loadContainers=true, and the lines from the separate lines
        // endpoint are set into its packingNoteLines, so one body carries both.
        ObjectMapper json = new ObjectMapper();
        ObjectNode note = (ObjectNode) json.readTree(rest.perform(get("/client/packingNotes/number:" + n).param("loadContainers", "true"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        note.set("packingNoteLines", json.readTree(rest.perform(get("/client/packingNoteLines").param("packingNoteID", String.valueOf(n)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()));
        return note;
    }

    /**
     * Processing the packed note splits the container's real weight (30 kg) over the lines' weighing categories by their theoretical weight
     * (10 and 10 kg: 15 and 15 kg), on rows of the container's type; reopening it registers the container again with a weighing transaction,
     * with the scale's brand when one is given (origin 1) or without (origin 2), also in another container; a note changed since it was read is refused.
     */
    @Test
    void processAndReopenPackingNote() throws Exception {
        packingNote(3200100);
        // This first read is kept and sent again at the end as a stale copy.
        ObjectNode note = readNote(rest(), 3200100);
        assertEquals("K32C1", note.at("/packingNoteContainers/0/container/primaryID").asText());
        assertEquals(3200001, note.at("/packingNoteContainers/0/container/containerType/id").asLong());
        assertEquals(2.0, note.at("/packingNoteLines/0/product/theoreticalWeight").asDouble());
        assertEquals(3200002, note.at("/packingNoteLines/1/product/weighingCategory/id").asLong());
        rest().perform(post("/client/containerPacking/3200100/processPackingNote").param("closeNote", "false").contentType(MediaType.APPLICATION_JSON)
                .content(note.toString())).andExpect(status().isOk()).andExpect(jsonPath("$.id").value(3200100))
                .andExpect(jsonPath("$.packingNoteContainers[0].container.lastDistributionPoint.distributionPointDesc").value("K32 DP"));
        // Worked: the real weight is 35 − 5 = 30 kg. The lines weigh 5 × 2 = 10 kg in category
        // 3200001 and 10 × 1 = 10 kg in category 3200002, so each category gets 30 × 10 / 20 = 15
        // kg. Both rows use container 3200001 and its type.
        assertEquals("3200001-3200001-3200001-15.0, 3200001-3200001-3200002-15.0", value("select listagg(CONTAINER_ID || '-' || CONTAINERTYPE_ID || '-' || WEIGHINGCATEGORY_ID"
                + " || '-' || to_char(GROSSWEIGHT, 'FM990.0'), ', ') within group (order by SEQUENCENUMBER) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = 3200100"));

        ObjectNode processed = readNote(rest(), 3200100);
        // Both split rows are of container K32C1 and type 3200001.
        assertEquals("K32C1", processed.at("/packingNoteContainers/1/container/primaryID").asText());
        assertEquals(3200001, processed.at("/packingNoteContainers/1/container/containerType/id").asLong());
        // Reopening gathers the split rows back into a single container row, so the answer lists
        // one container.
        rest().perform(post("/client/containerPacking/3200100/reopenPackingNote").contentType(MediaType.APPLICATION_JSON)
                .content("{\"packingNote\":" + processed + "}")).andExpect(status().isOk()).andExpect(jsonPath("$.packingNoteContainers.length()").value(1));
        ObjectNode reopened = readNote(rest(), 3200100);
        // The reopened note's only container is swapped for K32C2 together with its type, so that
        // the note is reopened a second time in another container.
        ObjectNode container2 = (ObjectNode) new ObjectMapper().readTree(rest().perform(get("/client/containers/idCode:K32C2")).andReturn().getResponse().getContentAsString());
        ((ObjectNode) reopened.at("/packingNoteContainers/0")).set("container", container2);
        ((ObjectNode) reopened.at("/packingNoteContainers/0")).set("containerType", container2.get("containerType"));
        rest().perform(post("/client/containerPacking/3200100/reopenPackingNote").contentType(MediaType.APPLICATION_JSON)
                .content("{\"packingNote\":" + reopened + ",\"weighingScaleBrandType\":\"K32SCALE\"}")).andExpect(status().isOk())
                .andExpect(jsonPath("$.packingNoteContainers[0].container.primaryID").value("K32C2"));
        // Worked: the first reopen, sent without a brand, wrote origin 2 and an empty brand for
        // K32C1. The second reopen, sent with K32SCALE, wrote origin 1 and that brand for K32C2.
        assertEquals("3200001-3200001-2-, 3200002-3200002-1-K32SCALE", value("select listagg(CONTAINER_ID || '-' || CONTAINERTYPE_ID || '-' || ORIGIN || '-' || BRANDTYPE, ', ')"
                + " within group (order by WEIGHINGTRANSACTION_ID) from WEIGHINGTRANSACTION where PACKINGNOTE_ID = 3200100"));
        // The note is left with only the K32C2 row.
        assertEquals("3200002-3200002", value("select listagg(CONTAINER_ID || '-' || CONTAINERTYPE_ID, ', ') from PACKINGNOTECONTAINER where PACKINGNOTE_ID = 3200100"));

        // The body is the first read, taken before processing, so it is out of date. The call is
        // refused with 409, and the message names the user TEST who changed the record.
        rest().perform(post("/client/containerPacking/3200100/processPackingNote").param("closeNote", "false").contentType(MediaType.APPLICATION_JSON)
                .content(note.toString())).andExpect(status().isConflict())
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("The record was changed by TEST")));
        // The refusal left the stored containers as they were.
        assertEquals("3200002-3200002", value("select listagg(CONTAINER_ID || '-' || CONTAINERTYPE_ID, ', ') from PACKINGNOTECONTAINER where PACKINGNOTE_ID = 3200100"));
    }

    /** A bin note added in container packing, as the screen sends it (read from a note, not parked), is stored and answered as not parked. */
    @Test
    void addedBinNoteIsNotParked() throws Exception {
        packingNote(4996200);
        // A stay is set up through ScanTestSession before the bin note is added.
        inTransaction(con -> obvatia.bl.scan.ScanTestSession.stay(con, 2, 70));
        ObjectNode note = readNote(rest(), 4996200);
        // Removing the note, line and container IDs and giving note number 4996210 turns the read
        // note into a new note, as the screen sends an added bin note.
        note.remove("id");
        note.put("noteNumber", 4996210);
        note.withArray("packingNoteLines").forEach(line -> ((ObjectNode) line).remove("id"));
        ((ObjectNode) note.at("/packingNoteContainers/0")).remove("id");
        // The answer must report allowedToBeParked as true.
        rest().perform(post("/client/containerPacking/addPackingNoteContainer").contentType(MediaType.APPLICATION_JSON).content("{\"packingNote\":" + note + "}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.allowedToBeParked").value(true));
        // nvl shows a null employee as the text null, so the stored note has no parking employee.
        assertEquals("null", value("select nvl(to_char(PARKEDBYEMPLOYEE_ID), 'null') from PACKINGNOTE where NOTENUMBER = 4996210"));
    }

    /**
     * A workstation set (through its REST calls) to mark packed notes as packed (delivery note print and processing 6) keeps the setting; a note
     * processed in container packing at it gets status 25 and is no longer in process at the workstation.
     */
    @Test
    void processPackingNoteAtWorkstationThatMarksNotesPacked() throws Exception {
        // Workstation WS1 is read to serve as a template.
        ObjectNode workstation = (ObjectNode) new ObjectMapper().readTree(rest().perform(get("/client/workstations/code:WS1")).andReturn().getResponse().getContentAsString());
        // Removing the id and changing the code make the POST create a new workstation, K32WS,
        // with delNotePrintAndProcess set to 6.
        workstation.put("code", "K32WS").put("delNotePrintAndProcess", 6).remove("id");
        String id = new ObjectMapper().readTree(rest().perform(post("/client/workstations").contentType(MediaType.APPLICATION_JSON).content(workstation.toString()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).get("id").asText();
        // The setting survives a read back through REST and is stored as DELNOTEPRINTANDPROCESSING
        // 6.
        rest().perform(get("/client/workstations/" + id)).andExpect(jsonPath("$.code").value("K32WS")).andExpect(jsonPath("$.delNotePrintAndProcess").value(6));
        assertEquals(6, ((Number) value("select DELNOTEPRINTANDPROCESSING from WORKSTATION where CODE = 'K32WS'")).intValue());

        packingNote(3200200);
        // The note is put in process at the new workstation, so processing has to release it from
        // there.
        sql("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = " + id + " where PACKINGNOTE_ID = 3200200");
        // The session header names the new workstation, so the process call runs as that
        // workstation and its setting applies.
        String session = "{\"sysUserID\":1,\"sysUserName\":\"TEST\",\"workstationID\":" + id + ",\"businessUnitID\":1,\"plantID\":1,\"languageID\":1}";
        rest().perform(post("/client/containerPacking/3200200/processPackingNote").header(SessionHeaderInterceptor.ABS_SESSION_HEADER, session).param("closeNote", "false")
                .contentType(MediaType.APPLICATION_JSON).content(readNote(rest(), 3200200).toString())).andExpect(status().isOk()).andExpect(jsonPath("$.status.code").value("25"));
        // Status code 25 and a null workstation show that the note was marked as packed and
        // released.
        assertEquals("25-null", value("select S.CODE || '-' || nvl(to_char(PN.INPROCESSATWORKSTATION_ID), 'null') from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID"
                + " where PN.PACKINGNOTE_ID = 3200200"));
    }
}
