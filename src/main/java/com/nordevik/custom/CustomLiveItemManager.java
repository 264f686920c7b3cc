/*
 * Stores three live-stream entries (title, url, key) and two preference strings as one XML
 * document under a single shared-preference key, and reads that document back into an existing
 * list. savaLiveList writes the XML with the reused serializer into an in-memory buffer and stores
 * the resulting string through EagleSharedReference. initLiveList parses the same string with the
 * reused pull parser and fills the list items by position. Both methods update the two preference
 * fields, so the getters return whatever was last loaded or saved. The factory, parser and
 * serializer are created once in the constructor; a failure there is only printed, and the fields
 * stay null.
 */
package com.nordevik.custom;

import android.content.Context;
import android.util.Log;

import com.nordevik.eserials.EagleSharedReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CustomLiveItemManager {
    final EagleSharedReference mReference;
    private XmlPullParserFactory mXmlFactoryObject;
    // 获得xmlPullParser解析器
    private XmlPullParser mXmlParser;
    private XmlSerializer mXmlSerializer;
    private final String TAG = "CustomLiveItemManager";
    /**
     * Empty until a load finds the element or a save supplies a value.
     */
    private String mUrlPrefence = "";
    private String mKeyPrefence = "";
    private Context mContext;

    public CustomLiveItemManager(Context context) {
        mReference = EagleSharedReference.getSharedReference(mContext);
        try {
            mXmlFactoryObject = XmlPullParserFactory.newInstance();
            mXmlParser = mXmlFactoryObject.newPullParser();
            mXmlSerializer = mXmlFactoryObject.newSerializer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mContext = context;
    }

    /**
     * 读取保存的自定义直播列表
     */
    public void initLiveList(ArrayList<CustomLiveListDialog.LiveItem> resultList) throws Exception {
        // Position of the item being filled; it advances at each closing liveitem tag.
        int liveID = 0;
        String descXmlStr = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_RTMP_DESC);
        // With no stored string, the list and the preference fields are left unchanged.
        if (descXmlStr != null) {
            ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(descXmlStr.getBytes());
            // A null encoding lets the parser work out the encoding from the input itself.
            mXmlParser.setInput(tInputStringStream, null);
            int eventType = mXmlParser.getEventType();
            // Item 0 is fetched up front so fields before any liveitem have a target; the list
            // needs as many items as there are liveitem elements, or get throws
            // IndexOutOfBoundsException.
            CustomLiveListDialog.LiveItem liveItem = resultList.get(liveID);
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but it is read only in the tag branches.
                String eleName = mXmlParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (eleName.equals("liveitem")) {
                            liveItem = resultList.get(liveID);
                        } else if (eleName.equals("title")) {
                            // nextText leaves the parser on this element's END_TAG, and the loop's
                            // next() then moves past it.
                            liveItem.title = mXmlParser.nextText();
                        } else if (eleName.equals("url")) {
                            // The edit copies start equal to the saved values.
                            liveItem.url = liveItem.editUrl = mXmlParser.nextText();
                        } else if (eleName.equals("key")) {
                            liveItem.key = liveItem.editKey = mXmlParser.nextText();
                        } else if (eleName.equals("preferenceurls")) {
                            mUrlPrefence = mXmlParser.nextText();
                        } else if (eleName.equals("preferencekeys")) {
                            mKeyPrefence = mXmlParser.nextText();
                        }
                        break;
                    // Tags such as rtmplive and OutputDirection fall through with no effect.
                    case XmlPullParser.END_TAG:
                        if (eleName.equals("liveitem")) {
                            liveID++;
                        }
                }
                eventType = mXmlParser.next();
            }
        }
    }

    /**
     * 保存自定义直播列表
     */
    public void savaLiveList(ArrayList<CustomLiveListDialog.LiveItem> resultList, String urlPrefence, String keyPrefence) throws Exception {
        mUrlPrefence = urlPrefence;
        mKeyPrefence = keyPrefence;
        OutputStream tOutput = new ByteArrayOutputStream();
        mXmlSerializer.setOutput(tOutput, "utf-8");
        mXmlSerializer.startDocument("utf-8", true);

        // Exactly items 0 to 2 are written, so the list must hold at least three items.
        CustomLiveListDialog.LiveItem liveItem = resultList.get(0);
        mXmlSerializer.startTag(null, "rtmplive");
        for (int i = 0; i < 3; i++) {
            liveItem = resultList.get(i);
            mXmlSerializer.startTag(null, "liveitem");
            mXmlSerializer.startTag(null, "title");
            mXmlSerializer.text(liveItem.title);
            mXmlSerializer.endTag(null, "title");
            mXmlSerializer.startTag(null, "url");
            mXmlSerializer.text(liveItem.url);
            mXmlSerializer.endTag(null, "url");
            mXmlSerializer.startTag(null, "key");
            mXmlSerializer.text(liveItem.key);
            mXmlSerializer.endTag(null, "key");
            // Written as an empty element, which initLiveList ignores.
            mXmlSerializer.startTag(null, "OutputDirection");
            mXmlSerializer.endTag(null, "OutputDirection");
            mXmlSerializer.endTag(null, "liveitem");
        }
        mXmlSerializer.startTag(null, "preferenceurls");
        mXmlSerializer.text(urlPrefence);
        mXmlSerializer.endTag(null, "preferenceurls");
        mXmlSerializer.startTag(null, "preferencekeys");
        mXmlSerializer.text(keyPrefence);
        mXmlSerializer.endTag(null, "preferencekeys");

        mXmlSerializer.endTag(null, "rtmplive");

        mXmlSerializer.endDocument();
        tOutput.flush();
        // The buffer is decoded with the platform default charset, even though the XML declares
        // utf-8.
        String descStr = tOutput.toString();
        // The whole stored document is replaced on each save.
        mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_RTMP_DESC, descStr);
        tOutput.close();
        Log.i(TAG, "descStr saved, length = " + descStr.length());
    }

    /**
     * 获取url 偏好设置
     */
    public String getUrlPrefence() {
        return mUrlPrefence;
    }

    /**
     * 获取key 偏好设置
     */
    public String getKeyPrefence() {
        return mKeyPrefence;
    }
}
