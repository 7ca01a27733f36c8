/*
 * Checks the static helpers in Utils against fixed inputs under Robolectric, which supplies the
 * application context and resources. The update dialog helper builds and shows a real dialog whose
 * views are then read. The other helpers are plain calls, and their expected outputs serve as
 * examples of each helper's format and edge cases.
 */
package com.galsatix.vpn.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.allenliu.versionchecklib.v2.builder.UIData;
import com.jalderio.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Shows the dialog before its views are read, and asserts that the update text reaches the
     * content view for both the forced and the optional case.
     */
    private static Dialog updateDialog(boolean force) {
        Context context = RuntimeEnvironment.getApplication();
        Dialog dialog = Utils.createCustomDialog(force).getCustomVersionDialog(context, new UIData("修复若干问题"));
        dialog.show();
        assertEquals("修复若干问题", ((TextView) dialog.findViewById(R.id.tv_update_content)).getText().toString());
        return dialog;
    }

    @Test
    public void updateDialogHidesCloseOnlyWhenForced() {
        // A forced update hides the cancel button, and an optional one leaves it visible.
        assertEquals(View.GONE, updateDialog(true).findViewById(R.id.versionchecklib_version_dialog_cancel).getVisibility());
        assertEquals(View.VISIBLE, updateDialog(false).findViewById(R.id.versionchecklib_version_dialog_cancel).getVisibility());
    }

    @Test
    public void stringToListSplitsSsrLinks() {
        // Empty and null input both give null, not an empty list. Each split piece keeps its
        // trailing newline, and only the last piece has none.
        assertNull(Utils.StringToList(""));
        assertNull(Utils.StringToList(null));
        assertEquals(Arrays.asList("ssr://a\n", "ssr://b"), Utils.StringToList("ssr://a\nssr://b"));
    }

    @Test
    public void dateHelpers() {
        // timeCompare returns 1 when the first time is later, 2 when the times are equal, 3 when
        // it is earlier, and 0 when the first string fails to parse.
        assertEquals(1, Utils.timeCompare("2024-01-02 00:00:00", "2024-01-01 00:00:00"));
        assertEquals(2, Utils.timeCompare("2024-01-01 00:00:00", "2024-01-01 00:00:00"));
        assertEquals(3, Utils.timeCompare("2024-01-01 00:00:00", "2024-01-01 00:00:01"));
        assertEquals(0, Utils.timeCompare("bad", "2024-01-01 00:00:00"));
        // Adding 2 days to the 28th of February of a leap year passes the 29th and lands on the
        // 1st of March, and the time of day is kept. Unparsable input gives an empty string.
        assertEquals("2024-03-01 10:00:00", Utils.getGDate("2024-02-28 10:00:00", 2));
        assertEquals("", Utils.getGDate("bad", 1));
        // A value above 59 comes back as 59, and single digits are zero-padded to two characters.
        assertEquals("59", Utils.timeFormats(65));
        assertEquals("05", Utils.timeFormats(5));
        assertEquals("42", Utils.timeFormats(42));
    }

    @Test
    public void numberAndTextHelpers() {
        // getNum drops a zero fraction and trailing zeros, so 12.00 gives 12 and 12.50 gives 12.5.
        // keepOneDecimalPlaces writes zero as 0 and other values with one decimal. formatNum
        // rounds to two decimals, so 3.456 gives 3.46.
        assertEquals("12", Utils.getNum("12.00"));
        assertEquals("12.5", Utils.getNum("12.50"));
        assertEquals("3", Utils.getOldNum("3.0"));
        assertEquals("3.5", Utils.getOldNum("3.5"));
        assertEquals("0", Utils.keepOneDecimalPlaces(0));
        assertEquals("5.0", Utils.keepOneDecimalPlaces(5));
        assertEquals("3.46", Utils.formatNum(3.456f));
        // Masking keeps the first three and last four digits of the phone number. For the email it
        // keeps the first and last character of the local part. Four asterisks go between in both
        // cases.
        assertEquals("123****8901", Utils.settingPhone("12345678901"));
        assertEquals("a****e@mail.com", Utils.settingEmail("abcde@mail.com"));
        // The country is taken from the middle underscore-separated segment of the code. A name
        // without that shape falls back to the automatic-match entry.
        assertEquals("xianggang", Utils.getCountry("hk_xianggang_01"));
        assertEquals("香港", Utils.getCountryName("hk_xianggang_01"));
        assertEquals("zidong", Utils.getCountry("mars"));
        assertEquals("自动匹配", Utils.getCountryName("mars"));
        // Resources are looked up by mipmap name, and an unknown name gives 0.
        assertEquals(R.mipmap.ic_home_vip_back_02, Utils.getResourceId("ic_home_vip_back_02"));
        assertEquals(0, Utils.getResourceId("missing"));
        assertEquals(0, Utils.getRandomNum(1));
        // If the three indices were equally likely, 60 draws would miss one of them with a
        // probability of about 3 × (2/3)^60, near 8e-11, so a failure points to an index that can
        // never be drawn.
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < 60; i++) seen.add(Utils.getRandomNum(3)); // every index, the last too
        assertEquals(new java.util.HashSet<>(Arrays.asList(0, 1, 2)), seen);
    }

    @Test
    public void uniqueIdIsAStableMd5() throws Exception {
        // The expected value is the lowercase 32-character hex digest of abc. getUniqueId must
        // give the same shape, and the same value on a second call with the same context.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.toMD5("abc"));
        Context context = RuntimeEnvironment.getApplication();
        String id = Utils.getUniqueId(context);
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, Utils.getUniqueId(context));
    }
}
