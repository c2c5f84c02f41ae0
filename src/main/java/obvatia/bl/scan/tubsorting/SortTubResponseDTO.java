package obvatia.bl.scan.tubsorting;


public class SortTubResponseDTO {



}
