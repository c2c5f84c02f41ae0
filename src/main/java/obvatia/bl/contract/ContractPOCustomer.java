package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractPOCustomer extends PersistentObject {

    private ContractCustomer contractCustomer;
    private String endDateContractPOCustomer;
    private String startDateContractPOCustomer;

    public ContractPOCustomer() {
    }
    public ContractPOCustomer(long id) {
        super(id);
    }

    public ContractCustomer getContractCustomer() {
        return contractCustomer;
    }

    public void setContractCustomer(ContractCustomer contractCustomer) {
        this.contractCustomer = contractCustomer;
    }

    public String getEndDateContractPOCustomer() {
        return endDateContractPOCustomer;
    }

    public void setEndDateContractPOCustomer(String endDateContractPOCustomer) {
        this.endDateContractPOCustomer = endDateContractPOCustomer;
    }

    public String getStartDateContractPOCustomer() {
        return startDateContractPOCustomer;
    }

    public void setStartDateContractPOCustomer(String startDateContractPOCustomer) {
        this.startDateContractPOCustomer = startDateContractPOCustomer;
    }
}
