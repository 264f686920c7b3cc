/*
 * Reads a JSON file through AntFileUtils.readJsonFileAsString and parses it once, in the
 * constructor, into a single JSONObject. The getters then look up fields of that object by name.
 * ready tells whether parsing succeeded, and each getter returns null when a field is missing or
 * has another type.
 */
package com.iv.ant;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class AntJsonFileParser {
	
    private static final String TAG = "AntJsonFileParser";
    private static final boolean DEBUG = AntConfig.DebugLog;
    
    String fileName = "";
    /**
     * Set true only after mJsonObject has been assigned. It stays false when the file is
     * unreadable or does not parse.
     */
    boolean ready = false;
	JSONObject mJsonObject;
    
    public AntJsonFileParser(String file){
    	this.fileName = file;
    	String jsonString = AntFileUtils.readJsonFileAsString(file);
    	if(jsonString!=null){
    		JSONTokener jsonParser = new JSONTokener(jsonString);  
    		try {
    			// The top-level value must be a JSON object. An array fails the cast with a
    			// ClassCastException, which is not caught here.
    			JSONObject jsonObject = (JSONObject)jsonParser.nextValue();
    			if (DEBUG){
    				// With debug on, a "Collection" file missing any of these keys throws
    				// JSONException. The assignment is then skipped and ready stays false.
    				if(file.contains("Collection")){
    					Log.d(TAG,"App>> "+jsonObject.getJSONObject("App").toString());
                        Log.d(TAG,"Device>> "+jsonObject.getJSONObject("Device").toString());
                        Log.d(TAG,"Settings>> "+jsonObject.getJSONObject("Settings").toString());
                        Log.d(TAG,"Camera>> "+jsonObject.getJSONArray("Camera").toString());
                        Log.d(TAG,"Firmware>> "+jsonObject.getJSONArray("Firmware").toString());
    				}else if(file.contains("config")){
    					Log.d(TAG,"Config>> "+jsonObject.toString());
    				}
                }
				mJsonObject = jsonObject; 
				ready = true;
			} catch (JSONException e) {
				e.printStackTrace();
				ready = false;
			}
    	}else{
    		ready = false;
    	}
    }
    
    public JSONObject getSelf(){
    	return mJsonObject;
    }
    
    /**
     * Needs a successful parse, because mJsonObject is null otherwise.
     */
    public String getString(String field){
    	String ret = null; 
    	 try {
    		 ret = mJsonObject.getString(field);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    public JSONObject getJsonObject(String field){
    	JSONObject ret = null; 
    	 try {
    		 ret = mJsonObject.getJSONObject(field);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    public JSONArray getJsonArray(String field){
		JSONArray ret = null;
		try {
			ret = mJsonObject.getJSONArray(field);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
    }

}
