package com.jalvera.portal.common;

/**
 * toString gives the file extension without the dot, not the constant name.
 */
public enum ImageType
{
	IMAGE_TYPE_JPG("jpg"),
	IMAGE_TYPE_PNG("png");

	private final String strValue;

	ImageType(String inputstrValue){
		this.strValue = inputstrValue;
	}

	/**
	 * Concatenation yields the extension, e.g. "png".
	 */
	public String toString(){
		return strValue;
	}
}
