package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;

import org.springframework.stereotype.Service;

/**
 * The scheduled process 180, remove duplicate flags: of the flags that an item carries more than
 * once (UNIQUEITEMFLAG), the one that started first stays.
 */
@Service
public class RemoveDuplicateFlag implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		int removed = DbUtils.update("delete from UNIQUEITEMFLAG F where exists (select 1 from UNIQUEITEMFLAG G "
				+ "where G.UNIQUEITEM_ID = F.UNIQUEITEM_ID and G.FLAG_ID = F.FLAG_ID and G.STARTDATE < F.STARTDATE)");
		logFile.addMessageLine(removed + " duplicate flags removed");
	}
}
