/*
 * Builds a new password-based encryptor on each call. As a static bean method, it can also be
 * called directly as JasyptConfig.createEncryptor() where no Spring context runs.
 */
package obvatia.util;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.jasypt.salt.RandomSaltGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Jasypt encryptor of the ENC(...) values of application.properties, with the settings of the
 * server's Jasypt Spring Boot encryptor; the key is the system property jasypt.encryptor.password
 * or the environment variable JASYPT_ENCRYPTOR_PASSWORD. It is the Spring bean jasyptStringEncryptor,
 * and is used where no Spring context runs, such as the server window program.
 */
@Configuration(proxyBeanMethods = false)
public final class JasyptConfig {

	private JasyptConfig() {
	}

	@Bean("jasyptStringEncryptor")
	public static StringEncryptor createEncryptor() {
		String key = System.getProperty("jasypt.encryptor.password");
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		// The system property wins; the environment variable is read only when the property is
		// unset.
		encryptor.setPassword(key != null ? key : System.getenv("JASYPT_ENCRYPTOR_PASSWORD"));
		encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
		encryptor.setKeyObtentionIterations(1000);
		// A random salt and IV for each encryption make the same text encrypt differently every
		// time.
		encryptor.setSaltGenerator(new RandomSaltGenerator());
		encryptor.setIvGenerator(new RandomIvGenerator());
		// Encrypted values are written and read as Base64 text.
		encryptor.setStringOutputType("base64");
		return encryptor;
	}
}
