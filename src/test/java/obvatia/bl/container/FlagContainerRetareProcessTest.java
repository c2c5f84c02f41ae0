/*
 * Tests plant process 188, which adds a retare flag to containers that their type's schedule makes
 * due. flagsAndTypes sets up the plant, two flags, their automatic flags and two container types,
 * one counting cleanings and one counting days. Each test then inserts containers, sets
 * CONTAINERRECORDINGACTIVE and runs the process, and flags() reads the resulting container flags
 * back as text.
 */
package obvatia.bl.container;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.delivery.DeliveryTestData;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Plant process 188: containers due for a retare get the flag of automatic flag 48 (cleanings) or 47 (days). */
class FlagContainerRetareProcessTest extends DeliveryTestData {

    /**
     * Plant id passed to createPlantAndCustomer, setting and runPlantProcess.
     */
    private static final long PLANT = 700020;

    /**
     * Returns container id and flag id joined by a dash for containers 700021 to 700029, sorted as
     * text; all these ids have six digits, so text order matches numeric order.
     */
    private static List<String> flags() throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select CONTAINER_ID || '-' || FLAG_ID from CONTAINERFLAG where CONTAINER_ID between 700021 and 700029 order by 1");
            List<String> result = new java.util.ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
    }

    /** Flags of automatic flags 47 and 48; container type 700021: a retare every 5 cleanings, 700022: every 30 days. */
    private static void flagsAndTypes() throws Exception {
        createPlantAndCustomer(PLANT);
        inTransaction(con -> {
            var st = con.createStatement();
            // merge with key inserts or overwrites, so both tests can call flagsAndTypes without
            // duplicate key errors.
            st.executeUpdate("merge into FLAG (FLAG_ID, CODE) key (FLAG_ID) values (700047, 'RTD')");
            st.executeUpdate("merge into FLAG (FLAG_ID, CODE) key (FLAG_ID) values (700048, 'RTC')");
            st.executeUpdate("merge into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, FLAGTYPE) key (AUTOMATICFLAG_ID) values (47, 700047, 3)");
            st.executeUpdate("merge into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, FLAGTYPE) key (AUTOMATICFLAG_ID) values (48, 700048, 3)");
            // Each type has one schedule set and the other at 0, so type 700021 tests the cleaning
            // count and 700022 the days.
            st.executeUpdate("merge into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, ACTIVE, SCHEDULEDRETARECLEANINGS, SCHEDULEDRETAREDAYS) key (CONTAINERTYPE_ID) values (700021, 'C5', 'Y', 5, 0)");
            st.executeUpdate("merge into CONTAINERTYPE (CONTAINERTYPE_ID, CODE, ACTIVE, SCHEDULEDRETARECLEANINGS, SCHEDULEDRETAREDAYS) key (CONTAINERTYPE_ID) values (700022, 'D30', 'Y', 0, 30)");
            return null;
        });
    }

    /**
     * Containers 700021 (10 cleanings) and 700023 (40 days, never retared) are due and get flags
     * 700048 and 700047, while 700022 and 700024 are not due. 700025 keeps its single existing
     * flag, so the process must not add a second row.
     */
    @Test
    void containersDueForARetareAreFlagged() throws Exception {
        flagsAndTypes();
        inTransaction(con -> {
            var st = con.createStatement();
            String insert = "insert into CONTAINER (CONTAINER_ID, PRIMARYID, CONTAINERTYPE_ID, NUMBEROFDESINFECTIONS, DATEACTIVE, LASTRETAREDATE) values ";
            st.executeUpdate(insert + "(700021, 'RT1', 700021, 10, current_date - 100, null)"); // 10th cleaning: due
            st.executeUpdate(insert + "(700022, 'RT2', 700021, 7, current_date - 100, null)"); // 7th: not a multiple of 5
            st.executeUpdate(insert + "(700023, 'RT3', 700022, 0, current_date - 40, null)"); // active 40 days, never retared: due
            st.executeUpdate(insert + "(700024, 'RT4', 700022, 0, current_date - 40, current_timestamp - 10)"); // retared 10 days ago
            st.executeUpdate(insert + "(700025, 'RT5', 700021, 5, current_date - 100, null)"); // due, but flagged already
            st.executeUpdate("insert into CONTAINERFLAG (CONTAINER_ID, FLAG_ID, FLAGSTARTDATE) values (700025, 700048, current_date - 1)");
            return null;
        });
        // Container recording must be on for the plant, or the process flags nothing, as the
        // second test shows.
        setting(PLANT, "CONTAINERRECORDINGACTIVE", "B", "Y");

        runPlantProcess(700020, 188, PLANT);

        // The filter keeps only containers 700021 to 700025: "700025-700048" compares below
        // "700026" at the sixth character, while 700029 from the other test is dropped.
        assertEquals(List.of("700021-700048", "700023-700047", "700025-700048"), flags().stream().filter(f -> f.compareTo("700026") < 0).toList());
    }

    /**
     * Container 700029 has 15 cleanings, a multiple of 5, so it would be due if recording were on.
     */
    @Test
    void nothingIsFlaggedWhileContainerRecordingIsOff() throws Exception {
        flagsAndTypes();
        inTransaction(con -> con.createStatement().executeUpdate(
                "insert into CONTAINER (CONTAINER_ID, PRIMARYID, CONTAINERTYPE_ID, NUMBEROFDESINFECTIONS, DATEACTIVE) values (700029, 'RT9', 700021, 15, current_date)"));
        setting(PLANT, "CONTAINERRECORDINGACTIVE", "B", "N");

        runPlantProcess(700020, 188, PLANT);

        // Counting by prefix checks that container 700029 got no flag of any kind.
        assertEquals(0, flags().stream().filter(f -> f.startsWith("700029")).count());
    }
}
