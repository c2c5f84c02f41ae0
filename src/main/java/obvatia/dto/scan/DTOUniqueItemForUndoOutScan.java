package obvatia.dto.scan;


public class DTOUniqueItemForUndoOutScan {



}
