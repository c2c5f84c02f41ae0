/*
 * Implements IEmailMgr as a thin transactional façade over email settings, test mails,
 * proof-of-delivery sending and message counts. Each method forwards to one data-access helper or
 * service and returns its result unchanged, so rules and failures come from those collaborators.
 * Only proof-of-delivery sending changes the transaction rules set at class level.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDEmailSettingReplParam;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring proxies the class itself rather than only IEmailMgr, so calls pass through the proxy
 * where the transaction annotations apply.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class EmailMgr extends GenericManager implements IEmailMgr {
  private PDEmailSetting pdEmailSetting;
  private PDCustomer pdCustomer;
  private PDEmailSettingReplParam pdEmailSettingReplParam;
  private ApplicationAccessService applicationAccessService;
  private TestEmailService testEmailService;
  private PDContactPerson pdContactPerson;

  /**
   * Mail building and sending, including the test attachment of the given size, happen in the test
   * email service.
   */
  @Override
  public void sendTestMail(CallbackObject pl, Plant plant, String toEmail, int attachmentSize) throws ServerArchipelException {
    testEmailService.sendTestMail(pl, plant, toEmail, attachmentSize);
  }

  @Override
  public boolean existEmailSettingForDocType(long plantID, int docType) throws ServerArchipelException {
    return pdEmailSetting.existEmailSettingForDocType(plantID, docType);
  }

  @Override
  public void sendEmail(Plant plant, List<String> listFilesToSend, int docType) throws ServerArchipelException {
    applicationAccessService.sendEmail(plant, listFilesToSend, docType);
  }

  @Override
  public EmailSetting getEmailSettingsForPlantAndDocType(long plantID, int docType) throws ServerArchipelException {
    return applicationAccessService.getEmailSettingsForPlantAndDocType(plantID, docType);
  }

  /**
   * Runs in its own new transaction that commits on return, so the proof-of-delivery work is kept
   * or lost apart from any caller's transaction.
   */
  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  @Override
  public void emailProofOfDelivery(CallbackObject callbackObj, long[] packingNoteIds, String dialogCode) throws ServerArchipelException {
    // The processor is looked up from the application context on each call rather than held in a
    // field.
    Main.getBean(ProcessEmailPOD.class).runOnUserRequest(callbackObj, packingNoteIds, dialogCode);
  }

  @Override
  public Map<Integer, String> getReplaceableParameters() throws ServerArchipelException {
    return pdEmailSettingReplParam.getReplaceableParameters();
  }

  @Override
  public List<Integer> getSendingApplicationForComboBox(int docType) throws ServerArchipelException {
    return pdEmailSetting.getSendingApplicationForComboBox(docType);
  }

  @Override
  public boolean hasEmailSettingForDriverChange() {
    return pdCustomer.hasEmailSettingForDriverChange();
  }

  /**
   * Both counts come from the contact-person data, one keyed by route id and one by route status
   * control id.
   */
  @Override
  public int getNumberOfMessagesToSendForRoute(long routeId) throws ServerArchipelException {
    return pdContactPerson.getNumberOfMessagesToSendForRoute(routeId);
  }

  @Override
  public int getNumberOfMessagesToSendForRSC(long routeStatusControlID) throws ServerArchipelException {
    return pdContactPerson.getNumberOfMessagesToSendForRSC(routeStatusControlID);
  }
}
