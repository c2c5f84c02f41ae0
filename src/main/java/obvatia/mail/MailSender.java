/*
 * Settings live in plain fields and are read afresh for every message. Every sendEmail overload
 * funnels into the array form, which checks the server, builds the message with createMessage and
 * hands it to Transport.send. createMessage builds a new Session from the current fields each
 * time, so a setter change applies to the next message built.
 */
package obvatia.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Sends e-mails through an SMTP server (Jakarta Mail). Configure the server, port, user and password
 * (no user: no authentication) and whether STARTTLS is required, then call one of the sendEmail
 * methods. A body that starts with an HTML tag is sent as HTML, any other as plain text (UTF-8).
 * Attachments are file paths; a missing file is an error. Empty or null address arrays, and
 * null entries in them, are left out. Every failure is reported as a SendEmailException.
 */
public class MailSender {

	private String smtpServer;
	/**
	 * 25 is the standard SMTP port.
	 */
	private int mailPort = 25;
	private String userName;
	private String password;
	private boolean useSTARTTLS;
	private boolean debug;
	/**
	 * The same 60 000 ms is used for the connect, read and write timeouts.
	 */
	private int timeoutMillis = 60000;

	public void setSmtpServer(String smtpServer) { this.smtpServer = smtpServer; }
	public String getSmtpServer() { return smtpServer; }
	public void setMailPort(int mailPort) { this.mailPort = mailPort; }
	public int getMailPort() { return mailPort; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getUserName() { return userName; }
	public void setPassword(String password) { this.password = password; }
	public void setUseSTARTTLS(boolean useSTARTTLS) { this.useSTARTTLS = useSTARTTLS; }
	public boolean isUseSTARTTLS() { return useSTARTTLS; }
	public void setDebug(boolean debug) { this.debug = debug; }
	public boolean isDebug() { return debug; }
	/** Connection and read timeout of the SMTP connection. */
	public void setTimeoutMillis(int timeoutMillis) { this.timeoutMillis = timeoutMillis; }

	/** One recipient, no attachment. */
	public void sendEmail(String to, String from, String subject, String body) throws SendEmailException {
		// A null recipient becomes an array that holds null. addresses skips that entry, so the
		// send fails with "no recipient".
		sendEmail(new String[] { to }, null, null, from, subject, body, (String[]) null);
	}

	public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body) throws SendEmailException {
		// The cast picks the String[] overload, because a bare null would be ambiguous between the
		// String and String[] forms.
		sendEmail(to, cc, bcc, from, subject, body, (String[]) null);
	}

