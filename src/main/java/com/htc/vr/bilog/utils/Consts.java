package com.htc.vr.bilog.utils;

import java.text.SimpleDateFormat;

public class Consts {
    public static final String ENVIRONMENT_DEFAULT = "default";
    public static final String CONTENT_TYPE_TEXT = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE_GZIP = "application/gzip";
    public static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public static final int HTTP_OK = 200;
    public static final int HTTP_BAD_REQUEST = 400;

    /**
     * A default-true flag is stored as a ".rev" file whose presence means false, so no file on
     * disk means enabled.
     */
    public static final FileFlagsHelper.Desc FFNAME_BI_ENABLED = new FileFlagsHelper.Desc("bi.enabled", true);
    public static final FileFlagsHelper.Desc FFNAME_TE_ENABLED = new FileFlagsHelper.Desc("te.enabled", true);

    public static final String SHOW_USER_AGREE_DIALOG = "show_user_agree_dialog";

    /**
     * The one setting that points the servers this code calls at another machine: a system
     * property holding a base URL with its port, such as http://127.0.0.1:8080. Unset, the given
     * hosts stay.
     */
    public static final String SERVER_SETTING = "portal.server";
}
