/*
 * Mails files as attachments of one message, using the plant's mail server settings and the
 * recipients, subject and body stored for a document type. The scheduled path lists the plant's
 * export folder, sends all its files in one message, then moves each file into a sent subfolder.
 * It logs through the runner's log for the plant process.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSEmailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Sends documents (files) by e-mail with the plant's e-mail setting of their document type, over the
 * plant's mail server settings. The scheduled run sends the files waiting in the plant's PDF export
 * folder (PDFEXPORTPATH) with the setting of {@link #DOCTYPE_DOCUMENTS} and moves them into its
 * "sent" subfolder.
 */
@Service
public class SendDocumentsByEmail implements MethodObject {

	static final int DOCTYPE_DOCUMENTS = 0;

	public void sendEmailForDocType(Plant plant, List<String> listFilesToSend, int docType) throws ServerArchipelException {
		// Recipients, sender, subject and body all come from this setting for the plant and
		// docType.
		EmailSetting emailSetting = getBean(ABSEmailUtil.class).getEmailSettingsForPlantAndDocType(plant.getID(), docType);
		ABSEmailUtil emailUtil = getBean(ABSEmailUtil.class);
		MailSender mailSender = new MailSender();
		// Server, port, account and STARTTLS are read from the plant's settings on every call, so
		// a changed setting takes effect on the next send.
		mailSender.setSmtpServer(getStringSettingValue(plant, "SMTPSERVERNAME"));
		mailSender.setMailPort(getIntSettingValue(plant, "MAILPORT"));
		mailSender.setUserName(getStringSettingValue(plant, "MAILUSERNAME"));
		mailSender.setPassword(getStringSettingValue(plant, "MAILUSERPASSWORD"));
		mailSender.setUseSTARTTLS(getBooleanSettingValue(plant, "EMAILVIASECURESMTPS"));
		try {
			// The To, CC and BCC strings are each turned into addresses by ABSEmailUtil, and all
			// files go as attachments of the same e-mail.
			mailSender.sendEmail(emailUtil.getEmailAddresses(emailSetting.getToAccount()), emailUtil.getEmailAddresses(emailSetting.getToCC()),
					emailUtil.getEmailAddresses(emailSetting.getToBCC()), emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(),
					listFilesToSend.toArray(new String[0]));
		} catch (SendEmailException e) {
			// A mail failure becomes a ServerArchipelException that keeps the original cause.
			throw new ServerArchipelException("E-mail not sent", e.getMessage(), e);
		}
	}

	public void sendEmail(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessRunnerWithLog runner = Main.getBean(ScheduledProcessRunnerWithLog.class);
		ScheduledProcessLogFile log = runner.getLog(plantProcess);
		try {
			String path = getStringSettingValue(plantProcess.getPlant(), "PDFEXPORTPATH");
			// Only plain files are taken, so the sent subfolder and its contents are never sent
			// again. listFiles gives null when the path is not a readable folder, and that counts
			// as nothing to send.
			File[] files = path == null ? null : new File(path).listFiles(File::isFile);
			if (files == null || files.length == 0) {
				log.addMessageLinePlusNewLine("No documents to send in " + path);
				return;
			}
			List<String> names = new ArrayList<>();
			for (File file : files) {
				names.add(file.getAbsolutePath());
			}
			// Files are moved only after the send returns. If the send throws, they all stay in
			// place for the next run.
			sendEmailForDocType(plantProcess.getPlant(), names, DOCTYPE_DOCUMENTS);
			File sent = new File(path, "sent");
			sent.mkdirs();
			for (File file : files) {
				// A file that cannot be moved stays in the folder and is logged, so the next run
				// mails it again.
				if (!file.renameTo(new File(sent, file.getName()))) {
					log.addMessageLinePlusNewLine("Not moved: " + file.getName());
				}
			}
			log.addMessageLinePlusNewLine("Documents sent: " + files.length);
		} finally {
			// The log is ended on every path, including the early return and a failed send.
			runner.endLog(log);
		}
	}
}
