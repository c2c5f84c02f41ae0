/*
 * Chooses the email recipients for an invoice or statement. When settlement is active and the
 * document type is not 2, a per-debtor billing setting selects the customer's invoice contacts,
 * the debtor's, both merged, or the contact person on the invoice header. Otherwise the header
 * contact person's "|"-joined address field is split. Contact lists fall back to the customer's
 * own email, and the MULTIPLEINVANDSTMCONTACTS setting decides whether several addresses are kept
 * or reduced to one.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.customer.PDContactPerson;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContactPersonMailsService implements MethodObject, IABSInjectable {

    public static final String DELIMITER = "|";
    private static final String REGEXP_SPLIT_DELIMITER = "\\" + DELIMITER;
    public static final String EMAIL_SEPARATOR = "; ";
    private PDContactPerson pdContactPerson;

    private PDApplicationServer pdApplicationServer;


    public List<String> getEmailsToSendInvoiceOrStatement(InvoiceHeader ih, boolean isSettlementActive)
            throws ServerArchipelException {
        if (isSettlementActive && ih.getDocumentType() != 2) {
            Customer c = ih.getCustomer();
            Customer d = ih.getDebtor();
            // EMAILDIRECTINVOICETO is read from the debtor's billing info, not the customer's; 0
            // selects the header contact person.
            int emailDirectInvoiceTo = ABSNumberUtils.toInt(pdApplicationServer
                    .getObjectByCode("CUSTOMERBILLINGINFO", "EMAILDIRECTINVOICETO", 1, new String[] { "CUSTOMER_ID" }, new Object[] { d.getID() }), 0);
            if (emailDirectInvoiceTo == 0) {
                /* send to contact person set on invoice header */
                return getContactPersonEmails(ih.getContactPerson().getEMail());
            }

            List<String> emails;

            switch (emailDirectInvoiceTo) {
                case 1:
                    emails = getInvoiceContactPersonEmails(c);
                    // Option 1 tries the customer first and uses the debtor only when the customer
                    // yields no address at all, even after the fallback email, and the debtor is a
                    // different party.
                    if (emails.isEmpty() && c.getID() != d.getID()) {
                        emails = getInvoiceContactPersonEmails(d);
                    }
                    break;
                case 2:
                    emails = getInvoiceContactPersonEmails(d);
                    break;
                case 3:
                    // Option 3 merges customer and debtor addresses; when both are the same party,
                    // the customer's list is returned as is, without joining.
                    emails = new ArrayList<>(getInvoiceContactPersonEmails(c));
                    if (c.getID() != d.getID()) {
                        List<String> debtorEmails = getInvoiceContactPersonEmails(d);
                        emails = createMailList(emails, debtorEmails);
                    }
                    break;
                default:
                    // Any other setting value sends to nobody.
                    emails = Collections.emptyList();
                    break;
            }
            return emails;
        }
        /* send to contact person set on invoice header */
        return getContactPersonEmails(ih.getContactPerson().getEMail());
    }

    private List<String> getInvoiceContactPersonEmails(Customer c) throws ServerArchipelException {
        List<String> emails = pdContactPerson.getEmailsForInvoiceContactPersons(c.getID());
        return getUsableEmails(emails, c);
    }

    /**
     * An empty contact list falls back to the customer's email. Several contacts are kept only
     * when the setting allows it; otherwise only the first one is kept.
     */
    private List<String> getUsableEmails(List<String> contactPersonEmails, Customer customer)
            throws ServerArchipelException {
        if (contactPersonEmails.isEmpty()) {
            return getFallbackEmail(customer);
        }
        if (contactPersonEmails.size() == 1 || allowsMultipleInvoiceOrStatementContacts()) {
            return contactPersonEmails;
        }
        return Collections.singletonList(contactPersonEmails.get(0));
    }

    /**
     * Uses the email already loaded on the customer and queries the CUSTOMER table only when it is
     * null. A query that finds no row leaves an empty list.
     */
    private List<String> getFallbackEmail(Customer c) throws ServerArchipelException {
        String email = c.getEMail();
        if (email == null) {
            try {
                email = (String) pdApplicationServer
                        .getObjectByCode("CUSTOMER", "EMAIL", 1, new String[] { "CUSTOMER_ID" }, new Object[] { c.getID() });
            } catch (ExhaustedResultSetException e) {
                /* Ignore */
            }
        }

        return email == null ? Collections.emptyList() : Collections.singletonList(email);
    }

    /**
     * The delimiter is escaped because split takes a regex and a bare "|" would match everywhere.
     * For example, "a@x|b@y||" gives [a@x, b@y]; empty pieces and a null input give no entries.
     */
    public static List<String> getContactPersonEmails(String concatenated) {
        List<String> emails = new ArrayList<>();
        if (concatenated != null) {
            for (String email : concatenated.split(REGEXP_SPLIT_DELIMITER)) {
                if (!ABSStringUtils.isEmpty(email)) {
                    emails.add(email);
                }
            }
        }
        return emails;
    }

    /**
     * Builds the union in order with customer addresses first, skipping repeats, so [a, b] and [b,
     * c] give [a, b, c]. When multiple contacts are not allowed, the result becomes the single
     * entry "a; b; c".
     */
    public List<String> createMailList(List<String> customerEmails, List<String> debtorEmails) throws ServerArchipelException {
        List<String> emails = new ArrayList<>(customerEmails);
        for (String email : debtorEmails) {
            if (!emails.contains(email)) {
                emails.add(email);
            }
        }
        if (!allowsMultipleInvoiceOrStatementContacts()) {
            emails = Collections.singletonList(String.join(EMAIL_SEPARATOR, emails));
        }

        return emails;
    }

    public static String createSingleToLineFromRecipientList(List<String> toEmails) {
        return String.join(EMAIL_SEPARATOR, toEmails);
    }

    /**
     * Only the first address is returned; null or an empty list gives null.
     */
    public static String getAddressForUpdateInvoiceHeader(List<String> contactPersonEmails) {
        if (ABSCollectionsUtils.isEmpty(contactPersonEmails)) {
            return null;
        }
        return contactPersonEmails.get(0);
    }

    public boolean allowsMultipleInvoiceOrStatementContacts() throws ServerArchipelException {
        return getIntSettingValue("MULTIPLEINVANDSTMCONTACTS") == 1;
    }
}
