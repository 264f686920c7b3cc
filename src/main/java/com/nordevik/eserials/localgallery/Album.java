/*
 * Holds one album's name, id, path, image and video counts and its photo list, and orders albums
 * by name.
 */
package com.nordevik.eserials.localgallery;

import java.util.List;

public class Album implements Comparable<Album> {
    String path;
    String name;
    String id;
    /**
     * The gallery adapter lowers these counters when it deletes a photo of the matching kind.
     */
    int imgTotal;
    int videoTotal;
    List<ThumbnailItem> photos;

    public Album(String name, String id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Album{");
        sb.append(", path='").append(path).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", photos=").append(photos);
        sb.append('}');
        return sb.toString();
    }

    // 按名称正序排列
    @Override
    public int compareTo(Album o) {
        // String.compareTo is case-sensitive, so "Zoo" sorts before "apple". A null name on either
        // side throws a NullPointerException.
        return this.name.compareTo(o.name);
    }
}
