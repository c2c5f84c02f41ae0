package obvatia.dal.billing.bm6;

import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDProductGroupBM6 {

	public FactorsBM6 getFactorsBM6Levels(FactorsBM6.BM6Levels bM6Levels, Long long2, Long productID, Long long4) throws ServerArchipelException {
		//BODY getFactorsBM6Levels
		throw new UnsupportedOperationException("PDProductGroupBM6.getFactorsBM6Levels");
	}
}
