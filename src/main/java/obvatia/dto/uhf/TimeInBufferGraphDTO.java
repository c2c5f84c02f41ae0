package obvatia.dto.uhf;


public class TimeInBufferGraphDTO {



}
