/*
 * Measures event throughput. Any thread calls add() to bump a shared static counter, while run()
 * on its own thread sleeps for the interval in milliseconds, logs the count as events per second
 * and zeroes it. stop() sets a shared flag that ends the loop after the current sleep.
 */
package io.zennenex.sync.utils.performance;

import io.zennenex.log.Logger;
import io.zennenex.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class ThroughputCalculate implements Runnable {

    public ThroughputCalculate(Integer interval) {
        throughputCalculateInterval = interval;
    }

    @Override
    public void run() {
        // Logs and resets the event counter once per interval until stopped or interrupted
        while (!isStop) {
            try {
                Thread.sleep(throughputCalculateInterval);
                // Events per second: 2500 events over 1000 ms give 2500 / 1.0 = 2500.0.
                LOG.info("Throughput in " + throughputCalculateInterval + "ms = " + recordCount.getAndSet(0) / (throughputCalculateInterval / 1000.0));
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Interruption ends the loop immediately, without a final log of the partial
                // interval.
                break;
            }

        }
    }

    private static Logger LOG = LoggerFactory.getLogger(ThroughputCalculate.class);

    /**
     * Atomic so concurrent add() calls lose no counts; getAndSet reads and zeroes in one step.
     */
    static AtomicInteger recordCount = new AtomicInteger(0);
    /**
     * Static and volatile, so one stop() call ends every running instance's loop.
     */
    private static volatile boolean isStop = false;
    private Integer throughputCalculateInterval;

    public static void add() {
        recordCount.incrementAndGet();
    }

    public static void stop() {
        isStop = true;
    }
}
