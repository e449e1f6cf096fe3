/*
 * It has a single method, so a lambda can serve as the producer.
 */
package lambdas;

/** Produces a value on request. */
public interface ValueProducer {
    Object produce();
}
