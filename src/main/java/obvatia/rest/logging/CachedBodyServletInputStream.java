/*
 * Replays a request body already held as a byte array as a ServletInputStream, reading byte by
 * byte from an in-memory ByteArrayInputStream, so the body can be read again.
 */
package obvatia.rest.logging;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet input stream reading from a cached request body
 */
public class CachedBodyServletInputStream extends ServletInputStream {

    private static final Logger logger = LogManager.getLogger();
    private InputStream          inputStreamBody;

    public CachedBodyServletInputStream(byte[] cachedBody) {
        inputStreamBody = new ByteArrayInputStream(cachedBody);
    }

    @Override
    public boolean isFinished() {
        try {
            // Finished once no bytes remain; on an IOException it logs and reports not finished.
            return inputStreamBody.available() == 0;
        } catch (IOException e) {
            logger.error("", e);
        }
        return false;
    }

    @Override
    public boolean isReady() {
        // Always ready, because the bytes are in memory and a read never waits.
        return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read() throws IOException {
        return inputStreamBody.read();
    }

}
