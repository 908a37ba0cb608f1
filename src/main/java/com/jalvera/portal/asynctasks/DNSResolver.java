/*
 * Resolves a host name when run and keeps the address for another thread to read through get().
 */
package com.jalvera.portal.asynctasks;

import com.jalvera.portal.common.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSResolver implements Runnable {
	static final String TAG = "jalvera.portal.DNSResolver";
    private String domain;
    private InetAddress inetAddr;
 
    public DNSResolver(String domain) {
    	Logger.getInstance().v(TAG, "domain " + domain);
        this.domain = domain;
    }
 
    public void run() { 
        try {
            // An unknown host leaves inetAddr untouched, so get() returns null if no address was
            // ever set.
            InetAddress addr = InetAddress.getByName(domain);
            Logger.getInstance().v(TAG, "run addr " + addr);
            set(addr);
        } catch (UnknownHostException e) {  }      
    }
 
    /**
     * Both accessors are synchronized, so an address written by the resolving thread is visible to
     * a reader on another thread.
     */
    public synchronized void set(InetAddress inetAddr) {
        this.inetAddr = inetAddr;
    }
 
    public synchronized InetAddress get() {
        return inetAddr;
    }
}
