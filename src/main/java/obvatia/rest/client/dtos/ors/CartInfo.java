/*
 * Groups one cart identifier resource, a cool-down flag and a list of UniqueORPackResource
 * objects, with no logic tying them together. It does not implement Serializable.
 */
package obvatia.rest.client.dtos.ors;

import obvatia.rest.client.entities.ors.CartUniqueIDResource;
import obvatia.rest.client.entities.ors.UniqueORPackResource;

import java.util.List;

public class CartInfo
{
    private CartUniqueIDResource cartUniqueID;
    private boolean coolDownFinished;
    /**
     * Null until set. The list is stored and returned by reference, so edits made through the
     * setter's argument or the getter's result change what this object holds.
     */
    private List<UniqueORPackResource> uniqueORPacks;
    
    public CartInfo()
    {
        
    }

    public CartUniqueIDResource getCartUniqueID()
    {
        return cartUniqueID;
    }

    public void setCartUniqueID(CartUniqueIDResource cartUniqueID)
    {
        this.cartUniqueID = cartUniqueID;
    }

    public boolean isCoolDownFinished()
    {
        return coolDownFinished;
    }

    public void setCoolDownFinished(boolean coolDownFinished)
    {
        this.coolDownFinished = coolDownFinished;
    }

    public List<UniqueORPackResource> getUniqueORPacks()
    {
        return uniqueORPacks;
    }

    public void setUniqueORPacks(List<UniqueORPackResource> uniqueORPacks)
    {
        this.uniqueORPacks = uniqueORPacks;
    }
}
