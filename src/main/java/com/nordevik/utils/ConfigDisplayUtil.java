/*
 * Returns -1 for every string; a null argument throws NullPointerException.
 */
package com.nordevik.utils;

public class ConfigDisplayUtil {

	public static int getResourceIdForString(String str){
		if(str.equals("")){
			return -1;
		}

		return -1;

	}
	
}
