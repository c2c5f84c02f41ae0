/*
 * Reads the distinct contract-wide template IDs from CONTRACTEMBTEMP, then checks each template
 * and customer pair for a row of its own. When a pair has no row, it sends a one-customer copy
 * request to ContractService.copyContractEmblemTemplateToCustomers. Pairs that already have a row
 * are skipped, so a second run with unchanged data copies nothing and returns false.
 */
package obvatia.bl.contract;

import java.util.List;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Keeps the customers of a contract compliant with its emblem templates: each customer gets the
 * contract's own emblem templates (those of no customer) that it does not have yet.
 */
@Service
public class ContractCompliancyEmblemTemplateProcessing extends GenericService {

    /** For the customers (IDs; all the contract's customers when null); whether a template was added. */
    public boolean updateCompliancyEntityEmblemTemplate(long contractID, List<Long> customerIDs) throws ServerArchipelException {
        // A null list means every customer linked in CONTRACTCUSTOMER; an empty list copies
        // nothing and returns false.
        List<Long> customers = customerIDs != null ? customerIDs
                : DbUtils.queryLongs("select CUSTOMER_LINK_ID from CONTRACTCUSTOMER where CONTRACT_ID = ?", contractID);
        ContractService contractService = Main.getBean(ContractService.class);
        boolean added = false;
        for (Long templateID : DbUtils.queryLongs("select distinct EMBLEMTEMPLATE_ID from CONTRACTEMBTEMP where CONTRACT_ID = ? and CUSTOMER_ID is null "
                + "and EMBLEMTEMPLATE_ID is not null", contractID)) {
            for (Long customerID : customers) {
                if (DbUtils.queryRows("select 1 from CONTRACTEMBTEMP where CONTRACT_ID = ? and CUSTOMER_ID = ? and EMBLEMTEMPLATE_ID = ?",
                        contractID, customerID, templateID).isEmpty()) {
                    ContractEmbTemp template = new ContractEmbTemp();
                    template.setContract(new Contract(contractID));
                    template.setEmblemTemplate(new EmblemTemplate(templateID));
                    // The request template carries only the contract and template IDs and no
                    // customer; the target customer goes in the one-element list, and a copy is
                    // requested once for each missing pair.
                    contractService.copyContractEmblemTemplateToCustomers(null, template, List.of(new ContractCustomer(new Customer(customerID))));
                    added = true;
                }
            }
        }
        return added;
    }
}
