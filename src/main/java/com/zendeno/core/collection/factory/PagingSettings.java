package com.zendeno.core.collection.factory;

/**
 * The id size and page size of a paged id list.
 */
public class PagingSettings {

    private final int idSize;
    private final int pageSize;

    /**
     * Values are stored unchecked, so zero or negative sizes are accepted.
     */
    public PagingSettings(int idSize, int pageSize) {
        this.idSize = idSize;
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }
}
