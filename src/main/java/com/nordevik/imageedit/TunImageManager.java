/*
 * Builds GPU image adjustment filters per integer key and drives their strengths, plus some bitmap
 * transform and slider-label helpers. getFilters creates each key's filter, wraps it in an
 * ImageHandAdjust that picks a type-specific adjuster, and records the filter's starting value in
 * a default map and a current map. adjust then finds the adjuster by key and pushes a value into
 * its filter; loadOriginal and loadCurrent replay one map through those adjusters. Slider
 * positions use a 0 to 255 scale, with 127 as the midpoint.
 */
package com.nordevik.imageedit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;

import com.android.gpuimage.GPUImageBrightnessFilter;
import com.android.gpuimage.GPUImageContrastFilter;
import com.android.gpuimage.GPUImageExposureFilter;
import com.android.gpuimage.GPUImageFilter;
import com.android.gpuimage.GPUImageGaussianBlurFilter;
import com.android.gpuimage.GPUImageGlassSphereFilter;
import com.android.gpuimage.GPUImageHueFilter;
import com.android.gpuimage.GPUImageSaturationFilter;
import com.android.gpuimage.GPUImageSharpenFilter;
import com.android.gpuimage.GPUImageVignetteFilter;
import com.nordevik.custom.CustomIEScrollEditView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 调节图片滤镜管理类
 */
public class TunImageManager {
    private static final String TAG = TunImageManager.class.getName();

    /* ------------------------------ 调节滤镜 KEY ------------------------------ */
    public static final int KEY_TUNE_IMAGE_BRIGHTNESS = 4113;

    public static final int KEY_TUNE_IMAGE_CONTRAST = 4114;

    public static final int KEY_TUNE_IMAGE_SATURATION = 4115;

    public static final int KEY_TUNE_IMAGE_SHARPNESS = 4116;

    public static final int KEY_TUNE_IMAGE_EXPOSURE = 4117;

    public static final int KEY_TUNE_IMAGE_VIGNETTE = 4118;

    public static final int KEY_TUNE_IMAGE_HUE = 4119;

    public static final int KEY_TUNE_IMAGE_GLASS_SPHERE_RADIUS = 4120;

    public static final int KEY_TUNE_IMAGE_GLASS_SPHERE_INDEX = 4121;

    /**
     * Display limits for the centred adjustments; with a slider position of 127, the static
     * range(int, int, int) turns -100..100 into the label 0, since min + 200 / 2 is 0.
     */
    public static final int RANGE_DEFAULT_MIN = -100;

    public static final int RANGE_DEFAULT_MAX = 100;

    public static final int RANGE_ONE_PART_MIN = 0;

    public static final int RANGE_ONE_PART_MAX = 100;

    public static final int RANGE_ONE_PART_RANGE = 200;

    /**
     * Display limits for the rotate tool; range(127, -45, 45) gives -45 + 90 / 2 = 0, so the
     * midpoint reads 0.
     */
    public static final int RANGE_ROTATION_MIN = -45;

    public static final int RANGE_ROTATION_MAX = 45;

    private ArrayList<GPUImageFilter> mFiltersList;

    /**
     * One adjuster per key, replaced whenever getFilters is called again with the same key; adjust
     * ignores keys with no entry.
     */
    private HashMap<Integer, ImageHandAdjust> mAdjusterMap = new HashMap<Integer, ImageHandAdjust>();

    /**
     * Value saved by adjust with isStore true and replayed by loadCurrent; getFilters seeds it
     * equal to the default map.
     */
    private HashMap<Integer, Float> mCurrentFilterValueMap = new HashMap<Integer, Float>();

    /**
     * Starting value per key, written only by getFilters; replaying it through loadOriginal
     * restores each filter's initial strength without touching the current map.
     */
    private HashMap<Integer, Float> mDefaultFilterValueMap = new HashMap<Integer, Float>();

    private static TunImageManager manager;

    private TunImageManager() {
        mFiltersList = new ArrayList<GPUImageFilter>();
    }

    /**
     * Lazily creates the one shared instance on first call; every caller then shares the same
     * adjuster and value maps.
     */
    public static TunImageManager getInstance(){
        if (manager == null){
            manager = new TunImageManager();
        }
        return manager;
    }

