package obvatia.bl.webservice.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The error codes that the REST code throws have their messages in ErrorMessages. */
class ErrorMessagesTest {

    @Test
    void everyThrownErrorCodeHasAMessage() throws Exception {
        Pattern thrown = Pattern.compile("new\\s+Rest\\w*Exception\\s*\\(\\s*\"(\\w+)\"");
        ResourceBundle messages = ResourceBundle.getBundle("ErrorMessages");
        TreeSet<String> without = new TreeSet<>();
        try (var files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                Matcher m = thrown.matcher(Files.readString(file, StandardCharsets.ISO_8859_1));
                while (m.find()) {
                    if (!messages.containsKey(m.group(1))) {
                        without.add(m.group(1));
                    }
                }
            }
        }
        assertEquals("[]", without.toString());
    }
}
