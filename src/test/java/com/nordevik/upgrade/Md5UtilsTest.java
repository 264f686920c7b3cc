package com.nordevik.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The firmware check compares this hex with the release list's value. */
@RunWith(RobolectricTestRunner.class)
public class Md5UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lowerCaseHexOfTheFile() throws Exception {
        File f = tmp.newFile("fw.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("abc".getBytes("US-ASCII"));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.getFileMD5String(f));
        assertNull(Md5Utils.getFileMD5String(new File(tmp.getRoot(), "missing.bin")));
    }
}
