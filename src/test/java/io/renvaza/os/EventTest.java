/*
 * Tests Event's listener bookkeeping: first is added twice and second once, and first removes
 * second while the event is firing. The expected list shows first called once per fire despite the
 * duplicate add. Second is still called during the fire in which it was removed and is gone from
 * the next one.
 */
package io.renvaza.os;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventTest {
    @Test
    public void callsEachListenerOncePerFireAndRemovesAfterTheFire() {
        Event<String, Integer> event = new Event<>();
        List<String> seen = new ArrayList<>();
        Event.Listener<String, Integer> second = (sender, param) -> seen.add("second " + sender + param);
        Event.Listener<String, Integer> first = (sender, param) -> {
            seen.add("first " + sender + param);
            event.removeListener(second);
        };
        event.addListener(first);
        event.addListener(first);
        event.addListener(second);

        event.fire("s", 1);
        event.fire("s", 2);
        assertEquals(Arrays.asList("first s1", "second s1", "first s2"), seen);
    }
}