    /**
     * defValue and value use the 0 to 255 position scale, with 127 as its midpoint, while min and
     * max hold a separate display interval. Centred adjustments such as brightness start at 127
     * with -100..100; sharpness, vignette and Gaussian blur start at 0 with 0..100. Keys not
     * listed get the entity as ValueEntity initialises it.
     */
    public CustomIEScrollEditView.ValueEntity getValueEntityByKey(int key){
        CustomIEScrollEditView.ValueEntity entity = new CustomIEScrollEditView.ValueEntity();
        switch (key){
            case KEY_TUNE_IMAGE_BRIGHTNESS :
            case KEY_TUNE_IMAGE_CONTRAST :
            case KEY_TUNE_IMAGE_SATURATION :
            case KEY_TUNE_IMAGE_EXPOSURE :
            case KEY_TUNE_IMAGE_HUE :
                entity.defValue = 127;
                entity.value = 127;
                entity.min = RANGE_DEFAULT_MIN;
                entity.max = RANGE_DEFAULT_MAX;
                break;
            case KEY_TUNE_IMAGE_SHARPNESS :
            case KEY_TUNE_IMAGE_VIGNETTE :
            case ImageEditConfig.KEY_FILTER_BLUR_GAUSSIAN :
                entity.defValue = 0;
                entity.value = 0;
                entity.min = RANGE_ONE_PART_MIN;
                entity.max = RANGE_ONE_PART_MAX;
                break;
            case KEY_TUNE_IMAGE_GLASS_SPHERE_RADIUS :
            case KEY_TUNE_IMAGE_GLASS_SPHERE_INDEX :
            case ImageEditConfig.KEY_TOOLS_BULGE_DISTORTION_RADIUS :
            case ImageEditConfig.KEY_TOOLS_BULGE_DISTORTION_CENTER :
            case ImageEditConfig.KEY_TOOLS_BULGE_DISTORTION_SCALE :
                entity.defValue = 127;
                entity.value = 127;
                entity.min = RANGE_ONE_PART_MIN;
                entity.max = RANGE_ONE_PART_MAX;
                break;
            case ImageEditConfig.kImageEditToolsRotate :
                entity.defValue = 127;
                entity.value = 127;
                entity.min = RANGE_ROTATION_MIN;
                entity.max = RANGE_ROTATION_MAX;
                break;
            default:
                break;
        }
        return entity;
    }

    /**
     * For each key, builds a new filter and adjuster and resets both value maps for that key, so
     * calling again discards earlier adjustments for those keys. The vignette is recorded as 0
     * rather than the filter's own value because its adjuster treats the value as an offset from a
     * 0.75 start. A key listed twice yields two filters in the returned list, but only the later
     * one is reachable through adjust.
     */
    public ArrayList<GPUImageFilter> getFilters(List<Integer> keys){
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        for (Integer key : keys){
            GPUImageFilter filter = getFilter(key);
            if(key == KEY_TUNE_IMAGE_VIGNETTE){
                mDefaultFilterValueMap.put(key, 0f);
                mCurrentFilterValueMap.put(key ,  0f);
            } else {
                mDefaultFilterValueMap.put(key, filter.getValue());
                mCurrentFilterValueMap.put(key ,filter.getValue());
            }
            ImageHandAdjust adjust = new ImageHandAdjust(filter);
            mAdjusterMap.put(key, adjust);
            filters.add(filter);
        }
        return filters;
    }

    /**
     * Maps a 0 to 255 slider position through the key's adjuster into the filter's own units, e.g.
     * brightness at 255 becomes 0.7. With isStore true the converted value is saved as current;
     * with false the filter changes, but a later loadCurrent puts back the saved value. Keys not
     * registered by getFilters, or whose filter has no adjuster, are ignored.
     */
    public void adjust(int key, int value ,boolean isStore){
        if(mAdjusterMap.containsKey(key)){
            ImageHandAdjust adjusterEntry = mAdjusterMap.get(key);
            if(adjusterEntry.canAdjust()){
                adjusterEntry.adjust(value);
                if(isStore){
                    mCurrentFilterValueMap.put(key ,  adjusterEntry.getValue());
                }
            }
        }
    }

    /**
     * Sends a value already in filter units straight to the filter. The stored value comes from
     * the adjuster's value field, which only the int overload sets, so isStore saves the last
     * converted slider value rather than this argument.
     */
    public void adjust(int key, float value ,boolean isStore){
        if(mAdjusterMap.containsKey(key)){
            ImageHandAdjust adjusterEntry = mAdjusterMap.get(key);
            if(adjusterEntry.canAdjust()){
                adjusterEntry.adjust(value);
                if(isStore){
                    mCurrentFilterValueMap.put(key ,  adjusterEntry.getValue());
                }
            }
        }
    }

