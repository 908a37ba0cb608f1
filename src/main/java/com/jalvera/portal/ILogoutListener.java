/*
 * Logout callbacks: a plain error, or completion carrying the fetch type.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.FetchType;

public interface ILogoutListener {
    void onError();

    void onLogoutComplete(FetchType fetchType);
}
