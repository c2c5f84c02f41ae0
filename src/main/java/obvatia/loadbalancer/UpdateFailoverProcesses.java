package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Class updates database regarding executed processes during running.
 *
 */

@Service
@Scope("prototype")
public class UpdateFailoverProcesses implements IUpdateFailoverProcess,IStoppableThread, Runnable{
	 public static final int WAIT_MILLI_SECONDS = 30000;
	 protected final ReentrantReadWriteLock executedProcessesLock = new ReentrantReadWriteLock();
	 private ArrayList<IPlantProcess> executedProcesses = new ArrayList<>();
	 private final Object monitor = new Object();
	 private boolean shouldStop = false;
	 private ILoadBalancerAppServer loadBalancer;
	
	 private AppServerConfig appServerConfig;

	/**
	 * Method is running thread which updates database regarding processes info.
	 * <code>ApplicationServer</code> object is created for this server.
	 */
	@Override
    public void run() {
		// The monitor is held for the whole loop and released only inside wait, so stopUpdate()
		// can set shouldStop only while this thread is waiting between updates.
		synchronized (monitor) {
			if(loadBalancer!=null) {
				loadBalancer.debug("UpdateFailoverProcesses-START");
			}
			
			ApplicationServer currentApplicationServer = new ApplicationServer(appServerConfig.getApplicationServer().getID());
			try {
				while (!shouldStop) {
					try {
						// If lockInterruptibly is interrupted, the finally block still calls
						// unlock without holding the lock, which throws
						// IllegalMonitorStateException.
						executedProcessesLock.readLock().lockInterruptibly();
						Main.getBean( LoadBalancerMgr.class).updateExecutedFailOverProcesses(currentApplicationServer,
								this, loadBalancer,executedProcesses);
					} catch (InterruptedException e){
						Thread.currentThread().interrupt();
					}finally {
						executedProcessesLock.readLock().unlock();								
					}
					try {
						if (!shouldStop) {
							// Waits up to 30 s between updates; stopUpdate() ends the wait early
							// through notifyAll.
							monitor.wait(WAIT_MILLI_SECONDS); //обновлять каждые 30 секунд
						}
					}catch (InterruptedException e){
						Thread.currentThread().interrupt();
					}
				}
			} finally {
			    try {
			        // When the loop ends, every failover process row for this server is deleted,
			        // even for processes still in the list.
			        Main.getBean( LoadBalancerMgr.class).removeAllFailOverProcesses(currentApplicationServer.getID(), loadBalancer);
                } catch (ServerArchipelException e) {
                    if(loadBalancer!=null) {
                        loadBalancer.log(e);
                    }else{
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }
                }
			}
			if(loadBalancer!=null) {
				loadBalancer.debug("UpdateFailoverProcesses-END");
			}
		}
	}

	/**
	 * Method registers running service in database.
	 * Every service is identified by its <code>plantprocess.getId()</code>
	 * @param pp instance of <code>IPlantProcess</code>
	 */
	@Override
	public void addService(IPlantProcess pp){
		if(loadBalancer!=null) {
			loadBalancer.debug("Add process "+ pp.getID());
		}
		try {
			// The database row is created before the in-memory list is changed, and a failure
			// there is only logged, so the list can hold a process that has no row.
			Main.getBean( LoadBalancerMgr.class).createFailOverProcess(pp.getID(), loadBalancer);
		} catch (ServerArchipelException e) {
		    if(loadBalancer!=null) {
		        loadBalancer.log(e);
		    }else{
		        ExceptionHandlerServer.handleWithLogOnly(e, "");
		    }
		}	
		try {
			executedProcessesLock.writeLock().lock();
			// Any equal entry is removed before the add, so a process added twice ends up listed
			// once, at the end.
			if (executedProcesses.contains(pp)) {
				executedProcesses.remove(pp);
			}
			executedProcesses.add(pp);
			
		} finally {
			executedProcessesLock.writeLock().unlock();							
		}
	}
	
	/**
	 * Method stops this thread.
	 */
	@Override
	public void stopUpdate(){
		if(loadBalancer!=null) {
			loadBalancer.debug("UpdateFailoverProcesses - STOP");
		}
		synchronized (monitor) {
			shouldStop = true;
			monitor.notifyAll();
		}
	}
	
	/**
	 * Method removes processes from database when the process has ended.
	 * @param pp instance of <code>IPlantProcess</code>
	 */
	@Override
	public void removeService(IPlantProcess pp){
		if(loadBalancer!=null) {
			loadBalancer.debug("Remove process "+ pp.getID());
		}
		try {
			executedProcessesLock.writeLock().lock();
			// The write lock is released before the database call so that a slow delete does not
			// hold up the update loop's read lock.
			executedProcesses.remove(pp);
		} finally {
			executedProcessesLock.writeLock().unlock();							
			try {
				// A failure is dropped without logging when no load balancer is set, unlike in
				// addService.
				Main.getBean( LoadBalancerMgr.class).removeFailOverProcess(pp.getID());
		    } catch (ServerArchipelException e) {
		        if(loadBalancer!=null) {
		            loadBalancer.log(e);
		        }
		    }
		}
		
	}
	
	/**
	 * Method sets <code>loadBalancer</code>.
	 * @param loadBalancerSlave instance of <code>ILoadBalancerAppServer</code>
	 */
	public void setLoadBalancer(ILoadBalancerAppServer loadBalancerSlave){
		loadBalancer = loadBalancerSlave;
	}
	
	/**
	 * Method informs if thread should be stopped.
	 * @return boolean 
	 */
	@Override
	public boolean isShouldStop(){
		return shouldStop;
	}
	
	/**
	 * Method informs (set parameter) if thread should be stopped.
	 * @param shouldStop
	 */	
	@Override
	public void setShouldStop(boolean shouldStop) {
		this.shouldStop = shouldStop;
	}
	
}
