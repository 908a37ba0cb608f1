/*
 * Carries one account row as plain set/get pairs with no checks; any field not set stays null.
 */
package com.jalvera.portal;

/**
 * One row of AccountData; the account is kept as stored, i.e. encrypted.
 */
public class AccountData {
    /**
     * Holds the encrypted text, which KeyStoreHelper.encrypt gives the same way for the same name
     * each time, so it can be matched against the stored rows.
     */
    private String mAccount;
    private String mPasswordHash;
    private String mName;
    private String mToken;
    private String mRefreshToken;
    private String mAccountID;

    public void setAccount(String account){
    	mAccount = account;
    }

    public void setPasswordHash(String passwordHash){
    	mPasswordHash = passwordHash;
    }

    public void setName(String name){
    	mName = name;
    }
    public String getName(){
    	return mName;
    }

    public void setToken(String token){
    	mToken = token;
    }
    public String getToken(){
    	return mToken;
    }

    public void setRefreshToken(String refreshToken){
    	mRefreshToken = refreshToken;
    }
    public String getRefreshToken(){
    	return mRefreshToken;
    }

    /**
     * The ID is kept as text, not as a number.
     */
    public void setAccountID(String accountID){
    	mAccountID = accountID;
    }
    public String getAccountID(){
    	return mAccountID;
    }
}
