/*
 * Round-trips values through PrefersUtil, which runs on Robolectric's shared preferences. Before
 * anything is saved, the test checks the default each getter returns for a missing key. It also
 * covers user info stored as JSON, saved string lists, and RechargeResult's success and failure
 * values.
 */
package com.jalderio.vpn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrefersUtilTest {

    @Test
    public void savedValuesReadBackWithDefaults() {
        // Missing keys give an empty string, the caller's int default, auto mode 0 and an empty
        // last line.
        assertEquals("", PrefersUtil.getString("k"));
        assertEquals(7, PrefersUtil.getInt("i", 7));
        assertEquals(0, PrefersUtil.getAutoMode());
        assertEquals("", PrefersUtil.getLastLine());
        PrefersUtil.save("k", "v");
        PrefersUtil.save("i", 3);
        PrefersUtil.save("l", 5L);
        PrefersUtil.setAutoMode(2);
        PrefersUtil.setLastLine("香港");
        assertEquals("v", PrefersUtil.getString("k"));
        assertEquals(3, PrefersUtil.getInt("i", 7));
        assertEquals(5L, PrefersUtil.getLong("l", 0));
        assertEquals(2, PrefersUtil.getAutoMode());
        assertEquals("香港", PrefersUtil.getLastLine());
        // After remove, the getter is back to its empty default.
        PrefersUtil.remove("k");
        assertEquals("", PrefersUtil.getString("k"));
    }

    @Test
    public void userInfoAndLists() {
        assertNull(PrefersUtil.getUserInfo());
        // Raw JSON saved under the UserInfo key parses into a user object, and saveUserInfo writes
        // it back in a form that reads again.
        PrefersUtil.save(PrefersUtil.UserInfo, "{\"reg_date\":\"2024-01-01 00:00:00\"}");
        PrefersUtil.saveUserInfo(PrefersUtil.getUserInfo());
        assertEquals("2024-01-01 00:00:00", PrefersUtil.getUserInfo().reg_date);
        // A missing or cleared list reads as null from getList but as an empty list from getList2.
        assertNull(PrefersUtil.getList("x"));
        PrefersUtil.saveList("x", new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), PrefersUtil.getList("x"));
        PrefersUtil.clearList("x");
        assertNull(PrefersUtil.getList("x"));
        assertTrue(PrefersUtil.getList2("x").isEmpty());
    }

    @Test
    public void rechargeResultIsNullOnSuccess() {
        // Success carries no message, so it is null, while failure returns the given message text.
        assertNull(RechargeResult.successOf(true));
        assertEquals("余额不足", RechargeResult.failOf("余额不足"));
    }
}
