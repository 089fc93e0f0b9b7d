package com.jd.mrd.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void configPropertiesIsReadAtClassLoad() {
        assertEquals("http://delivery.test", Configuration.HOST);
        assertEquals(20, Configuration.MAX_RETRY_TIME_MS);
        assertEquals(3000, Configuration.MAX_TIME_OUT);
        assertEquals(3000, Configuration.MAX_READ_TIME_OUT);
        // keys that the file leaves out keep their defaults
        assertEquals(5, Configuration.MAX_DEFAULT_THREAD);
        assertTrue(Configuration.LOGMODE && Configuration.LOGMODE_I && Configuration.LOGMODE_D);
        assertFalse(Configuration.LOGMODE_E || Configuration.LOGMODE_V);
    }

    @Test
    public void jdLogWritesOnlyTheLevelsSwitchedOn() {
        JDLog.i("T", "info");
        JDLog.d("T", "debug");
        JDLog.e("T", "error");
        JDLog.v("T", "verbose");
        Configuration.LOGMODE = false;
        try {
            JDLog.i("T", "silenced");
        } finally {
            Configuration.LOGMODE = true;
        }
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T"))
            logs.append(item.type == Log.INFO ? "I:" : item.type == Log.DEBUG ? "D:" : "?:").append(item.msg).append(' ');
        assertEquals("I:info D:debug ", logs.toString());
    }
}
