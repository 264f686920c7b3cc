/*
 * Maps help page keys to localized layout resources, action bar title strings and menu icons.
 * Pages are named by string constants and grouped into ordered arrays, one per help topic. The
 * layout map is filled lazily: getLayoutResIdByKey compares the current default language with the
 * one the map was last built for. On a mismatch, including the first call when no language is
 * recorded yet, it rebuilds the map through loadView, which loads either the Chinese or the
 * English layout set. Titles and icons are not read from maps but chosen by string comparisons on
 * each call.
 */
package com.nordevik.widget;

import com.nordevik.eserials.R;

import java.util.HashMap;
import java.util.Locale;

public class HelpPageMapping {

    private static  final  String TAG = "HelpPageMapping" ;

    /**
     * Each key is used three ways: as an array entry, as a key in the layout map and in the title
     * and icon chains, so the same constant must be used in all three places.
     */
    public static final String HELP_CONNECT_BLUETOOTH_01_PAGE   = "help_connect_bluetooth_01";
    public static final String HELP_CONNECT_BLUETOOTH_02_PAGE   = "help_connect_bluetooth_02";
    public static final String HELP_CONNECT_BLUETOOTH_03_PAGE   = "help_connect_bluetooth_03";
    public static final String HELP_CONNECT_BLUETOOTH_04_PAGE   = "help_connect_bluetooth_04";
    public static final String HELP_CONNECT_BLUETOOTH_05_PAGE   = "help_connect_bluetooth_05";
    public static final String HELP_CONNECT_BLUETOOTH_06_PAGE   = "help_connect_bluetooth_06";
    /**
     * Single passcode page, which forms its own one-page sequence in PAGES_BLE_PASSCODE_HELP.
     */
    public static final String HELP_BLE_PASSCODE_PAGE           = "help_ble_passcode";
    public static final String HELP_CONNECT_WIFI_01_PAGE        = "help_connect_wifi_01";
    public static final String HELP_CONNECT_WIFI_02_PAGE        = "help_connect_wifi_02";
    public static final String HELP_CONNECT_WIFI_03_PAGE        = "help_connect_wifi_03";
    public static final String HELP_CHANGE_SSID_PASSCODE_01_PAGE    = "help_change_ssid_passcode_01";
    public static final String HELP_CHANGE_SSID_PASSCODE_02_PAGE    = "help_change_ssid_passcode_02";
    public static final String HELP_CHANGE_SSID_PASSCODE_03_PAGE    = "help_change_ssid_passcode_03";
    /**
     * Upgrade pages map to layouts named upgrade_camera. The link between the two names exists
     * only in the two load methods.
     */
    public static final String HELP_UPGRADE_EAGLE_01_PAGE           = "help_upgrade_eagle_01";
    public static final String HELP_UPGRADE_EAGLE_02_PAGE           = "help_upgrade_eagle_02";
    public static final String HELP_UPGRADE_EAGLE_03_PAGE           = "help_upgrade_eagle_03";
    public static final String HELP_UPGRADE_EAGLE_04_PAGE           = "help_upgrade_eagle_04";
    public static final String HELP_UPGRADE_EAGLE_05_PAGE           = "help_upgrade_eagle_05";
    public static final String HELP_UPGRADE_EAGLE_06_PAGE           = "help_upgrade_eagle_06";
    public static final String HELP_UPGRADE_EAGLE_07_PAGE           = "help_upgrade_eagle_07";
    /**
     * All six focus pages share one title in getActionBarTitle.
     */
    public static final String HELP_FOCUS_TWO_AREA_01_PAGE              = "help_focus_two_area_01";
    public static final String HELP_FOCUS_TWO_AREA_02_PAGE              = "help_focus_two_area_02";
    public static final String HELP_FOCUS_TWO_AREA_03_PAGE              = "help_focus_two_area_03";
    public static final String HELP_FOCUS_TWO_AREA_04_PAGE              = "help_focus_two_area_04";
    public static final String HELP_FOCUS_TWO_AREA_05_PAGE              = "help_focus_two_area_05";
    public static final String HELP_FOCUS_TWO_AREA_06_PAGE              = "help_focus_two_area_06";
    /**
     * Live page 03 is one of the five pages that get the camera icon from getOptionMenuIcon.
     */
    public static final String HELP_LIVE_01_PAGE                =  "help_live_01";
    public static final String HELP_LIVE_02_PAGE                =  "help_live_02";
    public static final String HELP_LIVE_03_PAGE                =  "help_live_03";
    public static final String HELP_LIVE_04_PAGE                =  "help_live_04";
    public static final String HELP_LIVE_05_PAGE                =  "help_live_05";
    public static final String HELP_LIVE_06_PAGE                =  "help_live_06";

