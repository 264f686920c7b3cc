/*
 * Central table of integer keys and resource lookups for an image editor's menus and filter
 * pickers. Each key packs a section into its top hex digit (0x1000 tools, 0x2000 filters), a menu
 * entry into the next-to-lowest digit and an optional sub-parameter into the lowest, so 0x10A1 is
 * the radius parameter of bulge distortion. The static initializer turns the two private key
 * arrays into a shared list of menu sections, resolving titles and icons through getNameResIdByKey
 * and getMenuImgResIdByKey. Separate switch-based mappers turn MagicFilterType values into color,
 * thumbnail and name resources. The get...ItemName methods hand out fresh lists of per-tool
 * parameter keys, and all state is static and built once at class initialization.
 */
package com.nordevik.imageedit;

import android.content.Context;

import com.nordevik.custom.CustomIEImgEditMenuView;
import com.nordevik.eserials.R;
import com.seu.magicfilter.filter.helper.MagicFilterType;

import java.util.ArrayList;

/**
 * Every member is static, so the class carries no per-instance state.
 */
public class ImageEditConfig {

	public static final int VALUE_MAX = 0xFF;
	
	/**
	 * Integer division makes this 127 (0xFF is 255), not 127.5, so the midpoint rounds down.
	 */
	public static final int VALUE_MIDDLE = VALUE_MAX/2;
	
	public static final int VALUE_MIN = 0x00;
	//0X0000 - 0XFFFF
	public static final int kImageEditOriginal = 0x0000;
	/**
	 * The top hex digit separates tools (0x1000) from filters (0x2000); kImageEditOriginal, at
	 * 0x0000, belongs to neither, and getMenuImgResIdByKey gives it no icon (0).
	 */
	public static final int kImageEditTools = 0x1000;
	public static final int kImageEditFilters = 0x2000;

	//Main menu keys, 0x00X0
	public static final int kImageEditToolsTuneImage = kImageEditTools | 0x0010;
	/**
	 * Each menu key ORs a distinct 0x00X0 digit into the section bits and leaves the lowest digit
	 * zero, so sub-parameter keys can be formed by ORing 1 to F into it; for example, Crop is
	 * 0x1030 and its first sub-key would be 0x1031.
	 */
	public static final int kImageEditToolsDetails = kImageEditTools | 0x0020;
	public static final int kImageEditToolsCrop = kImageEditTools | 0x0030;
	public static final int kImageEditToolsRotate = kImageEditTools | 0x0040;
	public static final int kImageEditToolsTransform = kImageEditTools | 0x0050;
	public static final int kImageEditToolsBrush = kImageEditTools | 0x0060;
	public static final int kImageEditToolsVignette = kImageEditTools | 0x0070;
	public static final int kImageEditToolsWaterMark = kImageEditTools | 0x0080;
	public static final int kImageEditToolsGlassSphere = kImageEditTools | 0x0090;
	public static final int kImageEditToolsBulgeDistortion = kImageEditTools | 0x00A0;
	public static final int kImageEditToolsMosaics = kImageEditTools | 0x00B0;
	public static final int kImageEditToolsBeauty = kImageEditTools | 0x00C0;

	//Adjust Image value range
	public static final int kImageEditAdjustMinValue = -100;
	/**
	 * Inclusive bounds for adjustment values, a span of 201 steps centred on zero, unlike the
	 * 0..255 VALUE_ constants above.
	 */
	public static final int kImageEditAdjustMaxValue = 100;
	
	/**
	 * Bulge sub-parameters are 0x10A1 radius, 0x10A2 center and 0x10A3 scale. getNameResIdByKey
	 * uses them as case labels, so they must stay compile-time constants and distinct from every
	 * other key in that switch.
	 */
	public static final int KEY_TOOLS_BULGE_DISTORTION_RADIUS = kImageEditToolsBulgeDistortion | 0x0001;
	public static final int KEY_TOOLS_BULGE_DISTORTION_CENTER = kImageEditToolsBulgeDistortion | 0x0002;
	public static final int KEY_TOOLS_BULGE_DISTORTION_SCALE = kImageEditToolsBulgeDistortion | 0x0003;
	
	/**
	 * The order here (scale, radius, center) is the order getBulgeDistortionItemName returns, not
	 * the numeric order of the keys.
	 */
	public static final int[] IMAGE_BULGE_DISTORTION = {KEY_TOOLS_BULGE_DISTORTION_SCALE, KEY_TOOLS_BULGE_DISTORTION_RADIUS, KEY_TOOLS_BULGE_DISTORTION_CENTER} ;
	
	/**
	 * Mosaic modes are 0x10B1 to 0x10B4. None of them has a case in getNameResIdByKey, so looking
	 * one up yields R.string.common_unknwon.
	 */
	public static final int KEY_TOOLS_MOSAICS_MOSAIC = kImageEditToolsMosaics | 0x0001;
	public static final int KEY_TOOLS_MOSAICS_FLOWER = kImageEditToolsMosaics | 0x0002;
	public static final int KEY_TOOLS_MOSAICS_BLUR = kImageEditToolsMosaics | 0x0003;
	public static final int KEY_TOOLS_MOSAICS_ERASER = kImageEditToolsMosaics | 0x0004;
	
