package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PlantProcessHistory;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.AppServerStoppedException;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * Class runs <code>plantprocess</code> as a scheduled task and keeps
 * its <code>PlantProcessStatus</code>.
 * 
 */
public class ProcessExecutor extends TaskScheduledProcess implements IProcessExecutor {
	
	private IPlantProcess plantprocess;
	private ABSResourceBundle res;
	private PlantProcessStatus plantProcessStatus;
	private ILoadBalancerSlave loadBalancerSlave;
	private volatile boolean killed;
	private PlantProcessHistory history;
	private boolean rescheduleProcess;
	private ServerLoadBalancer serverLoadBalancer = Main.getBean(ServerLoadBalancer.class);
	private AppServerConfig appServerConfig = Main.getBean(AppServerConfig.class);
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr =Main.getBean(SystemSettingsAndModulesMgr.class);
	/**
	 * Creates new <code>ProcessExecutor</code> which runs <code>plantprocess</code>.
	 * @param loadBalancerSlave
	 * @param plantprocess executed Plant Process
	 */
	public ProcessExecutor(ILoadBalancerSlave loadBalancerSlave, IPlantProcess plantprocess) {
		super((PlantProcess) plantprocess, null);
		this.loadBalancerSlave=loadBalancerSlave;
		this.plantprocess = plantprocess;
		history = null;
		res = ABSResourceBundle.getBundle("ServerMessages_Res");
	}
	
	
	/* 
	 * Method runs <code>plantprocess</code>.
	 */
	@Override
	public void run() {
	    String processDescription = null;
	    int debugLevel = 0;
	    boolean doNotStart  = false;
	    LoadBalancerMgr loadBalancerMgr = Main.getBean( LoadBalancerMgr.class);
	    ServerMgr serverMgr = Main.getBean( ServerMgr.class);
		try {
			// Status 1 marks the process as running; it is replaced by 2 or 3 after super.run(),
			// or by 4 if kill() ran.
			plantProcessStatus = getPlantProcessStatus(1);//running status of service
			
			Session session = createSessionForProcessExecution();
			
			// The nested session opened here is ended in the outer finally block, so every path
			// out of run() closes it.
			ServerSessionMgr.startNestedSession(session);

			setBusinessUnitForProcess(session);
			
			//set application server which runs given process
			ApplicationServer appServer = new ApplicationServer();

			appServer.setServerName(appServerConfig.getHostNameUpperCase());
			appServer.setServerPort(appServerConfig.getPortNumber());
			
			
			debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(getPlantProcess().getPlant(), "DEBUG_LEVEL");
			if (debugLevel>0) {
			    processDescription = " "+getPlantProcess().toString();
            } else {
                processDescription = " "+getPlantProcess().smallInfo();
            }
			// If this throws ServerArchipelException, history stays null and doNotStart is set, so
			// the finally block skips the history update that would otherwise get a null.
			history = loadBalancerMgr.createPlantProcessHistory((PlantProcess)plantprocess, rescheduleProcess );
			
			//add process to map
			serverLoadBalancer.addProcessForUpdateFailover(plantprocess);
			//add process to server's GUI
			serverMgr.addPlantProcess(history.getPlantProcess().getID(), history.getPlantProcess()
					.getPlant().getName(), history.getPlantProcess().getProcess()
					.getDescription(), history.getStartTimestamp(), history.getEndTimestamp(), history.getStatus());
			//run process
			super.run();
			
			// A killed run can leave an exception from killExecution; killed keeps that from being
			// recorded as a failure or a success, so the killed status set by kill() stays.
			if (super.getGeneratedException() != null && !killed){
				//if exception is thrown during processing plant process, status is fail			
				plantProcessStatus.setStatus(3);

			} else if (!killed) {
				//successful execution
				plantProcessStatus.setStatus(2);
			}
			
			
		} catch (ServerArchipelException ex){
			// Status 3 marks the plant process as failed; doNotStart then stops the finally block
			// from updating history that may never have been created.
			getPlantProcess().setStatus(3);
			doNotStart = true;
			loadBalancerSlave.log(" ProcessExecutor Exception \n"+ex.getMessage());
		} catch (OutOfMemoryError e1) {
			try {
			    // The failure is reported to the load balancer first and the error is rethrown
			    // after, so the error reaches the caller and the finally cleanup still runs.
			    loadBalancerMgr.onProcessException(getPlantProcess(), rescheduleProcess);
            } catch (ServerArchipelException e) {
                loadBalancerSlave.log(e);
            }
			loadBalancerSlave.debug(res.getString("msgFail_to_execute_process")+" (OOM) "+ getPlantProcess().getProcess().getDescription()+" "+processDescription);
			throw e1;
			
		} finally {
			// Cleanup is in nested finally blocks so that a failed database update or a null
			// pointer from a stopped server still lets the failover map and the GUI entry be
			// removed.
			try {
				//update status in a database
			    if (!doNotStart){
			        loadBalancerMgr.updatePlantProcessHistory(history);
			    }
			} catch (AppServerStoppedException asse) {
			    loadBalancerSlave.log(" ProcessExecutor AppServerStoppedException \n"+asse.getMessage());
			} catch (ServerArchipelException e) {
			    loadBalancerSlave.log(e);
			} finally{
				//remove process from observable map
				try{
					// A NullPointerException here is taken to mean the application server has
					// already stopped; it is logged and cleanup goes on.
					serverLoadBalancer.removeProcessForUpdateFailover(plantprocess);
				} catch (NullPointerException npe){
				    loadBalancerSlave.log(" ProcessExecutor NPE - appServer is stopped");
				} finally{
					//removing process from server's GUI
					serverMgr.removePlantProcess(plantprocess.getID());
				}
				
			}

			// This runs on every path, including OOM and early failure, so the process never stays
			// listed for failover monitoring.
			loadBalancerSlave.removeProcessForMonitoring(new FailOverProcess(plantprocess.getID()));
			loadBalancerSlave.debug("END "+(killed?"(killed) ":"")+"schedule process "+ plantprocess);
			loadBalancerSlave.log("Process (plantProcess = "  + plantprocess.getID() + ") was ended"+(killed?" (killed).":"."));
			ServerSessionMgr.endNestedSession();
		}
	}
	
