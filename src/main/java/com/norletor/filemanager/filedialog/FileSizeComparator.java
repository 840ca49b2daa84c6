/*
 * Compares FileItem objects by size for sorting, using a direction flag that callers set before
 * they sort.
 */
package com.norletor.filemanager.filedialog;

import java.util.Comparator;

/**
 * 文件大小比较器
 */
class FileSizeComparator implements Comparator {

//排序方向标志，为true时大的在前
    private boolean ascending = true;

//    设置排序方向
    public void setAscending(boolean given) {
        ascending = given;
    }

//    返回排序方向
    public boolean isAscending() {
        return ascending;
    }

    @Override
    public int compare(Object from, Object to) {
        // Both arguments are cast to FileItem, so any other type throws ClassCastException.
        long fromSize = ((FileItem)from).getSize();
        long toSize = ((FileItem)to).getSize();

        int comp = 0;
        // When the flag is true the larger size sorts first: sizes 200 and 100 give -1, so 200
        // goes ahead.
        if(ascending) {
            if(fromSize>toSize) {
                comp = -1;
            } else if(fromSize==toSize) {
                comp = 0;
            } else {
                comp = 1;
            }
        } else {
            // When the flag is false the smaller size sorts first: sizes 100 and 200 give -1, and
            // equal sizes give 0.
            if(fromSize<=toSize) {
                if(fromSize==toSize) {
                    comp = 0;
                } else {
                    comp = -1;
                }
            } else {
                comp = 1;
            }
        }

        return comp;
    }
}
