/*
 * Pairs a drawing Path with the paint width it uses.
 */
package com.nordevik.custom;

import android.graphics.Path;

public class CustomIEMosaicsPath {
    public Path drawPath;
    public int paintWidth;
}
