/*
 * Receives a search request made of a keyword plus the search-all and case-sensitive options.
 */
package com.norletor.filemanager.filedialog;

public abstract interface SearchRequestListener {
	public abstract void search(String keyword, boolean searchAll,
			boolean caseSensitive);
};
