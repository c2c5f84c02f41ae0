/*
 * Holds only the nested ItemFlagType enum and has no fields or methods of its own.
 */
package obvatia.dto.scan;


public class DTOItemWithFlag {

	/** The kinds of flag that ScanService.countItemsWithFlags counts a wearer's items by. */
	public enum ItemFlagType { DECREASE, REPLACEMENT }



}
