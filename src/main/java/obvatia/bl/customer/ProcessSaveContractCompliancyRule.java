/*
 * Replaces a contract's compliancy rules with one new rule per line of a compliancy template and
 * returns the new rules.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.contract.CompliancyTemplateLine;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCompliancy;
import obvatia.dal.DbUtils;
import obvatia.dal.contract.PDCompliancyTemplateLine;
import obvatia.dal.contract.PDContractCompliancy;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Service;

/** Applies a compliancy template to a contract: the template's attributes replace the contract's compliancy rules. */
@Service
public class ProcessSaveContractCompliancyRule extends GenericService {

    public List<ContractCompliancy> applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID) throws ServerArchipelException {
        PDContractCompliancy pdContractCompliancy = Main.getBean(PDContractCompliancy.class);
        // Existing rules are deleted first, so after a successful call the contract holds only the
        // template's attributes. If the template has no lines, the contract ends with no rules and
        // an empty list is returned.
        DbUtils.update("delete from CONTRACTCOMPLIANCY where CONTRACT_ID = ?", contractID);
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("COMPLIANCYTEMPLATE_ID", 1, compliancyTemplateID, 9);
        List<ContractCompliancy> result = new ArrayList<>();
        for (CompliancyTemplateLine line : Main.getBean(PDCompliancyTemplateLine.class).getCollection(sc)) {
            ContractCompliancy compliancy = new ContractCompliancy();
            // Only the ID is set on the new Contract object, so the rule refers to the contract
            // without loading it.
            compliancy.setContract(new Contract(contractID));
            compliancy.setContractAttribute(line.getContractAttribute());
            // Rules are created one at a time. If a create throws, the exception propagates after
            // the delete and the earlier creates have already been issued in this call.
            pdContractCompliancy.create(compliancy);
            result.add(compliancy);
        }
        return result;
    }
}
