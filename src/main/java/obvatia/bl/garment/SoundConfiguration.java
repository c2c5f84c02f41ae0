/*
 * Ties one event, described by its category and event texts, to the Sound to play for it, as plain
 * state with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class SoundConfiguration extends PersistentObject {

	private String categoryDescription;
	private String eventDescription;
	/**
	 * Null when no sound is assigned; the setter keeps the reference it is given, so the Sound
	 * object is shared, not copied.
	 */
	private Sound sound;

	public SoundConfiguration() {
		super();
	}

	public SoundConfiguration(final long id) {
		super(id);
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	public void setCategoryDescription(final String categoryDescription) {
		this.categoryDescription = categoryDescription;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(final String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public Sound getSound() {
		return sound;
	}

	public void setSound(final Sound sound) {
		this.sound = sound;
	}
}
