package com.nordevik.eserials.gallery.custom;

/**
 * Declares one callback that receives a SlideMenu to fill.
 */
public interface SlideMenuCreator {

    void create(SlideMenu menu);
}
