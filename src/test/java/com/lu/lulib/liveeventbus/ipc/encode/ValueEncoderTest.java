/*
 * Checks that ValueEncoder stores a value in an Intent together with a type tag. The tag is the
 * DataType ordinal, stored under value_type, and the value itself goes under value. A class with
 * no specific tag is written as JSON, and its class name is kept under class_name. A null value is
 * rejected with EncodeException.
 */
package com.lu.lulib.liveeventbus.ipc.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;

import com.lu.lulib.liveeventbus.ipc.DataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ValueEncoderTest {

    static class Plain {
        int a = 7;
    }

    /**
     * The default of -1 is not an ordinal, so a missing tag fails the check.
     */
    private static Intent encode(Object value, DataType type) throws EncodeException {
        Intent intent = new Intent();
        new ValueEncoder().encode(intent, value);
        assertEquals(type.ordinal(), intent.getIntExtra("value_type", -1));
        return intent;
    }

    @Test
    public void eachKindIsTaggedWithItsDataType() throws Exception {
        // Boxed primitives get their own tags. A Bundle is tagged BUNDLE, a Point PARCELABLE and
        // an ArrayList SERIALIZABLE, and each is read back with the matching Intent getter.
        assertEquals("s", encode("s", DataType.STRING).getStringExtra("value"));
        assertEquals(5, encode(5, DataType.INTEGER).getIntExtra("value", 0));
        assertEquals(true, encode(true, DataType.BOOLEAN).getBooleanExtra("value", false));
        assertEquals(6L, encode(6L, DataType.LONG).getLongExtra("value", 0));
        // With a delta of 0, the float and the double must come back exactly.
        assertEquals(1.5f, encode(1.5f, DataType.FLOAT).getFloatExtra("value", 0), 0);
        assertEquals(2.5, encode(2.5, DataType.DOUBLE).getDoubleExtra("value", 0), 0);
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        assertEquals("v", encode(bundle, DataType.BUNDLE).getBundleExtra("value").getString("k"));
        assertEquals(new Point(1, 2), encode(new Point(1, 2), DataType.PARCELABLE).getParcelableExtra("value"));
        ArrayList<String> list = new ArrayList<>(Collections.singletonList("x"));
        assertEquals(list, encode(list, DataType.SERIALIZABLE).getSerializableExtra("value"));
        // Plain is none of the tagged kinds, so it gets the JSON tag, and its one field is written
        // as {"a":7}.
        Intent json = encode(new Plain(), DataType.JSON);
        assertEquals("{\"a\":7}", json.getStringExtra("value"));
        // the stored name loads the nested class again
        assertEquals(Plain.class, Class.forName(json.getStringExtra("class_name")));
    }

    @Test
    public void nullIsAnEncodeException() {
        try {
            // fail runs only if no exception is thrown.
            new ValueEncoder().encode(new Intent(), null);
            fail();
        } catch (EncodeException expected) {
        }
    }
}
