package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.uhf.UhfReaderModel;
import obvatia.bl.uhf.UhfRegion;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDLabelPrintEngine;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDPrinter;
import obvatia.dal.applicationaccess.PDProcess;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.PDWorkstationPrinter;
import obvatia.dal.uhf.PDUhfReaderModel;
import obvatia.dal.uhf.PDUhfRegion;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.LoadBalancerSlave;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {
	
	private PDLabelPrintEngine pdEngine;
    
    private PDLabelPrinter pdLabelPrinter;
    
    private PDPrintQueue pdPrintQueue;
    
    private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    
    private PDWorkstationPrinter pdWorkstationPrinter;
    
    private PDProcess pdProcess;
    
    private PDPlantProcess pdPlantProcess;
     
    private PDApplicationServer pdApplicationServer;
    
    private PDPrinter pdPrinter;
    
    private PDUhfReaderModel pdUhfReaderModel;
    
    private PDUhfRegion pdUhfRegion;
    
    private PDAbsLog pdAbsLog;
    
    private PDWorkstation pdWorkstation;
    
    private ServerLoadBalancer serverLoadBalancer;
    
    private AppServerConfig appServerConfig;

   
    @Override
    public List getAllPrintQueue(SelectionCriteria sc) throws ServerArchipelException
    {
        // The "useDTO" condition is only a flag: it is removed from the criteria before querying
        // so that it is not applied as a column filter, and it switches the result to DTOs instead
        // of full objects.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("useDTO");
        if (co!=null){
            sc.removeCondition(co);
            return pdPrintQueue.getDTOCollection(sc);
        }else{
            // Object caching is switched on for this transaction before the generic load of full
            // objects.
            Transaction.startCaching(CacheManager.OBJECTS);
            return genericGetAll(sc,PrintQueue.class);
        }
        
    }
    
    
    @Override
    public PersistentObject getPrintQueue(long id)throws ServerArchipelException
    {
        PrintQueue pq=new PrintQueue(id);
        pdPrintQueue.load(pq);
        return pq;
    }
    
    @Override
    public List getAllPrintQueueResidentialItem(SelectionCriteria sc) throws ServerArchipelException
    {

        // Same "useDTO" switch as for print queues: the flag is removed and DTOs are returned.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("useDTO");
        if (co!=null){
            sc.removeCondition(co);
            return pdPrintQueueResidentialItem.getDTOCollection(sc);
        }else{
            Transaction.startCaching(CacheManager.OBJECTS);
            return genericGetAll(sc,PrintQueueResidentialItem.class);
        }
    }


    @Override
    public PersistentObject getPrintQueueResidentialItem(long id) throws ServerArchipelException
    {
        PrintQueueResidentialItem pq=new PrintQueueResidentialItem(id);
        pdPrintQueueResidentialItem.load(pq);
        return pq;
    }

    @Override

    @AbsTransactional(doCommit=true)
    public void deletePrintQueueResidentialItem(long id) throws ServerArchipelException{
        genericDelete(id, PrintQueueResidentialItem.class);
    }


    @Override
    public PersistentObject getWorkstationPrinter(long workstationId, long labelPrinterId) throws ServerArchipelException
    {
        
        WorkstationPrinter  wp=new WorkstationPrinter();
        wp.setWorkstation(new Workstation(workstationId));
        pdLabelPrinter.load(wp);
        return wp;
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void deleteWorkstationPrinter(long workstationId, long labelPrinterId) throws ServerArchipelException{        
        pdWorkstationPrinter.removeWorkstationPrinter(workstationId, labelPrinterId);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void updateWorkstationMenuSettings(long workstationId, boolean startAbssoluteMaximized, int autoOpenLastUsedDialogUponStart, boolean confirmClosingAbssolute, boolean autoCloseReportSelection) throws ServerArchipelException {
    	pdWorkstation.updateWorkstationMenuSettings(workstationId,
    											startAbssoluteMaximized,
    											autoOpenLastUsedDialogUponStart,
    											confirmClosingAbssolute,
    											autoCloseReportSelection);
    }

    @Override
	@AbsTransactional(doCommit=true)
    public void updateWorkstationPrinters(long workstationID, ArrayList workstationPrinters) throws ServerArchipelException{    
    	pdWorkstationPrinter.storeAll(workstationID, workstationPrinters);	
    }

    @Override
    @AbsTransactional(doCommit=true)
    public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID, long labelLayoutID, int quantity, long lissueDate, int garmentSequenceNumber, BusinessUnit invoiceBU, boolean freeOfCharge) throws ServerArchipelException {
    	// The issue date arrives as a long and is converted to a SQL date before it is passed to
    	// the service.
    	Date issueDate = ABSDateUtils.fromLongToDate(lissueDate);    	
    	return applicationAccessService.createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate, garmentSequenceNumber, invoiceBU,freeOfCharge);
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public List<PrintQueue> createPrinterQueueRecord(List<? extends PersistentObject> pos, int labelTypeCodeOrName, long labelPrinterID, long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException {
    	
    	// A null list yields an empty, immutable list rather than an exception.
    	if (pos == null) {
    		return Collections.emptyList();
    	}
    	
    	List<PrintQueue> printQueues = new ArrayList<PrintQueue>();
    	
    	Iterator<? extends PersistentObject> it = pos.iterator();
    	while (it.hasNext()) {
    		
    		PersistentObject po = it.next();
    		// The label type is resolved per object, because the same code or name may map to a
    		// different print queue label type depending on the object's kind.
    		int labelTypePrintQueue = PrintQueue.getLabelTypePrintQueue(po, labelTypeCodeOrName);
    		printQueues.add(applicationAccessService.createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, freeofCharge));
    	}
    	
    	return printQueues;
    }
    
    @Override
    @AbsTransactional(doCommit=true)
    public PrintQueue createPrinterQueueTestRecord(long labelPrinterID, long labelLayoutID) throws ServerArchipelException {
    	PrintQueue printQueue = new PrintQueue();
    	LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
    	pdLabelPrinter.load(labelPrinter);
    			
    	// Defaults are filled first, so the explicit values set below override them.
    	printQueue.fillDefaultValues();
        printQueue.setLabelPrinter(labelPrinter);
        printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
        printQueue.setLabelType(5);
        printQueue.setProcessed(false);
        printQueue.setInvoiceNumber(0L);
        printQueue.setQuantity(1);
        printQueue.setStationNumber(getSession().getWorkstationCode());
        printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
        printQueue.setStatus(1);
        
        if(printQueue.getLabelType()!=6 
        		&& printQueue.getLabelType()!=7
        		&& printQueue.getLabelType()!=10 
        		&& printQueue.getLabelType()!=9)
        	
        	printQueue.setPrintQueueType(1);
        else
            printQueue.setPrintQueueType(3);
        
        // The queue row must be created, and its id assigned, before the print line is built or
        // the label is sent to the server printer.
        printQueue.setID(genericCreate(printQueue));
        
        // When the printer's GeneratePrintFile setting is 1, the print line is returned to the
        // caller with the queue; any other value prints the label on the server.
        if (labelPrinter.getGeneratePrintFile() == 1) {
            StringBuilder sb = applicationAccessService.getLineToPrintLabel(printQueue);
            printQueue.setStringBuilderToPrint(sb);
        } else {
        	Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter);
        }
        
        return printQueue;
    }

    @Override
    public PersistentObject getLabelPrinteEngine(long id) throws ServerArchipelException{
       
        LabelPrintEngine eng = new LabelPrintEngine(id);
        pdEngine.load(eng);
        return eng;
    }
   
    @Override
    public PersistentObject getLabelPrinter(long id) throws ServerArchipelException{
       
        LabelPrinter lp = new LabelPrinter(id);
        pdLabelPrinter.load(lp);
        return lp;
    }
  
    @Override
    public boolean isAnyLabelPrinterDefined(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdLabelPrinter.isAnyLabelPrinterDefined(sc);
    }
    
    
    @Override
    public ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster(int type) throws ServerArchipelException{
        return pdApplicationServer.getAllAvailableApplicationServersForCluster(type);
    }

    @Override
    public PersistentObject getProcess(long processID) throws ServerArchipelException {
        Process process = new Process(processID);
        pdProcess.load(process);
        return process;
    }
    
    @Override
    @AbsTransactional(doCommit=true)
    public long addPlantProcess(PlantProcess obj) throws ServerArchipelException {
    	long id = -1;
    	try {
            id = genericCreate(obj);
            applicationAccessService.updateAppServerClusterContentStatus(obj);
    	} finally {
    		// The load balancer is refreshed in a finally block so the server's process list is
    		// notified with 'I' even when the create or the cluster status update throws; the
    		// exception still propagates after the refresh.
    		serverLoadBalancer.refreshServerProcess(obj, 'I');
    	}    		
        return id;
    }
    
    @Override
    @AbsTransactional(doCommit=true)
    public void updatePlantProcess(PersistentObject obj) throws ServerArchipelException {
    	PlantProcess plantprocess = (PlantProcess)obj;
    	
    	try {
    	
    		// A status of 1 marks a process in progress; editing it is refused before any write
    		// happens.
    		if (pdPlantProcess.getPlantProcessStatus(plantprocess.getID()) == 1) { 
    			throw new ServerArchipelException(getResourceBundle().getString("msgYou_are_not_allowed_to_change_progress_process"), "");
    		}
    	
    		genericUpdate(plantprocess);
    		
    		// Reloaded after the update so the cluster status update works on the stored state
    		// rather than the caller's object.
    		PlantProcess plantProcess = new PlantProcess(plantprocess.getID());
    		pdPlantProcess.load(plantProcess);

    		applicationAccessService.updateAppServerClusterContentStatus(plantProcess);
    	
    	} finally {
    		// Runs even when the in-progress check or the update throws, so the load balancer
    		// always sees 'U' for this process id.
    		serverLoadBalancer.refreshServerProcess(plantprocess, 'U');
    	}
    }
    
    @Override
    @AbsTransactional(doCommit=true)
    public void deletePlantProcess(long plantProcessID) throws ServerArchipelException {
    	
    	PlantProcess plantProcess = new PlantProcess(plantProcessID);
    	
    	try {
    	
    		// Same in-progress guard as the update: a running process cannot be deleted.
    		if (pdPlantProcess.getPlantProcessStatus(plantProcessID) == 1) { 
    			throw new ServerArchipelException(getResourceBundle().getString("msgYou_are_not_allowed_to_delete_progress_process"), "");
    		}

    		// The process is loaded and its cluster status updated before the row is deleted,
    		// because the status update needs the full object, which cannot be read once the row
    		// is gone.
    		pdPlantProcess.load(plantProcess);
    	
    		applicationAccessService.updateAppServerClusterContentStatus(plantProcess);

    		genericDelete(plantProcessID, PlantProcess.class);
    	
    	} finally {
    		// Runs even when the delete is refused, so the load balancer is notified with 'D'
    		// whether or not the row was removed.
    		serverLoadBalancer.refreshServerProcess(plantProcess, 'D');
    	}
    }
    
	@Override
	public String getApplicationServerHostName() {
		return appServerConfig.getHostNameUpperCase();
	}
	
	@Override
	public int getApplicationServerPortNumber() {
        return appServerConfig.getPortNumber();
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public UhfRegion getUniqueUhfRegionByName(UhfRegion regionArgument, boolean createIfNotExists) throws ServerArchipelException {
		UhfRegion region = pdUhfRegion.getUniqueUhfRegionByName(regionArgument.getName());
		// A new region is created only when the caller asks for it and none exists with this name;
		// otherwise the lookup result is returned, which may be null.
		if (createIfNotExists && region == null) {
			// Create a new UHF region, because it doesn't exist yet.
			region = new UhfRegion(-1L);
			region.setName(regionArgument.getName());
			// A new region always starts with a max power of 0.0; only the name and the
			// fixed-frequency flag come from the argument.
			region.setMaxPower(0.0);
			region.setDisableFixedFreqMode(regionArgument.isDisableFixedFreqMode());
			long id = genericCreate(region);
			// The region is re-read by its new id, so the caller receives the stored state.
			region = new UhfRegion(id);
			pdUhfRegion.loadInfo(region);
		}
		return region;
	}
	
	@Override
	public UhfReaderModel getUniqueUhfReaderModel(long brandNumber, long modelNumber, boolean createIfNotExists) throws ServerArchipelException {
		if (createIfNotExists) {
			// Goes through the proxy so the transactional annotation on the target method takes
			// effect; a plain this-call would bypass it, and the create variant would then not
			// commit.
			return runThroughProxy(this).getUniqueUhfReaderModelAndCreateIfNotExists(brandNumber, modelNumber);	
		} else {
			return runThroughProxy(this).getUniqueUhfReaderModelWithoutCreating(brandNumber, modelNumber);
		}		
	}
	
	
	@AbsTransactional(doCommit = true)
	public UhfReaderModel getUniqueUhfReaderModelAndCreateIfNotExists(long brandNumber, long modelNumber) throws ServerArchipelException {
		UhfReaderModel model = pdUhfReaderModel.getUniqueUhfReaderModel(brandNumber, modelNumber, true);
		return model;
	}
	
	@Override
	public UhfReaderModel getUniqueUhfReaderModelWithoutCreating(long brandNumber, long modelNumber) throws ServerArchipelException {
		UhfReaderModel model = pdUhfReaderModel.getUniqueUhfReaderModel(brandNumber, modelNumber, false);
		return model;
	}
	
	@Override
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void startNowProcess(PersistentObject obj, String reference, String comment, long sysUserID, boolean updateScheduledTime) throws ServerArchipelException{
		if (updateScheduledTime) {
			// Called through the proxy so the update commits in its own transaction before the
			// process is loaded and started.
			runThroughProxy(this).updatePlantProcessBeforeRunning((PlantProcess)obj);
		}
		// Reloads the process so the start uses the stored values, including any scheduled time
		// written just above.
		runThroughProxy(this).loadPlantProcessBeforeRunning((PlantProcess) obj);
		startNowProcessFromClient((PlantProcess)obj, reference, comment, sysUserID, updateScheduledTime);
	}
	
	@AbsTransactional(doCommit=true)
	public void updatePlantProcessBeforeRunning(PlantProcess obj) throws ServerArchipelException {
		genericUpdate(obj);
	}  
	
	/**
	 * Not transactional on its own and called through the proxy, so it runs in whatever
	 * transaction is active.
	 */
	public void loadPlantProcessBeforeRunning(PlantProcess obj) throws ServerArchipelException {
		pdPlantProcess.load(obj);
	}     
	
	@Override
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void startNowProcessFromClient(PlantProcess pp, String reference, String comment, long sysUserID, boolean updateScheduledTime) throws ServerArchipelException {
		
		boolean plantProcessInAnotherApplicationServerCluster = false;
		
    	// A negative user id leaves the process's current system user unchanged.
    	if (sysUserID > -1) {
    		pp.setSystemUserID(sysUserID);
    	}
    	
		// A process whose cluster differs from this server's cluster is started on the master of
		// its own cluster, never locally; the decision is taken once here and drives the two
		// branches below.
		if (pp.getAppServerCluster().getID() != serverLoadBalancer.getAppServerClusterID()) {
			plantProcessInAnotherApplicationServerCluster = true;
    	}
    	
		ILoadBalancerSlave loadBalancer = serverLoadBalancer.getLoadBalancer();
		
		if (plantProcessInAnotherApplicationServerCluster) {
			
			// If no master can be found or reached in the target cluster, the error names that
			// cluster's code.
			IApplicationServer masterPlantProcessApplicationServer = Main.getBean(LoadBalancerMgr.class).getMasterInCluster(pp.getAppServerCluster().getID(), null);
			
			if (masterPlantProcessApplicationServer == null) {    			    		
	    		throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process") + " / could not find master in cluster " + pp.getAppServerCluster().getCode() + "!", "");    		    			
			}
			
			IServerLoadBalancer masterPlantProcessApplicationServerReference = Main.getBean(LoadBalancerSlave.class).getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(masterPlantProcessApplicationServer);
			
			if (masterPlantProcessApplicationServerReference == null) {
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process") + " / could not establish connection to master in cluster " + pp.getAppServerCluster().getCode() + "!", "");
			}
				
			masterPlantProcessApplicationServerReference.startProcess(pp, true);
		
		} else {
			
			if (loadBalancer == null) {    
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process") + " / loadBalancer instance is null", "");
			}
			
			// Only when the scheduled time was changed does the local load balancer need to be
			// told about the update before the start.
			if (updateScheduledTime) {
				serverLoadBalancer.refreshServerProcess(pp, 'U');
			}

			try {
				
				// On the master the process is started directly; a slave forwards the start to the
				// master of its own cluster.
				if (loadBalancer instanceof IMasterAppServer) {
					loadBalancer.startProcess(pp, true);
				} else {
					IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
					if (applicationServer == null) {    		
						throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process") + " / applicationServer instance is null!", "");
					}
					IServerLoadBalancer remoteLoadBalancer = loadBalancer.getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(applicationServer);
					remoteLoadBalancer.startProcess(pp, true);
				}
				
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process"), e.getMessage(), e);
			}
		}
	}	

	@Override
	@AbsTransactional(doCommit = true)
	public boolean callErpProcedure(String erpTableName, long transferID) throws ServerArchipelException {
		
		// Inbound ERP log tables (names containing "ERP_" and "_LOG" but not "ERP_O") go to the
		// ERP procedure; outbound "ERP_O" log tables are reprocessed instead. Any other name
		// returns false and does nothing.
		if (erpTableName.indexOf("ERP_") > -1 && (erpTableName.indexOf("ERP_O") == -1) && (erpTableName.indexOf("_LOG") > -1)) {
			return pdAbsLog.callErpProcedure(erpTableName, transferID);
		} else if (erpTableName.indexOf("ERP_O") > -1 && (erpTableName.indexOf("_LOG") > -1)) {
			pdAbsLog.reprocess_ERP_O_tables(erpTableName, transferID);
			return true;
		}
		
		return false;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public boolean callEdiProcedure(String ediTableName, long transferID) throws ServerArchipelException {
		
		// Any name containing "EDI_I" goes to the EDI procedure, with no "_LOG" check; outbound
		// "EDI_O" log tables are reprocessed with the same routine as the ERP outbound tables.
		if (ediTableName.indexOf("EDI_I") > -1) {
			return pdAbsLog.callEdiProcedure(ediTableName, transferID);
		} else if (ediTableName.indexOf("EDI_O") > -1 && (ediTableName.indexOf("_LOG") > -1)) {
			pdAbsLog.reprocess_ERP_O_tables(ediTableName, transferID);
			return true;
		}
		
		return false;
	}
	
	@Override
	public int queryScheduledProcessesStatus() throws ServerArchipelException { 
		// Bit 1: failed processes exist; bit 2: processes scheduled in the past exist.
		int query = 0;
		if (pdPlantProcess.hasFailedProcesses()) {
			query++;
		}
		if (pdPlantProcess.hasProcessesScheduledInThePast()) {
			query += 2;
		}
		return query;
	}
		
	@Override
	public long createReportParams(List<ReportParam> reportParams) throws ServerArchipelException {
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	}

	
	@Override
	public ArrayList getPrinterAndPrinterPerWorkstation(SelectionCriteria sc, long id) throws ServerArchipelException {
		return pdPrinter.getPrintersAndPrinterPerWorkstation(sc, id);
	}
}
