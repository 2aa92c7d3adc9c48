/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.tests;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The full name of a test, e.g. <code>com.acme.FooTest.testBar</code> or, for a parameterized test,
 * <code>com.acme.FooTest.testBar(1, "x")</code>.
 */
public class TestName implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String myName;

	public TestName(@NotNull String name) {
		myName = name;
	}

	@NotNull
	public String getAsString() {
		return myName;
	}

	/**
	 * @return the name without a trailing parameter list in parentheses
	 */
	@NotNull
	public String getNameWithoutParameters() {
		final String name = myName.trim();
		if (name.endsWith(")")) {
			final int open = name.indexOf('(');
			if (open > 0) {
				return name.substring(0, open).trim();
			}
		}
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TestName && myName.equals(((TestName) o).myName);
	}

	@Override
	public int hashCode() {
		return myName.hashCode();
	}

	@Override
	public String toString() {
		return myName;
	}
}