	public static final int[] IMAGE_MOSAICS_SET = {KEY_TOOLS_MOSAICS_MOSAIC, KEY_TOOLS_MOSAICS_FLOWER, KEY_TOOLS_MOSAICS_BLUR, KEY_TOOLS_MOSAICS_ERASER};
	
	//Filters, 0x00X0
	public static final int kImageEditFiltersLensBlur = kImageEditFilters | 0x0010;
	/**
	 * GlamourGlow (0x2020) has a name case but no icon case, so getMenuImgResIdByKey falls back to
	 * ic_rv_unkown_image for it; it is also absent from IMAGE_EDIT_FILTERS_KEY_SET.
	 */
	public static final int kImageEditFiltersGlamourGlow = kImageEditFilters | 0x0020;
	public static final int kImageEditFiltersTonalContrast = kImageEditFilters | 0x0030;
	public static final int kImageEditFiltersHDRScape = kImageEditFilters | 0x0040;
	public static final int kImageEditFiltersDrama = kImageEditFilters | 0x0050;
	public static final int kImageEditFiltersGrunge = kImageEditFilters | 0x0060;
	public static final int kImageEditFiltersGrainyFilm = kImageEditFilters | 0x0070;
	public static final int kImageEditFiltersVintage = kImageEditFilters | 0x0080;
	public static final int kImageEditFiltersOthers = kImageEditFilters | 0x0090;
	public static final int kImageEditFiltersSkinBeauty = kImageEditFilters | 0x00A0;
	public static final int kImageEditFiltersBlackWhite = kImageEditFilters | 0x00B0;
	public static final int kImageEditFiltersFrames = kImageEditFilters | 0x00C0;
	
	/**
	 * The only sub-parameter key under a filter: lens blur 0x2010 ORed with 1 gives 0x2011.
	 */
	public static final int KEY_FILTER_BLUR_GAUSSIAN = kImageEditFiltersLensBlur | 0x0001;
	public static final int[] IMAGE_BLUR_SET = {KEY_FILTER_BLUR_GAUSSIAN};
	//BLACK/WHITE IMAGE
	public static final int[] IMAGE_BLACK_WHITE_SET = {kImageEditFiltersBlackWhite};
	//EFFECTS

	private static final MagicFilterType vintageFilterType[] = {MagicFilterType.AMARO, MagicFilterType.BRANNAN, MagicFilterType.BROOKLYN,
			MagicFilterType.EARLYBIRD, MagicFilterType.FREUD, MagicFilterType.HEFE, MagicFilterType.HUDSON,
			MagicFilterType.INKWELL, MagicFilterType.KEVIN, MagicFilterType.N1977, MagicFilterType.NASHVILLE,
	        MagicFilterType.PIXAR, MagicFilterType.RISE, MagicFilterType.SIERRA, MagicFilterType.SUTRO,
	        MagicFilterType.TOASTER2, MagicFilterType.VALENCIA, MagicFilterType.WALDEN, MagicFilterType.XPROII,
	        } ;
	/**
	 * Returns the backing array itself, not a copy, so writing into it changes what every later
	 * caller sees. LOMO is handled by all three filterType2 methods but is not in this array, so
	 * it is never offered through it.
	 */
	public static MagicFilterType[] getVintageFilterType() {
		return vintageFilterType;
	}
	private static final MagicFilterType otherFilterType[] = {MagicFilterType.FAIRYTALE, MagicFilterType.SUNRISE, MagicFilterType.SUNSET,
		MagicFilterType.WHITECAT, MagicFilterType.BLACKCAT, MagicFilterType.SWEETS, MagicFilterType.ROMANCE,
		MagicFilterType.SAKURA, MagicFilterType.WARM, MagicFilterType.ANTIQUE, MagicFilterType.NOSTALGIA,
		MagicFilterType.CALM, MagicFilterType.LATTE, MagicFilterType.TENDER, MagicFilterType.COOL,
		MagicFilterType.EMERALD, MagicFilterType.EVERGREEN, MagicFilterType.CRAYON, MagicFilterType.SKETCH,
	} ;

	/**
	 * Same as the vintage getter: the private array is returned directly, in the order it is
	 * declared.
	 */
	public static MagicFilterType[] getOtherFilterType() {
		return otherFilterType;
	}
	private static final MagicFilterType skinBeautyFilterType[] = {
		MagicFilterType.BEAUTY, MagicFilterType.SKINWHITEN, MagicFilterType.HEALTHY,
	} ;

