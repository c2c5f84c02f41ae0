/*
 * Tests that ContactMgr.sendNotificationToLaundryEmployee mails the follow-up employee through the
 * SMTP server named in the system settings. The test inserts a plant, employees, system users and
 * an e-mail template, points the mail settings at a local ServerSocket, and reads what arrives
 * there on another thread. contact() builds the Contact in memory with the same ids as the
 * inserted rows. The sends run inside a nested session set to that business unit and the Italian
 * language.
 */
package obvatia.bl.contact;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The mail to the laundry employee who follows up a contact that a web user made (ContactMgr.sendNotificationToLaundryEmployee). */
class ContactNotificationTest extends AbsServerTestBase {

    /**
     * Stores one system setting for plant 500901 through SystemSettingsAndModulesMgr; dataType is
     * the one-letter type code used by the calls below: I, S or B.
     */
    private static void setting(String name, String dataType, String value) {
        SystemSetting ss = new SystemSetting();
        ss.setPlant(new Plant(500901));
        ss.setName(name);
        ss.setDataType(dataType);
        ss.setValue(value);
        context.getBean(SystemSettingsAndModulesMgr.class).updateSystemSettingsList(ss);
    }

    /**
     * Builds an unsaved Contact whose plant, language and business unit all use id 500901, like
     * the inserted rows. Only the follow-up user varies, so one call can reach an employee with an
     * address and another an employee without one.
     */
    private static Contact contact(long followUpUserID) {
        Plant plant = new Plant(500901);
        plant.setLanguage(new Language(500901));
        BusinessUnit bu = new BusinessUnit(500901);
        bu.setPlant(plant);
        WEBUser webUser = new WEBUser();
        webUser.setPlant(plant);
        webUser.setLoginName("webuser500901");
        webUser.setEmailAddress("web@example.org");
        SysUserProfile followUpUser = new SysUserProfile(followUpUserID);
        followUpUser.setName("U" + followUpUserID);
        followUpUser.setLanguage(new Language(500901));
        CustomerLink customer = new CustomerLink();
        customer.setCustomerNumber(500901);
        Contact contact = new Contact();
        contact.setBusinessUnit(bu);
        contact.setCreatedByWebUser(webUser);
        contact.setFollowUpByUser(followUpUser);
        contact.setCustomerLink(customer);
        contact.setCallNumber(77);
        return contact;
    }

    /**
     * Covers both outcomes: the first contact's employee has an address and gets the mail, while
     * the second's has none and the call throws.
     */
    @Test
    void followUpEmployeeGetsTheMailWithTheContactsDetails() throws Exception {
        // The e-mail template of document type 38 for the plant and business unit gives the
        // sender, subject and body. Going by the assertions, #C becomes the call number 77, #A the
        // customer number, #L the web user's login and #W its address.
        inTransaction(con -> {
            for (String sql : new String[] {"insert into LANGUAGES (LANGUAGE_ID, CODE) values (500901, 'IT')",
                    "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID) values (500901, '500901', 'Plant 500901', 500901)",
                    "insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMAIL) values (500901, 500901, 500901, 'Follower', "
                            + "'follow@example.org'), (500902, 500901, 500902, 'No mail', null)",
                    "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, EMPLOYEE_ID, ACTIVE) values (500901, 'U500901', 500901, 'Y'), "
                            + "(500902, 'U500902', 500902, 'Y')",
                    "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, PLANT_ID, BUSINESSUNIT_ID, FROMACCOUNT, SUBJECT, BODY) values (500901, 38, "
                            + "500901, 500901, 'laundry@example.org', 'Contact #C of customer #A', 'From #L (#W)')"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Port 0 lets the system pick a free port, which MAILPORT then names, so the mail goes to
        // this socket on localhost; try-with-resources closes it when the test ends.
        try (ServerSocket server = new ServerSocket(0)) {
            setting("MAILPORT", "I", String.valueOf(server.getLocalPort()));
            setting("MAILUSERNAME", "S", "mailer");
            setting("MAILUSERPASSWORD", "S", "secret");
            setting("SMTPSERVERNAME", "S", "localhost");
            // Plain SMTP without SMTPS, since the test socket speaks no TLS.
            setting("EMAILVIASECURESMTPS", "B", "N");
            setting("DEBUG_LEVEL", "I", "0");
            // Waiting for the mail on another thread lets the send call below run its SMTP
            // exchange on this one. It starts before the send, so the socket is being served when
            // the call connects.
            Future<String> mail = CompletableFuture.supplyAsync(() -> mailReceived(server));
            Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
            session.setBusinessUnit(contact(500901).getBusinessUnit());
            Language italian = new Language(500901);
            italian.setCode("IT");
            // The session's current language is set to the code IT, matching LANGUAGES row 500901
            // that the plant uses.
            session.updateCurrentLanguage(italian);
            // The nested session is ended in the finally below, so it doesn't stay active after
            // the test, even when an assertion fails.
            ServerSessionMgr.startNestedSession(session);
            try {
                ContactMgr contactMgr = context.getBean(ContactMgr.class);
                contactMgr.sendNotificationToLaundryEmployee(contact(500901));
                // Waits at most 20 seconds; a TimeoutException then fails the test instead of
                // hanging it.
                String received = mail.get(20, TimeUnit.SECONDS);
                // The received text holds the SMTP exchange, so the recipient shows as RCPT TO
                // with the employee's address, not the web user's.
                assertTrue(received.contains("RCPT TO:<follow@example.org>"), received);
                assertTrue(received.contains("Subject: Contact 77 of customer 500901"), received);
                assertTrue(received.contains("From webuser500901 (web@example.org)"), received);

                // a follow-up user whose employee has no e-mail address: no mail, an error says why
                ServerArchipelException noMail = assertThrows(ServerArchipelException.class, () -> contactMgr.sendNotificationToLaundryEmployee(contact(500902)));
                // The message names both the employee and the system user, so the record that
                // lacks the address can be found.
                assertTrue(noMail.getMessage().contains("Employee No mail of system user U500902 has no e-mail address"), noMail.getMessage());
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        }
    }
}