    /**
     * Pushes each key's starting value back into its filter through the float overload with
     * isStore false, so the current map keeps its values for a later loadCurrent.
     */
    public void loadOriginal(){
        for(Map.Entry<Integer , Float> entry : mDefaultFilterValueMap.entrySet()){
            int key = entry.getKey();
            adjust(key ,  mDefaultFilterValueMap.get(key),false);
        }

    }

    /**
     * Reapplies the saved current values to the filters, again without storing, e.g. after
     * loadOriginal showed the unadjusted strengths.
     */
    public void loadCurrent(){
        for(Map.Entry<Integer , Float> entry : mCurrentFilterValueMap.entrySet()){
            int key = entry.getKey();
            adjust(key , mCurrentFilterValueMap.get(key),false);
        }
    }

    /**
     * Each call returns a new instance. The vignette is centred at (0.5, 0.5), black, with start
     * and end both 0.75. Keys not listed yield null.
     */
    public static GPUImageFilter getFilter(int key){
        GPUImageFilter filter;
        switch (key){
            case KEY_TUNE_IMAGE_BRIGHTNESS :
                filter = new GPUImageBrightnessFilter();
                break;
            case KEY_TUNE_IMAGE_CONTRAST :
                filter = new GPUImageContrastFilter();
                break;
            case KEY_TUNE_IMAGE_SATURATION :
                filter = new GPUImageSaturationFilter();
                break;
            case KEY_TUNE_IMAGE_SHARPNESS :
                filter = new GPUImageSharpenFilter();
                break;
            case KEY_TUNE_IMAGE_EXPOSURE :
                filter = new GPUImageExposureFilter();
                break;
            case KEY_TUNE_IMAGE_VIGNETTE :
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                float[] vignetteColor = new float[]{0.0f, 0.0f, 0.0f};
                filter = new GPUImageVignetteFilter(centerPoint, vignetteColor, 0.75f, 0.75f);
                break;
            case KEY_TUNE_IMAGE_HUE:
                filter = new GPUImageHueFilter();
                break;
            case ImageEditConfig.KEY_FILTER_BLUR_GAUSSIAN:
                filter = new GPUImageGaussianBlurFilter();
                break;

            case ImageEditConfig.kImageEditToolsGlassSphere:
                filter = new GPUImageGlassSphereFilter();
                break;
            default: filter = null;
        }
        return filter;
    }


    /**
     * Wraps one filter with the adjuster matching its runtime class; filters of other types leave
     * the adjuster null, which canAdjust reports so TunImageManager.adjust skips them.
     */
    public static class ImageHandAdjust{
        private Adjuster<? extends GPUImageFilter> adjuster;

        public ImageHandAdjust(GPUImageFilter filter){
            if(filter instanceof  GPUImageBrightnessFilter){
                adjuster = new BrightnessAdjuster().filter(filter);
            }  else if(filter instanceof GPUImageContrastFilter){
                adjuster = new ContrastAdjuster().filter(filter);
            } else if(filter instanceof GPUImageSaturationFilter){
                adjuster = new SaturationAdjuster().filter(filter);
            } else if(filter instanceof  GPUImageSharpenFilter) {
                adjuster = new SharpnessAdjuster().filter(filter);
            } else if(filter instanceof GPUImageExposureFilter){
                adjuster = new ExposureAdjuster().filter(filter);
            } else if(filter instanceof GPUImageVignetteFilter){
                adjuster = new VignetteAdjuster().filter(filter);
            } else if(filter instanceof GPUImageHueFilter){
                adjuster = new HueAdjuster().filter(filter);
            } else if(filter instanceof GPUImageGaussianBlurFilter){
                adjuster = new GaussianBlurAdjuster().filter(filter);
            } else if(filter instanceof GPUImageGlassSphereFilter){
                adjuster = new GlassSphereAdjuster().filter(filter);
            }
        }

        public boolean canAdjust(){
            return adjuster != null;
        }

        public void adjust(int value){
            if(adjuster != null) adjuster.adjust(value);
        }

        public void adjust(float value){
            if(adjuster != null) adjuster.adjust(value);
        }

        /**
         * Returns the value last computed by an int adjust, or 0 before any.
         */
        public float getValue(){
            return adjuster.value;
        }



        /**
         * Base for the per-filter adjusters: adjust(int) converts a 0 to 255 position with range
         * and keeps it in value, while adjust(float) applies a filter-unit value to the filter.
         */
        private abstract class Adjuster<T extends GPUImageFilter> {
            private T filter;

            float value;