	/**
	 * Returns the three-element array directly; BEAUTY and SKINWHITEN share one thumbnail but have
	 * different names.
	 */
	public static MagicFilterType[] getSkinBeautyFilterType() {
		return skinBeautyFilterType;
	}
	/**
	 * Resolves a key straight to text. An unknown key still produces text because
	 * getNameResIdByKey falls back to R.string.common_unknwon; ctx must be non-null.
	 */
	public static final String getNameStrByKey(Context ctx, int key){
		return ctx.getString(getNameResIdByKey(key));
	}
	/**
	 * Returns a color resource ID, not a color value, so the caller still has to resolve it. Every
	 * vintage type, LOMO included, shares OrangeRed, the skin-beauty types share filter_color_red,
	 * and the other types are grouped into smaller color families.
	 */
	public static int filterType2Color(MagicFilterType type){
		// The null check must come first, because switching on a null enum throws
		// NullPointerException; null and any unlisted enum value both end up with grey_light.
		if (type == null) return R.color.grey_light;
		switch (type) {
		case AMARO:
		case BRANNAN:
		case BROOKLYN:
		case EARLYBIRD:
		case FREUD:
		case HEFE:
		case HUDSON:
		case INKWELL:
		case KEVIN:
		case LOMO:
		case N1977:
		case NASHVILLE:
		case PIXAR:
		case RISE:
		case SIERRA:
		case SUTRO:
		case TOASTER2:
		case VALENCIA:
		case WALDEN:
		case XPROII:
			return R.color.OrangeRed;
		case FAIRYTALE:
			return R.color.filter_color_blue;
		case SUNRISE:
		case SUNSET:
		case WHITECAT:
		case BLACKCAT:
			return R.color.filter_color_brown_light;
		case SWEETS:
			return R.color.filter_color_red_dark;
		case ROMANCE:
		case SAKURA:
		case WARM:
			return R.color.filter_color_pink;
		case ANTIQUE:
		case NOSTALGIA:
			return R.color.filter_color_green_dark;
		case CALM:
		case LATTE:
		case TENDER:
			return R.color.filter_color_brown;
		case COOL:
			return R.color.filter_color_blue_dark;
		case EMERALD:
		case EVERGREEN:
			return R.color.filter_color_blue_dark_dark;
		case CRAYON:
		case SKETCH:
			return R.color.filter_color_grey_light;
		case BEAUTY:
		case SKINWHITEN:
		case HEALTHY:
			return R.color.filter_color_red;
		default: return R.color.grey_light;
		}	
	}
	
	/**
	 * Returns a thumbnail drawable for each type. Null and any unlisted value fall back to the
	 * vintage "original" thumbnail, and every case returns at once, so the only shared result is
	 * the deliberate BEAUTY and SKINWHITEN fall-through.
	 */
	public static int filterType2Thumb(MagicFilterType type){
		if (type == null) return R.drawable.image_edit_vintage_filters_thumb_original;
		switch (type) {
		case AMARO:
			return R.drawable.image_edit_vintage_filters_thumb_amoro;
		case BRANNAN:
			return R.drawable.image_edit_vintage_filters_thumb_brannan;
		case BROOKLYN:
			return R.drawable.image_edit_vintage_filters_thumb_brooklyn;
		case EARLYBIRD:
			return R.drawable.image_edit_vintage_filters_thumb_earlybird;
		case FREUD:
			return R.drawable.image_edit_vintage_filters_thumb_freud;
		case HEFE:
			return R.drawable.image_edit_vintage_filters_thumb_hefe;
		case HUDSON:
			return R.drawable.image_edit_vintage_filters_thumb_hudson;
		case INKWELL:
			return R.drawable.image_edit_vintage_filters_thumb_inkwell;
		case KEVIN:
			return R.drawable.image_edit_vintage_filters_thumb_kevin;
		case LOMO:
			return R.drawable.image_edit_vintage_filters_thumb_lomo;
		case N1977:
			return R.drawable.image_edit_vintage_filters_thumb_1977;
		case NASHVILLE:
			return R.drawable.image_edit_vintage_filters_thumb_nashville;
		case PIXAR:
			return R.drawable.image_edit_vintage_filters_thumb_piaxr;
		case RISE:
			return R.drawable.image_edit_vintage_filters_thumb_rise;
		case SIERRA:
			return R.drawable.image_edit_vintage_filters_thumb_sierra;
		case SUTRO:
			return R.drawable.image_edit_vintage_filters_thumb_sutro;
		case TOASTER2:
			return R.drawable.image_edit_vintage_filters_thumb_toastero;
		case VALENCIA:
			return R.drawable.image_edit_vintage_filters_thumb_valencia;
		case WALDEN:
			return R.drawable.image_edit_vintage_filters_thumb_walden;
		case XPROII:
			return R.drawable.image_edit_vintage_filters_thumb_xpro;
		case FAIRYTALE:
			return R.drawable.image_edit_filters_thumb_fairytale;
		case SUNRISE:
			return R.drawable.image_edit_filters_thumb_sunrise;
		case SUNSET:
			return R.drawable.image_edit_filters_thumb_sunset;
		case WHITECAT:
			return R.drawable.image_edit_filters_thumb_whitecat;
		case BLACKCAT:
			return R.drawable.image_edit_filters_thumb_blackcat;
		case SWEETS:
			return R.drawable.image_edit_filters_thumb_sweets;
		case ROMANCE:
			return R.drawable.image_edit_filters_thumb_romance;
		case SAKURA:
			return R.drawable.image_edit_filters_thumb_sakura;
		case WARM:
			return R.drawable.image_edit_filters_thumb_warm;
		case ANTIQUE:
			return R.drawable.image_edit_filters_thumb_antique;
		case NOSTALGIA:
			return R.drawable.image_edit_filters_thumb_nostalgia;
		case CALM:
			return R.drawable.image_edit_filters_thumb_calm;
		case LATTE:
			return R.drawable.image_edit_filters_thumb_latte;
		case TENDER:
			return R.drawable.image_edit_filters_thumb_tender;
		case COOL:
			return R.drawable.image_edit_filters_thumb_cool;
		case EMERALD:
			return R.drawable.image_edit_filters_thumb_emerald;
		case EVERGREEN:
			return R.drawable.image_edit_filters_thumb_evergreen;
		case CRAYON:
			return R.drawable.image_edit_filters_thumb_crayon;
		case SKETCH:
			return R.drawable.image_edit_filters_thumb_sketch;
		case BEAUTY:
		// BEAUTY falls through to SKINWHITEN, so both show the same thumbnail, while
		// filterType2Name still gives them separate labels.
		case SKINWHITEN:
			return R.drawable.image_edit_skin_beauty_filter_thumb_beauty;
		case HEALTHY:
			return R.drawable.image_edit_skin_beauty_filter_thumb_healthy;
		default: return R.drawable.image_edit_vintage_filters_thumb_original;
		}
	}
	
