/*
 * Runs filter rules over set 0 of the known test heap and checks which object indexes each rule
 * keeps. The rules cover null and non-null reference paths, integer ranges at the end of instance
 * and static field paths, char array equality and string equality. Each result set is read back
 * from the reader by its set number and printed as sorted indexes, so expected values are built
 * with List.toString to match.
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.message.FilterRule;
import com.zendeno.core.comm.request.MatchType;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.util.collections.LongIterator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static com.zendeno.core.heapquery.TestHeap.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class HeapQueryRunnerTest {
    @TempDir
    File dir;

    /**
     * The int in each locator is the field's position in Node's declaration: next 0, value 1, name
     * 2.
     */
    private static final ReferenceLocator NEXT = new ReferenceLocator(NODE_ID, "next", ReferenceKind.INSTANCE_FIELD, 0);
    private static final ReferenceLocator VALUE = new ReferenceLocator(NODE_ID, "value", ReferenceKind.INSTANCE_FIELD, 1);
    private static final ReferenceLocator NAME = new ReferenceLocator(NODE_ID, "name", ReferenceKind.INSTANCE_FIELD, 2);
    /**
     * The value field of java.lang.String, class id 0x200, its first instance field.
     */
    private static final ReferenceLocator CHARS_FIELD = new ReferenceLocator(0x200L, "value", ReferenceKind.INSTANCE_FIELD, 0);
    /**
     * Static fields of Node in declaration order: head 0, count 1.
     */
    private static final ReferenceLocator HEAD = new ReferenceLocator(NODE_ID, "head", ReferenceKind.STATIC_FIELD, 0);
    private static final ReferenceLocator COUNT = new ReferenceLocator(NODE_ID, "count", ReferenceKind.STATIC_FIELD, 1);

    /**
     * The TreeSet sorts the indexes so the text reads like [2, 4, 5], the same form as
     * List.toString.
     */
    private static String indexes(HeapReader reader, HeapDumpSetData data) throws IOException {
        ObjectSet set = reader.getNode(data.getSetNumber());
        TreeSet<Long> result = new TreeSet<>();
        for (LongIterator it = set.getIterator(); it.hasNext(); ) {
            result.add(it.next());
        }
        return result.toString();
    }

    @Test
    void filtersSetZeroByReferencePaths() throws IOException {
        HeapReader reader = TestHeap.open(dir);
        HeapQueryRunner runner = new HeapQueryRunner(reader);
        List<ReferenceLocator> next = Arrays.asList(NEXT);
        // b is the only Node whose next is 0. Objects without a next field, such as s or the
        // classes, match neither this rule nor the next one.
        assertEquals(List.of((long) B).toString(), indexes(reader, runner.evaluate(FilterRule.createWithType(0, next, MatchType.NULL_REFERENCE))));
        assertEquals(List.of((long) A, (long) C, (long) D).toString(), indexes(reader, runner.evaluate(FilterRule.createWithType(0, next, MatchType.NON_NULL_REFERENCE))));
        // next.value == 5: a and d point to b
        assertEquals(List.of((long) A, (long) D).toString(), indexes(reader, runner.evaluate(FilterRule.createWithValuePair(0, Arrays.asList(NEXT, VALUE), 5, 5))));
        // the class Node: head is d, whose next is not null
        assertEquals(List.of((long) NODE).toString(), indexes(reader, runner.evaluate(FilterRule.createWithType(0, Arrays.asList(HEAD, NEXT), MatchType.NON_NULL_REFERENCE))));
        // the class Node: its static count 4 lies in 3..5
        assertEquals(List.of((long) NODE).toString(), indexes(reader, runner.evaluate(FilterRule.createWithValuePair(0, Arrays.asList(COUNT), 3, 5))));
        // a.name.value is the char[] "hi"
        assertEquals(List.of((long) A).toString(), indexes(reader, runner.evaluate(FilterRule.createWithArray(0, Arrays.asList(NAME, CHARS_FIELD), MatchType.EQUALS, new Character[]{'h', 'i'}))));
        // A one-char array h differs from hi in length, so nothing matches.
        assertEquals("[]", indexes(reader, runner.evaluate(FilterRule.createWithArray(0, Arrays.asList(NAME, CHARS_FIELD), MatchType.EQUALS, new Character[]{'h'}))));
        // A string condition compares the text of a.name directly, with no char array step.
        assertEquals(List.of((long) A).toString(), indexes(reader, runner.evaluate(FilterRule.createWithString(0, Arrays.asList(NAME), MatchType.EQUALS, "hi", false))));
        // No name equals ho, so the result is empty.
        assertEquals("[]", indexes(reader, runner.evaluate(FilterRule.createWithString(0, Arrays.asList(NAME), MatchType.EQUALS, "ho", false))));
    }
}
