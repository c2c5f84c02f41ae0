/*
 * Exposes two PATCH endpoints that each take a cart ID from the URL and pass it to the cart
 * data-access object, one for the pack-scan update and one for marking the cart loaded; both carry
 * doCommit = true on top of the class-level annotation.
 */
package obvatia.rest.client.controllers.ors;

import obvatia.dal.AbsTransactional;
import obvatia.dal.ors.PDCart;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/client/carts")
@AbsTransactional
public class CartController implements GenericController {

    private PDCart pdCart;

    @PatchMapping("/{cartID}/closeCart")
    @AbsTransactional(doCommit = true)
    public void closeCart(@PathVariable long cartID) throws ServerArchipelException {
        // The closeCart endpoint has no logic of its own and delegates entirely to
        // updateCartForPackScan.
        pdCart.updateCartForPackScan(cartID);
    }

    @PatchMapping("/{cartID}/updateCartStatusToLoaded")
    @AbsTransactional(doCommit = true)
    public void updateCartStatusToLoaded(@PathVariable long cartID) throws ServerArchipelException {
        // The second argument is fixed to true, so callers cannot choose it through this endpoint.
        pdCart.updateCartStatusToLoaded(cartID, true);
    }

}