	/**
	 * Returns a string resource ID for a filter's label. Null gets the same "none" label as the
	 * default branch, and the null guard again has to precede the switch.
	 */
	public static int filterType2Name(MagicFilterType type){
		if (type == null) return R.string.image_edit_vintage_filter_none;
		switch (type) {
		case AMARO:
			return R.string.image_edit_vintage_filter_amaro;
		case BRANNAN:
			return R.string.image_edit_vintage_filter_brannan;
		case BROOKLYN:
			return R.string.image_edit_vintage_filter_brooklyn;
		case EARLYBIRD:
			return R.string.image_edit_vintage_filter_earlybird;
		case FREUD:
			return R.string.image_edit_vintage_filter_freud;
		case HEFE:
			return R.string.image_edit_vintage_filter_hefe;
		case HUDSON:
			return R.string.image_edit_vintage_filter_hudson;
		case INKWELL:
			return R.string.image_edit_vintage_filter_inkwell;
		case KEVIN:
			return R.string.image_edit_vintage_filter_kevin;
		case LOMO:
			return R.string.image_edit_vintage_filter_lomo;
		case N1977:
			return R.string.image_edit_vintage_filter_n1977;
		case NASHVILLE:
			return R.string.image_edit_vintage_filter_nashville;
		case PIXAR:
			return R.string.image_edit_vintage_filter_pixar;
		case RISE:
			return R.string.image_edit_vintage_filter_rise;
		case SIERRA:
			return R.string.image_edit_vintage_filter_sierra;
		case SUTRO:
			return R.string.image_edit_vintage_filter_sutro;
		case TOASTER2:
			return R.string.image_edit_vintage_filter_toastero;
		case VALENCIA:
			return R.string.image_edit_vintage_filter_valencia;
		case WALDEN:
			return R.string.image_edit_vintage_filter_walden;
		case XPROII:
			return R.string.image_edit_vintage_filter_xproii;
		case FAIRYTALE:
			return R.string.image_edit_vintage_filter_fairytale;
		case SUNRISE:
			return R.string.image_edit_vintage_filter_sunrise;
		case SUNSET:
			return R.string.image_edit_vintage_filter_sunset;
		case WHITECAT:
			return R.string.image_edit_vintage_filter_whitecat;
		case BLACKCAT:
			return R.string.image_edit_vintage_filter_blackcat;
		case SWEETS:
			return R.string.image_edit_vintage_filter_sweets;
		case ROMANCE:
			return R.string.image_edit_vintage_filter_romance;
		case SAKURA:
			return R.string.image_edit_vintage_filter_sakura;
		case WARM:
			return R.string.image_edit_vintage_filter_warm;
		case ANTIQUE:
			return R.string.image_edit_vintage_filter_antique;
		case NOSTALGIA:
			return R.string.image_edit_vintage_filter_nostalgia;
		case CALM:
			return R.string.image_edit_vintage_filter_calm;
		case LATTE:
			return R.string.image_edit_vintage_filter_latte;
		case TENDER:
			return R.string.image_edit_vintage_filter_tender;
		case COOL:
			return R.string.image_edit_vintage_filter_cool;
		case EMERALD:
			return R.string.image_edit_vintage_filter_emerald;
		case EVERGREEN:
			return R.string.image_edit_vintage_filter_evergreen;
		case CRAYON:
			return R.string.image_edit_vintage_filter_crayon;
		case SKETCH:
			return R.string.image_edit_vintage_filter_sketch;
		case BEAUTY:
			return R.string.image_edit_vintage_filter_beauty;
		case SKINWHITEN:
			return R.string.image_edit_vintage_filter_skin_whiten;
		case HEALTHY:
			return R.string.image_edit_vintage_filter_healthy;
		default: return R.string.image_edit_vintage_filter_none;
		}
	}
	
