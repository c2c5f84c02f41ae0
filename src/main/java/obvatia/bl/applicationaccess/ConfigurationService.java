/*
 * Serves configuration reads: unique-id configuration lists come straight from their data-access
 * helper, and a workstation screen DTO is built by loading the workstation by id. When the
 * SIMULATEINSCAN setting is positive, it also decides whether the simulate-inscan options for
 * garments and residential may be offered.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.PDWorkstationExtraInfo;
import obvatia.dto.applicationaccess.WorkstationDetailsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ConfigurationService extends GenericService {

  private PDUniqueIdConfiguration pdUniqueIdConfiguration;
  private PDWorkstation pdWorkstation;
  private PDWorkstationExtraInfo pdWorkstationExtraInfo;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  public List<UniqueIdConfiguration> getAllUniqueIdConfigurations(SelectionCriteria sc) throws ServerArchipelException {
    return pdUniqueIdConfiguration.getCollection(sc);
  }

  public WorkstationDetailsDTO getWorkstationForScreen(long id) throws ServerArchipelException {
    Workstation ws = new Workstation(id);

    // Get object properties
    pdWorkstation.load(ws);

    WorkstationDetailsDTO workstationDto = new WorkstationDetailsDTO();
    workstationDto.setWorkstation(ws);

    // With the setting at zero or below, both allow flags keep the DTO's defaults.
    if (systemSettingsAndModulesMgr.getIntSettingValue("SIMULATEINSCAN") > 0) {
      // An option is allowed if this workstation has the flag itself, or if the plant has no
      // workstation code for that kind (true for garments, false for residential in the next
      // line). For example, flag off and the plant lists a code gives false, while flag off and an
      // empty lookup gives true.
      workstationDto.setAllowSimulateInscanGarments(ws.getWorkstationExtraInfo().isSimulateInscanGarments() || (pdWorkstationExtraInfo.getWorkstationCodeForSimulateInscanForPlant(ws.getPlant().getID(), true).isEmpty()));
      workstationDto.setAllowSimulateInscanResidential(ws.getWorkstationExtraInfo().isSimulateInscanResidential() || (pdWorkstationExtraInfo.getWorkstationCodeForSimulateInscanForPlant(ws.getPlant().getID(), false).isEmpty()));
    }

    return workstationDto;
  }
}
