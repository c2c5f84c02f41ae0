/*
 * Declares a class with no fields and no methods, only the default constructor.
 */
package obvatia.dto.scan;


public class DTOGeneralPoolStacksPerCustomerInfo {



}
