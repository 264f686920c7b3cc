/*
 * Turns one set of sample fields into JSON in two ways, through the JSONObject(Map) constructor
 * and through explicit puts. Each result is logged and written as text to its own file in the
 * folder returned by AntFileUtils.ensureFolder("json1").
 */
package com.iv.ant;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TestBasic {

	public static void hashMapToJson()
	{
		Map<String, String> mapData = new HashMap<String, String>();
		mapData.put("IdVendor", "04b0");
		mapData.put("IdProduct", "042a");
		mapData.put("Product", "NIKON DSC D800");
		mapData.put("Manufacturer", "NIKON");
		mapData.put("SerialNumber", "000009046610");
		mapData.put("FirstDate", "20140404");
		mapData.put("ConnectedDate", "20140404");
		Log.v("SamMapToString", mapData.toString());
		
		// The map is a HashMap, so key order in the log and in the file need not match insertion
		// order.
		JSONObject jsonData = new JSONObject(mapData);
		Log.v("SamJsonToString", jsonData.toString());
		writeInternalStoragePrivate("JSON.txt", jsonData.toString().getBytes());

		
		JSONObject json2 = new JSONObject();
		try {
			json2.put("Type", "camera");
			json2.put("IdVendor", "04b0");
			json2.put("IdProduct", "042a");
			json2.put("Product", "NIKON DSC D800");
			json2.put("Manufacturer", "NIKON");
			json2.put("SerialNumber", "000009046610");
			json2.put("FirstDate", "20140404");
			json2.put("ConnectedDate", "20140404");
			Log.v("SamJsonNames", json2.names().toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
		// This write runs even if a put threw, so the file can hold a partial object.
		writeInternalStoragePrivate("JSON2.txt", json2.toString().getBytes());
	}
	public static void writeInternalStoragePrivate(String filename, byte[] data) {
	    try {
	    	File dirs = AntFileUtils.ensureFolder("json1");
	        File outputFile = new File(dirs, filename);
	        // FileOutputStream replaces any existing file with that name. Errors are only printed,
	        // so callers get no sign that the write failed.
	        FileOutputStream fos = new FileOutputStream(outputFile);
	        fos.write(data);
	        fos.close();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
}
