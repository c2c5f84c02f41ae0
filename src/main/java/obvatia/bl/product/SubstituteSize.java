/*
 * Pairs a substitute SizeDefinition with a QualityGrade as one persistent object. Both references
 * start as null and are stored exactly as given.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;

/**
 * The size (and quality grade) that is issued in place of the one asked for.
 */
public class SubstituteSize extends PersistentObject {

	private SizeDefinition size;
	private QualityGrade qualityGrade;

	public SubstituteSize() {
	}

	public SubstituteSize(long id) {
		super(id);
	}

	public SizeDefinition getSize() {
		return size;
	}

	public void setSize(SizeDefinition size) {
		this.size = size;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}
}
