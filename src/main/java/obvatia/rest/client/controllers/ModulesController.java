/*
 * Answers a GET with the modules available to the plant of a given business unit. The plant comes
 * from the application-server cache and its modules from the access manager. Each module is then
 * reshaped into a DTO holding its code as name, its expiry and its value.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.rest.client.dtos.ModuleDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSDateUtilsJavaScript;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("ModulesControllerForV10Client")
@RequestMapping("/client/modules")
public class ModulesController implements GenericController {

    private ApplicationAccessMgr applicationAccessMgr;
    private AppServerCache appServerCache;

    @GetMapping
    public List<ModuleDTO> getModulesPerPlant(@RequestParam long businessUnitID) {
        Plant plant = appServerCache.getPlantForBusinessUnit(businessUnitID);
        // An unknown business unit yields an empty list rather than an error, so the caller simply
        // sees no modules.
        if (plant == null) {
            return new ArrayList<>();
        } else {
            return applicationAccessMgr.getModulesPerPlant(plant.getID())
                    .stream()
                    .map(module -> new ModuleDTO.Builder()
                            .withName(module.getCode())
                            .withExpireDate(ABSDateUtilsJavaScript.fromDateToLong(module.getExpireDate() != null ? new Date(module.getExpireDate().getTime()) : null))
                            .withValue(module.getValue())
                            .build()
                    ).collect(Collectors.toList());
        }
    }
}