	/**
	 * Method returns <code>loadbalancerSlave</code>.
	 * @return instance of <code>ILoadBalancerSlave</code>
	 */
    public ILoadBalancerSlave getLoadBalancerSlave() {
		return loadBalancerSlave;
	}
	
	/**
	 * Method returns <code>status</code> of executed <code>plantprocess</code>.
	 * @return instance of <code>PlantProcessStatus</code>
	 */
	@Override
	public PlantProcessStatus getPlantProcessStatus() {
		// Before run() sets a status, callers get a fresh "running" status that is not stored, so
		// this method never returns null.
		if (plantProcessStatus==null){
			return getPlantProcessStatus(1);
		}
		// Every read refreshes the timestamp, so the last updated time shows when the status was
		// last asked for, not when it last changed.
		plantProcessStatus.setLastUpdatedTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		return plantProcessStatus;
	}
	
	/**
	 * Method sets <code>plantProcessStatus</code>.
	 * @param plantProcessStatus instance of <code>PlantProcessStatus</code>
	 */
	public void setPlantProcessStatus(PlantProcessStatus plantProcessStatus) {
		this.plantProcessStatus = plantProcessStatus;
	}

	/**
	 * Sets flag <code>rescheduleProcess</code>.
	 * @param rescheduleProcess
	 */
	@Override
    public void setRescheduleProcess(boolean rescheduleProcess) {
		this.rescheduleProcess = rescheduleProcess;
		// The flag is kept here too because run() passes it to history creation and to the OOM
		// handler.
		super.setRescheduleProcess(rescheduleProcess);
	}

	/**
	 * Method gets <code>plantprocess</code>.
	 * @return instance of <code>PlantProcess</code>
	 */
	@Override
    public PlantProcess getPlantProcess() {
		return (PlantProcess) plantprocess;
	}
	
	/**
	 * Method kills executed <code>plantprocess</code> and changes its status.
	 */
	@Override
    public void kill() {
		//kill service		
		loadBalancerSlave.debug("KILL schedule process " + plantprocess.getID());
		// The flag is set before the execution is stopped, so run() sees killed and does not
		// report a failure or a success.
		killed = true;
		super.killExecution();
		//get status of killed process
		plantProcessStatus = getPlantProcessStatus(4);
		//mark plant process as killed
		getPlantProcess().setStatus(9);		
		
	}
	
	/**
	 * Method creates <code>PlantProcessStatus</code> with recent <code>plantprocess</code>.
	 * @param status
	 * @return instance of <code>PlantProcessStatus</code>
	 */
	public PlantProcessStatus getPlantProcessStatus(int status) {
		PlantProcessStatus pps = new PlantProcessStatus();
		pps.setPlantProcess(plantprocess);
		
		pps.setStatus(status);
		pps.setLastUpdatedTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		return pps;
	}
	
	
}
