/*
 * Enumerates image asset slots, each pairing a number with a text label: value 0 is the square
 * slot, and values 1 to 8 are the gallery slots labelled gallery00 to gallery07. toString returns
 * the label, not the constant name.
 */
package com.jalvera.portal.common;

public enum AssetType
{
	ASSET_TYPE_SQUAREIMAGE(0,"square"),
	ASSET_TYPE_GALLERYIMAGE00(1,"gallery00"),
	ASSET_TYPE_GALLERYIMAGE01(2,"gallery01"),
	ASSET_TYPE_GALLERYIMAGE02(3,"gallery02"),
	ASSET_TYPE_GALLERYIMAGE03(4,"gallery03"),
	ASSET_TYPE_GALLERYIMAGE04(5,"gallery04"),
	ASSET_TYPE_GALLERYIMAGE05(6,"gallery05"),
	ASSET_TYPE_GALLERYIMAGE06(7,"gallery06"),
	ASSET_TYPE_GALLERYIMAGE07(8,"gallery07");

	private final int value;
	private final String strValue;
	
	AssetType(int inputvalue, String inputstrValue){
		this.value = inputvalue;
		this.strValue = inputstrValue;
	}

	public int getValue(){
		return value;
	}

	public String toString(){
		return strValue;
	}

	/**
	 * Returns the common prefix of every gallery label, without its two-digit suffix.
	 */
	public static String getGallery(){return "gallery";}

	public static String getSquare(){return "square";}
}
