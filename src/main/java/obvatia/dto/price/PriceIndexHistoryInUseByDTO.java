package obvatia.dto.price;

import java.io.Serializable;

/** A contract that uses a price index. */
public class PriceIndexHistoryInUseByDTO implements Serializable {

    private static final long serialVersionUID = 1L;


    public PriceIndexHistoryInUseByDTO() {
    }
}
