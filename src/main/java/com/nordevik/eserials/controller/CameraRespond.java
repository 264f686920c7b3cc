/*
 * Turns the camera's JSON replies into a CameraRespond holding the numeric code, the desc text and
 * the whole parsed object, which the instance getters then read by key. A byte reply is first made
 * into text, either one char per byte or through a named charset, before the shared string parser
 * runs. The static helpers convert firmware lists between JSON arrays and CameraFirmware objects,
 * and the parse type decides whether LocalPath and AssetsFirmware are included. Most parse
 * failures are caught and logged, and the method returns null, an empty list, a sentinel or
 * RSP_FAIL instead.
 */
package com.nordevik.eserials.controller;

import android.graphics.Rect;
import android.util.Log;

import com.nordevik.upgrade.CameraFirmware;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CameraRespond {
	public static final String ENCODER_TYP_UTF_8 = "UTF-8";

	public static final String TAG = "CameraRespond";
	
	/**
	 * Reply status, compared against the RSP constants; it is set to RSP_FAIL before parsing and
	 * replaced only once the JSON yields a code.
	 */
	public int code;
	public String desc;
	/**
	 * The full parsed reply; it is null when parsing failed, and then every instance getter
	 * returns its failure value.
	 */
	public JSONObject jObject;

	/**
	 * Selects which firmware fields are written and read: SAVE_IN adds LocalPath and
	 * AssetsFirmware, and GET_OUT leaves them out.
	 */
	public static final int PARSE_JSON_SAVE_IN_TYPE = 1;
	public static final int PARSE_JSON_GET_OUT_TYPE = 2;

	public static int RSP_OK = 0;
	public static int RSP_FAIL = 1;
	public static int RSP_TIMEOUT = 3;
	public static int RSP_BUSY = 2; 

	public CameraRespond(){}
	
	public CameraRespond(int code,String desc,JSONObject jObject){
			this.code = code;
			this.desc = desc;
			this.jObject = jObject;
		}
	
	public static CameraRespond parseCameraResponse(byte[] resp) {
		if (resp == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Each byte becomes one char, which keeps ASCII intact; the overload that takes an
		// encoding decodes multi-byte text through a Charset.
		for (int i = 0; i < resp.length; i++) {
			sb.append((char) resp[i]);
		}
        Log.i(TAG, sb.toString());
        return parseCameraResponse(sb.toString());
	}
	
	public static CameraRespond parseCameraRespond(byte[] resp, String encoding) {
		
		// Returns null instead of throwing when an argument is missing or the runtime does not
		// support the encoding.
		if (resp == null || encoding == null ) {
			return null;
		}
		
		if (!Charset.isSupported(encoding)) {
			return null;
		}

		Charset charset = Charset.forName(encoding);
		
		String utf8Resp = new String(resp, charset);
		return parseCameraResponse(utf8Resp);
	}

	public static CameraRespond parseCameraResponse(String resp) {
		// resp must not be null, since contains runs before the try block.
		CameraRespond cr = new CameraRespond();

        // escape the bare quotes in shutter speed values so the JSON parses
        if(resp.contains("shutter_spd") && !resp.contains("\\\"\"") && resp.contains("\"\"")) {
            resp = resp.replace("\"\"" ,"\\\"\"");
        }

		cr.code = RSP_FAIL;
		
		JSONObject jObj = null;
		try {
			JSONTokener jsonParser = new JSONTokener(resp);
			jObj = (JSONObject)jsonParser.nextValue();
			// If code parses but desc is missing, code keeps the parsed value while desc and
			// jObject stay null. A reply that is not a JSON object fails the cast, and the second
			// handler catches it.
			cr.code = jObj.getInt("code");
			cr.desc = jObj.getString("desc");
			cr.jObject = jObj;
		} catch (JSONException e) {
			e.printStackTrace();
            Log.d(TAG, "xxxdump len:>>" + resp.length());
			Log.d(TAG, "xxxdump>>" + resp);
		}  catch (Exception e) {
		    e.printStackTrace();
            Log.d(TAG, "xxxdump len:>>" + resp.length());
            Log.d(TAG, "xxxdump>>" + resp);
        }
		Log.d(TAG, "xxxdump>>" + resp);
		return cr;
	}

	/**
	 * True only when the reply's code is exactly 0; unparsable JSON gives false.
	 */
	public static boolean parseUploadResponseCode(String rspDetail) {
		boolean isUploadSuccess = false;
		try {
			JSONObject jObj = new JSONObject(rspDetail);
			Log.d(TAG, "Upload finish Code>>>>"+jObj.get("code"));
			int code = (Integer)(jObj.get("code"));
			if(code==0){
				isUploadSuccess = true;
			}else{
				isUploadSuccess = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isUploadSuccess;
	}
	
	/**
	 * Any failure, including a null jObject, returns null.
	 */
	String getString(String key) {
		try {
			return this.jObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
		    e.printStackTrace();
        }
		return null;
	}
	
	/**
	 * Any failure returns the sentinel -99999.
	 */
	int getInt(String key) {
		try {
			return this.jObject.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
		    e.printStackTrace();
        }
		return -99999;
	}
	
	/**
	 * An empty JSON array gives an empty list, while a missing key or a value that is not an array
	 * gives null.
	 */
	public ArrayList<String> getStringArrayList(String key) {
		
		ArrayList<String> strArray = new ArrayList<String>();
		try {
			
			JSONArray jArray = this.jObject.getJSONArray(key);
			for (int i = 0; i < jArray.length(); i++) {
				strArray.add(jArray.getString(i));
			}
			return strArray;
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
		    e.printStackTrace();
        }
		return null;

	}
	
	public CameraMediaInfo getCameraMediaInfo() {

		try {
			CameraMediaInfo info = new CameraMediaInfo();
			info.w = this.jObject.getInt("w");
			info.h = this.jObject.getInt("h");
			info.vts = this.jObject.getInt("vts");
            // A zero time scale is replaced by 9000 so the division below never divides by zero.
            // Integer division drops the remainder: dur 94500 with vts 9000 gives 10, which
            // durationText shows as 00:10.
            if(info.vts == 0) {
                info.vts = 9000 ;
            }
			info.dur = this.jObject.getInt("dur") / info.vts;
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
		    e.printStackTrace();
        }
		return null;
	}

	public Rect[] getFaceRect() {
		try {
			
			JSONArray jArray = this.jObject.getJSONArray("face");

            // An empty face list gives null, not an empty array.
            if (jArray.length() == 0) {
                return null;
            }

            Rect[] rects = new Rect[jArray.length()];

			// Each entry must supply l, t, r and b; one bad entry discards the whole result.
			for (int i = 0; i < jArray.length(); i++) {
                JSONObject jobj = (JSONObject)jArray.get(i);
                Rect rect = new Rect();

                rect.left = jobj.getInt("l");

                rect.top = jobj.getInt("t");
                rect.right = jobj.getInt("r");
                rect.bottom = jobj.getInt("b");
                rects[i] = rect;
			}

			return rects;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		    e.printStackTrace();
        }
		return null;

	}
	
	//static Methods!!!
	public static List<CameraFirmware> parseCameraFirmwareList(String rspDetail,int parseType) {
		// Null, empty or unparsable text gives an empty list, and entries whose fields fail to
		// parse are skipped.
		List<CameraFirmware> mFirmwareInfoList = new ArrayList<CameraFirmware>();
		CameraFirmware mCameraFirmware;
		if(rspDetail==null || rspDetail.equals("")){
			return mFirmwareInfoList;
		}
		//rspDetail is JSONArray
		try {
			JSONArray jsonArray = new JSONArray(rspDetail);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				mCameraFirmware = parseCameraFirmwareDetail(jsonObject,parseType);
				if(mCameraFirmware!=null){
					mFirmwareInfoList.add(mCameraFirmware);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return mFirmwareInfoList;
	}
	
	/**
	 * Writes the same keys that parseCameraFirmwareDetail reads, so a list saved with SAVE_IN can
	 * be read back by parseCameraFirmwareListLocal.
	 */
	public static String listToJsonStr(List<CameraFirmware> list, int parseType)
	{
		if(list == null) {
			return null;
		}
		JSONArray jArray = null;

		try {
			jArray = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				CameraFirmware cFirmware = list.get(i);
				JSONObject jObj = new JSONObject();
				
				jObj.put("Name", cFirmware.mName);
				jObj.put("Model", cFirmware.mModel);
				jObj.put("Version", cFirmware.mVersion);
				jObj.put("Md5", cFirmware.mMD5);
				jObj.put("ReleaseDate", cFirmware.mReleaseDate);
				jObj.put("Path", cFirmware.mPath);
				jObj.put("BinName", cFirmware.mBinName);

				if(parseType == PARSE_JSON_SAVE_IN_TYPE) {
					jObj.put("LocalPath", cFirmware.mLocalPath);
					jObj.put("AssetsFirmware", cFirmware.mAssetFrimware);
				}

				jArray.put(jObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return jArray.toString();
	}
	
	/**
	 * Always parses with SAVE_IN, so stored entries that lack LocalPath or AssetsFirmware are
	 * dropped.
	 */
	public static List<CameraFirmware> parseCameraFirmwareListLocal(String rspDetail) {
		
		List<CameraFirmware> mFirmwareInfoList = new ArrayList<CameraFirmware>();
		CameraFirmware mCameraFirmware;
		if (rspDetail == null || rspDetail.equals("")) {
			return mFirmwareInfoList;
		}
		//rspDetail is JSONArray
		try {
			JSONArray jArray = new JSONArray(rspDetail);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObj = (JSONObject)jArray.get(i);
				mCameraFirmware = parseCameraFirmwareDetail(jObj,1);
				if(mCameraFirmware!=null){
					mFirmwareInfoList.add(mCameraFirmware);
				}
			}
		} catch (JSONException e) {
			Log.i(TAG, "not have this centent>>");
			e.printStackTrace();
		}
	
		return mFirmwareInfoList;
	}

	/**
	 * Parses with GET_OUT, so each entry needs only the seven common keys.
	 */
	public static List<CameraFirmware> parseCameraFirmwareList(JSONArray jsonArray) {
		List<CameraFirmware> mFirmwareInfoList = new ArrayList<CameraFirmware>();
		CameraFirmware mCameraFirmware;
		if(jsonArray.length()<=0){
			return mFirmwareInfoList;
		}
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jObj = (JSONObject)jsonArray.get(i);
				mCameraFirmware = parseCameraFirmwareDetail(jObj,2);
				if(mCameraFirmware!=null){
					mFirmwareInfoList.add(mCameraFirmware);
				}
			}
		} catch (JSONException e) {
			Log.i(TAG, "not have this centent>>");
			e.printStackTrace();
		}
		return mFirmwareInfoList;
	}

	// PARSE_JSON_SAVE_IN_TYPE also reads the local path and the asset flag
	static CameraFirmware parseCameraFirmwareDetail(JSONObject jObj,int parseType) {
	
		// A missing or mistyped key makes the whole entry null, which the list parsers skip; parse
		// types other than 1 and 2 build the same seven-field firmware as GET_OUT.
		CameraFirmware mCameraFirmware;
		
		String name = "",model = "",version = "",md5 = "",releaseDate = "",path="",binName = "";
		String localPath = "";
		boolean assetFrimware = false;
		
		try {
			name = jObj.getString("Name");
			model = jObj.getString("Model");
			version = jObj.getString("Version");
			md5 = jObj.getString("Md5");
			releaseDate = jObj.getString("ReleaseDate");
			path = jObj.getString("Path");
			binName = jObj.getString("BinName");
			
			if(parseType == PARSE_JSON_SAVE_IN_TYPE) {
				assetFrimware = jObj.getBoolean("AssetsFirmware");
				localPath = jObj.getString("LocalPath");

				mCameraFirmware = new CameraFirmware(name, model, version, binName, path, releaseDate, md5, localPath, assetFrimware);
			} else if(parseType == PARSE_JSON_GET_OUT_TYPE) {
				mCameraFirmware = new CameraFirmware(name, model, version, binName, path, releaseDate, md5);
			} else {
				mCameraFirmware = new CameraFirmware(name, model, version, binName, path, releaseDate, md5);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			mCameraFirmware = null;
		}
		
		return mCameraFirmware;
	}

}