	/**
	 * Holds only the Rotate menu key itself (0x1040) rather than a sub-parameter key.
	 */
	public static final int[] IMAGE_ROTATION_SET = {kImageEditToolsRotate};
	
	/**
	 * This order is the order of the Tools section built by the static initializer. Details,
	 * Transform and Brush have names and icons but are left out, so they never appear there. A key
	 * added here gets its name and icon from the two lookup switches.
	 */
	private static final int[] IMAGE_EDIT_TOOLS_KEY_SET = new int[]{
		kImageEditToolsTuneImage,
		kImageEditToolsCrop,
		kImageEditToolsRotate,
		kImageEditToolsVignette,
		kImageEditToolsWaterMark,
		kImageEditToolsGlassSphere,
		kImageEditToolsBulgeDistortion,
		kImageEditToolsMosaics,
		kImageEditToolsBeauty
		};
	
	//Tune Image: brightness, contrast, saturation, sharpness, exposure, hue
	public static final int[] IMAGE_EDIT_TUNE_IMAGE_SET = new int[]{
		kImageEditToolsTuneImage | 0x0001,
		kImageEditToolsTuneImage | 0x0002,
		kImageEditToolsTuneImage | 0x0003,
		kImageEditToolsTuneImage | 0x0004,
		kImageEditToolsTuneImage | 0x0005,
		kImageEditToolsTuneImage | 0x0007
	};
	
	/**
	 * Vignette's single parameter is 0x1016, built on the tune-image key rather than on
	 * kImageEditToolsVignette (0x1070). IMAGE_EDIT_TUNE_IMAGE_SET skips 0x0006, so the parameter
	 * stays out of the tune list, and getNameResIdByKey still maps it to the vignette string.
	 */
	public static final int[] IMAGE_VIGNETTE_SET = new int[]{
		kImageEditToolsTuneImage | 0x0006
		};
	//Glass sphere: radius, refractive index
	public static final int[] IMAGE_GLASS_SPHERE_SET = new int[]{
		0x1018,
		0x1019
	};
	
	/**
	 * This order is the order of the Filters section, whose six entries each take their name and
	 * icon from the lookup switches.
	 */
	private static final int[] IMAGE_EDIT_FILTERS_KEY_SET = new int[]{
		kImageEditFiltersLensBlur,
		kImageEditFiltersVintage,
		kImageEditFiltersSkinBeauty,
		kImageEditFiltersBlackWhite,
		kImageEditFiltersFrames,
		kImageEditFiltersOthers
	};
	
	/**
	 * Filled once by the static initializer and returned as-is by getMenuContents. It is declared
	 * above that block, so it is already non-null when the block runs.
	 */
	private static ArrayList<CustomIEImgEditMenuView.RVItem> mMenuContents = new ArrayList<CustomIEImgEditMenuView.RVItem>();
	
