/*
 * Orders LocalEntry items by modification time, newest first; comparing the values rather than
 * subtracting them keeps a large long difference from overflowing an int.
 */
package com.norletor.softsync;

import java.util.Comparator;

class ModifiedTimeComparator implements Comparator {

    @Override
    public int compare(Object o, Object o2) {
        long ts1 = ((LocalEntry) o).getModifiedTime();
        long ts2 = ((LocalEntry) o2).getModifiedTime();
        if (ts1 < ts2) return 1;
        if (ts1 > ts2) return -1;
        return 0;
    }

}
