package obvatia.dto.uhf;


public class ProductPerProcessBufferDTO {



}
