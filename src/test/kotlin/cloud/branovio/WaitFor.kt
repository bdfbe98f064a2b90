/*
 * Polls every 10 ms and throws IllegalStateException "timed out" once five seconds have passed.
 */
package cloud.branovio

/** Waits up to five seconds for work that the modules do on their own threads. */
fun waitFor(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 5_000
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(10)
  }
}
