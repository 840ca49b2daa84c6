package com.norletor.filemanager.filedialog;

import java.util.ArrayList;

/**
 * State of the running search, shared with SearchTask's thread.
 */
class SearchState {
	ArrayList items = new ArrayList();
	volatile boolean active;
}
