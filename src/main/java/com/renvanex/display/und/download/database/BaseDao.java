/*
 * Abstract base holding the database helper; the field is package-visible, so DownloadDbManager
 * reaches it as dao.helper.
 */
package com.renvanex.display.und.download.database;

public abstract class BaseDao<T> {
    DownloadDbHelper helper;

    /**
     * 初始化
     *
     * @param helper
     */
    public BaseDao(DownloadDbHelper helper) {
        this.helper = helper;
    }
}