            /**
             * Unchecked cast: the caller must pass a filter of type T, as the ImageHandAdjust
             * constructor does after its instanceof check.
             */
            public Adjuster<T> filter(GPUImageFilter filter){
                this.filter = (T) filter;
                return this;
            }

            public T getFilter() {
                return filter;
            }

            public abstract void adjust(int percentage);

            public abstract void adjust(float value);

            /**
             * Integer form truncates: (end - start) * percentage / 255 + start, so range(127, 0,
             * 100) gives 12700 / 255 = 49.
             */
            protected int range(int percentage, int start, int end) {
                return (end - start) * percentage / 255 + start;
            }

            /**
             * Linear map of 0..255 onto start..end; for brightness, range(127, -0.7f, 0.7f) is 1.4
             * * 127 / 255 - 0.7, about -0.003, so the midpoint is near but not exactly zero.
             */
            protected float range(int percentage, float start, float end) {
                return (end - start) * percentage / 255.0f * 1.0f  + start;
            }
        }

        private class BrightnessAdjuster extends Adjuster<GPUImageBrightnessFilter>{
            @Override
            public void adjust(int percentage) {
                value = range(percentage,-0.7f , 0.7f);
                adjust(value);
            }

            @Override
            public void adjust(float value) {
                Log.i(TAG, "adjust " + "BrightnessAdjuster "+ "[value]:" + value);
                getFilter().setBrightness(value);
            }
        }

        private class ContrastAdjuster extends Adjuster<GPUImageContrastFilter>{
            @Override
            public void adjust(int percentage) {
                value = range(percentage,0.0f , 2.0f);
                adjust(value);
            }

            @Override
            public void adjust(float value) {
                Log.i(TAG, "adjust " + "ContrastAdjuster "+ "[value]:" + value);
                getFilter().setContrast(value);
            }
        }

        private class SaturationAdjuster extends Adjuster<GPUImageSaturationFilter>{

            @Override
            public void adjust(int percentage) {
                value =  range(percentage,0.0f , 2.0f);
                adjust(value);
            }

            @Override
            public void adjust(float value) {
                Log.i(TAG, "adjust " + "SaturationAdjuster "+ "[value]:" + value);
                getFilter().setSaturation(value);
            }
        }

        private class SharpnessAdjuster extends Adjuster<GPUImageSharpenFilter> {

            @Override
            public void adjust(int percentage) {
                value = range(percentage, 0.0f, 3.0f);
                adjust(value);
            }

            @Override
            public void adjust(float value) {
                Log.i(TAG, "adjust " + "SharpnessAdjuster "+ "[value]:" + value);
                getFilter().setSharpness(value);
            }
        }

        private class ExposureAdjuster extends Adjuster<GPUImageExposureFilter> {

            @Override
            public void adjust(int percentage) {
                // Exposure spans -4 to 4; 0 gives -4, 255 gives 4.
                value = range(percentage, -4.0f, 4.0f);
                adjust(value);
            }

            @Override
            public void adjust(float value) {
                Log.i(TAG, "adjust " + "ExposureAdjuster "+ "[value]:" + value);
                getFilter().setExposure(value);
            }
        }


        private class VignetteAdjuster extends Adjuster<GPUImageVignetteFilter>{

            @Override
            public void adjust(int percentage) {
                value =  range(percentage, 0.0f, 0.75f);
                adjust(value);
            }

            @Override
            public void adjust(float value) {
                // Inverts the value: 0 keeps the start at the constructor's 0.75, and the top
                // slider result 0.75 moves the start to 0, so larger values pull the start toward
                // 0.
                float newVal = 0.75f - value;
                Log.i(TAG, "adjust " + "VignetteAdjuster "+ "[value]:" + newVal);
                getFilter().setVignetteStart(newVal);
            }
        }


        private class HueAdjuster extends Adjuster<GPUImageHueFilter> {
            @Override
            public void adjust(int percentage) {
                // Hue spans a full turn: 0 gives -180, 255 gives 180, and 127 gives about -0.7.
                value =  range(percentage, -180.0f, 180.0f);
                adjust(value);
            }

            @Override
            public void adjust(float value) {
                Log.i(TAG, "adjust " + "HueAdjuster "+ "[value]:" + value);
                getFilter().setHue(value);
            }
        }


        private class GaussianBlurAdjuster extends Adjuster<GPUImageGaussianBlurFilter> {
            @Override
            public void adjust(int percentage) {
                value = range(percentage, 0f, 2.5f);
                adjust(value);
            }

            @Override
            public void adjust(float value) {
                Log.i(TAG, "adjust " + "GaussianBlurAdjuster "+ "[value]:" + value);
                getFilter().setBlurSize(value);
            }
        }

