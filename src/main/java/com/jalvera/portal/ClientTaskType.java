/*
 * Lists the four kinds of task a ClientTask can carry.
 */
package com.jalvera.portal;

public enum ClientTaskType {
    TASKTYPE_DEFAULT,
    TASKTYPE_DELETE,
    TASKTYPE_START,
    TASKTYPE_INSTALL;
}
