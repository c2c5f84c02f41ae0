package obvatia.bl.delivery;

public class ScrutinyMinNominal {
}
