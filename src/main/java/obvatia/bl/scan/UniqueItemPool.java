/*
 * A UniqueItem held against a distribution point, which drives its distribution point id and
 * department. The last distribution point info and link are kept beside it. A reflective copy
 * constructor turns any item into this pool view.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.DistributionPoint;

public class UniqueItemPool extends UniqueItem {

	private DistributionPoint distributionPoint;
	private DistributionPoint lastDistributionPointInfo;
	private obvatia.bl.customer.DistributionPointLink lastDistributionPointLink;

	public UniqueItemPool() {
		super();
	}

	public UniqueItemPool(final long id) {
		super(id);
	}

	/** The pool view of the item: a copy of all its fields (and of its pool fields when it is a pool item). */
	public UniqueItemPool(final UniqueItem uniqueItem) {
		super(uniqueItem.getID());
		// The walk starts at UniqueItemPool only for a pool source, since a non-pool source lacks
		// the pool fields; it then climbs through UniqueItem and its superclasses, copying every
		// instance field, inherited ones included.
		for (Class<?> c = uniqueItem instanceof UniqueItemPool ? UniqueItemPool.class : UniqueItem.class; c != Object.class; c = c.getSuperclass()) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				try {
					f.setAccessible(true);
					// A shallow copy: the fields get the same references, so the copy and the
					// source share every referenced object.
					f.set(this, f.get(uniqueItem));
				} catch (ReflectiveOperationException | RuntimeException e) {
					// a field that cannot be copied keeps its default
				}
			}
		}
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	/** The ID of the item's distribution point (0: at none). */
	@Override
	public long getDistributionPointID() {
		// Unlike getDepartment, there is no fallback to the inherited value: with no distribution
		// point the id is 0.
		return distributionPoint != null ? distributionPoint.getID() : 0;
	}

	/** The department of the item's distribution point. */
	@Override
	public obvatia.bl.customer.Department getDepartment() {
		return distributionPoint != null && distributionPoint.getDepartment() != null ? distributionPoint.getDepartment() : super.getDepartment();
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DistributionPoint getLastDistributionPointInfo() {
		return lastDistributionPointInfo;
	}

	public void setLastDistributionPointInfo(final DistributionPoint lastDistributionPointInfo) {
		this.lastDistributionPointInfo = lastDistributionPointInfo;
	}

	public obvatia.bl.customer.DistributionPointLink getLastDistributionPointLink() {
		return lastDistributionPointLink;
	}

	public void setLastDistributionPointLink(obvatia.bl.customer.DistributionPointLink lastDistributionPointLink) {
		this.lastDistributionPointLink = lastDistributionPointLink;
	}
}
