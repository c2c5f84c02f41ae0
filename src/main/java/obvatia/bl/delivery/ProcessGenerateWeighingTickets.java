/*
 * Scheduled process that passes the plant process to PDWeighingTransaction.generateWeighingTickets
 * and does nothing else; settings are never checked and it writes nothing to the processing log
 * itself.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

@Service
public class ProcessGenerateWeighingTickets implements MethodObject, IScheduledProcessProcessor {

    protected PDWeighingTransaction pdWeighingTransaction;

    @Override
    public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile log) throws ServerArchipelException {
        return true;
    }

    @Override
    public void execute(PlantProcess plantProcess, ScheduledProcessLogFile processingLog) throws ServerArchipelException {
        // Only the plant process is handed on; any exception from the data layer propagates to the
        // caller unchanged.
        pdWeighingTransaction.generateWeighingTickets(plantProcess);
    }
}
