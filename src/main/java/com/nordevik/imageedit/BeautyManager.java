/*
 * Declares an empty class with no fields or methods.
 */
package com.nordevik.imageedit;

public class BeautyManager {
}
