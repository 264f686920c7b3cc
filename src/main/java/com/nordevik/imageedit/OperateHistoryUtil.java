/*
 * Keeps a static, process-wide history of bitmaps keyed by step number. Step 0 is the original,
 * and each added step takes the next number. init must run first because it creates the map.
 * addOriginalStep resets the counter to 0 without clearing entries, so older higher steps stay
 * until they are overwritten. Every added step clears the saved flag, while init and setSaved set
 * it. getListRecords returns the records in step order.
 */
package com.nordevik.imageedit;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OperateHistoryUtil {
    private static final String TAG = OperateHistoryUtil.class.getName();
    /**
     * Highest step key in use, which is also the number of edits after the original.
     */
    private static int mStep = 0;
    private static HashMap<Integer, Record> mHistory;

    private static boolean mSaved;

    public static void init() {
        if (mHistory == null) {
            mHistory = new HashMap<>();
        } else {
            mHistory.clear();
        }
        mSaved = true;
    }

    public static void addOriginalStep(Bitmap bitmap) {
        Record mRecord = new Record(bitmap);
        mRecord.key = 0;
        mRecord.msg = "src bitmap";
        mStep = 0;
        mHistory.put(mStep, mRecord);
    }

    public static void addStep(Record r) {
        // Pre-increment: the first step after the original is stored under key 1.
        int step = ++mStep;
        mHistory.put(step, r);
        mSaved = false;
    }


    /**
     * True once at least one edit follows the original.
     */
    public static boolean modify() {
        return mStep > 0;
    }

    public static boolean saved() {
        return mSaved;
    }

    public static void setSaved(boolean saved) {
        mSaved = saved;
    }

    public static int getSteps() {
        return mStep;
    }


    public static void addStep(int key, Bitmap bitmap) {
        Record mRecord = new Record(bitmap, key, null);
        int step = ++mStep;
        mHistory.put(step, mRecord);
        mSaved = false;
    }

    public static void addStep(int key, Bitmap bitmap, String msg) {
        Record mRecord = new Record(bitmap, key, msg);
        int step = ++mStep;
        mHistory.put(step, mRecord);
        mSaved = false;
    }

    /**
     * Example with keys 0 to 3 and removeStep(1): key 1 takes 2's record, key 2 takes 3's, key 3
     * is removed and mStep becomes 2.
     */
    public static void removeStep(int step) {
        // Later steps move down one, so the keys still run 0, 1, 2... without gaps.
        for (int i = step; i < mStep; i++) {
            mHistory.put(i, mHistory.get(i + 1));
        }
        mHistory.remove(mStep--);
    }

    public static ArrayList<Record> getListRecords() {
        ArrayList<Record> mList = new ArrayList<>();
        ArrayList<Integer> mListKeys = new ArrayList<>();
        Iterator iterator = mHistory.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            mListKeys.add((Integer) entry.getKey());
        }
        Collections.sort(mListKeys);
        iterator = mListKeys.iterator();
        while (iterator.hasNext()) {
            int number = (Integer) iterator.next();
            // Adding at index number works only because the sorted keys run 0, 1, 2... without
            // gaps. A missing key would make the index exceed the list size and throw
            // IndexOutOfBoundsException.
            mList.add(number, mHistory.get(number));
        }
        return mList;
    }

    /**
     * Returns the live map itself, so a caller's changes alter the history directly.
     */
    public static HashMap<Integer, Record> getMapRecords() {
        return mHistory;
    }

    public static void printHistory() {
        // HashMap iteration order is not step order, so the log lines may come out unsorted.
        Iterator iterator = mHistory.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            int step = (Integer) entry.getKey();
            Record mRecord = (Record) entry.getValue();
            Log.i(TAG, "[step]:" + step + ">>" + "[key]:" + mRecord.key + ">>" + "[Bitmap]:" + mRecord.bitmap + ">>" + "[msg]:" + mRecord.msg);
        }
    }

    public static class Record {
        public Bitmap bitmap;
        public int key;
        public String msg;

        /**
         * Leaves bitmap and msg null and key 0.
         */
        Record() {
        }

        public Record(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Record(Bitmap bitmap, int key, String msg) {
            this.bitmap = bitmap;
            this.key = key;
            this.msg = msg;
        }

        @Override
        public String toString() {
            return "Record{" +
                    "bitmap=" + bitmap +
                    ", key=" + key +
                    ", msg='" + msg + '\'' +
                    '}';
        }
    }
}
