/*
 * Drives the gateway's user-group endpoints and the business units attached to a group. It seeds
 * rows by SQL, calls the gateway through the call helper, and checks HTTP status, error codes or
 * messages in the body, the listed JSON and SQL counts. The first test runs in order: add, list,
 * partial change, then delete, where a group that still has a user is made inactive instead of
 * removed. The second test covers adding, listing and removing units of one group, and the third
 * checks that a partial change keeps a flag it does not name.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.RequestBuilder;

/** User groups and their business units through the gateway (UserGroupController, UserGroupRestService). */
class UserGroupControllerTest extends AbsServerTestBase {

    /**
     * Performs the request on the shared gateway and returns the raw response, leaving the status
     * and body checks to the caller.
     */
    private static MockHttpServletResponse call(RequestBuilder request) throws Exception {
        return gateway().perform(request).andReturn().getResponse();
    }

    /**
     * Each step depends on the groups added at its start, so the steps must stay in this order.
     */
    @Test
    void userGroupsAreAddedListedChangedAndDeleted() throws Exception {
        // B38U1 is the unit that group B38A names by code in its add body below.
        inTransaction(con -> con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4385000, 1, 'B38U1')"));
        // B38A requires a password and brings a unit; B38B leaves active out; I43D is added
        // explicitly inactive.
        for (String body : new String[] {
                "{\"groupName\":\"B38A\",\"description\":\"B38 group A\",\"passWordRequired\":1,\"remark\":\"first\",\"businessUnits\":[{\"businessUnitCode\":\"B38U1\"}]}",
                "{\"groupName\":\"B38B\",\"description\":\"B38 group B\",\"passWordRequired\":0}",
                "{\"groupName\":\"I43D\",\"description\":\"I43 group D\",\"passWordRequired\":0,\"active\":false}"}) {
            var added = call(post("/gateway/userGroups").contentType(MediaType.APPLICATION_JSON).content(body));
            assertEquals(201, added.getStatus(), added.getContentAsString());
        }
        // The join confirms that the unit given in the add body was linked to the new group.
        assertEquals(1, count("select count(*) from BUSINESSUNITSPERUSERGROUP B join USERGROUP G on G.USERGROUP_ID = B.USERGROUP_ID where G.GROUPNAME = 'B38A' and B.BUSINESSUNIT_ID = 4385000"));
        // a group without whether it requires a password
        var noPassword = call(post("/gateway/userGroups").contentType(MediaType.APPLICATION_JSON).content("{\"groupName\":\"B38C\",\"description\":\"B38 group C\"}"));
        // Leaving passWordRequired out gives 412 with SYS015 in the body.
        assertTrue(noPassword.getStatus() == 412 && noPassword.getContentAsString().contains("SYS015"), noPassword.getContentAsString());
        // The !list.contains("B38C") check below also shows that the rejected add stored nothing.
        String list = call(get("/gateway/userGroups")).getContentAsString();
        // groups added without whether they are active are active
        assertTrue(list.contains("\"groupName\":\"B38A\",\"description\":\"B38 group A\",\"passWordRequired\":1,\"active\":true")
                && list.contains("\"groupName\":\"B38B\",\"description\":\"B38 group B\",\"passWordRequired\":0,\"active\":true")
                && list.contains("\"groupName\":\"I43D\",\"description\":\"I43 group D\",\"passWordRequired\":0,\"active\":false") && !list.contains("B38C"), list);
        // In SQL, and binds tighter than or, so this counts B38A and B38B when active plus I43D
        // when inactive, 2 + 1 = 3.
        assertEquals(3, count("select count(*) from USERGROUP where GROUPNAME in ('B38A', 'B38B') and ACTIVE = 'Y' or GROUPNAME = 'I43D' and ACTIVE = 'N'"));

        // The PATCH names the group in the path, and the body carries only the fields to change.
        var changed = call(patch("/gateway/userGroups/B38A").contentType(MediaType.APPLICATION_JSON).content("{\"description\":\"B38 changed\",\"remark\":\"second\"}"));
        assertEquals(200, changed.getStatus(), changed.getContentAsString());
        String a = call(get("/gateway/userGroups/B38A")).getContentAsString();
        // passWordRequired is still 1 although the PATCH left it out, so omitted fields keep their
        // stored values.
        assertTrue(a.contains("\"description\":\"B38 changed\"") && a.contains("\"remark\":\"second\"") && a.contains("\"passWordRequired\":1"), a);
        // a group that isn't there
        var unknown = call(patch("/gateway/userGroups/B38X").contentType(MediaType.APPLICATION_JSON).content("{\"description\":\"B38 changed\"}"));
        // An unknown group gives 412 with a plain message naming the group, not a code.
        assertTrue(unknown.getStatus() == 412 && unknown.getContentAsString().contains("User group B38X does not exist."), unknown.getContentAsString());

        // a group with a user is made inactive, one without is deleted
        inTransaction(con -> con.createStatement().executeUpdate("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LANGUAGE_ID, ACTIVE, USERGROUP_ID) "
                + "values (4385000, 'B38USER', 1, 'Y', (select USERGROUP_ID from USERGROUP where GROUPNAME = 'B38B'))"));
        // Both deletes return 200 even though they have different effects on the database.
        for (String group : new String[] {"B38A", "B38B"}) {
            assertEquals(200, call(delete("/gateway/userGroups/" + group)).getStatus());
        }
        // B38A had no user and is gone, its unit link included in the same request.
        assertEquals(0, count("select count(*) from USERGROUP where GROUPNAME = 'B38A'"));
        // B38B still has a user, so its row stays and is only marked inactive.
        assertEquals(1, count("select count(*) from USERGROUP where GROUPNAME = 'B38B' and ACTIVE = 'N'"));
    }

