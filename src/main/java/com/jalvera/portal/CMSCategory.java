package com.jalvera.portal;

/**
 * One row of CategoryData: a category name and where its contents come from ("CL", "SL", ...).
 */
public class CMSCategory {
    private String mCategoryName;
    private String mComeFrom;

    public void setCategoryName(String categoryName){
    	mCategoryName = categoryName;
    }
    public String getCategoryName(){
    	return mCategoryName;
    }

    public void setComeFrom(String comeFrom){
    	mComeFrom = comeFrom;
    }
    public String getComeFrom(){
    	return mComeFrom;
    }
}
