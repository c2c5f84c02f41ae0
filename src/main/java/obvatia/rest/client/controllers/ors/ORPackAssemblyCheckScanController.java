/*
 * Serves a pack-assembly check-scan screen. Two GET endpoints resolve a scanned ID code into a
 * cart or a pack and combine several data-access lookups into one response object. One POST
 * endpoint maps a submitted pack and cart back into persistent objects for the ORS service. Both
 * lookups return null when the scanned code matches nothing, so the client gets an empty body.
 * Only the POST carries doCommit = true.
 */
package obvatia.rest.client.controllers.ors;

import obvatia.bl.ors.CartUniqueID;
import obvatia.bl.ors.OrsService;
import obvatia.bl.ors.UniqueORPack;
import obvatia.dal.AbsTransactional;
import obvatia.dal.ors.PDCart;
import obvatia.dal.ors.PDCartUniqueID;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.ors.PDUniqueORPackCart;
import obvatia.dal.ors.PDUniqueORPackUniqueContents;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ors.CartInfo;
import obvatia.rest.client.dtos.ors.ORPackInfo;
import obvatia.rest.client.entities.ors.CartUniqueIDResource;
import obvatia.rest.client.entities.ors.UniqueORPackResource;
import obvatia.rest.client.mappers.ors.CartUniqueIDMapper;
import obvatia.rest.client.mappers.ors.UniqueORPackMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/client/orPackAssemblyCheckScan")
@AbsTransactional
public class ORPackAssemblyCheckScanController implements GenericController {

    private PDCartUniqueID pdCartUniqueID;
    private CartUniqueIDMapper cartUniqueIDMapper;
    private UniqueORPackMapper uniqueORPackMapper;
    private PDUniqueORPackCart pdUniqueORPackCart;
    private PDUniqueORPack pdUniqueORPack;
    private PDCart pdCart;
    private PDUniqueORPackUniqueContents pdUniqueORPackUniqueContents;
    private OrsService orsService;

    @GetMapping("/{idCode}/cartInfo")
    public CartInfo getCartInfo(@PathVariable String idCode) throws ServerArchipelException {
        CartUniqueIDResource cart = cartUniqueIDMapper.getResourceFromPO(pdCartUniqueID.getCartUniqueID(idCode));
        // A code with no matching cart yields null here. Returning early skips the cool-down and
        // pack queries, and the pack query below reads the cart ID from this resource.
        if(cart == null){
            return null;
        }
        CartInfo cartInfo = new CartInfo();
        cartInfo.setCartUniqueID(cart);
        // The cool-down check is keyed by the scanned code string, whereas the linked-pack lookup
        // below uses the numeric ID of the cart inside the mapped resource.
        cartInfo.setCoolDownFinished(pdCart.isCartCooledDown(idCode));
        cartInfo.setUniqueORPacks(uniqueORPackMapper.getResourcesFromPersistentObjects(pdUniqueORPackCart.getUniqueORPacksLinkedToCart(cartInfo.getCartUniqueID().getCart().getId())));
        return cartInfo;
    }

    @GetMapping("/{idCode}/orPackInfo")
    public ORPackInfo getORPackInfo(@PathVariable String idCode) throws ServerArchipelException {
        UniqueORPackResource uniqueORPack = uniqueORPackMapper.getResourceFromPO(pdUniqueORPack.getUniqueORPackByPrimaryID(idCode));
        if(uniqueORPack == null){
            return null;
        }
        ORPackInfo orPackInfo = new ORPackInfo();
        orPackInfo.setUniqueORPack(uniqueORPack);
        orPackInfo.setContentOfPack(pdUniqueORPackUniqueContents.isORPackContentOfAnotherPack(uniqueORPack.getId()));
        // Only packs whose status code equals "25" get their cart looked up; for any other status
        // the cart field stays unset. Putting the constant first keeps a null code from throwing.
        if("25".equals(uniqueORPack.getStatus().getCode())){
            orPackInfo.setCartUniqueID(cartUniqueIDMapper.getResourceFromPO(pdCartUniqueID.getCartForAlreadyLoadedORPack(uniqueORPack.getId())));
        }
        return orPackInfo;
    }

    @PostMapping("/createNonUniqueORPackContents")
    @AbsTransactional(doCommit = true)
    public void createNonUniqueORPackContents(@RequestBody ORPackInfo orPackInfo) throws ServerArchipelException {
        // Both resources from the request body are mapped back to their persistent-object types
        // before the service call.
        UniqueORPack uniqueORPack = uniqueORPackMapper.getPOFromResource(orPackInfo.getUniqueORPack());
        CartUniqueID cartUniqueID = cartUniqueIDMapper.getPOFromResource(orPackInfo.getCartUniqueID());
        orsService.createNonUniqueORPackContents(cartUniqueID, uniqueORPack);
    }

}
