/*
 * Stand-in for the maker's retry library, which can't be had here: exponential backoff with
 * jitter within a total time budget.
 */
package io.confluent.connect.utils.retry;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class RetryCounter implements AutoCloseable {
  private static final long INITIAL_BACKOFF_MS = 100;

  private final long deadline;
  private long bound = INITIAL_BACKOFF_MS;
  private boolean closed;

  private RetryCounter(long maxTotalTimeMs) {
    this.deadline = System.currentTimeMillis() + maxTotalTimeMs;
  }

  public static RetryCounter usingExponentialJitter(long maxTotalTime, TimeUnit unit) {
    return new RetryCounter(unit.toMillis(maxTotalTime));
  }

  /**
   * Sleeps a random delay under the current bound, capped by the time left, and doubles the
   * bound; throws once the total time is spent or the counter is closed.
   */
  public void backoffAfterFailedAttempt() {
    long left = deadline - System.currentTimeMillis();
    if (closed || left <= 0) {
      throw new RetryCounterException("No time left to retry");
    }
    long delay = Math.min(ThreadLocalRandom.current().nextLong(bound + 1), left);
    bound *= 2;
    try {
      Thread.sleep(delay);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RetryCounterException("Interrupted while backing off");
    }
  }

  @Override
  public void close() {
    closed = true;
  }

  public static class RetryCounterException extends RuntimeException {
    RetryCounterException(String message) {
      super(message);
    }
  }
}
