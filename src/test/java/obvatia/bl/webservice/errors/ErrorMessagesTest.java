/*
 * Reads every .java file under src/main/java as text and finds constructor calls of exception
 * classes whose names start with Rest and end with Exception. The string literal passed first is
 * taken as the error code. The first test reports codes that have no key in the ErrorMessages
 * bundle. The second counts the arguments after the code and reports messages that use a
 * placeholder index not below that count. Both tests collect their findings in a sorted set and
 * compare its text with "[]", so a failure lists every offender at once.
 */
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

/** The error codes that the REST code throws have their messages in ErrorMessages, each with the arguments its throw passes. */
class ErrorMessagesTest {

    @Test
    void everyThrownErrorCodeHasAMessage() throws Exception {
        // Only a literal code placed directly after the opening parenthesis is matched, so a code
        // passed as a constant or variable is not seen. For example, new
        // RestException("ITEM_NOT_FOUND", id) yields ITEM_NOT_FOUND.
        Pattern thrown = Pattern.compile("new\\s+Rest\\w*Exception\\s*\\(\\s*\"(\\w+)\"");
        ResourceBundle messages = ResourceBundle.getBundle("ErrorMessages");
        TreeSet<String> without = new TreeSet<>();
        // The path is relative to the working directory. ISO-8859-1 maps every byte to a
        // character, so no source file fails to decode.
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

    @Test
    void noThrownErrorCodeKeepsAPlaceholderItsThrowDoesNotFill() throws Exception {
        Pattern thrown = Pattern.compile("new\\s+Rest\\w*Exception\\s*\\(\\s*\"(\\w+)\"");
        Pattern placeholder = Pattern.compile("\\{(\\d+)");
        ResourceBundle messages = ResourceBundle.getBundle("ErrorMessages");
        TreeSet<String> unfilled = new TreeSet<>();
        try (var files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file, StandardCharsets.ISO_8859_1);
                Matcher m = thrown.matcher(source);
                while (m.find()) {
                    // the arguments after the code: the commas at the call's own depth, outside strings
                    int args = 0;
                    boolean inString = false;
                    // Scanning starts just past the code's closing quote at depth 1 and stops when
                    // the call's own parenthesis closes. For example, in ("A", x, f(y, z)) the two
                    // commas at depth 1 give args = 2, while the comma inside f sits at depth 2
                    // and is not counted.
                    for (int i = m.end(), depth = 1; depth > 0; i++) {
                        char c = source.charAt(i);
                        if (inString) {
                            // Inside a string, a backslash makes the loop skip the next character,
                            // so an escaped quote does not end the string; an unescaped quote
                            // does.
                            i += c == '\\' ? 1 : 0;
                            inString = c != '"';
                        } else if (c == '"') {
                            inString = true;
                        } else if ("([{".indexOf(c) >= 0) {
                            depth++;
                        } else if (")]}".indexOf(c) >= 0) {
                            depth--;
                        } else if (c == ',' && depth == 1) {
                            args++;
                        }
                    }
                    // A code without a message is given empty text and so yields no placeholders;
                    // missing keys are left to the first test.
                    Matcher p = placeholder.matcher(messages.containsKey(m.group(1)) ? messages.getString(m.group(1)) : "");
                    while (p.find()) {
                        // Placeholders are numbered from 0, so args arguments fill indexes
                        // 0..args-1. For example, {2} in a message thrown with two arguments is
                        // reported as file:code.
                        if (Integer.parseInt(p.group(1)) >= args) {
                            unfilled.add(file.getFileName() + ":" + m.group(1));
                        }
                    }
                }
            }
        }
        assertEquals("[]", unfilled.toString());
    }
}
