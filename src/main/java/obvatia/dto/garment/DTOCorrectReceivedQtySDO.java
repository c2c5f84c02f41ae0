/*
 * Declares no fields or methods, so an instance carries only its type.
 */
package obvatia.dto.garment;


public class DTOCorrectReceivedQtySDO {



}