	/**
	 * Reverse of getNameResIdByKey for tune-image parameters: it compares name against each
	 * localized string in turn and returns the key of the first match. The result therefore
	 * depends on name coming from the same locale and resources, and each call resolves up to
	 * seven strings. A null name matches nothing, because equals returns false for null.
	 */
	public static int getKeyByName(Context cxt, String name){
		if(cxt.getString(R.string.image_edit_tune_image_brightness).equals(name)){
			return kImageEditToolsTuneImage | 0x0001;
		} else if(cxt.getString(R.string.image_edit_tune_image_saturation).equals(name)){
			return kImageEditToolsTuneImage | 0x0003;
		} else if(cxt.getString(R.string.image_edit_tune_image_contrast).equals(name)){
			return kImageEditToolsTuneImage | 0x0002;
		} else if(cxt.getString(R.string.image_edit_tune_image_sharpness).equals(name)){
			return kImageEditToolsTuneImage | 0x0004;
		} else if(cxt.getString(R.string.image_edit_tune_image_exposure).equals(name)){
			return kImageEditToolsTuneImage | 0x0005;
		} else if(cxt.getString(R.string.image_edit_tune_image_vignette).equals(name)){
			return kImageEditToolsTuneImage | 0x0006;
		} else if(cxt.getString(R.string.image_edit_tune_image_hue).equals(name)){
			return kImageEditToolsTuneImage | 0x0007;
		}
		
		// Returned when nothing matches. No switch in this class has a case for it, so
		// getNameResIdByKey maps it to common_unknwon and getMenuImgResIdByKey to the unknown
		// icon.
		return 0x9999;
	}
	static {
		// Runs once when the class loads. IMAGE_EDIT_TOOLS_KEY_SET, IMAGE_EDIT_FILTERS_KEY_SET and
		// mMenuContents must stay declared above this block, because Java rejects reading a static
		// field by simple name before its declaration.
		ArrayList<CustomIEImgEditMenuView.MenuItem> items = new ArrayList<CustomIEImgEditMenuView.MenuItem>();
		ArrayList<CustomIEImgEditMenuView.MenuItem> filterItems = new ArrayList<CustomIEImgEditMenuView.MenuItem>();
		int key, titleKey, imgResId, itemRes;
		mMenuContents.clear();
		items.clear();
		for(int i = 0; i < IMAGE_EDIT_TOOLS_KEY_SET.length; ++i){
			key = IMAGE_EDIT_TOOLS_KEY_SET[i];
			itemRes = getNameResIdByKey(key);
			imgResId = getMenuImgResIdByKey(key);
			// Tools entries get 0xFF888888 as the fourth MenuItem argument, and the filter entries
			// below get 0xFFFFFFFF.
			items.add(new CustomIEImgEditMenuView.MenuItem(key, itemRes, imgResId, 0xFF888888));
		}
		CustomIEImgEditMenuView.RVItem titleItem = new CustomIEImgEditMenuView.RVItem();
		// ORing in 0x0000 leaves kImageEditTools unchanged, so the section title is
		// R.string.image_edit_tools; the filters title below is derived the same way from
		// kImageEditFilters.
		titleKey = 0x0000 | kImageEditTools;
		titleItem.title = getNameResIdByKey(titleKey);
		titleItem.contents = items;
		mMenuContents.add(titleItem);
		
		filterItems.clear();
		for(int i = 0; i < IMAGE_EDIT_FILTERS_KEY_SET.length; ++i){
			key = IMAGE_EDIT_FILTERS_KEY_SET[i];
			itemRes = getNameResIdByKey(key);
			imgResId = getMenuImgResIdByKey(key);
			filterItems.add(new CustomIEImgEditMenuView.MenuItem(key, itemRes, imgResId, 0xFFFFFFFF));
		}
		titleItem = new CustomIEImgEditMenuView.RVItem();
		titleKey = 0x0000 | kImageEditFilters;
		titleItem.title = getNameResIdByKey(titleKey);
		titleItem.contents = filterItems;
		mMenuContents.add(titleItem);
	}
	/**
	 * Returns parameter keys, not names or string IDs; callers resolve the text with
	 * getNameResIdByKey. Each call builds a new list, so a caller can change it without touching
	 * IMAGE_EDIT_TUNE_IMAGE_SET, and the order runs brightness, contrast, saturation, sharpness,
	 * exposure, hue (0x1011 to 0x1015, then 0x1017).
	 */
	public static ArrayList<Integer> getTuneImageItemName(Context cxt){
		ArrayList<Integer> names = new ArrayList<Integer>();
		for(int i = 0; i<IMAGE_EDIT_TUNE_IMAGE_SET.length; ++i){
			names.add(IMAGE_EDIT_TUNE_IMAGE_SET[i]);
		}
		return names;
	}
	
	/**
	 * Uses the same copy pattern; the list follows IMAGE_BULGE_DISTORTION, so index 0 is the scale
	 * key 0x10A3.
	 */
	public static ArrayList<Integer> getBulgeDistortionItemName(Context cxt){
		ArrayList<Integer> names = new ArrayList<Integer>();
		for(int i = 0; i<IMAGE_BULGE_DISTORTION.length; ++i){
			names.add(IMAGE_BULGE_DISTORTION[i]);
		}
		return names;
	}
	
	/**
	 * Yields a one-element list holding 0x1016.
	 */
	public static ArrayList<Integer> getVignetteItemName(Context cxt){
		ArrayList<Integer> names = new ArrayList<Integer>();
		for(int i = 0; i<IMAGE_VIGNETTE_SET.length; ++i){
			names.add(IMAGE_VIGNETTE_SET[i]);
		}
		return names;
	}
	
	/**
	 * Yields 0x1018 and then 0x1019, which getNameResIdByKey maps to the glass sphere radius and
	 * refractive strings.
	 */
	public static ArrayList<Integer> getGlassSphereItemName(Context cxt){
		ArrayList<Integer> names = new ArrayList<Integer>();
		for(int i = 0; i<IMAGE_GLASS_SPHERE_SET.length; ++i){
			names.add(IMAGE_GLASS_SPHERE_SET[i]);
		}
		return names;
	}
	
	/**
	 * Yields a one-element list holding the Rotate menu key, 0x1040.
	 */
	public static ArrayList<Integer> getRotationItemName(Context cxt){
		ArrayList<Integer> names = new ArrayList<Integer>();
		for(int i = 0; i<IMAGE_ROTATION_SET.length; ++i){
			names.add(IMAGE_ROTATION_SET[i]);
		}
		return names;
	}
	