	/** With one attachment (null: none). */
	public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body, String attachment)
			throws SendEmailException {
		// A null attachment becomes a null array, which means no attachments.
		sendEmail(to, cc, bcc, from, subject, body, attachment == null ? null : new String[] { attachment });
	}

	public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body, String[] attachments)
			throws SendEmailException {
		// Checked before any message is built, so a missing server is reported even when the rest
		// of the input is invalid.
		if (smtpServer == null || smtpServer.isBlank()) {
			throw new SendEmailException("No SMTP server is configured");
		}
		try {
			MimeMessage message = createMessage(to, cc, bcc, from, subject, body, attachments);
			Transport.send(message);
		} catch (SendEmailException e) {
			// Errors that createMessage has already worded pass through unchanged. Only Jakarta
			// Mail errors are wrapped with the subject, server and port.
			throw e;
		} catch (MessagingException e) {
			throw new SendEmailException("Sending the e-mail \"" + subject + "\" via " + smtpServer + ":" + mailPort + " failed: " + e.getMessage(), e);
		}
	}

	/** The message as it would be sent (used by sendEmail; visible for tests). */
	MimeMessage createMessage(String[] to, String[] cc, String[] bcc, String from, String subject, String body, String[] attachments)
			throws SendEmailException, MessagingException {
		// Recipients are checked first, so no session is built for a message that has nowhere to
		// go.
		InternetAddress[] toAddresses = addresses(to);
		// Example: a recipient array of a null, a blank string and ";" yields no address and ends
		// here.
		if (toAddresses.length == 0) {
			throw new SendEmailException("The e-mail \"" + subject + "\" has no recipient");
		}
		MimeMessage message = new MimeMessage(session());
		try {
			if (from != null && !from.isBlank()) {
				// Parsed with the lenient one-argument constructor, unlike the recipients, which
				// addresses parses strictly.
				message.setFrom(new InternetAddress(from.trim()));
			}
		} catch (AddressException e) {
			throw new SendEmailException("Invalid sender address: " + from, e);
		}
		message.setRecipients(Message.RecipientType.TO, toAddresses);
		InternetAddress[] ccAddresses = addresses(cc);
		// Empty CC and BCC lists are not set, so the message carries no empty header.
		if (ccAddresses.length > 0) {
			message.setRecipients(Message.RecipientType.CC, ccAddresses);
		}
		InternetAddress[] bccAddresses = addresses(bcc);
		if (bccAddresses.length > 0) {
			message.setRecipients(Message.RecipientType.BCC, bccAddresses);
		}
		// A null subject is sent as an empty one.
		message.setSubject(subject == null ? "" : subject, "UTF-8");
		message.setSentDate(new Date());

		String text = body == null ? "" : body;
		// Compares the start of the trimmed body while ignoring case. "<HTML>" or "<!DOCTYPE
		// html>" gives html, while a body starting with "<p>" or with plain words is sent as
		// plain.
		String subtype = text.trim().regionMatches(true, 0, "<html", 0, 5) || text.trim().regionMatches(true, 0, "<!doctype html", 0, 14)
				? "html" : "plain";
		// The message is always multipart, even without attachments, with the text as the first
		// part.
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(text, "UTF-8", subtype);
		multipart.addBodyPart(textPart);
		if (attachments != null) {
			for (String path : attachments) {
				// Null or blank attachment paths are skipped.
				if (path == null || path.isBlank()) {
					continue;
				}
				File file = new File(path);
				// A directory fails this check too.
				if (!file.isFile()) {
					// One missing file stops the whole message before anything is sent.
					throw new SendEmailException("Attachment not found: " + path);
				}
				MimeBodyPart filePart = new MimeBodyPart();
				try {
					filePart.attachFile(file);
				} catch (java.io.IOException e) {
					throw new SendEmailException("Attachment cannot be read: " + path, e);
				}
				multipart.addBodyPart(filePart);
			}
		}
		message.setContent(multipart);
		// saveChanges updates the message and part headers, such as Content-Type, before the
		// message is returned for sending or inspection.
		message.saveChanges();
		return message;
	}

	/**
	 * Session.getInstance makes a new, unshared Session on each call, so every message uses the
	 * settings as they are at that moment.
	 */
	private Session session() {
		Properties props = new Properties();
		// A blank host only happens when createMessage is called directly, because sendEmail
		// rejects a missing server first.
		props.put("mail.smtp.host", smtpServer == null ? "" : smtpServer);
		props.put("mail.smtp.port", String.valueOf(mailPort));
		props.put("mail.smtp.connectiontimeout", String.valueOf(timeoutMillis));
		props.put("mail.smtp.timeout", String.valueOf(timeoutMillis));
		props.put("mail.smtp.writetimeout", String.valueOf(timeoutMillis));
		if (useSTARTTLS) {
			props.put("mail.smtp.starttls.enable", "true");
			// With required set, the send fails when the server does not offer STARTTLS instead of
			// going on unencrypted.
			props.put("mail.smtp.starttls.required", "true");
		}
		Authenticator authenticator = null;
		// Without a user no authenticator is set and mail.smtp.auth stays off, so the server is
		// used without logging in.
		if (userName != null && !userName.isBlank()) {
			props.put("mail.smtp.auth", "true");
			final String user = userName;
			// Copied into finals when the session is built, so later setter calls do not change a
			// session already made. A null password is sent as an empty one.
			final String pass = password == null ? "" : password;
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, pass);
				}
			};
		}
		Session session = Session.getInstance(props, authenticator);
		// Turns Jakarta Mail's protocol trace on or off for this session.
		session.setDebug(debug);
		return session;
	}

	/**
	 * Never returns null: a null array, or one with only blank entries, gives an empty array.
	 */
	private static InternetAddress[] addresses(String[] values) throws SendEmailException {
		List<InternetAddress> list = new ArrayList<>();
		if (values != null) {
			for (String value : values) {
				if (value == null || value.isBlank()) {
					continue;
				}
				// one entry may hold several addresses separated by ';' or ','
				for (String part : value.split("[;,]")) {
					// Example: "A; B," splits into "A" and " B", because split drops the trailing
					// empty part. Each part is then trimmed. ",,A" gives two empty parts, which
					// are skipped.
					if (part.isBlank()) {
						continue;
					}
					try {
						// Strict parsing: one bad part fails the whole send with an error that
						// names it.
						list.add(new InternetAddress(part.trim(), true));
					} catch (AddressException e) {
						throw new SendEmailException("Invalid e-mail address: " + part.trim(), e);
					}
				}
			}
		}
		return list.toArray(new InternetAddress[0]);
	}
}
