/*
 * Reads the system settings and module flags used during invoice generation, all through one
 * SystemSettingsAndModulesMgr. Integer, string and yes/no reads catch the manager's checked and
 * runtime exceptions, log them and return 0, null or false, so a missing or broken setting turns
 * the feature off rather than stopping the run. Module checks by enum constant go straight to the
 * manager. Module checks by name also treat a name the enum does not have as absent. Every getter
 * reads again on each call, and nothing is cached here.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The system settings and modules that invoice generation reads, for the plant of the current
 * session. A setting that cannot be read counts as 0 (false).
 */
@Service
@Scope("prototype")
public class InvoiceSettingAndModulesReader {

	/**
	 * Every read goes through this manager; it holds no values of its own here.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns 0 after logging when the read throws, so a caller cannot tell 0 apart from a failed
	 * read.
	 */
	public int getIntSystemSetting(String name) {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue(name);
		} catch (ServerArchipelException | RuntimeException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Setting " + name);
			return 0;
		}
	}

	/**
	 * Returns null after logging on failure; the company checks compare against it in a
	 * null-tolerant way.
	 */
	private String getStringSystemSetting(String name) {
		try {
			return systemSettingsAndModulesMgr.getStringSettingValue(name);
		} catch (ServerArchipelException | RuntimeException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Setting " + name);
			return null;
		}
	}

	/**
	 * Only the value 1 counts as set, so 2 or -1 read as false.
	 */
	private boolean isSet(String name) {
		return getIntSystemSetting(name) == 1;
	}

	/** A yes/no setting (data type B), as the other managers read it. */
	private boolean isYes(String name) {
		try {
			return systemSettingsAndModulesMgr.getBooleanSettingValue(name);
		} catch (ServerArchipelException | RuntimeException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Setting " + name);
			return false;
		}
	}

	/**
	 * Unlike the setting reads, this does not catch anything thrown by the manager.
	 */
	public boolean hasModule(ABSModules module) {
		return systemSettingsAndModulesMgr.hasModule(module);
	}

	/** Modules that not every installation knows count as absent there. */
	private boolean hasModule(String module) {
		try {
			return hasModule(ABSModules.valueOf(module));
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	/**
	 * Like all the integer getters here, a failed read yields 0.
	 */
	public int getDEBUG_LEVEL() {
		return getIntSystemSetting("DEBUG_LEVEL");
	}

	public boolean isDeliveryDaysUS() {
		return isYes("DELIVERYDAYS_US");
	}

	/** 1: repair, residual value and loss credit lines only on billing days; 2: also the other lines. */
	public int getDirectInvoiceHandlingCharges() {
		return getIntSystemSetting("DIRECTINVHANDLINGCHARGES");
	}

	public int getInvoiceInsuranceMethod() {
		return getIntSystemSetting("INVOICEINSURANCEMETHOD");
	}

	public int getBm2TemporaryStopRentSetting() {
		return getIntSystemSetting("BM2TEMPORARYSTOPRENT");
	}

	public int getBm4BillOnBDayOnly() {
		return getIntSystemSetting("BM4BILLONBDAYONLY");
	}

	public int getLossForPoolMethod() {
		return getIntSystemSetting("LOSSFORPOOLMETHOD");
	}

	public int getWeeksWarnLossCharge() {
		return getIntSystemSetting("WEEKSWARNLOSSCHARGE");
	}

	public int getSettingEmblemsOnSalesNote() {
		return getIntSystemSetting("EMBLEMSONSALESNOTE");
	}

	public boolean isChargeReplacedProduct() {
		return isSet("CHARGEREPLACEDPRODUCT");
	}

	public boolean isCheckInvoicedBU() {
		return isYes("CHECKINVOICEBUSINESSUNIT");
	}

	public boolean isSsCogEnabled() {
		return isSet("COGENABLED");
	}

	public boolean isSsChargeWashChangesWeek() {
		return isSet("CHARGEWASHCHANGESWEEK");
	}

	public boolean isSettlementActive() {
		return isYes("SETTLEMENTACTIVE");
	}

	/**
	 * A null or failed company code read gives false, because the literal is the receiver of
	 * equals.
	 */
	public boolean isForCompanyLLG() {
		return "LLG".equals(getStringSystemSetting("COMPANYCODE"));
	}

	/**
	 * Reads the company code again, separately from isForCompanyLLG.
	 */
	public boolean isForCompanyWMU() {
		return "WMU".equals(getStringSystemSetting("COMPANYCODE"));
	}

	public boolean isModuleImageCare() {
		return hasModule(ABSModules.IMAGECARE);
	}

	public boolean isModuleBudgetProtection() {
		return hasModule(ABSModules.BUDGETPROTECTION);
	}

	public boolean isModuleMERCHANDISEBUYOUTCHARGE() {
		return hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}

	/**
	 * Looked up by name, so an enum without this constant counts as absent.
	 */
	public boolean isModuleDeliveredQtyPerInventory() {
		return hasModule("DELIVEREDQTYPERINVENTORY");
	}

	/**
	 * Looked up by name like the delivered-quantity module.
	 */
	public boolean isModuleCUSTOMERAUDITREPORTS() {
		return hasModule("CUSTOMERAUDITREPORTS");
	}

	/** The settings (and modules) of the run, for the log. */
	public String describe(boolean withModules) {
		StringBuilder sb = new StringBuilder("Invoice settings: DEBUG_LEVEL=").append(getDEBUG_LEVEL())
				.append("; DELIVERYDAYS_US=").append(isDeliveryDaysUS())
				.append("; DIRECTINVHANDLINGCHARGES=").append(getDirectInvoiceHandlingCharges())
				.append("; INVOICEINSURANCEMETHOD=").append(getInvoiceInsuranceMethod())
				.append("; CHECKINVOICEBUSINESSUNIT=").append(isCheckInvoicedBU())
				.append("; SETTLEMENTACTIVE=").append(isSettlementActive());
		// Module flags are only added when asked for, keeping the usual log line shorter.
		if (withModules) {
			sb.append("; modules: IMAGECARE=").append(isModuleImageCare())
					.append(", BUDGETPROTECTION=").append(isModuleBudgetProtection())
					.append(", MERCHANDISEBUYOUTCHARGE=").append(isModuleMERCHANDISEBUYOUTCHARGE());
		}
		return sb.toString();
	}
}
