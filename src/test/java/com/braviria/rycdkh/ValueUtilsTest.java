/*
 * Unit-tests ValueUtils on plain values and on maps parsed by Gson, which gives every JSON number
 * as a Double. Each conversion is checked on such Doubles as well as on strings, boxed ints,
 * floats and null.
 */
package com.braviria.rycdkh;

import com.braviria.rycdkh.utils.ValueUtils;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The value conversions every screen reads server answers through (numbers arrive from Gson as Double). */
public class ValueUtilsTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String text) {
        // Parsing into raw Map.class gives nested maps and lists, with numbers as Double.
        return new Gson().fromJson(text, Map.class);
    }

    @Test
    public void toDecimalRoundsHalfUpToExactlyTheScaleWithoutExponentOrGrouping() {
        assertEquals("2.50", ValueUtils.toDecimal(2.5, 2));
        assertEquals("5.00", ValueUtils.toDecimal(Integer.valueOf(5), 2));
        assertEquals("1.2", ValueUtils.toDecimal(1.234, 1));
        // The double nearest 2.675 lies just below it, yet the result is 2.68, so rounding works
        // from the decimal form rather than the exact binary value.
        assertEquals("2.68", ValueUtils.toDecimal(2.675, 2));
        assertEquals("0.10", ValueUtils.toDecimal(0.1f, 2));
        assertEquals("350", ValueUtils.toDecimal(0.35 * 1000, 0));
        assertEquals("3", ValueUtils.toDecimal(3, 0));
        assertEquals("1234567.89", ValueUtils.toDecimal(1234567.891, 2));
        // Gson gives 123456789 as a Double, whose toString would be 1.23456789E8; the result must
        // come out in plain digits.
        assertEquals("123456789", ValueUtils.toDecimal(json("{\"card\":123456789}").get("card"), 0));
        assertEquals("0.00", ValueUtils.toDecimal(0.000001, 2));
        // Null gives "0" with no decimal places, whatever the scale.
        assertEquals("0", ValueUtils.toDecimal(null, 2));
    }

    @Test
    public void getIntReadsStringsAndDoublesAndBoxesSmallValuesToTheCachedInstances() {
        Map<String, Object> answer = json("{\"code\":1,\"status\":2.0,\"zero\":0}");
        assertEquals(1, (int) ValueUtils.getInt(answer.get("code")));
        assertEquals(2, (int) ValueUtils.getInt("2"));
        assertEquals(3, (int) ValueUtils.getInt(" 3 "));
        // A fraction is cut off, not rounded, so 1.5f gives 1.
        assertEquals(1, (int) ValueUtils.getInt(1.5f));
        // An unparsable string or null gives 0, or the given default in the two-argument form.
        assertEquals(0, (int) ValueUtils.getInt("abc"));
        assertEquals(0, (int) ValueUtils.getInt(null));
        assertEquals(-1, (int) ValueUtils.getInt(null, -1));
        assertEquals(-1, (int) ValueUtils.getInt("x", -1));
        assertEquals(3, (int) ValueUtils.getInt("3", -1));
        // MainActivity compares getInt(..) == param (an Object) by reference
        Object param = 5;
        // Values in the range the Integer cache covers come back as the cached Integer.valueOf
        // instances, so a reference comparison with an autoboxed int of the same value holds.
        assertSame(param, ValueUtils.getInt(5.0));
        assertSame(Integer.valueOf(2), ValueUtils.getInt(answer.get("status")));
        assertSame(Integer.valueOf(0), ValueUtils.getInt(answer.get("zero")));
    }

    @Test
    public void getValueKeepsValuesOfTheDefaultsKindAndFallsBackOtherwise() {
        Map<String, Object> answer = json("{\"result\":{\"list\":[{\"a\":1}]},\"text\":\"x\",\"arr\":[1]}");
        Map<String, Object> result = ValueUtils.getValue(answer.get("result"), new HashMap<String, Object>());
        // A map value is returned as the same instance when the default is a map.
        assertSame(answer.get("result"), result);
        List<Map<String, Object>> list = ValueUtils.getValue(result.get("list"), new ArrayList<Map<String, Object>>());
        assertEquals(1, list.size());

        HashMap<String, Object> def = new HashMap<>();
        // A string, a list or a missing value does not fit a map default, so the default instance
        // comes back.
        assertSame(def, ValueUtils.getValue(answer.get("text"), def));
        assertSame(def, ValueUtils.getValue(answer.get("arr"), def));
        assertSame(def, ValueUtils.getValue(answer.get("missing"), def));
        ArrayList<String> defList = new ArrayList<>();
        // Likewise a map does not fit a list default.
        assertSame(defList, ValueUtils.getValue(answer.get("result"), defList));
        // With a null default, the value is returned as it is.
        assertSame(answer.get("text"), ValueUtils.getValue(answer.get("text"), null));
    }

    @Test
    public void getStringDropsTheDotZeroOfIntegralDoublesAndUsesTheDefaultWhenMissing() {
        Map<String, Object> answer = json("{\"pileNum\":10010001,\"isForce\":1,\"lng\":120.219375416,\"name\":\"张三\"}");
        // Integral Doubles such as 10010001.0 lose their ".0", while 120.219375416 keeps every
        // digit.
        assertEquals("10010001", ValueUtils.getString(answer.get("pileNum")));
        assertEquals("1", ValueUtils.getString(answer.get("isForce")));
        assertEquals("120.219375416", ValueUtils.getString(answer.get("lng")));
        // Small values come out in plain notation, not as 1.0E-7.
        assertEquals("0.0000001", ValueUtils.getString(1.0E-7));
        assertEquals("张三", ValueUtils.getString(answer.get("name")));
        assertEquals("", ValueUtils.getString(answer.get("missing")));
        assertEquals("无", ValueUtils.getString(answer.get("missing"), "无"));
        // An empty string takes the default, just as a missing value does.
        assertEquals("--", ValueUtils.getString("", "--"));
    }
}
