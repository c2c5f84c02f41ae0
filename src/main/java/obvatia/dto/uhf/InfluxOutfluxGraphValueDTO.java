package obvatia.dto.uhf;


public class InfluxOutfluxGraphValueDTO {



}