    /**
     * Wifi help sequence in step order 01 to 03. Every key here has a layout in both language
     * sets.
     */
    public static final String PAGES_WIFI_HELP[] = {
        HELP_CONNECT_WIFI_01_PAGE,
        HELP_CONNECT_WIFI_02_PAGE,
        HELP_CONNECT_WIFI_03_PAGE
    };

    /**
     * Six Bluetooth pages in order. Only the first has its own title; the other five fall through
     * to the default title in getActionBarTitle.
     */
    public static final String PAGES_BLE_HELP[] = {
            HELP_CONNECT_BLUETOOTH_01_PAGE,
            HELP_CONNECT_BLUETOOTH_02_PAGE,
            HELP_CONNECT_BLUETOOTH_03_PAGE,
            HELP_CONNECT_BLUETOOTH_04_PAGE,
            HELP_CONNECT_BLUETOOTH_05_PAGE,
            HELP_CONNECT_BLUETOOTH_06_PAGE
    } ;

    /**
     * One-element sequence for a topic that has a single page.
     */
    public static final String PAGES_BLE_PASSCODE_HELP[] = {
        HELP_BLE_PASSCODE_PAGE
    } ;

    /**
     * All three pages of this sequence resolve to the same title.
     */
    public static final String PAGES_CHANGE_SSID_HELP[] = {
            HELP_CHANGE_SSID_PASSCODE_01_PAGE,
            HELP_CHANGE_SSID_PASSCODE_02_PAGE,
            HELP_CHANGE_SSID_PASSCODE_03_PAGE
    } ;

    /**
     * Seven upgrade pages, each with its own title; the seventh also gets the camera icon.
     */
    public static final String PAGES_UPGRADE_EAGLE[] = {
            HELP_UPGRADE_EAGLE_01_PAGE,
            HELP_UPGRADE_EAGLE_02_PAGE,
            HELP_UPGRADE_EAGLE_03_PAGE,
            HELP_UPGRADE_EAGLE_04_PAGE,
            HELP_UPGRADE_EAGLE_05_PAGE,
            HELP_UPGRADE_EAGLE_06_PAGE,
            HELP_UPGRADE_EAGLE_07_PAGE
    } ;

    /**
     * Six entries; the trailing comma after the last element is legal Java and adds no empty slot.
     */
    public static final String PAGES_FOCUS_TWO_AREA[] = {
            HELP_FOCUS_TWO_AREA_01_PAGE,
            HELP_FOCUS_TWO_AREA_02_PAGE,
            HELP_FOCUS_TWO_AREA_03_PAGE,
            HELP_FOCUS_TWO_AREA_04_PAGE,
            HELP_FOCUS_TWO_AREA_05_PAGE,
            HELP_FOCUS_TWO_AREA_06_PAGE,
    };

    /**
     * Six live pages, each with a distinct title.
     */
    public static final String PAGES_LIVE[] = {
            HELP_LIVE_01_PAGE,
            HELP_LIVE_02_PAGE,
            HELP_LIVE_03_PAGE,
            HELP_LIVE_04_PAGE,
            HELP_LIVE_05_PAGE,
            HELP_LIVE_06_PAGE
    };

    /**
     * Page key to layout resource id for the language stored in mCurrentLanguage. It stays null
     * until the first lookup builds it.
     */
    private static HashMap<String, Integer> sLayoutHashMap;

    /**
     * Replaced by a new empty map on every loadView call; getActionBarTitle and getOptionMenuIcon
     * compute their results directly instead of reading these maps.
     */
    private static HashMap<String, Integer> sFragmentTitleMap;
    private static HashMap<String, Integer> sOptionMenuIconMap;

    /**
     * Language the layout map was last built for. Null means the map has not been built yet, which
     * forces the first lookup to load it.
     */
    private static  String mCurrentLanguage = null ;
    /**
     * Compared with Locale.getLanguage(), which returns only the language part, so every Chinese
     * region variant selects the Chinese layouts.
     */
    private static final String LANGUAGE_CODE_STRING = "zh";

    /**
     * Private so that the class is used only through its static lookups.
     */
    private HelpPageMapping(){}

