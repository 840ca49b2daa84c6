/*
 * Compares FileItem objects by modified time for sorting, using a direction flag that callers set
 * before they sort.
 */
package com.norletor.filemanager.filedialog;

import java.util.Comparator;

/**
 * 文件更新时间比较器
 */
class FileTimeComparator implements Comparator {

//排序方向标志，为true时新的在前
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
        long fromTime = ((FileItem)from).getModifiedTime();
        long toTime = ((FileItem)to).getModifiedTime();

        int comp = 0;
        // When the flag is true the newer time sorts first: times 500 and 300 give -1, so 500 goes
        // ahead.
        if(ascending) {
            if(fromTime>toTime) {
                comp = -1;
            } else if(fromTime==toTime) {
                comp = 0;
            } else {
                comp = 1;
            }
        } else {
            // When the flag is false the older time sorts first: times 300 and 500 give -1, and
            // equal times give 0.
            if(fromTime<=toTime) {
                if(fromTime==toTime) {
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
