/*
 * Carries one wearer's full profile update: e-mail, language, phone, PIN and five notification
 * flags, with Lombok generating every accessor.
 */
package obvatia.dto.mua.request;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** A wearer's change of his My Uniform Account profile: contact data, PIN and notification choices. */
@Getter
@Setter
public class UpdateWearerProfileRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long wearerID;
    private String email;
    private long languageID;
    private String contactPhoneNumber;
    private String pin;
    /**
     * Like sendNotificationToEmail, these flags read as false when the caller does not set them.
     */
    private boolean repairCompleted;
    private boolean newGarmentsDelivered;
    private boolean newGarmentsDelayed;
    private boolean garmentsReplacement;
    private boolean sendNotificationToEmail;
}
