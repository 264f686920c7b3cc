// Stand-in for the MagicFilter GL filter library (com.seu.magicfilter), not served here: the context
// the library is handed.
package com.seu.magicfilter.utils;

import android.content.Context;

public class MagicParams {
    public static Context context;
}
