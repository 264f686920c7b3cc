// Stand-in for the MagicFilter GL filter library (com.seu.magicfilter), not served here: the filter
// types the editor lists.
package com.seu.magicfilter.filter.helper;

public enum MagicFilterType {
    NONE,
    AMARO, BRANNAN, BROOKLYN, EARLYBIRD, FREUD, HEFE, HUDSON, INKWELL, KEVIN, LOMO, N1977,
    NASHVILLE, PIXAR, RISE, SIERRA, SUTRO, TOASTER2, VALENCIA, WALDEN, XPROII,
    FAIRYTALE, SUNRISE, SUNSET, WHITECAT, BLACKCAT, SWEETS, ROMANCE, SAKURA, WARM, ANTIQUE,
    NOSTALGIA, CALM, LATTE, TENDER, COOL, EMERALD, EVERGREEN, CRAYON, SKETCH,
    BEAUTY, SKINWHITEN, HEALTHY
}
