/*
 * Holds two values as public final fields, set once at construction.
 */
package jetbrains.teamcity.core.util;

/**
 * Two values held together.
 */
public class Pair<A, B> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
