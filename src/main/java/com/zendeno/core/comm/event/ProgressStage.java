/*
 * Enumerates named progress stages of long operations, such as loading a heap dump or searching
 * for paths between items. Each stage carries a description text and a ProgressCategory.
 */
package com.zendeno.core.comm.event;

public enum ProgressStage {

    TRANSFERRING_SNAPSHOT("Transferring snapshot ..."),

    TRANSFERRING_HEAP_DUMP("Transferring heap dump ..."),

    SCANNING_HEAP_DUMP("Scanning heap dump ..."),

    INITIALIZING_HEAP_DUMP("Initializing heap dump ..."),

    REMOVING_UNREFERENCED("Removing unreferenced and weakly referenced objects ...", ProgressCategory.OPTION),

    PURGING_INDEX("Purging index ...", ProgressCategory.OPTION),

    CALCULATING_RETAINED_SIZES("Calculating retained sizes ...", ProgressCategory.INTERACTIVE),

    STORING_DOMINATOR_TREE("Storing dominator tree ...", ProgressCategory.INTERACTIVE),

    STORING_ANALYSIS("Storing analysis for faster future snapshot opening ...", ProgressCategory.GENERAL_SETTING),

    CREATING_DATA_SET("Creating object set ..."),

    COLLECTING_DATA("Collecting data ..."),

    CALCULATING_RETAINED_SIZE("Calculating retained size ..."),

    CALCULATING_DEEP_SIZE("Calculating deep size ..."),

    SEARCHING_FIRST_TO_SECOND("Searching for directed path from first to second item ..."),

    SEARCHING_SECOND_TO_FIRST("Searching for directed path from second to first item ..."),

    SEARCHING_UNDIRECTED("Searching for undirected path ..."),

    RETRANSFORMING_CLASSES("Retransforming classes ...");

    private String description;
    /**
     * Field initializers run before a constructor body. So stages made with the one-argument
     * constructor, such as SCANNING_HEAP_DUMP, keep NONE. The two-argument constructor overwrites
     * it, which gives INTERACTIVE for CALCULATING_RETAINED_SIZES.
     */
    private ProgressCategory category = ProgressCategory.NONE;

    ProgressStage(String desc, ProgressCategory category) {
        this.description = desc;
        this.category = category;
    }

    ProgressStage(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }

    public ProgressCategory getCategory() {
        return category;
    }

}
