/*
 * The constructor starts the thread itself. add puts a line on an unbounded queue and returns at
 * once, while run takes lines one by one and writes each at error level until the thread is
 * interrupted.
 */
package obvatia.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The server's error log: lines are queued by any thread and written in order by this daemon
 * thread to the log4j2 logger of the log (a file of Config/log4j2.xml), so that writing never
 * holds the caller.
 */
public class MessageQueueThread extends Thread {

    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private final Logger log;

    public MessageQueueThread(String logName) {
        super("MessageQueueThread-" + logName);
        this.log = LogManager.getLogger(logName);
        // As a daemon, it does not keep the JVM alive, so lines still queued at exit can go
        // unwritten.
        setDaemon(true);
        start();
    }

    /** Queues a line of the log. */
    public void add(String message) {
        // The queue refuses null, so null becomes an empty line.
        queue.offer(message == null ? "" : message);
    }

    public Logger getLogger() {
        return log;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                log.error(queue.take());
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag as the loop ends.
            Thread.currentThread().interrupt();
        }
    }
}
