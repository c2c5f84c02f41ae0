/*
 * Subclasses gain ID-based identity: equals and hashCode go by class and ID once the ID is set,
 * and by object identity while it is -1. Besides the shallow clone, makeCopy gives a deep copy
 * through Java serialization, which drops the transient fields. The system user and timestamp are
 * refreshed from POUpdateInfo after a change.
 */
package obvatia.bl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Base of every object that is stored in a database table: its ID (the table's primary key, -1
 * while it is not stored), and the system user and timestamp of its last change, which the
 * optimistic lock (PersistenceDelegate.checkTimestamp) compares.
 */
public abstract class PersistentObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * -1 is the marker for not stored, and equals and hashCode both test it.
     */
    private long ID = -1;
    private long systemUserID;
    private Timestamp timestamp;
    /** Stack frame that names the caller in the lock statement's comment; 0 = default. */
    /** The row of an ERP interface table the object was made from (0: none). */
    private long transferId;
    private transient int stackTraceIndex;
    /** Set while a copy of the object is held in a transaction cache. */
    private transient boolean cached;

    protected PersistentObject() {
    }

    protected PersistentObject(long id) {
        this.ID = id;
    }

    public long getID() {
        return ID;
    }

    public void setID(long id) {
        this.ID = id;
    }

    /** The ID of the object, by which it is known to other objects. */
    public long getObjectID() {
        return ID;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    /** Takes the system user and timestamp that the database holds after a change. */
    public void updateSystemUserAndTimestampFromPOUpdateInfo(POUpdateInfo poUpdateInfo) {
        // A null argument leaves both values unchanged.
        if (poUpdateInfo != null) {
            this.systemUserID = poUpdateInfo.getSystemUserID();
            this.timestamp = poUpdateInfo.getTimestamp();
        }
    }

    public int getStackTraceIndex() {
        return stackTraceIndex;
    }

    public void setStackTraceIndex(int stackTraceIndex) {
        this.stackTraceIndex = stackTraceIndex;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the same Timestamp instance
        // and any referenced objects with the original.
        return super.clone();
    }

    /** A deep copy of the object (through serialization), with the same ID. */
    public Object makeCopy() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Every field reachable from the object must be serializable; otherwise writeObject
            // throws and the copy fails with IllegalStateException.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                // Transient fields are not written, so the copy has stackTraceIndex 0 and cached
                // false, whatever the original held.
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException ex) {
            throw new IllegalStateException("Copy of " + this + " failed", ex);
        }
    }

    /** Two objects are equal when they are of the same class and have the same stored ID. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Two unstored objects are equal only when they are the same instance. A subclass object
        // never equals a base-class object with the same ID.
        if (obj == null || obj.getClass() != getClass() || ID == -1) {
            return false;
        }
        return ((PersistentObject) obj).ID == ID;
    }

    @Override
    public int hashCode() {
        // For example, ID 7 gives 7 * 31 plus the class name's hash. The hash changes when setID
        // moves an object off -1, so an object should not sit in a hash set or serve as a map key
        // across that change.
        return ID == -1 ? System.identityHashCode(this) : Long.hashCode(ID) * 31 + getClass().getName().hashCode();
    }

    @Override
    public String toString() {
        // For example, an AmountPerDay with ID 12 prints as AmountPerDay[12].
        return getClass().getSimpleName() + "[" + ID + "]";
    }

    public long getTransferId() {
        return transferId;
    }

    public void setTransferId(long transferId) {
        this.transferId = transferId;
    }
}