    /**
     * Starts from a group that already holds B38U3, with B38U4 free to add.
     */
    @Test
    void businessUnitsOfAGroupAreAddedListedAndRemoved() throws Exception {
        // The lambda returns the last update count, as the inTransaction callback here returns a
        // value.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4385010, 1, 'B38U3'), (4385011, 1, 'B38U4')");
            con.createStatement().executeUpdate("insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE, TIMESTAMP) values (4385010, 'B38G', 'B38 group G', 'Y', CURRENT_TIMESTAMP)");
            return con.createStatement().executeUpdate("insert into BUSINESSUNITSPERUSERGROUP (USERGROUP_ID, BUSINESSUNIT_ID, TIMESTAMP) values (4385010, 4385010, CURRENT_TIMESTAMP)");
        });
        // The unit is added by its code in the body, with the group named in the path.
        var added = call(post("/gateway/userGroups/B38G/businessUnits").contentType(MediaType.APPLICATION_JSON).content("{\"businessUnitCode\":\"B38U4\"}"));
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // the same unit again
        var again = call(post("/gateway/userGroups/B38G/businessUnits").contentType(MediaType.APPLICATION_JSON).content("{\"businessUnitCode\":\"B38U4\"}"));
        // Adding a unit the group already has gives 409 with BUN005 in the body.
        assertTrue(again.getStatus() == 409 && again.getContentAsString().contains("BUN005"), again.getContentAsString());
        String units = call(get("/gateway/userGroups/B38G/businessUnits")).getContentAsString();
        // Both the seeded unit and the added unit are listed.
        assertTrue(units.contains("\"businessUnitCode\":\"B38U3\"") && units.contains("\"businessUnitCode\":\"B38U4\""), units);

        // The unit to remove is named by its code in the path.
        assertEquals(200, call(delete("/gateway/userGroups/B38G/businessUnits/B38U3")).getStatus());
        // The sum is 4385011 only if exactly B38U4 remains; if B38U3 were still linked, it would
        // be 4385010 + 4385011.
        assertEquals(4385011, count("select sum(BUSINESSUNIT_ID) from BUSINESSUNITSPERUSERGROUP where USERGROUP_ID = 4385010"));
        // a unit that isn't there
        var unknown = call(delete("/gateway/userGroups/B38G/businessUnits/B38U9"));
        // Removing an unknown unit code gives 412 with a message naming the code.
        assertTrue(unknown.getStatus() == 412 && unknown.getContentAsString().contains("Business unit B38U9 does not exist."), unknown.getContentAsString());
    }

    /** A change that does not name the contact manager flag keeps the group's. */
    @Test
    void changeWithoutContactManagerKeepsTheGroups() throws Exception {
        // CONTACTMANAGERACTIVE is seeded as 'Y' so the check below can see whether the PATCH kept
        // it.
        inTransaction(con -> con.createStatement().executeUpdate("insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE, CONTACTMANAGERACTIVE, TIMESTAMP)"
                + " values (4998002, 'G7CM', 'G7 group', 'Y', 'Y', CURRENT_TIMESTAMP)"));
        var changed = call(patch("/gateway/userGroups/G7CM").contentType(MediaType.APPLICATION_JSON).content("{\"description\":\"G7 changed\"}"));
        assertEquals(200, changed.getStatus(), changed.getContentAsString());
        // The description changed and the flag kept its seeded 'Y', both in the same row.
        assertEquals(1, count("select count(*) from USERGROUP where USERGROUP_ID = 4998002 and DESCRIPTION = 'G7 changed' and CONTACTMANAGERACTIVE = 'Y'"));
    }
}
