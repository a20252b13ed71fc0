/*
 * Holds two values of any types, fixed at construction, and hands them back unchanged; from is a
 * shorthand for the constructor.
 */
package COM.elrolix.utility.tuples;

/**
 * Two values kept together.
 */
public class Pair<A, B> {

	private final A first_;
	private final B second_;

	public Pair(A first, B second) {
		first_ = first;
		second_ = second;
	}

	public static <A, B> Pair<A, B> from(A first, B second) {
		return new Pair<>(first, second);
	}

	public A getFirst() {
		return first_;
	}

	public B getSecond() {
		return second_;
	}
}
