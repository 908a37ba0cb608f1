/*
 * Wraps a list of UserBIData entries, returned from the Items field.
 */
package com.jalvera.portal;

import java.util.List;

public class UserBIDataWrapper {
	private List<UserBIData> Items;
	
	public List<UserBIData> getUserBIDatas()
	{
		return Items;
	}
}
