/*
 * An empty class with no fields and a constructor that does nothing.
 */
package com.telvavia.hbjj.base;

/**
 * Cache of remote addresses. MainActivity keeps one but stores nothing in it yet.
 */
public class RemoteUrlCache {

	public RemoteUrlCache() {
	}

}
