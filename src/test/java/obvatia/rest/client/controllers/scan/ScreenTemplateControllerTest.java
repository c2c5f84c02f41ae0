/*
 * Checks the screen template lookup by dialog code. Each test links a dialog to a template through
 * DIALOG_ID, reaches that template from user group 1 through USERGROUPROLE and USERROLETEMPLATE,
 * and gives it lines. Each line goes through SCREENCOMPONENTDIALOG to a component of the same
 * dialog. The response lists those lines under screenTemplateLines.
 */
package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ScreenTemplateControllerTest extends ClientRestTestBase {

    /** The dialog's screen template of the user's group (through its active role), with its components; none for an unknown dialog. */
    @Test
    void templateOfUserGroup() throws Exception {
        // The group's role link has an active date range around the present, so the role counts as
        // active for user group 1.
        sql("insert into DIALOGS (DIALOG_ID, CODE, ACTIVE) values (1100270, 'RSDLG270', 'Y')",
            "insert into USERROLE (USERROLE_ID, CODE, ACTIVE) values (1100270, 'RSROLE', 'Y')",
            "insert into USERGROUPROLE (USERGROUP_ID, USERROLE_ID, DATEACTIVE, DATEINACTIVE) values (1, 1100270, DATE '2000-01-01', DATE '2999-12-31')",
            "insert into SCREENTEMPLATE (SCREENTEMPLATE_ID, CODE, ACCESSMODE, DIALOG_ID) values (1100270, 'RSST', 2, 1100270)",
            "insert into USERROLETEMPLATE (USERROLE_ID, SCREENTEMPLATE_ID) values (1100270, 1100270)",
            "insert into SCREENCOMPONENT (SCREENCOMPONENT_ID, ACTIVE, COMPONENTTYPE, INTERNALNAME) values (1100270, 'Y', 1, 'RSWIDGET')",
            "insert into SCREENCOMPONENTDIALOG (SCREENCOMPONENTDIALOG_ID, DIALOG_ID, SCREENCOMPONENT_ID) values (1100270, 1100270, 1100270)",
            "insert into SCREENTEMPLATELINE (SCREENTEMPLATE_ID, SCREENCOMPONENTDIALOG_ID, SEQUENCENUMBER, ACCESSMODE, EXPANDED) values (1100270, 1100270, 1, 1, 'Y')");
        // internalName comes from the component, and EXPANDED 'Y' arrives as the boolean true.
        rest().perform(get("/client/screenTemplates").param("dialogCode", "RSDLG270")).andExpect(jsonPath("$.screenTemplateLines.length()").value(1))
                .andExpect(jsonPath("$.screenTemplateLines[0].internalName").value("RSWIDGET")).andExpect(jsonPath("$.screenTemplateLines[0].expanded").value(true));
        // An unknown dialog yields an empty body, not an empty JSON object.
        rest().perform(get("/client/screenTemplates").param("dialogCode", "RS-NONE")).andExpect(content().string(""));
    }

    /** A line whose component is inactive is left out of the template; the line of the active one comes. */
    @Test
    void inactiveComponentIsLeftOut() throws Exception {
        // The wiring matches the first test under IDs 4993000 and up. It has two components, the
        // second with ACTIVE 'N', each on its own line with sequence 1 and 2.
        sql("insert into DIALOGS (DIALOG_ID, CODE, ACTIVE) values (4993000, 'MHDLG', 'Y')",
            "insert into USERROLE (USERROLE_ID, CODE, ACTIVE) values (4993000, 'MHROLE', 'Y')",
            "insert into USERGROUPROLE (USERGROUP_ID, USERROLE_ID, DATEACTIVE, DATEINACTIVE) values (1, 4993000, DATE '2000-01-01', DATE '2999-12-31')",
            "insert into SCREENTEMPLATE (SCREENTEMPLATE_ID, CODE, ACCESSMODE, DIALOG_ID) values (4993000, 'MHST', 2, 4993000)",
            "insert into USERROLETEMPLATE (USERROLE_ID, SCREENTEMPLATE_ID) values (4993000, 4993000)",
            "insert into SCREENCOMPONENT (SCREENCOMPONENT_ID, ACTIVE, COMPONENTTYPE, INTERNALNAME) values (4993000, 'Y', 1, 'MHACTIVE'), (4993001, 'N', 1, 'MHOLD')",
            "insert into SCREENCOMPONENTDIALOG (SCREENCOMPONENTDIALOG_ID, DIALOG_ID, SCREENCOMPONENT_ID) values (4993000, 4993000, 4993000), (4993001, 4993000, 4993001)",
            "insert into SCREENTEMPLATELINE (SCREENTEMPLATE_ID, SCREENCOMPONENTDIALOG_ID, SEQUENCENUMBER, ACCESSMODE, EXPANDED) values (4993000, 4993000, 1, 1, 'Y'), (4993000, 4993001, 2, 1, 'Y')");
        // Exactly one line comes back, and it is the active one, so the inactive component's line
        // is dropped rather than listed last.
        rest().perform(get("/client/screenTemplates").param("dialogCode", "MHDLG")).andExpect(jsonPath("$.screenTemplateLines.length()").value(1))
                .andExpect(jsonPath("$.screenTemplateLines[0].internalName").value("MHACTIVE"));
    }
}
