package obvatia.rest.client.entities;

import obvatia.bl.PersistentObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Timestamp;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * REST form of a persistent object of type P: its ID and the system user and timestamp of its last
 * change, which the client sends back so that a stale change can be refused.
 */
public abstract class PersistentResource<P extends PersistentObject> {
	private long id = -1;
	private long systemUserID;
	private Timestamp timestamp;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	@JsonIgnore
	public Timestamp getTimestamp() {
		return timestamp;
	}

	@JsonIgnore
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	/** The timestamp in JSON, to the full precision stored (as Timestamp.toString), so that an unchanged record passes the timestamp check; epoch millis are taken too. */
	@JsonProperty("timestamp")
	String getTimestampText() {
		return timestamp == null ? null : timestamp.toString();
	}

	@JsonProperty("timestamp")
	void setTimestampText(Object value) {
		timestamp = value == null ? null : value instanceof Number millis ? new Timestamp(millis.longValue()) : Timestamp.valueOf(value.toString());
	}

	/** The persistent object class P, read from the type argument that a subclass binds. */
	@JsonIgnore
	public Class<?> getGenericClass() {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			Type t = c.getGenericSuperclass();
			if (t instanceof ParameterizedType pt && pt.getActualTypeArguments()[0] instanceof Class<?> arg
					&& PersistentObject.class.isAssignableFrom(arg)) {
				return arg;
			}
		}
		return null;
	}
}
