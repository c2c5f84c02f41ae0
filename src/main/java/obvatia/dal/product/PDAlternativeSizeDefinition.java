package obvatia.dal.product;

import java.util.List;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDAlternativeSizeDefinition {

	public List<SizeDefinition> getAllFinishedSizeDefinitions(long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException {
		//BODY getAllFinishedSizeDefinitions
		throw new UnsupportedOperationException("PDAlternativeSizeDefinition.getAllFinishedSizeDefinitions");
	}

	public boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException {
		//BODY isAlternativeForSize
		throw new UnsupportedOperationException("PDAlternativeSizeDefinition.isAlternativeForSize");
	}

	public List<SizeDefinition> getAllAlternativeSizesForProductSize(long sizeDefID, long productID) throws ServerArchipelException {
		//BODY getAllAlternativeSizesForProductSize
		throw new UnsupportedOperationException("PDAlternativeSizeDefinition.getAllAlternativeSizesForProductSize");
	}
}
