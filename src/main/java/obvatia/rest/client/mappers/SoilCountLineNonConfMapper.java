/*
 * Maps a soil count non-conformance line to and from its resource. The parent soil count line
 * travels only as its ID, and the reject reason is converted by RejectReasonMapper. On the way in,
 * the parent is rebuilt as a new SoilCountLineWS built from that ID alone.
 */
package obvatia.rest.client.mappers;

import obvatia.entities.billing.SoilCountLineNonConf;
import obvatia.entities.billing.SoilCountLineWS;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SoilCountLineNonConfResource;

import org.springframework.stereotype.Service;

@Service
public class SoilCountLineNonConfMapper implements GenericMapper<SoilCountLineNonConfResource, SoilCountLineNonConf> {
    private RejectReasonMapper rejectReasonMapper;

    @Override
    public void updateResourceFromPO(SoilCountLineNonConfResource res, SoilCountLineNonConf po) throws ServerArchipelException {
        // The line must have a parent SoilCountLineWS here, or getID cannot be called.
        res.setSoilCountLineWSID(po.getSoilCountLineWS().getID());
        res.setRejectReason(rejectReasonMapper.getResourceFromPO(po.getRejectReason()));
        res.setQuantity(po.getQuantity());
        res.setSystemUserID(po.getSystemUserID());
        res.setTimestamp(po.getTimestamp());
    }

    @Override
    public void updatePOFromResource(SoilCountLineNonConf po, SoilCountLineNonConfResource res) throws ServerArchipelException {
        // The parent is built from the ID alone, so no other fields of the parent are set by this
        // mapper.
        po.setSoilCountLineWS(new SoilCountLineWS(res.getSoilCountLineWSID()));
        po.setRejectReason(rejectReasonMapper.getPOFromResource(res.getRejectReason()));
        po.setQuantity(res.getQuantity());
        po.setSystemUserID(res.getSystemUserID());
        po.setTimestamp(res.getTimestamp());
    }
}