        private class GlassSphereAdjuster extends Adjuster<GPUImageGlassSphereFilter> {
            @Override
            public void adjust(int percentage) {
                // Only the refractive index is driven by the slider here: 0 maps to 0.1 and 255 to
                // 1.0.
                value = range(percentage, 0.1f, 1.0f);
                adjust(value);
            }

            @Override
            public void adjust(float value) {
                getFilter().setRefractiveIndex(value);
            }

            public void adjustRadius(float radius) {
                getFilter().setRadius(radius);
            }

            public void adjustRefractiveIndex(float refractiveIndex) {
                getFilter().setRefractiveIndex(refractiveIndex);
            }
        }

    }


    /**
     * 将Bitmap 左右翻转
     * @param bitmap 要翻转的图片
     * @return 翻转后的bitmap
     */
    public static Bitmap flipBmpHorizontal(Bitmap bitmap)
    {
        // Scaling x by -1 mirrors the image; createBitmap shifts the result back into positive
        // coordinates, and the true flag applies bilinear filtering, returning a new bitmap of the
        // same size.
        int w  = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }
    /**
     * 将Bitmap 按 90 度的倍数旋转
     * @param bitmap 要旋转的图片
     * @param degrees 旋转的角度
     * @return 旋转后的bitmap
     */
    public static Bitmap rotateBmp(Bitmap bitmap, int degrees)
    {
        // Rotates about the origin; createBitmap sizes the result to the rotated bounds, so 90 or
        // 270 degrees swaps width and height and other angles enlarge it.
        Matrix mtx = new Matrix();
        mtx.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
    }
    /**
     根据指定的角度旋转图片
     * @param ang 图片的旋转角度
     * @param zoom 图片的缩放比例
     * @param originalImage 要旋转的图片
     * @return 旋转后的图片，角度为 0 时返回 null
     */
    public static Bitmap rotationBitmap(Bitmap originalImage, float ang, float zoom) {
        // An angle of 0 returns null rather than the input, so callers must keep their own bitmap
        // in that case.
        if(ang != 0){
            int width = originalImage.getWidth();
            int height = originalImage.getHeight();

            // The output keeps the source size, so rotated corners that fall outside are clipped
            // and uncovered areas stay transparent in the new ARGB_8888 bitmap.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Matrix matrix = new Matrix();
            // Zoom and rotation both pivot on the centre; width/2 and height/2 use integer
            // division, so odd sizes pivot half a pixel off.
            matrix.setScale(zoom, zoom, width/2, height/2);
            canvas.rotate(ang, width/2, height/2);
            canvas.drawBitmap(originalImage, matrix, null);
            return bmp;
        }
        return null;
    }

    /**
     * Linear map with a caller-chosen full scale; integer arithmetic truncates, e.g. rangeInt(50,
     * 200, -100, 100) is 200 * 50 / 200 - 100 = -50, but rangeInt(1, 200, 0, 100) is 0.
     */
    public static int rangeInt(int percentage, int rangeValue, int start, int end) {
        return (end - start) * percentage / rangeValue + start;
    }

    /**
     * Float form of rangeInt: the product is a float so the division keeps fractions, e.g.
     * rangeFloat(1, 200, 0f, 100f) is 0.5.
     */
    public static float rangeFloat(int percentage, int rangeValue, float start, float end) {
        return (end - start) * percentage / rangeValue * 1.0f  + start;
    }

    /**
     * 将 0~255 的值映射到 [min, max] 并转为带符号的文字
     */
    public static String range(int val, int min, int max) {
        // A position of 0 keeps min, 255 gives max exactly, and 127 is taken as exactly half the
        // span.
        int value = min;
        if(val != 0){
            double result;
            if(val == 127) {
                // (max - min) / 2 is integer division before rint, so an odd span truncates, e.g.
                // 0..101 gives 50.
                result =  Math.rint((max - min) / 2);
                value = min + (int) result;
            }
            else if(val == 255) {
                value = max;
            }
            else {
                // Other positions scale proportionally and round to the nearest integer, e.g. val
                // 64 on -100..100 gives rint(200 * 64 / 255) = rint(50.2) = 50, so the label is
                // -50.
                result =  Math.rint((max - min) * 1.0f * val / 255.0f);
                value = min + (int) result;
            }
        }


        String str = String.valueOf(value);
        // Positive values get an explicit plus sign; zero and negatives print as is, so the
        // midpoint reads 0.
        return value > 0 ? "+" + str : str;
    }
}
