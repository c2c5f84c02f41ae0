package obvatia.dto.uhf;


public class BufferSizeTrendGraphValueDTO {



}
