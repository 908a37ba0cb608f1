package com.jalvera.portal.common;

/*
    subscribe / unsubscribe 하는 event type
*/

public enum EventType {
    /**
     * Codes are set by hand, not by ordinal(), and are neither sorted nor contiguous. Reordering
     * constants keeps every code, but renumbering one changes what getValue returns. The codes are
     * unique, and nothing here checks that a new one stays unique.
     */
    EVENT_TYPE_DEFAULT(-1),
    // Content events
    EVENT_TYPE_CONTENT_UPDATE_ALL(1), // Content list 업데이트
    EVENT_TYPE_CONTENT_UPDATE(2), //Content updated (one of content updated, new content added)
    EVENT_TYPE_CONTENTAPKREADY_UPDATE(49),
    EVENT_TYPE_CONTENT_STATUS_UPDATE(20),//콘텐츠 다운로드 상태 업데이트
    EVENT_TYPE_CONTENT_DOWNLOADPROGRESS_UPDATE(33),// Content progress update 콘텐츠 다운로드 업데이트
    // Device events
    EVENT_TYPE_DEVICE_UPDATE_ALL(18),
    EVENT_TYPE_DEVICE_APPLIST_UPDATE(19),
    EVENT_TYPE_DEVICE_BATTERYLEVEL_UPDATE(25),
    EVENT_TYPE_DEVICE_CONTROLLERBATTERYLEVEL_UPDATE(26),
    EVENT_TYPE_DEVICE_CLIENTAVAILABLESAPCE_UPDATE(27),
    EVENT_TYPE_DEVICE_CLIENTCONNECTION_UPDATE(28),
    EVENT_TYPE_DEVICE_STATUS_UPDATE(21),
    EVENT_TYPE_DEVICE_DOWNLOAD_UPDATE(30),
    EVENT_TYPE_DEVICE_INSTALL_UPDATE(31),
    EVENT_TYPE_DEVICE_UNINSTALL_UPDATE(32),
    // Module Update events
    EVENT_TYPE_MODULE_UPDATE_STATUS(7),
    EVENT_TYPE_MODULE_UPDATE_DOWNLOAD_STATUS(8),
    EVENT_TYPE_CONTENT_SUBSCRIBE(11),
    EVENT_TYPE_CONTENT_UNSUBSCRIBE(5),
    // Error events
    EVENT_TYPE_ERROR_CONTROLLER_UPDATE_NOSPACE(34),
    EVENT_TYPE_ERROR_CONTROLLER_UPDATE_RETRYFAILED(35),
    EVENT_TYPE_ERROR_CONTROLLER_UPDATE_NOSPACE_NONFORCE(46),
    EVENT_TYPE_ERROR_CONTROLLER_UPDATE_RETRYFAILED_NONFORCE(47),
    EVENT_TYPE_ERROR_DEVICE_CONTENT_UPDATE(36),
    EVENT_TYPE_ERROR_AUTH_FAILED(37),
    EVENT_TYPE_ERROR_BE_FAILED(38),
    // Video streaming
    EVENT_TYPE_STREAM_SIZE_CHANGE(39),
    EVENT_TYPE_STARTSTREAM_RESULT(40),
    EVENT_TYPE_STOPSTREAM_RESULT(41),
    EVENT_TYPE_STREAM_SELECTED_UPDATE(42),
    EVENT_TYPE_SDSUPPORT_SELECTED_UPDATE(43),
    // Category events
    EVENT_TYPE_CATEGORYLIST_UPDATE(51),//Categorylist 업데이트
    // WTC event
    EVENT_TYPE_DEVICE_WTCSCENE_UPDATE(54),
    // Mode event
    EVENT_TYPE_DEVICE_FLOPMODE_UPDATE(55),
    // Common Error Event
    EVENT_TYPE_ERROR(199);

    private final int value;
    EventType(int value) {
        this.value = value;
    }
    /**
     * Returns the fixed code. For example, EVENT_TYPE_CONTENTAPKREADY_UPDATE gives 49 here while
     * its ordinal() is 3.
     */
    public int getValue() {
        return value;
    }
}
