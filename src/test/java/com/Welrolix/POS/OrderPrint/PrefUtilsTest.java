/*
 * Pins how PrefUtils stores settings. setting.dat in the files folder holds one "key=value\r\n"
 * line per key, and writing a key again replaces its value where its line already stands.
 */
package com.Welrolix.POS.OrderPrint;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {

    @Test
    public void settingsFileKeepsOneLinePerKeyAndReadsUpToTheNextEquals() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefUtils.setInt(context, "interfacetype_1", 1);
        PrefUtils.setString(context, "device", "a=b");
        PrefUtils.setInt(context, "interfacetype_1", 2);

        String file = new String(Files.readAllBytes(new File(context.getFilesDir(), "setting.dat").toPath()));
        assertEquals("interfacetype_1=2\r\ndevice=a=b\r\n", file);
        assertEquals(2, PrefUtils.getInt(context, "interfacetype_1"));
        // Reading stops at the next "=", so "a=b" comes back as "a". A missing key reads as ""
        // with getString and as 0 with getInt.
        assertEquals("a", PrefUtils.getString(context, "device"));
        assertEquals("", PrefUtils.getString(context, "wifiaddress"));
        assertEquals(0, PrefUtils.getInt(context, "searial_path_boud_rate"));
    }
}
