package obvatia.bl.pwb;

import java.sql.Date;
import java.util.List;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.PackingNote;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import org.springframework.stereotype.Service;

@Service
public class ClientDeliveryNoteProcessing {

	public void closeBatch(CallbackObject progress, List batches, long employeeID, boolean extraHandling, Date specificDelDate, boolean generateRDN) throws ServerArchipelException {
		//BODY closeBatch
		throw new UnsupportedOperationException("ClientDeliveryNoteProcessing.closeBatch");
	}

	public List closeBatch(CallbackObject progress, List<Batch> list2, long employeeID, boolean extraHandling, Date specificDelDate, boolean generateRDN, int presortNumber, boolean printCDN, boolean printRDN) throws ServerArchipelException {
		//BODY closeBatch
		throw new UnsupportedOperationException("ClientDeliveryNoteProcessing.closeBatch");
	}

	public void closeClientDeliveryNote(ClientDeliveryNote cdn, List<ClientDeliveryNoteLine> list2, Batch batch, Date deliveryDate, CallbackObject callbackObject5, boolean flag6, boolean flag7, boolean flag8, boolean createSpecialCharges) throws ServerArchipelException {
		//BODY closeClientDeliveryNote
		throw new UnsupportedOperationException("ClientDeliveryNoteProcessing.closeClientDeliveryNote");
	}

	public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, Date date3) throws ServerArchipelException {
		//BODY updateClientDeliveryNotesForBatch
		throw new UnsupportedOperationException("ClientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch");
	}

	public List<PackingNote> generateResidentialDeliveryNotesForBatch(ProxyCallbackProgressListener proxyPL, Batch batch, int presortNumber) throws ServerArchipelException {
		//BODY generateResidentialDeliveryNotesForBatch
		throw new UnsupportedOperationException("ClientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch");
	}

	public List<PackingNote> generateResidentialDeliveryNotesForBatch(ProxyCallbackProgressListener proxyPL, Batch batch, boolean closeBatchNow, boolean printCDN, boolean printRDN, int presortNumber, Date specificDelDate) throws ServerArchipelException {
		//BODY generateResidentialDeliveryNotesForBatch
		throw new UnsupportedOperationException("ClientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch");
	}

	public void createDeliveryHistory(ClientDeliveryNote cdn, List<DeliveryHistory> list2, Batch batch, ClientDeliveryNoteLine cdnl, long idCust, long idDept, long idDP, Date date8, boolean flag9) throws ServerArchipelException {
		//BODY createDeliveryHistory
		throw new UnsupportedOperationException("ClientDeliveryNoteProcessing.createDeliveryHistory");
	}

	public void createWeighigHistory(ClientDeliveryNote cdn, Batch batch, long idCust, long idDept, long idDP) throws ServerArchipelException {
		//BODY createWeighigHistory
		throw new UnsupportedOperationException("ClientDeliveryNoteProcessing.createWeighigHistory");
	}
}
