/*
 * Tests the two pools. ObjectPool, built with a factory and a bucket size of 2, throws when asked
 * to recycle an object it never handed out. Its first obtain grows the size to 2, and a recycled
 * object is handed back first. SafeObjectPool with capacity 1 keeps only the first recycled
 * object, so its second obtain comes from the factory.
 */
package io.renvaza.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ObjectPoolTest {
    @Test
    public void objectPoolHandsBackRecycledItemsAndGrowsByItsBucketSize() {
        ObjectPool<Object> pool = new ObjectPool<>(Object::new, 2);
        assertThrows(RuntimeException.class, () -> pool.recycle(new Object()));

        Object first = pool.obtain();
        assertEquals(2, pool.size());
        pool.recycle(first);
        assertSame(first, pool.obtain());
        assertNotSame(first, pool.obtain());
        assertEquals(2, pool.size());
        // A third object out at once overflows the bucket of 2, so the size grows by another 2, to
        // 4.
        pool.obtain();
        assertEquals(4, pool.size());
    }

    @Test
    public void safeObjectPoolKeepsAtMostItsCapacity() {
        SafeObjectPool<Object> pool = new SafeObjectPool<>(Object::new, 1);
        Object kept = new Object();
        Object dropped = new Object();
        pool.recycle(kept);
        pool.recycle(dropped);

        assertSame(kept, pool.obtain());
        Object made = pool.obtain();
        assertNotSame(kept, made);
        assertNotSame(dropped, made);
    }
}
