/*
 * Plain bean whose Builder fills a new instance field by field through chained calls and hands it
 * back from build.
 */
package obvatia.rest.client.dtos;

/**
 * A licensed module of a plant: its name, expiry date (UTC long) and value. Built with its Builder.
 */
public class ModuleDTO {
	private String name;
	private long expireDate;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public static class Builder {
		/**
		 * The Builder owns one instance and build returns that same object. Calling build twice,
		 * or setting fields after build, therefore changes the module already returned.
		 */
		private final ModuleDTO module = new ModuleDTO();

		public Builder withName(String name) {
			module.name = name;
			return this;
		}

		public Builder withExpireDate(long expireDate) {
			module.expireDate = expireDate;
			return this;
		}

		public Builder withValue(String value) {
			module.value = value;
			return this;
		}

		public ModuleDTO build() {
			return module;
		}
	}
}
