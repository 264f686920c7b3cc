/*
 * Holds one gallery thumbnail's album id, item id, path, time string and optional bitmap, plus
 * load, selected and date flags that the constructor starts as false. Items sort by their time
 * strings parsed as longs.
 */
package com.nordevik.eserials.localgallery;

import android.graphics.Bitmap;

public class ThumbnailItem implements Comparable<ThumbnailItem>{
    String albumId;
    public Bitmap bitmap;//缩略图
    public String path;//路径
    String id;
    String time;
    boolean load;
    boolean selected;
    boolean isDate;

    @Override
    public String toString() {
        return "ThumbnailItem{" +
                "albumId='" + albumId + '\'' +
                ", bitmap=" + bitmap +
                ", path='" + path + '\'' +
                ", id='" + id + '\'' +
                ", time='" + time + '\'' +
                ", load=" + load +
                '}';
    }

    public ThumbnailItem(String path, String time, String albumId, String id) {
        this.path = path;
        this.time = time;
        this.albumId = albumId;
        this.id = id;
        this.load = false;
        this.selected = false;
        this.isDate = false;
    }

    /**
     * Both time strings must parse as decimal longs, and the negated comparison puts larger values
     * first: times 200 and 100 sort as 200, then 100.
     */
    @Override
    public int compareTo(ThumbnailItem another) {
        Long created1;
        Long created2;

        try {
            created1 = Long.valueOf(this.time);
            created2 = Long.valueOf(another.time);
        } catch (NumberFormatException e) {
            created1 = null;
            created2 = null;

            e.printStackTrace();
        }

        //降序
        return -created1.compareTo(created2);
    }
}
