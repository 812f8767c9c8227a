/*
 * Tests the collections built by IdSetFactory against their java.util equivalents. Each IdSetType
 * goes through random adds and removes, then a write and read round trip. The ObjectIndex is
 * checked with keys that differ only in their high bits, and the HistoryStore with negative and
 * positive int keys. The seeded Random makes every run replay the same sequence of operations.
 */
package com.zendeno.core.util.factory;

import com.zendeno.core.store.idset.IdSetType;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.map.HistoryStore;
import com.zendeno.core.util.collections.map.HistoryStoreImpl;
import com.zendeno.core.util.collections.map.IntMapIterator;
import com.zendeno.core.util.collections.map.ObjectIndex;
import com.zendeno.core.util.collections.map.ObjectIndexIterator;
import com.zendeno.core.util.collections.sets.IdSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdSetFactoryTest {

    /**
     * Random adds and removes, far past the initial capacity, against java.util.HashSet; then the
     * set survives its stored form.
     */
    @ParameterizedTest
    @EnumSource(IdSetType.class)
    void idSetBehavesLikeASet(IdSetType type) throws IOException {
        IdSet set = IdSetFactory.create(type);
        Set<Long> expected = new HashSet<>();
        // Fixed seed 3, so a failure reproduces with the same ids.
        Random random = new Random(3);
        for (int i = 0; i < 20_000; i++) {
            // Ids come from 5,000 values, so adds and removes often hit ids already present. For
            // HASH the range is shifted to start 2,500 above Long.MIN_VALUE; for example, nextInt
            // returning 0 becomes Long.MIN_VALUE + 2500, so that type runs on large negative ids.
            long id = random.nextInt(5_000) + (type == IdSetType.HASH ? Long.MIN_VALUE + 2_500 : 0);
            // About one step in three is a remove; add and remove must return the same
            // changed-or-not result as HashSet.
            if (random.nextInt(3) == 0) {
                assertEquals(expected.remove(id), set.remove(id));
            } else {
                assertEquals(expected.add(id), set.add(id));
            }
            assertTrue(set.contains(id) == expected.contains(id));
        }
        assertEquals(expected, toSet(set));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The set is written out and read back through the factory for the same type, and the copy
        // must hold the same ids.
        set.write(new DataOutputStream(bytes));
        IdSet read = IdSetFactory.read(type, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(expected, toSet(read));
    }

    private static Set<Long> toSet(IdSet set) {
        Set<Long> result = new HashSet<>();
        for (LongIterator it = set.iterator(); it.hasNext();) {
            // The add fails if the iterator yields an id twice, and the size check below fails if
            // the iterated count differs from size().
            assertTrue(result.add(it.next()));
        }
        assertEquals(set.size(), result.size());
        return result;
    }

    @Test
    void objectIndexAndHistoryStoreMapKeys() {
        ObjectIndex index = IdSetFactory.createObjectIndex(2);
        HistoryStore store = new HistoryStoreImpl();
        Map<Long, Object> expected = new HashMap<>();
        for (int i = 0; i < 1000; i++) {
            // Keys differ only above bit 31; for example, i = 3 gives 0x3_0000_0007. All 1000 keys
            // therefore share the low 32 bits 7.
            long id = 0x1_0000_0000L * i + 7;
            index.put(id, "c" + i);
            // The HistoryStore keys run from -500 to 499, so negative int keys are covered.
            store.put(i - 500, "h" + i);
            expected.put(id, "c" + i);
        }
        // put returns the previous value, so replacing the entry for i = 3 gives back c3.
        assertEquals("c3", index.put(0x3_0000_0007L, "again"));
        expected.put(0x3_0000_0007L, "again");
        assertTrue(index.containsKey(0x2_0000_0007L));
        // This is the key i = 1000 would have produced, one past the last key put.
        assertFalse(index.containsKey(7 + 0x1_0000_0000L * 1000));
        assertNull(index.get(8));
        Map<Long, Object> seen = new HashMap<>();
        for (ObjectIndexIterator it = index.iterator(); it.hasNext();) {
            it.next();
            seen.put(it.key(), it.value());
        }
        assertEquals(expected, seen);

        // -500 is the key put for i = 0, so it maps to h0; 500 would need i = 1000, which the loop
        // never reaches.
        assertEquals("h0", store.get(-500));
        assertNull(store.get(500));
        int count = 0;
        for (IntMapIterator it = store.iterator(); it.hasNext(); count++) {
            // advance moves to the next entry before key and value are read; each value must be h
            // followed by key + 500.
            it.advance();
            assertEquals("h" + (it.key() + 500), it.value());
        }
        assertEquals(1000, count);
    }
}
