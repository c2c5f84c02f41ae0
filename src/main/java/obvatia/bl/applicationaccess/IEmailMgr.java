/*
 * Declares the email operations of the business layer: sending a test mail, sending files of a
 * document type for a plant, looking up and checking the email setting of a plant and document
 * type, emailing proofs of delivery for packing notes, and counting messages still to send for a
 * route or a route status control. Every method except hasEmailSettingForDriverChange can throw
 * ServerArchipelException.
 */
package obvatia.bl.applicationaccess;

import java.util.List;
import java.util.Map;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

/** What EmailMgr offers its callers. */
public interface IEmailMgr {

	void sendTestMail(CallbackObject pl, Plant plant, String toEmail, int attachmentSize) throws ServerArchipelException;

	boolean existEmailSettingForDocType(long plantID, int docType) throws ServerArchipelException;

	void sendEmail(Plant plant, List<String> listFilesToSend, int docType) throws ServerArchipelException;

	EmailSetting getEmailSettingsForPlantAndDocType(long plantID, int docType) throws ServerArchipelException;

	void emailProofOfDelivery(CallbackObject callbackObj, long[] packingNoteIds, String dialogCode) throws ServerArchipelException;

	Map<Integer, String> getReplaceableParameters() throws ServerArchipelException;

	List<Integer> getSendingApplicationForComboBox(int docType) throws ServerArchipelException;

	boolean hasEmailSettingForDriverChange();

	int getNumberOfMessagesToSendForRoute(long routeId) throws ServerArchipelException;

	int getNumberOfMessagesToSendForRSC(long routeStatusControlID) throws ServerArchipelException;

}
