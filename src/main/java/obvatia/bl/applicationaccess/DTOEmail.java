/*
 * Plain carrier for one e-mail send: the SMTP server name and port, the login name and password,
 * whether to use secure SMTPS, the receiver, a check-passed flag and the MailSender to use. It is
 * not Serializable and has only the implicit constructor, so every field is 0, false or null until
 * set.
 */
package obvatia.bl.applicationaccess;

import obvatia.mail.MailSender;

/**
 * The mail server settings and receiver of an e-mail to send.
 */
public class DTOEmail {

	private String smtpServerName;
	/**
	 * Port as a plain int with no range check; it is 0 until set.
	 */
	private int mailPort;
	private String mailUserName;
	private String mailUserPass;
	private boolean emailViaSecureSMTPs;
	private String mailTo;
	/**
	 * False until set; nothing in this class derives it from the other fields.
	 */
	private boolean checkPassed;
	/**
	 * Held by reference, so every holder of this object uses the same MailSender.
	 */
	private MailSender mailSender;

	public String getSmtpServerName() {
		return smtpServerName;
	}

	public void setSmtpServerName(String smtpServerName) {
		this.smtpServerName = smtpServerName;
	}

	public int getMailPort() {
		return mailPort;
	}

	public void setMailPort(int mailPort) {
		this.mailPort = mailPort;
	}

	public String getMailUserName() {
		return mailUserName;
	}

	public void setMailUserName(String mailUserName) {
		this.mailUserName = mailUserName;
	}

	public String getMailUserPass() {
		return mailUserPass;
	}

	public void setMailUserPass(String mailUserPass) {
		this.mailUserPass = mailUserPass;
	}

	public boolean isEmailViaSecureSMTPs() {
		return emailViaSecureSMTPs;
	}

	public void setEmailViaSecureSMTPs(boolean emailViaSecureSMTPs) {
		this.emailViaSecureSMTPs = emailViaSecureSMTPs;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	public boolean isCheckPassed() {
		return checkPassed;
	}

	public void setCheckPassed(boolean checkPassed) {
		this.checkPassed = checkPassed;
	}

	public MailSender getMailSender() {
		return mailSender;
	}

	public void setMailSender(MailSender mailSender) {
		this.mailSender = mailSender;
	}
}