	/**
	 * Yields a one-element list holding the Gaussian key, 0x2011.
	 */
	public static ArrayList<Integer> getBlurItemName(Context cxt){
		ArrayList<Integer> names = new ArrayList<Integer>();
		for(int i = 0; i<IMAGE_BLUR_SET.length; ++i){
			names.add(IMAGE_BLUR_SET[i]);
		}
		return names;
	}
	/**
	 * Yields the four mosaic mode keys in the order mosaic, flower, blur, eraser.
	 */
	public static ArrayList<Integer> getMosaicItemName(Context cxt){
		ArrayList<Integer> names = new ArrayList<Integer>();
		for(int i = 0; i<IMAGE_MOSAICS_SET.length; ++i){
			names.add(IMAGE_MOSAICS_SET[i]);
		}
		return names;
	}
	/**
	 * Yields the black-and-white filter menu key 0x20B0 itself, which getNameResIdByKey maps to
	 * the black-and-white name.
	 */
	public static ArrayList<Integer> getBlackWhiteItemName(Context cxt){
		ArrayList<Integer> names = new ArrayList<Integer>();
		for(int i = 0; i<IMAGE_BLACK_WHITE_SET.length; ++i){
			names.add(IMAGE_BLACK_WHITE_SET[i]);
		}
		return names;
	}
	
	
	/**
	 * Returns the shared list itself, so any add, remove or reorder by a caller changes the menu
	 * for every later caller; nothing in this class rebuilds it.
	 */
	public static ArrayList<CustomIEImgEditMenuView.RVItem> getMenuContents() {
		return mMenuContents;
	}
	
	/**
	 * Expects a menu key, not a sub-parameter key. Anything unmatched, such as Details or 0x1011,
	 * yields 0, which Android never assigns as a resource ID, so callers have to treat 0 as no
	 * image.
	 */
	public static int getHistoryImgResIdByKey(int key){
		
		switch (key) {
		case kImageEditToolsTuneImage:
			return R.drawable.image_edit_history_tune_image;
		case kImageEditToolsVignette:
			return R.drawable.image_edit_history_vignette;
		case kImageEditToolsBeauty:
			return R.drawable.image_edit_history_beauty;
		case kImageEditToolsGlassSphere:
			return R.drawable.image_edit_history_glass_sphere;
		case kImageEditToolsBulgeDistortion:
			return R.drawable.image_edit_history_bulge_distortion;
		case kImageEditToolsWaterMark:
			return R.drawable.image_edit_history_water_mark;
		case kImageEditFiltersBlackWhite:
			return R.drawable.image_edit_history_blackandwhite;
		case kImageEditToolsCrop:
			return R.drawable.image_edit_history_crop;
		case kImageEditToolsMosaics:
			return R.drawable.image_edit_history_mosaic;
		case kImageEditToolsRotate:
			return R.drawable.image_edit_history_rotate_white;
		case kImageEditFiltersSkinBeauty:
			return R.drawable.image_edit_history_skin_whiten;
		case kImageEditFiltersVintage:
			return R.drawable.image_edit_history_vintage;
		case kImageEditFiltersLensBlur:
			return R.drawable.image_edit_history_blur;
		case kImageEditFiltersFrames:
			return R.drawable.image_edit_history_frame;
		case kImageEditFiltersOthers:
			return R.drawable.image_edit_history_other;
		default:
			break;
		}
		
		return 0;
	}
	
	/**
	 * kImageEditOriginal gets 0 (no icon), while every other unmatched key, including
	 * sub-parameter keys, gets the generic unknown icon.
	 */
	public static int getMenuImgResIdByKey(int key){
		switch (key) {
		case kImageEditOriginal:
			return 0;
			
		case kImageEditToolsTuneImage:
			return R.drawable.ic_rv_tools_tune_image;
		case kImageEditToolsDetails:
			return R.drawable.ic_rv_tools_details;
		case kImageEditToolsCrop:
			return R.drawable.ic_rv_tools_crop;
		case kImageEditToolsRotate:
			return R.drawable.ic_rv_tools_rotate;
		case kImageEditToolsTransform:
			return R.drawable.ic_rv_tools_transform;
		case kImageEditToolsBrush:
			return R.drawable.ic_rv_tools_brush;
		case kImageEditToolsVignette:
			return R.drawable.ic_rv_tools_vignette;
		case kImageEditToolsWaterMark:
			return R.drawable.ic_rv_tools_water_mark;
		case kImageEditToolsGlassSphere:
			return R.drawable.ic_rv_tools_glass_sphere;
		case kImageEditToolsBulgeDistortion:
			return R.drawable.ic_rv_tools_bulge_distortion;
		case kImageEditToolsMosaics:
			return R.drawable.ic_rv_tools_mosaic;
		case kImageEditToolsBeauty:
			return R.drawable.ic_rv_tools_beauty;
			
		case kImageEditFiltersLensBlur:
			return R.drawable.ic_rv_filters_lens_blur;

		case kImageEditFiltersTonalContrast:
			return R.drawable.ic_rv_filters_tonalcontrast;
		case kImageEditFiltersHDRScape:
			return R.drawable.ic_rv_filters_hdr;
		case kImageEditFiltersDrama:
			return R.drawable.ic_rv_filters_drama;
		case kImageEditFiltersGrunge:
			return R.drawable.ic_rv_filters_grunge;
		case kImageEditFiltersGrainyFilm:
			return R.drawable.ic_rv_filters_grainyfilm;
		case kImageEditFiltersVintage:
			return R.drawable.ic_rv_filters_vintage;
		case kImageEditFiltersSkinBeauty:
			return R.drawable.ic_rv_filters_skin_beauty;
		case kImageEditFiltersBlackWhite:
			return R.drawable.ic_rv_filters_blackandwhite;
		case kImageEditFiltersFrames:
			return R.drawable.ic_rv_filters_frames;
		case kImageEditFiltersOthers:
			return R.drawable.ic_rv_filters_other;
		default:
			break;
		}
		
		return R.drawable.ic_rv_unkown_image;
	}
	
