/*
 * Plain holder for a folder's name, file count and up to three file names, defaulting to empty and
 * zero.
 */
package com.nordevik.eserials.gallery;

public class MediaFolder {
    public int amount;
    public String name;
    public String first_file_name;
    public String second_file_name;
    public String third_file_name;

    public MediaFolder() {
        amount = 0;
        name = "";
        first_file_name = "";
        second_file_name = "";
        third_file_name = "";
    }
}
