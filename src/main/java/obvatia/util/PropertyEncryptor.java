/*
 * Once the Spring application reports ready, rewrites application.properties in the configured
 * config folder so that each listed property whose line does not already contain ENC( is replaced
 * by key=ENC(ciphertext), using the injected Jasypt encryptor. The file is read fully into memory,
 * edited line by line, and written back only if at least one line changed; a missing file or an
 * I/O error is logged and startup continues.
 */
package obvatia.util;

import obvatia.bl.ServerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.encryption.StringEncryptor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class PropertyEncryptor  implements ApplicationListener<ApplicationReadyEvent> {

  /**
   * Keys are matched as the exact text before "=" at the start of a trimmed line, so a line with
   * spaces around the "=" is not matched.
   */
  private static final List<String> PROPERTIES_TO_ENCRYPT = List.of("DBPassword", "CLIENTGOOGLEAPIKEY",
		  "spring.ssl.bundle.jks.absbundle.keystore.password");
  private static final Logger logger = LogManager.getLogger();
  private final StringEncryptor encryptor;

  public PropertyEncryptor(@Qualifier("jasyptStringEncryptor") StringEncryptor encryptor) {
      this.encryptor = encryptor;
  }

  @Override
  public void onApplicationEvent(final ApplicationReadyEvent event) {
      // The config folder string is joined directly to the file name, with no separator added
      // here.
      final Path filePath = Path.of(ServerConfig.getFolders().getConfigFolder()+"application.properties");
      if (!Files.exists(filePath)) {
          logger.error("application.properties file not found!");
          return;
      }
      try {
          final List<String> lines = Files.readAllLines(filePath);
          boolean needsUpdate = false;
          for (int i = 0; i < lines.size(); i++) {
              // Lines are trimmed before matching, so a replaced line loses any leading
              // indentation it had.
              final String line = lines.get(i).trim();
     			
              for (final String key : PROPERTIES_TO_ENCRYPT) {
                  // Any line already holding ENC( is skipped, so running again on an encrypted
                  // file changes nothing and needsUpdate stays false.
                  if (line.startsWith(key + "=") && !line.contains("ENC(")) {
                      // For example "DBPassword= secret " trims to "DBPassword= secret" and yields
                      // the value "secret".
                      final String originalValue = line.substring((key + "=").length()).trim();
                      final String encryptedValue = this.encryptor.encrypt(originalValue);
                      lines.set(i, key + "=ENC(" + encryptedValue + ")");
                      needsUpdate = true;
                  }
              }
          }

          if (needsUpdate) {
              // Files.write with no options truncates and rewrites the whole file with the edited
              // list.
              Files.write(filePath, lines);
              logger.warn("Sensitive credentials encrypted and saved to {}",  "application.properties");
          } else {
              logger.info("Sensitive credentials are already encrypted");
          }
      } catch (final IOException e) {
          logger.error("Error while trying to encrypt sensitive credentials!", e);
      }
  }
}
