/*
 * Produces the URL of a container label PDF. getPDFContainerLabel puts the container ID on a
 * ContainerLabel.rpt engine and resolves the workstation's report server cluster through
 * getWorkstation. It then hands the engine to the shared PrintingEngineManager singleton and
 * returns the URL read back from the engine. Failures are logged and rethrown as
 * ServerArchipelException carrying a PrintingStatusCode name: FAILEDCLUSTER for the cluster lookup
 * and FAILEDREPORTSRV for the URL request.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.printing.PrintingStatusCode;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.rest.printing.dtos.LPSContainerLabelDTO;
import obvatia.spring.IABSInjectable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ContainerLabelPrintingProcessing implements  MethodObject, IABSInjectable {


    protected final Logger logger = LogManager.getLogger();

    private PDWorkstation pdWorkstation;

    public ContainerLabelPrintingProcessing() {
    }



    public String getPDFContainerLabel(LPSContainerLabelDTO dto) throws ServerArchipelException {
        ReportEngineNew ren = new ReportEngineNew("ContainerLabel.rpt");
        ren.setParameter("{?PARAM_CONTAINER_ID}", String.valueOf(dto.getContainerID()));

        Workstation workstation = getWorkstation(dto.getWsCode());

        // The workstation code and cluster are stored on the singleton before setReportURL runs,
        // so all three calls sit under one lock on that instance. Without the lock, another thread
        // locking the same instance could swap in its own workstation between the setters and the
        // URL request.
        synchronized (PrintingEngineManager.getInstance()) {
            PrintingEngineManager.getInstance().setWorkstationCode(workstation);
            PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());

            try {
                PrintingEngineManager.getInstance().setReportURL(2, ren);
            } catch (Exception ex) {

                logger.error("An exception occurred while trying to get the URL for container label: {}", ex.getMessage(), ex);
                throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(),
                        "Failed to get the url. Reason: " + ex.getMessage());
            }
        }

        return ren.getReportURL();
    }

    private Workstation getWorkstation(String workstationCode) throws ServerArchipelException {

        Workstation workstation = new Workstation();
        workstation.setCode(workstationCode);
        try {
            // Only ServerArchipelException is remapped to FAILEDCLUSTER, and the original is
            // logged but not attached as the cause. Any other exception from the lookup passes
            // through unchanged.
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(workstation.getCode()));
        } catch (ServerArchipelException ex) {
            logger.error("An exception occurred while trying to get the report server cluster for workstation code {}: {}", workstation.getCode(), ex.getMessage(), ex);
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name()
                    , "Failed to get the report server cluster for workstation code: " + workstation.getCode());
        }
        return workstation;
    }

}