    /**
     * Rebuilds all three maps from scratch rather than clearing them, records the language before
     * filling, and loads exactly one layout set, so no entries from the previous language remain.
     */
    private static void  loadView() {
        sLayoutHashMap = new HashMap<>();
        sFragmentTitleMap = new HashMap<>();
        sOptionMenuIconMap = new HashMap<>();
        mCurrentLanguage = Locale.getDefault().getLanguage() ;
        // For example, "zh" selects the _cn layouts; "en", "de" or any other code selects the _en
        // layouts.
        if( LANGUAGE_CODE_STRING.equals(mCurrentLanguage) ) { // for Chinese
            loadChineseView() ;
        } else {
            loadEnglishView();
        }
    }

    /**
     * Adds one _cn layout for each of the 32 page keys declared above. A new page key needs an
     * entry here and in loadEnglishView, or lookups for it fail with a NullPointerException in
     * that language.
     */
    private static void loadChineseView() {
        sLayoutHashMap.put(HELP_BLE_PASSCODE_PAGE, R.layout.viewpager_help_bluetooth_passcode_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_01_PAGE, R.layout.viewpager_help_wifi_01_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_02_PAGE, R.layout.viewpager_help_wifi_02_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_03_PAGE, R.layout.viewpager_help_wifi_03_cn_layout);

        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_01_PAGE, R.layout.viewpager_help_bluetooth_01_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_02_PAGE, R.layout.viewpager_help_bluetooth_02_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_03_PAGE, R.layout.viewpager_help_bluetooth_03_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_04_PAGE, R.layout.viewpager_help_bluetooth_04_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_05_PAGE, R.layout.viewpager_help_bluetooth_05_cn_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_06_PAGE, R.layout.viewpager_help_bluetooth_06_cn_layout);

