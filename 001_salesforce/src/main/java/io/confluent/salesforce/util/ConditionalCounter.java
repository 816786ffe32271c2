package io.confluent.salesforce.util;

/**
 * Counts events and says when a count is worth logging.
 */
public class ConditionalCounter {
  private final long until;
  private long count;

  private ConditionalCounter(long until) {
    this.until = until;
  }

  /**
   * A counter that answers true at 1, 10, 100 ... up to n, then at every n-th count.
   */
  public static ConditionalCounter logarithmicUntil(long n) {
    return new ConditionalCounter(n);
  }

  /**
   * Adds one and tells whether the new count is worth logging.
   */
  public boolean increment() {
    count++;
    if (count >= until) {
      return count % until == 0;
    }
    long power = 1;
    while (power < count) {
      power *= 10;
    }
    return power == count;
  }

  public long count() {
    return count;
  }
}
