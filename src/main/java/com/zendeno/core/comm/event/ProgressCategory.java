package com.zendeno.core.comm.event;

/**
 * Groups progress stages by the setting that causes them.
 */
public enum ProgressCategory {

    /**
     * For stages that no setting causes.
     */
    NONE,

    OPTION,

    INTERACTIVE,

    GENERAL_SETTING

}
