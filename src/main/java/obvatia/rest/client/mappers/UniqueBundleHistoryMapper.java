/*
 * Maps a bundle scan history entry. The scan timestamp is converted to a long value for the client
 * and back again, and the transaction type and distribution point are converted by their own
 * mappers.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.scan.UniqueBundleHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.UniqueBundleHistoryResource;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.TimeZone;

import org.springframework.stereotype.Service;

@Service
public class UniqueBundleHistoryMapper implements GenericMapper<UniqueBundleHistoryResource, UniqueBundleHistory> {
    /**
     * Converts the nested transaction type in both directions.
     */
    private TransactionTypeMapper transactionTypeMapper;
    /**
     * Converts the nested distribution point in both directions.
     */
    private DistributionPointMapper distributionPointMapper;

    @Override
    public void updateResourceFromPO(UniqueBundleHistoryResource res, UniqueBundleHistory po) throws ServerArchipelException {
        // The JVM's default time zone ID is passed along with the scan timestamp to produce the
        // UTC long. The reverse conversion in updatePOFromResource takes no zone argument.
        res.setScanTimestamp(ABSDateUtilsJavaScript.fromTimestampToLongUTC(po.getScanTimestamp(), TimeZone.getDefault().getID()));
        res.setTransactionType(transactionTypeMapper.getResourceFromPO(po.getTransactionType()));
        res.setDistributionPoint(distributionPointMapper.getResourceFromPO(po.getDistributionPoint()));
        res.setSystemUserID(po.getSystemUserID());
        res.setTimestamp(po.getTimestamp());
    }

    @Override
    public void updatePOFromResource(UniqueBundleHistory po, UniqueBundleHistoryResource res) throws ServerArchipelException {
        // The client's long value is turned back into the scan timestamp, and the nested objects
        // are then rebuilt through their mappers.
        po.setScanTimestamp(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(res.getScanTimestamp()));
        po.setTransactionType(transactionTypeMapper.getPOFromResource(res.getTransactionType()));
        po.setDistributionPoint(distributionPointMapper.getPOFromResource(res.getDistributionPoint()));
        po.setSystemUserID(res.getSystemUserID());
        po.setTimestamp(res.getTimestamp());
    }
}
