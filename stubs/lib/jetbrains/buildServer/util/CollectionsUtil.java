/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.buildServer.util.filters.Filter;

import org.jetbrains.annotations.NotNull;

public class CollectionsUtil {
	protected CollectionsUtil() {
	}

	/**
	 * @return a new list with the converted elements, in the collection's order
	 */
	@NotNull
	public static <ResultType, SourceType> List<ResultType> convertCollection(@NotNull Collection<? extends SourceType> source, @NotNull Converter<ResultType, SourceType> converter) {
		final List<ResultType> result = new ArrayList<ResultType>(source.size());
		for (SourceType element : source) {
			result.add(converter.createFrom(element));
		}
		return result;
	}

	/**
	 * @return a new list with the elements the filter accepts, in the collection's order
	 */
	@NotNull
	public static <T> List<T> filterCollection(@NotNull Collection<? extends T> source, @NotNull Filter<T> filter) {
		final List<T> result = new ArrayList<T>();
		for (T element : source) {
			if (filter.accept(element)) {
				result.add(element);
			}
		}
		return result;
	}
}
