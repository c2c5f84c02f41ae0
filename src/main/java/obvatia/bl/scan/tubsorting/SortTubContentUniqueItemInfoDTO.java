/*
 * Declares no fields or methods, so an instance carries only its type.
 */
package obvatia.bl.scan.tubsorting;


public class SortTubContentUniqueItemInfoDTO {



}
