/*
 * Parses a login response JSON into a LoginJsonTranslateResult, filling only the keys that are
 * present. The result starts as OK. Null or empty input gives NOContents, and any JSONException
 * gives FAILED while keeping whatever fields were already set.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginJsonTranslator {	
	
	private final static String TAG = "jalvera.portal.LoginJsonTranslator";
	
	public LoginJsonTranslator(){
		Logger.getInstance().i(TAG, "LoginJsonTranslator");
	}
		
	public LoginJsonTranslateResult translate(String jsonString){
		LoginJsonTranslateResult loginResult = new LoginJsonTranslateResult();
		loginResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_OK);
		
		if(jsonString == null || jsonString.isEmpty() ){
			loginResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);			
			return loginResult;
		}
		
		try {
			JSONObject json =  new JSONObject(jsonString);											
			
			if(json.has("refreshToken")){
				String refToken = json.getString("refreshToken");
				loginResult.setRefreshToken(refToken);
			}

			if(json.has("token")){
				String token = json.getString("token");
				loginResult.setToken(token);
			}
			
			if(json.has("user")){
				String user = json.getString("user");
				loginResult.setUser(user);
				
				// The user value is read as text and parsed a second time, so it must be a JSON
				// object or a string holding one. From it, fullName becomes the user name and id
				// becomes the account id.
				JSONObject user_json = new JSONObject(loginResult.getUser());								
				if(user_json.has("fullName"))
				{
					String userName = user_json.getString("fullName");
					loginResult.setUserName(userName);
				}
				if(user_json.has("id"))
				{
					loginResult.setAccountId(user_json.getString("id"));
				}
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			loginResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);			
		}
		
		return loginResult;
	}
	
}