	/**
	 * Covers all three key kinds: section headers, menu entries and sub-parameters. Unmatched
	 * keys, such as the mosaic modes or 0x9999 from getKeyByName, get R.string.common_unknwon.
	 * Case labels must be constant expressions, and two labels that evaluate to the same number
	 * stop the switch from compiling.
	 */
	public static int getNameResIdByKey(int key){
		switch (key) {
		case kImageEditOriginal:
			return R.string.image_edit_original;
		case kImageEditTools:
			return R.string.image_edit_tools;
		case kImageEditToolsTuneImage:
			return R.string.image_edit_tools_tune_image;
		case kImageEditToolsDetails:
			return R.string.image_edit_tools_details;
		case kImageEditToolsCrop:
			return R.string.image_edit_tools_crop;
		case kImageEditToolsRotate:
			return R.string.image_edit_tools_rotate;
		case kImageEditToolsTransform:
			return R.string.image_edit_tools_transform;
		case kImageEditToolsBrush:
			return R.string.image_edit_tools_brush;
		case kImageEditToolsVignette:
			return R.string.image_edit_tools_selective;
		case kImageEditToolsWaterMark:
			return R.string.image_edit_tools_water_mark;
		case kImageEditToolsGlassSphere:
			return R.string.image_edit_tools_glass_sphere;
		case kImageEditToolsBulgeDistortion:
			return R.string.image_edit_tools_bulge_distortion;
		case kImageEditToolsMosaics:
			return R.string.image_edit_tools_mosaics;
		case kImageEditToolsBeauty:
			return R.string.image_edit_tools_beauty;
		case kImageEditToolsTuneImage | 0x0001:
			return R.string.image_edit_tune_image_brightness;
		case kImageEditToolsTuneImage | 0x0002:
			return R.string.image_edit_tune_image_contrast;
		case kImageEditToolsTuneImage | 0x0003:
			return R.string.image_edit_tune_image_saturation;
		case kImageEditToolsTuneImage | 0x0004:
			return R.string.image_edit_tune_image_sharpness;
		case kImageEditToolsTuneImage | 0x0005:
			return R.string.image_edit_tune_image_exposure;
		// These are written as literals. By the bit layout they equal kImageEditToolsTuneImage
		// ORed with 0x0008 and 0x0009, not values under kImageEditToolsGlassSphere (0x1090), so a
		// tune-image key added at 8 or 9 would collide with them here.
		case 0x1018:
			return R.string.image_edit_tools_glass_sphere_radius;
		case 0x1019:
			return R.string.image_edit_tools_glass_sphere_refractive;
 		case KEY_TOOLS_BULGE_DISTORTION_RADIUS:
			return R.string.image_edit_tools_bulge_distortion_radius;
 		case KEY_TOOLS_BULGE_DISTORTION_CENTER:
			return R.string.image_edit_tools_bulge_distortion_center;
 		case KEY_TOOLS_BULGE_DISTORTION_SCALE:
			return R.string.image_edit_tools_bulge_distortion_scale;
		case kImageEditToolsTuneImage | 0x0006:
			return R.string.image_edit_tune_image_vignette;
		case kImageEditToolsTuneImage | 0x0007:
			return R.string.image_edit_tune_image_hue;
			
		case kImageEditFilters:
			return R.string.image_edit_filters;
		case kImageEditFiltersLensBlur:
			return R.string.image_edit_filters_lens_blur;
		case kImageEditFiltersGlamourGlow:
			return R.string.image_edit_filters_glamour_glow;
		case kImageEditFiltersTonalContrast:
			return R.string.image_edit_filters_tonal_contrast;
		case kImageEditFiltersHDRScape:
			return R.string.image_edit_filters_hdr_scape;
		case kImageEditFiltersDrama:
			return R.string.image_edit_filters_drama;
		case kImageEditFiltersGrunge:
			return R.string.image_edit_filters_grunge;
		case kImageEditFiltersGrainyFilm:
			return R.string.image_edit_filters_grainy_film;
		case kImageEditFiltersVintage:
			return R.string.image_edit_filters_vintage;
		case kImageEditFiltersSkinBeauty:
			return R.string.image_edit_filters_skin_beauty;
		case kImageEditFiltersBlackWhite:
			return R.string.image_edit_filters_black_white;
		case kImageEditFiltersFrames:
			return R.string.image_edit_filters_frames;
		case kImageEditFiltersOthers:
			return R.string.image_edit_filters_others;
		case KEY_FILTER_BLUR_GAUSSIAN:
			return R.string.image_edit_blur_gaussian;
		default:
			break;
		}
		return R.string.common_unknwon;
	}
	
}
