// Stand-in for the maker's test harness, which cannot be had here.
package io.confluent.testing;

import java.util.concurrent.atomic.AtomicInteger;

public class TestIndependenceUtil {

  private static final AtomicInteger COUNTER = new AtomicInteger();

  public static int getUniqueInteger() {
    return COUNTER.incrementAndGet();
  }
}
