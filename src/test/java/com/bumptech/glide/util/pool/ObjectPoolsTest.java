/*
 * Checks two kinds of pool. List pools empty a list on release and refuse releases once full.
 * Factory pools hold Poolable items, whose StateVerifier is switched to recycled on release and
 * back to in use on acquire.
 */
package com.bumptech.glide.util.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.core.util.Pools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObjectPoolsTest {

    private static class Item implements ObjectPools.Poolable {
        final StateVerifier verifier = StateVerifier.newInstance();

        @Override
        public StateVerifier getVerifier() {
            return verifier;
        }
    }

    @Test
    public void listPoolsHandBackClearedListsAndKeepAtMostTheirSize() {
        Pools.Pool<List<String>> pool = ObjectPools.newListPool(2);
        // The pool starts empty, so all three acquires get new lists. With capacity 2, the third
        // release is refused.
        List<String> first = pool.acquire(), second = pool.acquire(), third = pool.acquire();
        first.add("a");
        assertTrue(pool.release(first));
        assertTrue(pool.release(second));
        assertFalse(pool.release(third));
        List<String> again = pool.acquire();
        assertTrue(again == first || again == second);
        // The list released with "a" in it comes back empty, so release clears it.
        assertTrue(first.isEmpty());

        Pools.Pool<List<String>> defaults = ObjectPools.defaultListPool();
        List<List<String>> lists = new ArrayList<>();
        // Releases 21 lists into the default pool: the first 20 fit and the 21st is refused, so
        // its capacity is 20.
        for (int i = 0; i < 21; i++) lists.add(defaults.acquire());
        for (int i = 0; i < 20; i++) assertTrue(defaults.release(lists.get(i)));
        assertFalse(defaults.release(lists.get(20)));
    }

    @Test
    public void factoryPoolsMarkPoolablesReleasedAndInUse() {
        Pools.Pool<Item> pool = ObjectPools.newPool(1, new ObjectPools.Factory<Item>() {
            @Override
            public Item create() {
                return new Item();
            }
        });
        Item item = pool.acquire();
        item.verifier.throwIfRecycled();
        // After release, throwIfRecycled throws IllegalStateException. The re-acquired item is the
        // same object and passes the check again.
        assertTrue(pool.release(item));
        try {
            item.verifier.throwIfRecycled();
            fail("released");
        } catch (IllegalStateException expected) {
        }
        assertSame(item, pool.acquire());
        item.verifier.throwIfRecycled();
    }
}
