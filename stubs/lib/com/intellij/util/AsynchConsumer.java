/*
 * Part of a small replacement of the TeamCity client library, written from the plug-in's callers.
 */
package com.intellij.util;

/**
 * Receives data in parts, as it arrives, and is told when no more will come.
 */
public interface AsynchConsumer<T> {
	void consume(T part);

	void finished();
}
