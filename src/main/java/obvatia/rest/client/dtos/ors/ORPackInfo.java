/*
 * Holds one pack resource, a contentOfPack flag and a cart identifier resource. Each is set on its
 * own through a setter with no validation, and unlike PrintLabelResponseDTO it is not
 * Serializable.
 */
package obvatia.rest.client.dtos.ors;

import obvatia.rest.client.entities.ors.CartUniqueIDResource;
import obvatia.rest.client.entities.ors.UniqueORPackResource;

public class ORPackInfo
{
    private UniqueORPackResource uniqueORPack;
    private boolean contentOfPack;
    private CartUniqueIDResource cartUniqueID;
    
    /**
     * Both references start as null and the flag starts false. The getters return exactly what the
     * setters stored.
     */
    public ORPackInfo()
    {
        
    }

    public UniqueORPackResource getUniqueORPack()
    {
        return uniqueORPack;
    }

    public void setUniqueORPack(UniqueORPackResource uniqueORPack)
    {
        this.uniqueORPack = uniqueORPack;
    }

    public boolean isContentOfPack()
    {
        return contentOfPack;
    }

    public void setContentOfPack(boolean contentOfPack)
    {
        this.contentOfPack = contentOfPack;
    }

    public CartUniqueIDResource getCartUniqueID()
    {
        return cartUniqueID;
    }

    public void setCartUniqueID(CartUniqueIDResource cartUniqueID)
    {
        this.cartUniqueID = cartUniqueID;
    }
}
