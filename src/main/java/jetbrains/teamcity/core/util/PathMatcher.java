/*
 * Finds which of a fixed set of base paths share the longest run of trailing '/'-separated
 * segments with a given path, growing the suffix one segment at a time from the end.
 */
package jetbrains.teamcity.core.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Stack;

import org.jetbrains.annotations.Nullable;

/**
 * Returns the values which are equal or ends with the paths set
 */
public class PathMatcher {

	@Override
    public String toString() {
		return String.valueOf(basePaths);
	}

	private final HashSet<String> basePaths = new HashSet<String>();

    public PathMatcher(String[] base) {
        if (base == null) {
            base = new String[0];
        }
        basePaths.addAll(Arrays.asList(base));
    }

    /**
     * Example: bases {a/b/c, x/c} and path z/b/c give suffix c matching both, b/c matching only
     * a/b/c, then z/b/c matching none, so {a/b/c} is returned; a null path or no match at all
     * yields an empty array.
     */
    public String[] matches(@Nullable String path) {
        if (path != null) {
            final Stack<HashSet<String>> matchesStack = new Stack<HashSet<String>>();
            final String[] segments = path.split("/");
            final StringBuilder buffer = new StringBuilder();
            for (int i = segments.length - 1; i > -1; i--) {
                buffer.insert(0, segments[i]);

                final HashSet<String> matches = new HashSet<String>();
                for (final String basePath : basePaths) {

                    final String checkingPath = buffer.toString();
                	if ( basePath.equals(checkingPath) || basePath.endsWith("/" + checkingPath) ) {
                        matches.add(basePath);
                    }
                }

                // Stop at the first suffix nothing matches; the stack top then holds the set for
                // the longest suffix that did.
                if ( matches.isEmpty() ) {
                    break;
                }
                matchesStack.push(matches);
                buffer.insert(0, "/");
            }

            if ( !matchesStack.isEmpty() ) {
                final HashSet<String> head = matchesStack.pop();
                return head.toArray(new String[head.size()]);
            }
        }
        return new String[0];
    }
}
