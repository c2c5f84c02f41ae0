/*
 * Serves as the business-layer entry point for contacts, handling web contacts, route check-in,
 * follow-up notes, counters and notifications. Most methods pass their arguments straight to one
 * data-access object and return its result. A few compose steps: deleting linked contacts before
 * the contact, adding a note with an optional status update, loading details before notifying, and
 * building update or list records. Methods that write through the data layer carry doCommit =
 * true, while read-only methods rely on the class-level annotation alone.
 */
package obvatia.bl.contact;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactDetailsForUpdate;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.StoreContactFromABSProcessor;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactCategory;
import obvatia.dal.applicationaccess.PDContactCause;
import obvatia.dal.applicationaccess.PDContactFollowUpNote;
import obvatia.dal.applicationaccess.PDContactResolution;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.billing.DTOContactNotesDates;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContactMgr extends GenericManager implements IContactMgr {

    /**
     * Each data-access field serves one kind of record, such as contacts, categories, causes,
     * contact persons, customer activities, follow-up notes, system user profiles or resolutions.
     */
    private PDContact pdContact;
    private PDContactCategory pdContactCategory;
    private PDContactCause pdContactCause;
    private PDContactPerson pdContactPerson;
    private PDCustomerActivities pdCustomerActivities;
    private PDContactFollowUpNote pdContactFollowUpNote;
    private PDSysUserProfile pdSysUserProfile;
    private PDContactResolution pdContactResolution;

    @Override
    @AbsTransactional(doCommit = true)
    public void closeWebContact(long contactID, long webUserId) throws ServerArchipelException {
        pdContact.closeWebContact(contactID, webUserId);
    }

    @Override
    public boolean existsContactCauseVisibleOnWeb() throws ServerArchipelException {
        return pdContactCause.existsContactCauseVisibleOnWeb();
    }

    @Override
    public List<ContactCategory> getContactCategoriesForWeb(WEBUser webUser) throws ServerArchipelException {
        return pdContactCategory.getContactCategoriesForWeb(webUser);
    }

    @Override
    public List<ContactCause> getContactCausesForWeb(WEBUser webUser) throws ServerArchipelException {
        return pdContactCause.getContactCausesForWeb(webUser);
    }

    @Override
    public ContactPerson getContactPersonForWebContact(long webUserID, long customerID) throws ServerArchipelException {
        return pdContactPerson.getContactPersonForWebContact(webUserID, customerID);
    }

    @Override
    public List<ContactWebDTO> getContactsForWeb(long customerID, long createdByWebUserID, WebLanguagesDTO languages) throws ServerArchipelException {
        return pdContact.getContactsForWeb(customerID, createdByWebUserID, languages);
    }

    @Override
    public List<CustomerActivities> getCustomerActivitiesForWebContact(WEBUser webUser, long customerID) throws ServerArchipelException {
        return pdCustomerActivities.getCustomerActivitiesForWebContact(webUser, customerID);
    }

    @Override
    public SysUserProfile getFollowUpUserForWebContact(long businessUnitID, long activityID, long customerID) throws ServerArchipelException {
        return pdSysUserProfile.getFollowUpUserForWebContact(businessUnitID, activityID, customerID);
    }

    /**
     * Fills the passed instance in place and returns that same object, not a copy.
     */
    @Override
    public Contact loadContactDetails(Contact contact) throws ServerArchipelException {
        pdContact.loadDetails(contact);
        return contact;
    }

    public List<ContactPerson> getAllContactPersonsPerCustomer(long customerID, boolean showActiveOnly, boolean loadWebUsers) throws ServerArchipelException {
        return pdContactPerson.getInfoCollection(customerID, -1, showActiveOnly, loadWebUsers);
    }

    @Override
    public List<Contact> getLinkedContacts(long contactID) throws ServerArchipelException {
        return pdContact.getLinkedContacts(contactID);
    }

    @Override
    public String getRouteStopCodeForContactID(long contactID) throws ServerArchipelException {
        return pdContact.getRouteStopCodeForContactID(contactID);
    }

    /**
     * The linked contacts are removed before the contact itself, and both removals share the one
     * committing transaction.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void removeAllLinkedContacts(long contactID) throws ServerArchipelException {
        pdContact.removeAllLinkedContacts(contactID);
        pdContact.remove(contactID);
    }

    /**
     * Three counts are put directly under keys 11, 1 and 2, then two data-layer maps are merged
     * in. putAll overwrites equal keys, so a key present in a merged map replaces the direct
     * count. The last-updated map wins over the created-by map. For example, if the created-by map
     * holds {2=5} and the last-updated map holds {2=7}, key 2 ends as 7.
     */
    @Override
    public Map<Integer, Integer> getCountersForContactManagerPendingContacts() throws ServerArchipelException {
        Map<Integer, Integer> counters = new HashMap<>();
        counters.put(11, pdContact.getNoOfNotOverdueFollowUpByCurrentUser());
        counters.put(1, pdContact.getNoOfOverdueFollowUpByCurrentUser());
        counters.put(2, pdContact.getNoOfOverdueFollowUpCreatedByCurrentUser());
        counters.putAll(pdContact.getCountersForContactManagerPendingContactsCreatedByCurrentUser());
        counters.putAll(pdContact.getCountersForContactManagerPendingContactsLastUpdatedByCurrentUser());
        return counters;
    }

    @Override
    public boolean hasSystemUserConnectedContacts(long systemUserID) throws ServerArchipelException {
        return pdContact.hasSystemUserConnectedContacts(systemUserID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void disconnectLinkedContactsAndDeleteContact(long contactID) throws ServerArchipelException {
        pdContact.disconnectLinkedContactsAndDeleteContact(contactID);
    }

    @Override
    public Contact getContactDetailsForRouteCheckIn(long contactID) throws ServerArchipelException {
        return pdContact.getContactDetailsForRouteCheckIn(contactID);
    }

    @Override
    public List<ContactFollowUpNote> getContactFollowUpNotes(long contactID) throws ServerArchipelException {
        return pdContactFollowUpNote.loadAll(contactID);
    }

    /**
     * A status of 0 skips the status update, but the note is always created. Both writes share one
     * committed transaction.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void processAddFollowUpNoteInRouteCheckIn(Contact contact, ContactFollowUpNote newContactFollowUpNote) throws ServerArchipelException {
        if (contact.getStatus() != 0)
            pdContact.updateContactStatusForRouteCheckIn(contact);
        pdContactFollowUpNote.create(newContactFollowUpNote);
    }

    @Override
    public boolean isRouteCheckInUserManagerOrDriver(long routeID, long routeControlID, long systemUserID) throws ServerArchipelException {
        return pdContact.isRouteCheckInUserManagerOrDriver(routeID, routeControlID, systemUserID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateContactSetFollowUpBy(Contact contact) throws ServerArchipelException {
        pdContact.updateContactSetFollowUpBy(contact);
    }

    @Override
    public DTOContactNotesDates getDTOContactNotesDates(long contactID) throws ServerArchipelException {
        return pdContact.getDTOContactNotesDates(contactID);
    }

    /**
     * The sender bean is fetched from Main on each call. It reads the contact's business unit and
     * follow-up user, so those must already be loaded.
     */
    @Override
    public void sendNotificationToLaundryEmployee(Contact contact) throws ServerArchipelException {
        Main.getBean(ContactNotificationEmailToLaundryEmployeeSender.class).sendWebNotificationMailToLaundryEmployee(contact);
    }

    /**
     * Details are loaded into the same contact first, so the sender sees the follow-up user and
     * other fields that a bare contact may lack.
     */
    public void sendNotificationToLaundryEmployeeAfterDetailsLoad(Contact contact) throws ServerArchipelException {
        loadContactDetails(contact);
        sendNotificationToLaundryEmployee(contact);
    }

    /**
     * A new contact carrying only the ID is filled by loadInfo, so an unknown ID returns whatever
     * loadInfo leaves in the object.
     */
    @Override
    public Contact getContactInfoForId(long contactId) throws ServerArchipelException {
        Contact contact = new Contact(contactId);
        pdContact.loadInfo(contact);
        return contact;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeContact(Contact contact) throws ServerArchipelException {
        Main.getBean(StoreContactFromABSProcessor.class).storeContact(contact);
    }

    /**
     * Builds a flat update record from the contact and the acting user. A contact without a
     * resolution sends resolution ID 0. sysUser must not be null.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void closeContactTeleservices(Contact contact, SysUserProfile sysUser) throws ServerArchipelException {
        ContactDetailsForUpdate contactDetailsForUpdate = new ContactDetailsForUpdate();
        contactDetailsForUpdate.setContactID(contact.getID());
        contactDetailsForUpdate.setCallNumber(contact.getCallNumber());
        contactDetailsForUpdate.setContactResolutionID(contact.getContactResolution() != null ? contact.getContactResolution().getID() : 0);
        contactDetailsForUpdate.setSystemUserID(sysUser.getID());
        contactDetailsForUpdate.setSystemUserName(sysUser.getName());

        pdContact.processAutoCloseContact(contactDetailsForUpdate);
    }

    /**
     * Two separate queries run. The list honours the selection conditions, but the not-completed
     * count uses only the route control ID and route code.
     */
    @Override
    public ContactListsDTO getContactsForRouteCheckIn(long routeControlID, String routeCode, SelectionCriteria conditions) throws ServerArchipelException {
    	ContactListsDTO dto = new ContactListsDTO();
    	dto.setContacts(pdContact.getContactsForRouteCheckIn(routeControlID, routeCode, conditions));
    	dto.setNotCompletedContacts(pdContact.getCountForContactsTab(routeControlID, routeCode));
        return dto;
    }

    @Override
    public List<Long> getActiveCustomerDeliverySchemeChildren(long masterCustomerID) throws ServerArchipelException {
        return pdContact.getActiveCustomerDeliverySchemeChildren(masterCustomerID);
    }

    @Override
    public ContactResolution getDefaultContactResolution() throws ServerArchipelException {
        return pdContactResolution.getDefaultContactResolution();
    }

}
