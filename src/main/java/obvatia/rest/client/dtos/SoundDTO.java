/*
 * Holds one Base64 sound string, null until set.
 */
package obvatia.rest.client.dtos;

/**
 * A sound for the client, Base64 encoded.
 */
public class SoundDTO {
	private String sound;

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}
}
