/*
 * Login callbacks: an integer error code, or completion carrying the fetch type.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.FetchType;

public interface ILoginListener {
    void onError(int error);
    void onLoginComplete(FetchType fetchType);
}
