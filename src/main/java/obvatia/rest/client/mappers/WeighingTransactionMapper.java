/*
 * Converts weighing transactions to and from their REST resource. Related objects go through the
 * injected mappers: container, container type, customer, department, distribution point and
 * weighing category. The parent transaction travels as an ID, and timestamps travel as longs.
 * Outbound timestamps are converted with the server's default time zone ID, while inbound ones go
 * through the UTC conversion with no zone argument.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.WeighingTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WeighingTransactionResource;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WeighingTransactionMapper implements GenericMapper<WeighingTransactionResource, WeighingTransaction> {

    /**
     * Fills every resource field. Gross and tare weight, weight decimals, and the type, origin and
     * status fields are copied as they are, with no rounding or conversion.
     */
    @Override
    public void updateResourceFromPO(WeighingTransactionResource weighingTransactionResource, WeighingTransaction weighingTransaction) throws ServerArchipelException {
        // Both timestamps pass the JVM default time zone ID as the zone argument, not a
        // per-session zone.
        weighingTransactionResource.setCreationTimestamp(ABSDateUtilsJavaScript.fromTimestampToLongUTC(weighingTransaction.getCreationTimestamp(), TimeZone.getDefault().getID()));
        weighingTransactionResource.setContainer(containerMapper.getResourceFromPO(weighingTransaction.getContainer()));
        weighingTransactionResource.setContainerType(containerTypeMapper.getResourceFromPO(weighingTransaction.getContainerType()));
        weighingTransactionResource.setCustomer(customerMapper.getResourceFromPO(weighingTransaction.getCustomer()));
        weighingTransactionResource.setDepartment(departmentMapper.getResourceFromPO(weighingTransaction.getDepartment()));
        weighingTransactionResource.setDistributionPoint(distributionPointMapper.getResourceFromPO(weighingTransaction.getDistributionPoint()));
        weighingTransactionResource.setWeighingCategory(weighingCategoryMapper.getResourceFromPO(weighingTransaction.getWeighingCategory()));
        weighingTransactionResource.setGrossWeight(weighingTransaction.getGrossWeight());
        weighingTransactionResource.setTareWeight(weighingTransaction.getTareWeight());
        // A missing parent is sent as -1L. Inbound, any ID of 0 or less clears the parent, so -1L
        // round-trips to null.
        weighingTransactionResource.setParentWeighingTransactionID(weighingTransaction.getParentWeighingTransaction() != null ? weighingTransaction.getParentWeighingTransaction().getID() : -1L);
        weighingTransactionResource.setTransferStatus(weighingTransaction.getTransferStatus());
        weighingTransactionResource.setCancellationTimestamp(ABSDateUtilsJavaScript.fromTimestampToLongUTC(weighingTransaction.getCancellationTimestamp(), TimeZone.getDefault().getID()));
        weighingTransactionResource.setWeightDecimals(weighingTransaction.getWeightDecimals());
        weighingTransactionResource.setWeighingSequenceNr(weighingTransaction.getWeighingSequencenr());
        weighingTransactionResource.setWeighingTransactionType(weighingTransaction.getWeighingTransactionType());
        weighingTransactionResource.setOrigin(weighingTransaction.getOrigin());
        weighingTransactionResource.setBrandType(weighingTransaction.getBrandType());
        weighingTransactionResource.setExchangeCartUndeliverable(weighingTransaction.getExchangeCartUndeliverable().getValue());
    }

    /**
     * Overwrites every field of the transaction from the resource except the creation timestamp,
     * which is kept unless the resource's value is positive. Related objects are replaced by
     * whatever the nested mappers return for the resource's sub-resources.
     */
    @Override
    public void updatePOFromResource(WeighingTransaction weighingTransaction, WeighingTransactionResource weighingTransactionResource) throws ServerArchipelException {
        // A creation timestamp of 0 or less keeps the transaction's existing value. The
        // cancellation timestamp below, by contrast, is always converted and overwritten.
        if (weighingTransactionResource.getCreationTimestamp() > 0) {
            weighingTransaction.setCreationTimestamp(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(weighingTransactionResource.getCreationTimestamp()));
        }
        weighingTransaction.setContainer(containerMapper.getPOFromResource(weighingTransactionResource.getContainer()));
        weighingTransaction.setContainerType(containerTypeMapper.getPOFromResource(weighingTransactionResource.getContainerType()));
        weighingTransaction.setCustomer(customerMapper.getPOFromResource(weighingTransactionResource.getCustomer()));
        weighingTransaction.setDepartment(departmentMapper.getPOFromResource(weighingTransactionResource.getDepartment()));
        weighingTransaction.setDistributionPoint(distributionPointMapper.getPOFromResource(weighingTransactionResource.getDistributionPoint()));
        weighingTransaction.setWeighingCategory(weighingCategoryMapper.getPOFromResource(weighingTransactionResource.getWeighingCategory()));
        weighingTransaction.setGrossWeight(weighingTransactionResource.getGrossWeight());
        weighingTransaction.setTareWeight(weighingTransactionResource.getTareWeight());
        // Unlike the creation timestamp, the parent is cleared when the ID is 0 or less. A
        // positive ID becomes a new transaction holding only that ID, not a loaded record.
        weighingTransaction.setParentWeighingTransaction(weighingTransactionResource.getParentWeighingTransactionID() > 0 ? new WeighingTransaction(weighingTransactionResource.getParentWeighingTransactionID()) : null);
        weighingTransaction.setTransferStatus(weighingTransactionResource.getTransferStatus());
        weighingTransaction.setCancellationTimestamp(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(weighingTransactionResource.getCancellationTimestamp()));
        weighingTransaction.setWeightDecimals(weighingTransactionResource.getWeightDecimals());
        weighingTransaction.setWeighingSequenceNr(weighingTransactionResource.getWeighingSequenceNr());
        weighingTransaction.setWeighingTransactionType(weighingTransactionResource.getWeighingTransactionType());
        weighingTransaction.setOrigin(weighingTransactionResource.getOrigin());
        weighingTransaction.setBrandType(weighingTransactionResource.getBrandType());
        // valueOf turns the value produced by getValue in updateResourceFromPO back into the
        // nested ExchangeCartUndeliverable type. A change to the representation on one side needs
        // a matching change on the other.
        weighingTransaction.setExchangeCartUndeliverable(WeighingTransaction.ExchangeCartUndeliverable.valueOf(weighingTransactionResource.getExchangeCartUndeliverable()));
    }

    @Autowired private ContainerMapper containerMapper;
    @Autowired private CustomerMapper customerMapper;
    @Autowired private DepartmentMapper departmentMapper;
    @Autowired private WeighingCategoryMapper weighingCategoryMapper;
    @Autowired private ContainerTypeMapper containerTypeMapper;
    @Autowired private DistributionPointMapper distributionPointMapper;

}
