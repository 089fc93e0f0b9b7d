package com.jd.mrd.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jd.mrd.common.http.HttpError;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void dateUtil() {
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(2026, Calendar.MARCH, 4, 13, 5, 0);
        assertEquals("下午01:05", DateUtil.getHourBase12(time.getTimeInMillis()));
        assertEquals(time.getTime(), DateUtil.parseDefaultDate("2026-03-04 13:05:00"));
        assertEquals(time.getTimeInMillis(), DateUtil.parseStrDateToLng("2026-03-04 13:05:00"));
        time.set(Calendar.HOUR_OF_DAY, 9);
        assertTrue(DateUtil.isAM(time.getTimeInMillis()));
        assertEquals("上午09:05", DateUtil.getHourBase12(time.getTimeInMillis()));
        assertNull(DateUtil.parseDefaultDate("not a date"));
        assertNull(DateUtil.parseDate("2026-03-04", ""));
        assertNull(DateUtil.parseDefaultDate(null));
    }

    @Test
    public void sharedPreferencesRoundTrip() {
        SharedpreferenceUtil prefs = new SharedpreferenceUtil(RuntimeEnvironment.getApplication(),
                SharedpreferenceUtil.SETTING_NAME);
        assertTrue(prefs.setProperty("erp", "erp01"));
        assertTrue(prefs.setProperty("login", true));
        assertEquals("erp01", prefs.getStringProperty("erp"));
        assertTrue(prefs.getBleanProperty("login"));
        assertEquals("", prefs.getStringProperty("missing"));
        assertFalse(prefs.getBleanProperty("missing"));
    }

    @Test
    public void bitmapCacheAndCompression() {
        Bitmap small = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(LruCarcheManager.put("small", small));
        assertSame(small, LruCarcheManager.get("small"));
        assertTrue(LruCarcheManager.put("small", small));
        assertFalse(small.isRecycled());
        assertFalse(LruCarcheManager.put(null, small));
        assertSame(small, LruCarcheManager.compressImage(small, 0, 0));

        int[] noise = new int[300 * 300];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++)
            noise[i] = 0xff000000 | random.nextInt();
        Bitmap large = Bitmap.createBitmap(noise, 300, 300, Bitmap.Config.ARGB_8888);
        int before = jpegSize(large);
        Bitmap compressed = LruCarcheManager.compressImage(large, 0, 0);
        assertNotSame(large, compressed);
        assertTrue(large.isRecycled());
        assertEquals(300, compressed.getWidth());
        // decoded from a low-quality JPEG, so its detail is gone
        assertTrue(jpegSize(compressed) < before / 2);
    }

    private static int jpegSize(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return jpeg.size();
    }

    @Test
    public void httpErrorMessages() {
        HttpError error = new HttpError();
        error.setMessage("server says no");
        assertEquals("server says no", error.getMessage());
        error.setErrorCode(HttpError.CODE_REQUEST_FAIL);
        assertEquals("请求网络失败", error.getMessage());
        error.setErrorCode(HttpError.CODE_URL_ERROR);
        assertEquals("URL地址错误", error.getMessage());
        error.setErrorCode(HttpError.CODE_JSON_ERROR);
        assertEquals("json解析异常", error.getMessage());
    }

    @Test
    public void framingRulesOfThePushClient() {
        StringBuffer buffer = new StringBuffer("a\nb\ntail");
        assertEquals(2, StringUtil.jsonNum(buffer));
        assertEquals("a", StringUtil.gatherJson(buffer));
        assertEquals("b", StringUtil.gatherJson(buffer));
        assertNull(StringUtil.gatherJson(buffer));
        assertEquals("tail", buffer.toString());

        byte[] bytes = "ok货".getBytes(StandardCharsets.UTF_8);
        byte[] cut = Arrays.copyOf(bytes, 4);
        assertEquals(2, StringUtil.inValidCharInRear(cut));
        byte[] joined = StringUtil.contactByte(StringUtil.divideBytes(cut, 2, 2),
                Arrays.copyOfRange(bytes, 4, 5), StandardCharsets.UTF_8);
        assertEquals("货", new String(joined, StandardCharsets.UTF_8));
        assertEquals(0, StringUtil.inValidCharInRear("ok\n".getBytes(StandardCharsets.UTF_8)));
    }
}
