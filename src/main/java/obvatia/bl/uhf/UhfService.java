/*
 * Builds the UHF reader status notification email and writes reader status rows. It also gathers
 * the monitor data for production process buffers: trend values, item counts, reader status and
 * detail graphs, as well as customer lists filtered by product, size or product group. Plant email
 * settings, system settings and a resource bundle in the session locale supply the text and mail
 * connection values. Most failures in the email path are logged instead of thrown.
 */
package obvatia.bl.uhf;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.scan.PDProductionProcessBuffer;
import obvatia.dal.scan.PDUniqueItemBufferInfo;
import obvatia.dal.uhf.PDUHFConcentrator;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.dal.uhf.PDUhfReaderConfiguration;
import obvatia.dto.DTONumber;
import obvatia.dto.uhf.BufferSizeTrendGraphValueDTO;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.InfluxOutfluxGraphValueDTO;
import obvatia.dto.uhf.ProductPerProcessBufferDTO;
import obvatia.dto.uhf.ProductionProcessBufferDTO;
import obvatia.dto.uhf.ProductionProcessBufferDetailsDTO;
import obvatia.dto.uhf.TimeInBufferGraphDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UhfService extends GenericService {

	@Autowired
	private PDEmailSetting pdEmailSetting;
	@Autowired
	private PDUhfReaderConfiguration pdUhfReaderConfiguration;
	@Autowired
	private PDPlant pdPlant;
	@Autowired
	private PDUHFConcentrator pdUhfConcentrator;
	@Autowired
	private PDUHFReaderStatus pdUhfReaderStatus;
	@Autowired
	private PDProductionProcessBuffer pdProductionProcessBuffer;
	@Autowired
	private PDUniqueItemBufferInfo pdUniqueItemBufferInfo;
	@Autowired
	private PDCustomer pdCustomer;
	@Autowired
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void sendEmailForUhfReaderStatusChange(final long uhfReaderConfigurationId,
			final boolean statusChangedToFailure) throws ServerArchipelException {
		try {
			final Session session = getSession();
			final UhfReaderConfiguration uhfReaderConfiguration = new UhfReaderConfiguration(uhfReaderConfigurationId);
			this.pdUhfReaderConfiguration.loadInfo(uhfReaderConfiguration);
			final Plant plant = uhfReaderConfiguration.getPlant();
			this.pdPlant.loadInfo(plant);
			final ABSResourceBundle res = ABSResourceBundle.getBundle("UHFConcentrator_Res", session.getLocale());
			final SelectionCriteria sc = new SelectionCriteria();
			// Exactly one email setting must match the plant and document type 22. If there are
			// none or several, only a log line naming the plant is written and no email goes out.
			sc.addCondition("PLANT_ID", 1, plant.getID(), 9);
			sc.addCondition("documentType", 1, 22L, 9);
			final List<EmailSetting> alEmailSettings = this.pdEmailSetting.getCollection(sc);
			if (alEmailSettings == null || alEmailSettings.size() != 1) {
				ExceptionHandlerServer
						.addToLog(res.getString("msgNoEmailSetting1") + " " + plant.getCode() + " "
								+ res.getString("msgNoEmailSetting2") + " 22");
				return;
			}
			final UHFConcentrator concentrator = this.pdUhfConcentrator
					.findConcentratorForUhfReaderConfiguration(uhfReaderConfigurationId);
			String smtpServerName = "";
			String mailUserName = "";
			String mailUserPass = "";
			int mailPort = 0;
			// Each of these four mail settings is read separately, so a failure is logged and the
			// value falls back to an empty string or port 0. The secure SMTP and debug level
			// settings below are not wrapped, so their failures reach the outer catch and no email
			// is sent.
			try {
				smtpServerName = this.systemSettingsAndModulesMgr.getStringSettingValue(plant, "SMTPSERVERNAME");
			} catch (final Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting SMTPSERVERNAME");
			}
			try {
				mailUserName = this.systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME");
			} catch (final Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERNAME");
			}
			try {
				mailUserPass = this.systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERPASSWORD");
			} catch (final Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERPASSWORD");
			}
			try {
				mailPort = this.systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAILPORT");
			} catch (final Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILPORT");
			}
			final boolean emailViaSecureSMTPs = this.systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"EMAILVIASECURESMTPS");
			final MailSender mailSender = new MailSender();
			mailSender.setDebug(this.systemSettingsAndModulesMgr.getIntSettingValue(plant, "DEBUG_LEVEL") != 0);
			final EmailSetting emailSetting = alEmailSettings.get(0);
			mailSender.setSmtpServer(smtpServerName);
			mailSender.setMailPort(mailPort);
			mailSender.setUserName(mailUserName);
			mailSender.setPassword(mailUserPass);
			mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
			final ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
			final String[] to = absEmailUtil.getEmailAddresses(emailSetting.getToAccount());
			final String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
			final String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());
			// The subject uses the failure text pair when the flag is true and the solved text
			// pair otherwise, with the reader description between them.
			final String subject = statusChangedToFailure
					? res.getString("msgFailure1") + " " + res.getString("msgUhfReader") + " "
							+ uhfReaderConfiguration.getDescription() + " " + res.getString("msgFailure2")
					: res.getString("msgSolved1") + " " + res.getString("msgUhfReader") + " "
							+ uhfReaderConfiguration.getDescription() + " " + res.getString("msgSolved2");
			// The configured body is trimmed, and two CRLF pairs are appended only if text
			// remains. The bundle text and the concentrator's console address follow, or nothing
			// after the bundle text when no concentrator is found. Example: a stored body of "  Hi
			// " becomes "Hi" followed by two blank lines and then that text.
			String body = emailSetting.getBody();
			if (body == null) {
				body = "";
			}
			body = body.trim();
			if (!body.isEmpty()) {
				body += "\r\n" + "\r\n";
			}
			body += res.getString("msgMailBody") + " " + (concentrator != null ? concentrator.getConsoleAddress() : "");
			// A non-zero delay from the email setting is slept in milliseconds before sending. If
			// the sleep is interrupted, the thread's interrupt flag is set again and the email is
			// skipped.
			if (emailSetting.getDelay() != 0) {
				Thread.sleep(emailSetting.getDelay());
			}
			mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), subject, body);
		} catch (final InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (final Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

	public void updateStatusForUhfReaderConfiguration(UHFReaderStatus uhfReaderStatus, final long uhfReaderConfigurationId, int status)
			throws ServerArchipelException {
		// An existing row gets the new status, and its last-seen time is refreshed unless the
		// status is -1, so a failed reader keeps the time it was last reachable. A missing row is
		// created with a creation timestamp and the status but no last-seen time.
		if (uhfReaderStatus != null) {
			uhfReaderStatus.setStatus(status);
			if (status != -1) {
				uhfReaderStatus.setTimeStampLastSeen(Timestamp.valueOf(LocalDateTime.now()));
			}
			pdUhfReaderStatus.store(uhfReaderStatus);
		} else {
			uhfReaderStatus = new UHFReaderStatus(uhfReaderConfigurationId);
			uhfReaderStatus.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			uhfReaderStatus.setStatus(status);
			pdUhfReaderStatus.create(uhfReaderStatus);
		}
	}

	public Map<Integer, List<ProductionProcessBufferDTO>> findProductionProcessBuffersPerPlant(
			final long plantID, final FilterOptionsMonitorSelectionDTO filterOptions)
			throws ServerArchipelException {
		// Only active buffers of the plant are loaded. A null collection returns an empty map, and
		// an empty collection gives an empty map too through the grouping below.
		final SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant_id", 1, plantID, 9);
		sc.addCondition("active", 1, "Y", 9);
		final List<ProductionProcessBuffer> productionProcessBuffers = pdProductionProcessBuffer.getCollection(sc);
		if (productionProcessBuffers == null) {
			return Collections.emptyMap();
		}
		final List<ProductionProcessBufferDTO> productionBuffers = new ArrayList<>();
		for (final ProductionProcessBuffer ppb : productionProcessBuffers) {
			
			// First check whether trend values already exist for this buffer.
			
			List<BufferSizeTrendGraphValueDTO> graphValues = pdUniqueItemBufferInfo
					.getTrendGraphValuesForProductionProcessBuffer(plantID, ppb.getID(), filterOptions, -1);
			
			// Without trend values, fall back to the values for a buffer with zero scans.
			
			if (graphValues == null || graphValues.isEmpty()) {
				graphValues = pdUniqueItemBufferInfo.getTrendGraphValuesForProductionProcessBufferZeroScansInBuffer(plantID,
						ppb.getID(), -1);
			}
			
			// The item count and the reader status are fetched once per buffer, so each buffer
			// costs several queries.
			final int numberOfItemsInBuffer = pdUniqueItemBufferInfo.getNumberOfItemsInBuffer(ppb.getID(), plantID,
					filterOptions);
			final int readerStatus = this.pdUhfReaderStatus
					.findUhfReaderStatusForProductionProcessBuffer(ppb.getID());
			productionBuffers.add(new ProductionProcessBufferDTO(ppb, graphValues, numberOfItemsInBuffer, readerStatus));
		}
		// Buffers are keyed by their sequence number, and buffers that share a number land in the
		// same list in the order they were loaded. For example, two buffers with sequence number 2
		// form one entry with two elements.
		return productionBuffers.stream()
				.collect(Collectors.groupingBy(pb -> pb.getProductionProcessBuffer().getSequenceNumber()));
	}

	public ProductionProcessBufferDetailsDTO getProductionProcessBufferDetails(final long plantID,
			final long productionProcessBufferID, final FilterOptionsMonitorSelectionDTO filterOptions)
			throws ServerArchipelException {
		// Four separate queries fill the details, all scoped by plant and buffer. The trend list
		// uses the same zero-scans fallback as the per-plant overview when it comes back null or
		// empty.
		final ProductionProcessBufferDetailsDTO details = new ProductionProcessBufferDetailsDTO();
		final List<ProductPerProcessBufferDTO> productsPerProcessBuffer = pdUniqueItemBufferInfo
				.findTopProductsPerProcessBuffer(plantID, productionProcessBufferID, filterOptions);
		final List<TimeInBufferGraphDTO> timeInBufferGraphValues = pdUniqueItemBufferInfo
				.findTimeInBufferGraphValuesForProductionProcessBuffer(plantID, productionProcessBufferID,
						filterOptions);
		final List<InfluxOutfluxGraphValueDTO> influxOutfluxGraphValues = pdUniqueItemBufferInfo
				.findInfluxOutfluxGraphValuesForProductionProcessBuffer(plantID, productionProcessBufferID,
						filterOptions, -1);
		List<BufferSizeTrendGraphValueDTO> bufferSizeTrend = pdUniqueItemBufferInfo
				.getTrendGraphValuesForProductionProcessBuffer(plantID, productionProcessBufferID, filterOptions, -1);
		if (bufferSizeTrend == null || bufferSizeTrend.isEmpty()) {
			bufferSizeTrend = pdUniqueItemBufferInfo.getTrendGraphValuesForProductionProcessBufferZeroScansInBuffer(
					plantID, productionProcessBufferID, -1);
		}
		details.setProductsPerProcessBuffer(productsPerProcessBuffer);
		details.setTimeInBufferGraphValues(timeInBufferGraphValues);
		details.setInfluxOutfluxGraphValues(influxOutfluxGraphValues);
		details.setBufferSizeTrendValues(bufferSizeTrend);

		return details;
	}

	public List<DTONumber> findAllCustomersForProcessBuffer(final long plantID,
			final FilterOptionsMonitorSelectionDTO filters) throws ServerArchipelException {
		// Filters are checked in a fixed order: product with size, then product alone, then
		// product group, then no filter. The first match wins. Example: product 7, size 0 and
		// group 3 use the product-only query and ignore the group. A size without a product is
		// ignored.
		if (filters.getProductID() > 0 && filters.getSizeDefinitionID() > 0) {
			return this.pdCustomer.findCustomersForProcessBufferWithFilterOnProductAndSize(plantID,
					filters.getProductID(), filters.getSizeDefinitionID());
		}
		if (filters.getProductID() > 0) {
			return this.pdCustomer.findCustomersForProcessBufferWithFilterOnProduct(plantID,
					filters.getProductID());
		}
		if (filters.getProductGroupID() > 0) {
			return this.pdCustomer.findCustomersForProcessBufferWithFilterOnProductGroup(plantID,
					filters.getProductGroupID());
		}
		return this.pdCustomer.findAllCustomersForProcessBuffer(plantID);
	}
}