        sLayoutHashMap.put(HELP_CHANGE_SSID_PASSCODE_01_PAGE, R.layout.viewpager_help_change_ssid_passcode_01_cn_layout);
        sLayoutHashMap.put(HELP_CHANGE_SSID_PASSCODE_02_PAGE, R.layout.viewpager_help_change_ssid_passcode_02_cn_layout);
        sLayoutHashMap.put(HELP_CHANGE_SSID_PASSCODE_03_PAGE, R.layout.viewpager_help_change_ssid_passcode_03_cn_layout);

        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_01_PAGE, R.layout.viewpager_help_upgrade_camera_01_cn_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_02_PAGE, R.layout.viewpager_help_upgrade_camera_02_cn_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_03_PAGE, R.layout.viewpager_help_upgrade_camera_03_cn_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_04_PAGE, R.layout.viewpager_help_upgrade_camera_04_cn_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_05_PAGE, R.layout.viewpager_help_upgrade_camera_05_cn_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_06_PAGE, R.layout.viewpager_help_upgrade_camera_06_cn_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_07_PAGE, R.layout.viewpager_help_upgrade_camera_07_cn_layout);

        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_01_PAGE, R.layout.viewpager_help_focus_two_area_01_cn_layout);
        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_02_PAGE, R.layout.viewpager_help_focus_two_area_02_cn_layout);
        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_03_PAGE, R.layout.viewpager_help_focus_two_area_03_cn_layout);
        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_04_PAGE, R.layout.viewpager_help_focus_two_area_04_cn_layout);
        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_05_PAGE, R.layout.viewpager_help_focus_two_area_05_cn_layout);
        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_06_PAGE, R.layout.viewpager_help_focus_two_area_06_cn_layout);

        sLayoutHashMap.put(HELP_LIVE_01_PAGE, R.layout.viewpager_help_live_01_cn_layout);
        sLayoutHashMap.put(HELP_LIVE_02_PAGE, R.layout.viewpager_help_live_02_cn_layout);
        sLayoutHashMap.put(HELP_LIVE_03_PAGE, R.layout.viewpager_help_live_03_cn_layout);
        sLayoutHashMap.put(HELP_LIVE_04_PAGE, R.layout.viewpager_help_live_04_cn_layout);
        sLayoutHashMap.put(HELP_LIVE_05_PAGE, R.layout.viewpager_help_live_05_cn_layout);
        sLayoutHashMap.put(HELP_LIVE_06_PAGE, R.layout.viewpager_help_live_06_cn_layout);
    }

    /**
     * English counterpart: the same 32 keys in the same order, each pointing at the matching _en
     * layout.
     */
    private static void loadEnglishView() {
        sLayoutHashMap.put(HELP_BLE_PASSCODE_PAGE, R.layout.viewpager_help_bluetooth_passcode_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_01_PAGE, R.layout.viewpager_help_wifi_01_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_02_PAGE, R.layout.viewpager_help_wifi_02_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_WIFI_03_PAGE, R.layout.viewpager_help_wifi_03_en_layout);

        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_01_PAGE, R.layout.viewpager_help_bluetooth_01_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_02_PAGE, R.layout.viewpager_help_bluetooth_02_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_03_PAGE, R.layout.viewpager_help_bluetooth_03_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_04_PAGE, R.layout.viewpager_help_bluetooth_04_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_05_PAGE, R.layout.viewpager_help_bluetooth_05_en_layout);
        sLayoutHashMap.put(HELP_CONNECT_BLUETOOTH_06_PAGE, R.layout.viewpager_help_bluetooth_06_en_layout);

        sLayoutHashMap.put(HELP_CHANGE_SSID_PASSCODE_01_PAGE, R.layout.viewpager_help_change_ssid_passcode_01_en_layout);
        sLayoutHashMap.put(HELP_CHANGE_SSID_PASSCODE_02_PAGE, R.layout.viewpager_help_change_ssid_passcode_02_en_layout);
        sLayoutHashMap.put(HELP_CHANGE_SSID_PASSCODE_03_PAGE, R.layout.viewpager_help_change_ssid_passcode_03_en_layout);

        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_01_PAGE, R.layout.viewpager_help_upgrade_camera_01_en_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_02_PAGE, R.layout.viewpager_help_upgrade_camera_02_en_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_03_PAGE, R.layout.viewpager_help_upgrade_camera_03_en_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_04_PAGE, R.layout.viewpager_help_upgrade_camera_04_en_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_05_PAGE, R.layout.viewpager_help_upgrade_camera_05_en_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_06_PAGE, R.layout.viewpager_help_upgrade_camera_06_en_layout);
        sLayoutHashMap.put(HELP_UPGRADE_EAGLE_07_PAGE, R.layout.viewpager_help_upgrade_camera_07_en_layout);

        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_01_PAGE, R.layout.viewpager_help_focus_two_area_01_en_layout);
        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_02_PAGE, R.layout.viewpager_help_focus_two_area_02_en_layout);
        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_03_PAGE, R.layout.viewpager_help_focus_two_area_03_en_layout);
        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_04_PAGE, R.layout.viewpager_help_focus_two_area_04_en_layout);
        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_05_PAGE, R.layout.viewpager_help_focus_two_area_05_en_layout);
        sLayoutHashMap.put(HELP_FOCUS_TWO_AREA_06_PAGE, R.layout.viewpager_help_focus_two_area_06_en_layout);

        sLayoutHashMap.put(HELP_LIVE_01_PAGE, R.layout.viewpager_help_live_01_en_layout);
        sLayoutHashMap.put(HELP_LIVE_02_PAGE, R.layout.viewpager_help_live_02_en_layout);
        sLayoutHashMap.put(HELP_LIVE_03_PAGE, R.layout.viewpager_help_live_03_en_layout);
        sLayoutHashMap.put(HELP_LIVE_04_PAGE, R.layout.viewpager_help_live_04_en_layout);
        sLayoutHashMap.put(HELP_LIVE_05_PAGE, R.layout.viewpager_help_live_05_en_layout);
        sLayoutHashMap.put(HELP_LIVE_06_PAGE, R.layout.viewpager_help_live_06_en_layout);
    }



    /**
     * Returns the layout resource id for a page key, rebuilding the map first when needed. The map
     * value is unboxed to int, so a key with no entry, including null, throws NullPointerException
     * instead of returning a default.
     */
    public static int getLayoutResIdByKey( String key ){
        // reload the layouts when the system language has changed
        if( !  Locale.getDefault().getLanguage().equals(mCurrentLanguage) ){
            loadView() ;
        }
        return sLayoutHashMap.get(key);
    }

    /**
     * Returns the title string resource for a page by testing its key against each page constant
     * in turn; the first match wins. Several pages share a title: wifi 02 and 03, all three SSID
     * passcode pages and all six focus pages. A null pageName throws NullPointerException because
     * it is the receiver of equals.
     */
    public static int getActionBarTitle( String pageName){
        if(pageName.equals(HELP_CONNECT_WIFI_01_PAGE)){
            return R.string.help_wifi_step_one ;
        }else if (pageName.equals(HELP_CONNECT_WIFI_02_PAGE) || pageName.equals(HELP_CONNECT_WIFI_03_PAGE) ){
            return R.string.help_wifi_step_two ;
        }else if( pageName.equals(HELP_CHANGE_SSID_PASSCODE_01_PAGE) ||
                pageName.equals(HELP_CHANGE_SSID_PASSCODE_02_PAGE) ||
                pageName.equals(HELP_CHANGE_SSID_PASSCODE_03_PAGE) ){
            return R.string.help_change_wifi_passcode_step_all;
        }else if( pageName.equals(HELP_CONNECT_BLUETOOTH_01_PAGE)){
            return R.string.help_bluetooth_step_one ;
        }else if( pageName.equals(HELP_BLE_PASSCODE_PAGE)){
            return R.string.help_bluetooth_passcode ;
        } else if( pageName.equals(HELP_FOCUS_TWO_AREA_01_PAGE)){
            return R.string.help_focus_two_area ;
        } else if( pageName.equals(HELP_FOCUS_TWO_AREA_02_PAGE)){
            return R.string.help_focus_two_area ;
        } else if( pageName.equals(HELP_FOCUS_TWO_AREA_03_PAGE)){
            return R.string.help_focus_two_area ;
        } else if( pageName.equals(HELP_FOCUS_TWO_AREA_04_PAGE)){
            return R.string.help_focus_two_area ;
        } else if( pageName.equals(HELP_FOCUS_TWO_AREA_05_PAGE)){
            return R.string.help_focus_two_area ;
        } else if( pageName.equals(HELP_FOCUS_TWO_AREA_06_PAGE)){
            return R.string.help_focus_two_area ;
        } else if( pageName.equals(HELP_UPGRADE_EAGLE_01_PAGE)){
            return R.string.help_upgrade_camera_one ;
        } else if( pageName.equals(HELP_UPGRADE_EAGLE_02_PAGE)){
            return R.string.help_upgrade_camera_two ;
        } else if( pageName.equals(HELP_UPGRADE_EAGLE_03_PAGE)){
            return R.string.help_upgrade_camera_three ;
        } else if( pageName.equals(HELP_UPGRADE_EAGLE_04_PAGE)){
            return R.string.help_upgrade_camera_four ;
        } else if( pageName.equals(HELP_UPGRADE_EAGLE_05_PAGE)){
            return R.string.help_upgrade_camera_five ;
        } else if( pageName.equals(HELP_UPGRADE_EAGLE_06_PAGE)){
            return R.string.help_upgrade_camera_six ;
        } else if( pageName.equals(HELP_UPGRADE_EAGLE_07_PAGE)){
            return R.string.help_upgrade_camera_seven ;
        } else if( pageName.equals(HELP_LIVE_01_PAGE)){
            return R.string.help_live_one;
        } else if( pageName.equals(HELP_LIVE_02_PAGE)){
            return R.string.help_live_two;
        } else if( pageName.equals(HELP_LIVE_03_PAGE)){
            return R.string.help_live_three;
        } else if( pageName.equals(HELP_LIVE_04_PAGE)){
            return R.string.help_live_four;
        } else if( pageName.equals(HELP_LIVE_05_PAGE)){
            return R.string.help_live_five;
        } else if( pageName.equals(HELP_LIVE_06_PAGE)){
            return R.string.help_live_six;
        }
        // Reached by Bluetooth pages 02 to 06 and by any key not listed above, so an unknown name
        // still gets a title instead of an error.
        return R.string.help_bluetooth_step_other ;
    }

    /**
     * Picks the menu icon. Five pages (Bluetooth 01, wifi 01, the passcode page, upgrade 07 and
     * live 03) get the camera icon; every other key, known or not, gets the phone icon. A null
     * pageName throws NullPointerException.
     */
    public static int getOptionMenuIcon( String pageName){
        if( pageName.equals(HELP_CONNECT_BLUETOOTH_01_PAGE) ||
                pageName.equals(HELP_CONNECT_WIFI_01_PAGE) ||
                pageName.equals(HELP_BLE_PASSCODE_PAGE) ||
                pageName.equals(HELP_UPGRADE_EAGLE_07_PAGE)||
                pageName.equals(HELP_LIVE_03_PAGE)) {
            return R.drawable.ic_menu_camera ;
        } else {
            return R.drawable.ic_menu_phone ;
        }
    }
}
