/*
 * Exposes the Item Dispense mobile endpoints under /mobile/ida. There is a plain connectivity
 * check and a single POST that hands the request body and the Abs-Mobile-Session header to
 * ItemDispenseService, returning its ItemDispenseWebUserDTO.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.id.ItemDispenseSyncronizeRequestDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.ItemDispenseService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mobile/ida")
@Tag(name = "Item Dispense")
public class ItemDispenseController implements GenericController {

    /**
     * Injected once through the constructor and used only by synchronizeData.
     */
    private final ItemDispenseService idaService;

    public ItemDispenseController(ItemDispenseService idaService) {
        this.idaService = idaService;
    }

    /**
     * GET /mobile/ida/v1/testConnection returns OK without calling the service or needing a
     * session header, so it checks only reachability.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping(path = "/v1/testConnection")
    public String testConnection() {
        return "OK";
    }

    /**
     * Login and synchronization happen in one call to /mobile/ida/v1/synchronizeData. A missing
     * Abs-Mobile-Session header makes Spring reject the request with a 400 before the service is
     * reached.
     */
    @Operation(summary = "Used to login and synchronize data for Item Dispense")
    @PostMapping(path = "/v1/synchronizeData")
    public ItemDispenseWebUserDTO synchronizeData(@RequestBody ItemDispenseSyncronizeRequestDTO idaSyncronizeRequestDto,
                                                  @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return idaService.synchronizeData(idaSyncronizeRequestDto, absMobileSession);
    }

}
