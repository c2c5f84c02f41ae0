/*
 * Builds a MailSender from the plant's mail settings and takes the sender address from the plant's
 * invoice e-mail setting. It then sends one test mail, with an optional blank attachment of the
 * given size, reports the outcome to the callback and rethrows failures. The temporary attachment
 * file is deleted on every path.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSEmailUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.springframework.stereotype.Service;

/**
 * Sends a test e-mail with the plant's mail server settings and the sender of its invoice e-mail
 * setting, with an attachment of the given size (in kilobytes; 0 for none), and reports the
 * outcome in the progress object.
 */
@Service
public class TestEmailService implements MethodObject {

	private ABSEmailUtil absEmailUtil;

	public void sendTestMail(CallbackObject pl, Plant plant, String toEmail, int attachmentSize) throws ServerArchipelException {
		// The lookup fails fast before any mail settings are read.
		EmailSetting emailSetting = absEmailUtil.getInvoiceEmailSettingForTest(plant.getID());
		if (emailSetting == null) {
			throw new ServerArchipelException("No invoice e-mail setting for plant " + plant.getCode() + " to take the sender from");
		}
		MailSender mailSender = new MailSender();
		// Port, credentials, server and STARTTLS all come from the plant's system settings.
		mailSender.setMailPort(getIntSettingValue(plant, "MAILPORT"));
		mailSender.setUserName(getStringSettingValue(plant, "MAILUSERNAME"));
		mailSender.setPassword(getStringSettingValue(plant, "MAILUSERPASSWORD"));
		mailSender.setSmtpServer(getStringSettingValue(plant, "SMTPSERVERNAME"));
		mailSender.setUseSTARTTLS(getBooleanSettingValue(plant, "EMAILVIASECURESMTPS"));
		// Null until created, so the finally block deletes only a file that was actually made.
		File attachment = null;
		try {
			// The toEmail text is turned into an array of addresses for sendEmail.
			String[] to = absEmailUtil.getEmailAddresses(toEmail);
			String subject = "Test e-mail of plant " + plant.getCode();
			String body = "This is a test e-mail" + (attachmentSize > 0 ? " with an attachment of " + attachmentSize + " KB." : ".");
			if (attachmentSize > 0) {
				// Created only when a size above 0 was asked for.
				attachment = File.createTempFile("TestEmailAttachment", ".bin");
				try (RandomAccessFile file = new RandomAccessFile(attachment, "rw")) {
					// setLength fills the file with zeros of the exact size. For example, 500
					// gives 512000 bytes, and the 1024L keeps the multiplication in long.
					file.setLength(attachmentSize * 1024L);
				}
				// Sends with empty CC and BCC arrays.
				mailSender.sendEmail(to, new String[0], new String[0], emailSetting.getFromAccount(), subject, body, attachment.getAbsolutePath());
			} else {
				mailSender.sendEmail(to, new String[0], new String[0], emailSetting.getFromAccount(), subject, body);
			}
			// Success is reported only after sendEmail returns without throwing.
			if (pl != null) {
				pl.setMessage("Test e-mail sent to " + toEmail);
			}
		} catch (SendEmailException | IOException ex) {
			if (pl != null) {
				pl.setErrorMessage("Test e-mail to " + toEmail + " failed: " + ex.getMessage());
			}
			// The error text goes to the callback first, then the exception is rethrown wrapped
			// with its cause.
			throw new ServerArchipelException(ex.getMessage(), ex);
		} finally {
			// Runs after both success and failure, so no temporary file is left behind.
			if (attachment != null) {
				attachment.delete();
			}
		}
	}
}
