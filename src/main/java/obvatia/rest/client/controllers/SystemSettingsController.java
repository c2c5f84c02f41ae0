/*
 * Returns the system settings of the plant that a business unit belongs to. The plant is resolved
 * through AppServerCache and its settings are read through PDSystemSetting. The mapper then
 * converts them to resources.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDSystemSetting;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SystemSettingResource;
import obvatia.rest.client.mappers.SystemSettingMapper;
import obvatia.rest.controllers.GenericController;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/systemSettings")
@AbsTransactional
public class SystemSettingsController implements GenericController {
    
    private AppServerCache appServerCache;
    private PDSystemSetting pdSystemSetting;
    private SystemSettingMapper systemSettingMapper;
    
    @GetMapping
    public List<SystemSettingResource> getSystemSettingsPerPlant(@RequestParam long businessUnitID) throws ServerArchipelException {
        // The business unit ID only serves to find the plant. Settings are read per plant, so
        // units that resolve to the same plant get the same list.
        Plant plant = appServerCache.getPlantForBusinessUnit(businessUnitID);
        if(plant == null){
            // A business unit with no plant gets an empty list instead of null or an error.
            return new ArrayList<>();
        }
        return systemSettingMapper.getResourcesFromPersistentObjects(pdSystemSetting.getSystemSettingListForPlant(plant));
    }
    
}
