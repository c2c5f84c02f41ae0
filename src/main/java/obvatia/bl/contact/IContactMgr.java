/*
 * Declares the contact calls the clients make: contacts, categories, causes and activities for a
 * web portal user and customer, contact details and linked contacts, follow-up notes and users,
 * route check-in contacts, and pending-contact counters. Contacts, categories, causes, notes and
 * resolutions are types from obvatia.bl.applicationaccess. Many calls take several long IDs in a
 * row, which the compiler cannot tell apart, so argument order must follow the declared names.
 * Every call can throw ServerArchipelException.
 */
package obvatia.bl.contact;

import java.util.List;
import java.util.Map;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.WEBUser;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.billing.DTOContactNotesDates;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** The operations of ContactMgr that the clients call. */
public interface IContactMgr {

    /**
     * Contact ID first, then web user ID.
     */
    void closeWebContact(long contactID, long webUserId) throws ServerArchipelException;

    boolean existsContactCauseVisibleOnWeb() throws ServerArchipelException;

    List<ContactCategory> getContactCategoriesForWeb(WEBUser webUser) throws ServerArchipelException;

    List<ContactCause> getContactCausesForWeb(WEBUser webUser) throws ServerArchipelException;

    /**
     * Web user ID first, then customer ID.
     */
    ContactPerson getContactPersonForWebContact(long webUserID, long customerID) throws ServerArchipelException;

    /**
     * Customer ID first, then the ID of the creating web user, then the languages.
     */
    List<ContactWebDTO> getContactsForWeb(long customerID, long createdByWebUserID, WebLanguagesDTO languages) throws ServerArchipelException;

    List<CustomerActivities> getCustomerActivitiesForWebContact(WEBUser webUser, long customerID) throws ServerArchipelException;

    /**
     * Three long IDs in order: business unit, activity, customer.
     */
    SysUserProfile getFollowUpUserForWebContact(long businessUnitID, long activityID, long customerID) throws ServerArchipelException;

    Contact loadContactDetails(Contact contact) throws ServerArchipelException;

    List<Contact> getLinkedContacts(long contactID) throws ServerArchipelException;

    String getRouteStopCodeForContactID(long contactID) throws ServerArchipelException;

    void removeAllLinkedContacts(long contactID) throws ServerArchipelException;

    /**
     * Keys and values are both Integer.
     */
    Map<Integer, Integer> getCountersForContactManagerPendingContacts() throws ServerArchipelException;

    boolean hasSystemUserConnectedContacts(long systemUserID) throws ServerArchipelException;

    void disconnectLinkedContactsAndDeleteContact(long contactID) throws ServerArchipelException;

    Contact getContactDetailsForRouteCheckIn(long contactID) throws ServerArchipelException;

    List<ContactFollowUpNote> getContactFollowUpNotes(long contactID) throws ServerArchipelException;

    void processAddFollowUpNoteInRouteCheckIn(Contact contact, ContactFollowUpNote newContactFollowUpNote) throws ServerArchipelException;

    /**
     * Three long IDs in order: route, route control, system user.
     */
    boolean isRouteCheckInUserManagerOrDriver(long routeID, long routeControlID, long systemUserID) throws ServerArchipelException;

    void updateContactSetFollowUpBy(Contact contact) throws ServerArchipelException;

    DTOContactNotesDates getDTOContactNotesDates(long contactID) throws ServerArchipelException;

    void sendNotificationToLaundryEmployee(Contact contact) throws ServerArchipelException;

    Contact getContactInfoForId(long contactId) throws ServerArchipelException;

    void storeContact(Contact contact) throws ServerArchipelException;

    void closeContactTeleservices(Contact contact, SysUserProfile sysUser) throws ServerArchipelException;

    /**
     * The result is a ContactListsDTO holding all contacts and those not yet completed.
     */
    ContactListsDTO getContactsForRouteCheckIn(long routeControlID, String routeCode, SelectionCriteria conditions) throws ServerArchipelException;

    List<Long> getActiveCustomerDeliverySchemeChildren(long masterCustomerID) throws ServerArchipelException;

    ContactResolution getDefaultContactResolution() throws ServerArchipelException;
}
