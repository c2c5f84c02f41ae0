/*
 * Declares an empty request type with no fields or methods.
 */
package obvatia.dto.uhfconcentrator;


public class UhfBasicRequestDTO {



}
