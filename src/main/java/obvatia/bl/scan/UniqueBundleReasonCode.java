package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueBundleReasonCode extends PersistentObject {



	public UniqueBundleReasonCode() {
		super();
	}

	public UniqueBundleReasonCode(final long id) {
		super(id);
	}

	// TODO method getUniqueBundleReasonCodeValueByErrorCode(String) [('src/main/java/obvatia/bl/printing/delivery/BundleStickerPrinting.java', 33)]
	// TODO method getMessageForInvalidValue(String) [('src/main/java/obvatia/bl/printing/delivery/BundleStickerPrinting.java', 35)]
}
