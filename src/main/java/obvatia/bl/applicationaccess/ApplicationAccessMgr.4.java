package obvatia.bl.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDDwhSettings;
import obvatia.dal.applicationaccess.PDDwhString;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDReportServerCluster;
import obvatia.dal.applicationaccess.PDSorTexxDeviceConfig;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWebMenuDialog;
import obvatia.dal.applicationaccess.PDWebMenuGroup;
import obvatia.dal.applicationaccess.PDWebPortalEvent;
import obvatia.dal.applicationaccess.PDWebUserDialog;
import obvatia.dal.applicationaccess.PDWebUserGridSettings;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDInvoiceAppendixDefinition;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.customer.DTOWebUserDialog;
import obvatia.dto.customer.DTOWebUserPerDialog;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr
{

	private PDDialogs					pdDialogs;

	private PDSysUserProfile			pdSysUserProfile;

	private PDBusinessUnitPerUserGroup	pdBusinessUnitPerUserGroup;

	private PDSorTexxDeviceConfig		pdSorTexxDeviceConfig;

	private PDLabelPrinter				pdLabelPrinter;

	private PDPlantProcess				pdPlantProcess;

	private PDBusinessUnit				pdBusinessUnit;

	private PDDwhSettings				pdDwhSettings;

	private PDAbsLog					pdAbsLog;

	private PDAbsLogProcessJobPart		pdAbsLogProcessJobPart;

	private PDReportServerCluster		pdReportServerCluster;

	private PDDwhString					pdDwhString;

	private PDWorkstation				pdWorkstation;

	private PDInvoiceAppendixDefinition	pdInvoiceAppendixDefinition;

	private PDWebUserDialog				pdWebUserDialog;

	private PDWEBUser					pdWebUser;

	private PDWebMenuGroup				pdWebMenuGroup;

	private PDWebMenuDialog				pdWebMenuDialog;

	private PDWebPortalEvent			pdWebPortalEvent;

	private PDWebUserGridSettings		pdWebUserGridSettings;

	private ServerLoadBalancer			serverLoadBalancer;


	/**
	 * @return the id of the abs_log_process_job for this plant_process
	 */
	public long getAbsProcessLogForPlantProcess(long plantID) throws ServerArchipelException
	{
		return pdPlantProcess.getAbsProcessLogForPlantProcess(plantID);
	}


	public List<AbsLogProcessJobPart> getSubProcessNameForLog(long subProcessId,
			AbsLogProcessJobPart.SubProcessLogName subProcessLogName, Timestamp fromDate, Timestamp toDate)
			throws ServerArchipelException
	{
		return pdAbsLogProcessJobPart.getSubProcessNameForLog(subProcessId, subProcessLogName, fromDate, toDate);
	}


	/**
	 * Writes the log of the given process job (part) to a file. The callback will be notified for progress.
	 */
	public File writeAbsLogProcessJob(CallbackObject pl, long absLogProcessJobId, long absLogProcessJobPartId)
			throws ServerArchipelException
	{
		// The bean is fetched from the context on each call rather than held in a field.
		ViewProcessLog viewProcessLog = Main.getBean(ViewProcessLog.class);
		return viewProcessLog.viewProcessLog(pl, absLogProcessJobId, absLogProcessJobPartId);
	}


	public boolean canBeReportServerClusterDisconnected(long repServerClusterID, boolean isDefault) throws ServerArchipelException
	{
		return pdReportServerCluster.canBeDisconected(repServerClusterID, isDefault);
	}


	public long countRSCDefault() throws ServerArchipelException
	{
		return pdReportServerCluster.countRSCDefault();
	}


	@AbsTransactional(doCommit = true)
	public void storeDialogs(List<Dialogs> objList) throws ServerArchipelException
	{
		// A null list does nothing. Each dialog is updated in the same transaction, which is
		// committed once when the method ends.
		if (objList == null) return;
		Iterator<Dialogs> itList = objList.iterator();
		while (itList.hasNext())
		{
			Dialogs obj = (Dialogs) itList.next();
			genericUpdate(obj);
		}
	}


	@AbsTransactional(doCommit = true)
	public void removeRSCOnDialogs(long id) throws ServerArchipelException
	{
		Dialogs dlg = new Dialogs(id);
		// The dialog is loaded first so that the update writes back its current values with only
		// the report server cluster cleared.
		pdDialogs.load(dlg);
		dlg.setReportServerCluster(null);
		genericUpdate(dlg);
	}


	public List<String> getNlsValue(String nlsParameter) throws ServerArchipelException
	{
		return pdDwhSettings.getNlsValue(nlsParameter);
	}


	public String getDateCurrentFormat(String dateFormat) throws ServerArchipelException
	{
		return pdDwhSettings.getDateCurrentFormat(dateFormat);
	}


	public List<AbsLog> getAbsLogMessagesStatistics(SelectionCriteria sc, long noOfMessages) throws ServerArchipelException
	{
		return pdAbsLog.getAbsLogMessagesStatistics(sc, noOfMessages);
	}


	@AbsTransactional(doCommit = true)
	public void updateAllDwh_StringDesc(ArrayList changedDataTranslations) throws ServerArchipelException
	{
		// A null or empty list does nothing, so the store call is never made with no data.
		if (changedDataTranslations == null || changedDataTranslations.isEmpty()) return;
		pdDwhString.storeAllStringDesc(changedDataTranslations);
	}


	@AbsTransactional(doCommit = true)
	public void executeDatabaseScriptScript(CallbackObject pl, DatabaseScript databaseScript, long plantID, int scriptType)
			throws ServerArchipelException
	{
		// This plant process is built only in memory, with id -1, to carry the plant and the
		// script into ProcessDatabaseScript. It is never created through genericCreate here.
		PlantProcess plantProcess = new PlantProcess(-1L);
		plantProcess.setPlant(new Plant(plantID));
		plantProcess.setScheduledScript(databaseScript);
		DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
		try
		{
			// Any exception from the script run is caught here, so the caller never sees it. The
			// failure is kept only as result 1 on the execution record, and that record is written
			// only when execution history applies.
			Main.getBean(ProcessDatabaseScript.class).run(pl, plantProcess, scriptType);
		}
		catch (Exception e)
		{
			// result 1 marks a failed execution
			databaseScriptExecution.setResult(1);
		}
		// This checks the script held by the plant process after the run, not the databaseScript
		// argument. If that script is null or has no execution history, nothing is recorded,
		// whether the run succeeded or failed.
		if (plantProcess.getScheduledScript() == null || !plantProcess.getScheduledScript().isExecutionHistory()) { return; }
		// The reference, comment and script text are copied from the databaseScript argument. They
		// are kept as they were passed in, even if the run changed the script held by the plant
		// process.
		databaseScriptExecution.setDatabaseScript(plantProcess.getScheduledScript());
		databaseScriptExecution.setReference(databaseScript.getReference());
		databaseScriptExecution.setComment(databaseScript.getComment());
		databaseScriptExecution.setScript(databaseScript.getScript());
		genericCreate(databaseScriptExecution);
	}


	@AbsTransactional(doCommit = true)
	public List<PlantProcess> restartProcesses() throws ServerArchipelException
	{
		// The id stays -1 when there is no load balancer. The check below then returns an empty
		// list without touching any cluster status.
		long masterAppServerId = -1L;
		ILoadBalancerSlave loadBalancer = serverLoadBalancer.getLoadBalancer();
		if (loadBalancer != null)
		{
			try
			{
				// A master server uses its own id. Any other server asks for the master of its
				// cluster and fails if there is none.
				if (loadBalancer instanceof IMasterAppServer)
				{
					masterAppServerId = loadBalancer.getActualApplicationServerId();
				}
				else
				{
					IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
					if (applicationServer == null) { throw new ServerArchipelException(getResourceBundle().getString(
							"msgError_occured_while_trying_to_restart_processes"), ""); }
					masterAppServerId = applicationServer.getID();
				}
			}
			catch (Exception e)
			{
				// Every failure while finding the master is wrapped in the same restart error,
				// with the cause attached.
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_restart_processes"), "", e);
			}
		}
		if (masterAppServerId <= 0L) { return new ArrayList<PlantProcess>(); }
		AppServerCluster appServerCluster = new AppServerCluster(serverLoadBalancer.getAppServerClusterID());
		// The content row is addressed by the master server's id within the current cluster. Only
		// its status is set before the update.
		AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
		appServerClusterContent.setAppServerCluster(appServerCluster);
		// set the master server's status in the cluster before reloading its processes
		appServerClusterContent.setActualStatus(4);
		genericUpdate(appServerClusterContent);
		// The processes are read after the status update, so they are read in the same
		// transaction.
		return applicationAccessService.getAllServerProcesses(serverLoadBalancer.getAppServerClusterID());
	}


	public InvoiceAppendixDefinition getInvoiceAppendixDefinitionByReport(long rptID) throws ServerArchipelException
	{
		return pdInvoiceAppendixDefinition.getInvoiceAppendixDefinitionByReport(rptID);
	}


	public int getNrOfBUPerUserGroup(long userGroupID) throws ServerArchipelException
	{
		return pdBusinessUnitPerUserGroup.getNrOfBUPerUserGroup(userGroupID);
	}


	public List<WebMenuDialog> getAllLicensedWebDialogs(WEBUser webUser) throws ServerArchipelException
	{
		return pdWebUserDialog.getAllLicensedWebDialogs(webUser);
	}


	@AbsTransactional(doCommit = true)
	public long addWebMenuGroup(WebMenuGroup webMenuGroup) throws ServerArchipelException
	{
		long id = genericCreate(webMenuGroup);
		// The generated id is set on the group before its dialogs are created, because every
		// dialog is linked to this group object.
		webMenuGroup.setID(id);
		if (webMenuGroup.getAllMenuDialogs() != null)
		{
			Iterator it2 = null;
			DescriptionObject descrObject = null;
			Iterator it = webMenuGroup.getAllMenuDialogs().iterator();
			WebMenuDialog wmd = null;
			while (it.hasNext())
			{
				wmd = (WebMenuDialog) it.next();
				wmd.setWebMenuGroup(webMenuGroup);
				it2 = wmd.getAllDescriptions().iterator();
				while (it2.hasNext())
				{
					descrObject = (DescriptionObject) it2.next();
					// 'I': description is to be inserted
					descrObject.setDbFlag('I');
				}
				// The dialog's own id must be set before addDialogToWebUsers, which is passed that
				// id.
				wmd.setID(genericCreate(wmd));
				// values above 1 add the dialog to web users; 3 adds it to all of them
				if(wmd.getActionAutoAddToWebUsers() > 1){
					// This receives the new group id together with the new dialog id. The flag is
					// true only for the value 3. The value 2 passes false, and values 1 or below
					// skip the call entirely.
					pdWebUserDialog.addDialogToWebUsers(id, wmd.getID(), wmd.getActionAutoAddToWebUsers() == 3);
				}
			}
		}
		return id;
	}


	@AbsTransactional(doCommit = true)
	public void deleteWebUserDialog(long webUserID, long webMenuDialogID) throws ServerArchipelException
	{
		pdWebUserDialog.deleteWebUserDialog(webUserID, webMenuDialogID);
	}


	@AbsTransactional(doCommit = true)
	public void updateWebUserDialog(WebUserDialog wud) throws ServerArchipelException
	{
		pdWebUserDialog.updateWebUserDialog(wud);
	}


	public WebUserDialog loadWebUserDialog(WebUserDialog wud) throws ServerArchipelException
	{
		return pdWebUserDialog.loadWebUserDialog(wud);
	}


	public ArrayList<DTOWebUserPerDialog> getWebUsersPerWebDialog(long webMenuDialogID, boolean onlyActive) throws ServerArchipelException
	{
		return pdWebUserDialog.getWebUsersPerWebDialog(webMenuDialogID, onlyActive);
	}


	public WebMenuGroup getWebMenuGroup(long webMenuGroupID) throws ServerArchipelException
	{
		return pdWebMenuGroup.getWebMenuGroup(webMenuGroupID);
	}


	@AbsTransactional(doCommit = true)
	public void updateWebMenuGroup(PersistentObject po, boolean updateSequences) throws ServerArchipelException
	{
		pdWebMenuGroup.updateWebMenuGroup(po, updateSequences);
	}


	@AbsTransactional(doCommit = true)
	public void updateAllWebMenuGroupsSequences(List all) throws ServerArchipelException
	{
		pdWebMenuGroup.updateAllWebMenuGroupsSequences(all);
	}


	@AbsTransactional(doCommit = true)
	public int setInactiveWebMenuDialogs() throws ServerArchipelException
	{
		return pdWebMenuDialog.setInactiveWebMenuDialogs();
	}


	@AbsTransactional(doCommit = true)
	public void addDialogToWebUsers(long webMenuGroupID, long webMenuDialogID, boolean allWebUsers) throws ServerArchipelException
	{
		pdWebUserDialog.addDialogToWebUsers(webMenuGroupID, webMenuDialogID, allWebUsers);
	}


	public List<WebPortalEvent> getActiveWebUserSessions(boolean onlyCurrentPlant) throws ServerArchipelException
	{
		return pdWebPortalEvent.getActiveWebUserSessions(onlyCurrentPlant);
	}


	public List<DTOWebUserDialog> getAllWebDialogs(long webUserID) throws ServerArchipelException
	{
		return pdWebUserDialog.getAllWebDialogs(webUserID);
	}


	public List<WEBUser> getWebUsersPerCustomer(long customerID) throws ServerArchipelException
	{
		return pdWebUser.getWebUsersPerCustomer(customerID);
	}


	public List<LabelPrinter> getAllLabelPrintersForPlant(long plantID) throws ServerArchipelException
	{
		return pdLabelPrinter.getAllLabelPrintersForPlant(plantID);
	}


	public List<ERPLogMessage> getAllERPLogMessages(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdAbsLog.getAllERPLogMessages(sc);
	}


	public ArrayList getDynamicCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdAbsLog.getDynamicCollection(sc);
	}


	public boolean existsSequence(String sequenceName) throws ServerArchipelException
	{
		return pdBusinessUnit.existsSequence(sequenceName);
	}


	@AbsTransactional(doCommit = true)
	public void markToDeleteERPLogMessage(String erpTableName, long tranferID) throws ServerArchipelException
	{
		pdAbsLog.markToDeleteERPLogMessage(erpTableName, tranferID);
	}


	public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException
	{
		return pdWorkstation.getWorkstationForSpecialScan(workstationID);
	}


	@AbsTransactional(doCommit = true)
	public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException
	{
		pdWorkstation.updateLastSpecialScan(workstationID, specialScanID);
	}


	public boolean existsNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException
	{
		return pdWebUserDialog.existsNotLicensedDialogsForPlant(webUser);
	}
	
	public void reassignContactsToAnotherSystemUser(CallbackObject pl, long fromSystemUserID, long toSystemUserID, 
			long customerID, long contactCategoryID, 
			boolean isStatusNew, boolean isStatusFollowUp, boolean isStatusInProgress,  
			boolean isPriorityHigh, boolean isPriorityMedium, boolean isPriorityLow, boolean canCommit)
			throws ServerArchipelException
	{
		// A null callback means the reassignment runs without progress reporting. Every later call
		// on the proxy is guarded for null.
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null)
		{
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try
		{
			if (proxyPL != null) proxyPL.startProcess();
			// With canCommit true, the reassignment runs through its committing variant. Otherwise
			// canCommit, which is false here, is passed on to reassignContacts.
			if(canCommit){
				Main.getBean(ReassignContacts.class).reassignContactsWithCommit(proxyPL, fromSystemUserID, toSystemUserID, customerID,
						contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress, 
				 		isPriorityHigh, isPriorityMedium,  isPriorityLow);
			}else{
				Main.getBean(ReassignContacts.class).reassignContacts(proxyPL, fromSystemUserID, toSystemUserID,
						customerID, contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress, 
				 		isPriorityHigh, isPriorityMedium,  isPriorityLow, canCommit);
			}
		}
		catch(ProcessCancelledException pc)
		{
			//if the process was cancelled, do nothing
		}
		catch (Exception e)
		{
			// Errors are only logged, never rethrown, so the caller cannot tell a failed
			// reassignment from a successful one.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		finally
		{
			if (proxyPL != null)
			{
				// endProcess runs on success, on cancellation and on error alike, so the client's
				// progress display is always closed.
				proxyPL.endProcess(getSession());
			}
		}
	}
	
	
	public boolean isWorkstationAssignedToPDA(long workstationID) throws ServerArchipelException{
		return pdWorkstation.isWorkstationAssignedToPDA(workstationID);
	}
	
	public SorTexxDeviceConfig getSorTexxDeviceConfigForWorkstation(long excludeSorTexxDeviceConfigId, long workstationId, boolean loadDetails) throws ServerArchipelException{
		return pdSorTexxDeviceConfig.getSorTexxDeviceConfigForWorkstation(excludeSorTexxDeviceConfigId, workstationId, loadDetails);		
	}
	
	public List<Workstation> getWorkstationsNotConnectedToSorTexxDeviceConfig(long exceptSorTexxDeviceConfigId, long plantId) throws ServerArchipelException{
		return pdSorTexxDeviceConfig.getWorkstationsNotConnectedToSorTexxDeviceConfig(exceptSorTexxDeviceConfigId, plantId);
	}
	
	public Language getLanguageFromSystemUser(String userName) throws ServerArchipelException
	{
		return pdSysUserProfile.getLanguageFromSystemUser(userName);
	}


	@AbsTransactional(doCommit = true)
	public void saveWebUserGridSettingsLaundryDefault(String page, String value) throws ServerArchipelException
	{
		// This expects a web user with the login LAUNDRYDEFAULT to exist. Its settings act as the
		// fallback in getSavedWebUserGridSettings.
		WEBUser defaultLaundry = pdWebUser.getWEBUserByLoginName("LAUNDRYDEFAULT");
		applicationAccessService.saveWebUserGridSettings(defaultLaundry.getID(), page, value);		
	}

	@AbsTransactional(doCommit = true)
	public void saveWebUserGridSettings(ArrayList<WebUserGridSettings> list) throws ServerArchipelException
	{
		if(list == null || list.isEmpty()){
			return;
		}
		HashMap<String, Long> webUserData = new HashMap<String, Long>();
		Long webUserID = null;
		for (WebUserGridSettings wugs : list){
			// An entry with no web user, or a blank login name, is logged and skipped. The rest of
			// the list is still processed.
			if(wugs.getWebUser() == null || wugs.getWebUser().getLoginName() == null || "".equals(wugs.getWebUser().getLoginName().trim())){
				ExceptionHandlerServer.addToLog("WebUserGridSettings with no web user received");
				continue;
			}
			// The login name is looked up only when the entry has no positive id. An id that is
			// already positive is used as it is.
			if(wugs.getWebUser().getID() <= 0){
				// The map caches login name to id for the length of this call, so repeated logins
				// in one list hit the database only once. Only ids found in the database are
				// cached. A login that is not found is looked up again each time it appears.
				webUserID = webUserData.get(wugs.getWebUser().getLoginName());
				if(webUserID != null && webUserID > 0){
					wugs.getWebUser().setID(webUserID);
				}else{				
					WEBUser wu = pdWebUser.getWEBUserByLoginName(wugs.getWebUser().getLoginName());
					if(wu != null){
						wugs.getWebUser().setID(wu.getID());
						webUserData.put(wugs.getWebUser().getLoginName(), wu.getID());
					}
				}
			}
			// Entries whose id is still not positive are logged by login name and not stored. No
			// exception is raised for them.
			if(wugs.getWebUser().getID() > 0){
				applicationAccessService.saveWebUserGridSettings(wugs.getWebUser().getID(), wugs.getPage(), wugs.getValue());		
			}else{
				ExceptionHandlerServer.addToLog("Could not find the web user ID for property. Propery not stored for web user: " + wugs.getWebUser().getLoginName());
			}
		}
	}
	
	@AbsTransactional(doCommit = true)
	public void saveWebUserGridSettings(long webUserID, String page, String value) throws ServerArchipelException{
		applicationAccessService.saveWebUserGridSettings(webUserID, page, value);
	}
	
	public WebUserGridSettings getSavedWebUserGridSettings(long webUserID, String page) throws ServerArchipelException
	{
		WebUserGridSettings wugs = pdWebUserGridSettings.getByWebUserIDAndPage(webUserID, page);
		// If the user has no saved settings for this page, the LAUNDRYDEFAULT user's settings are
		// used instead. The result is null when neither user has settings for the page, or when
		// that default user does not exist.
		if(wugs == null){
			WEBUser wu = pdWebUser.getWEBUserByLoginName("LAUNDRYDEFAULT");
			if(wu != null){
				wugs = pdWebUserGridSettings.getByWebUserIDAndPage(wu.getID(), page);
			}
		}
		return wugs;
	}

}
