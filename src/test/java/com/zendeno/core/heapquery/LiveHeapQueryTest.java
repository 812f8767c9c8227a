/*
 * Checks string and value conditions that a heap dump cannot answer by itself, using a stub agent
 * on a local socket. In the first test the String text lives only in the agent, so the EQUALS
 * match on the session name is evaluated there, and a rule on an unknown class comes back as an
 * error carrying the remote trace. The second test makes the agent report itself as JVMPI, and the
 * same match is answered from the format-1 dump it writes. Both tests close the connection and
 * then the agent in finally, so they are closed even when an assertion fails.
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionSettings;
import com.zendeno.core.comm.agent.SecondaryConnection;
import com.zendeno.core.comm.data.HeapDumpFileResponse;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.internal.AgentConnection;
import com.zendeno.core.comm.message.FilterRule;
import com.zendeno.core.comm.request.FlagRequest;
import com.zendeno.core.comm.request.MatchType;
import com.zendeno.core.heap.HeapObjectRecord;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.DumpOptions;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapdump.v1.ProfilerHeapReader;
import com.zendeno.core.heapdump.v2.ThreadHeapReader;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.stub.CommandHandler;
import com.zendeno.stub.StubAgent;
import com.zendeno.stub.heap.HeapHandlers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Conditions that the dump cannot answer (it has no primitive values) go to the stand-in agent,
 * which evaluates them on the objects it dumped.
 */
@Timeout(120)
class LiveHeapQueryTest {
    @TempDir
    File dir;

    @Test
    void liveVmEvaluatesStringMatchesAndReportsItsErrors() throws IOException {
        StubAgent stub = StubAgent.start(0, 0);
        SecondaryConnection connection = new SecondaryConnection("127.0.0.1", stub.getPort(), 5000, null);
        try {
            HeapDumpFileResponse response = (HeapDumpFileResponse) connection.sendCommandSync(CommandType.HEAP_DUMP, new FlagRequest(false));
            ThreadHeapReader reader = new ThreadHeapReader(response.getFile(), (AgentConnection) connection.getAgent(), new DumpOptions(), 0,
                ConnectionSettings.NONE, 0, dir);
            // The dump must load before any set can be built from it.
            assertTrue(reader.read());

            // the Strings of the dump: their text is in the live VM only
            ObjectSet strings = strings(reader);
            // The returned data is overwritten below; what this call checks lies in the helper's
            // assertions.
            HeapDumpSetData data = matchSessionName(stub, reader, strings);

            // Class id 999 is not a class of the agent's heap, which is what the error below
            // reports.
            ReferenceLocator unknown = new ReferenceLocator(999L, "x", ReferenceKind.INSTANCE_FIELD, 0);
            // A value range needs primitive values that the dump lacks, so this rule goes to the
            // agent as well.
            data = new HeapQueryRunner(reader).evaluate(FilterRule.createWithValuePair(strings.getId(), Collections.singletonList(unknown), 1, 2));
            // The error comes back inside the set data rather than as an exception. String.valueOf
            // keeps the contains call from failing on a missing trace, and the trace itself serves
            // as the failure message.
            assertTrue(data.hasError());
            assertFalse(data.hasSingleClassId());
            assertTrue(String.valueOf(data.getRemoteThrowableTrace()).contains("unknown class"), data.getRemoteThrowableTrace());
        } finally {
            connection.close();
            stub.close();
        }
    }

    @Test
    void jvmpiDumpAnswersStringMatchesItself() throws IOException {
        StubAgent stub = StubAgent.start(0, 0);
        // a JVMPI VM: its dumps are in format 1, with their Strings' chars
        CommandHandler state = stub.handler(CommandType.GET_STATE);
        // Each GET_STATE first sets the JVMPI attribute on the session, and the rest of the answer
        // comes from the original handler. It is registered before the connection opens, so every
        // state request of this session passes through it.
        stub.register(CommandType.GET_STATE, (s, t, p, o) -> {
            s.getAttributes().put(HeapHandlers.JVMPI, Boolean.TRUE);
            return state.handle(s, t, p, o);
        });
        SecondaryConnection connection = new SecondaryConnection("127.0.0.1", stub.getPort(), 5000, null);
        try {
            HeapDumpFileResponse response = (HeapDumpFileResponse) connection.sendCommandSync(CommandType.HEAP_DUMP, new FlagRequest(false));
            // Format-1 dumps are read with ProfilerHeapReader.
            ProfilerHeapReader reader = new ProfilerHeapReader(response.getFile(), (AgentConnection) connection.getAgent(), new DumpOptions(), 0,
                ConnectionSettings.NONE, 0, dir);
            assertTrue(reader.read());
            ObjectSet strings = strings(reader);
            // Same match and same checks as in the first test, but no error is expected because
            // the dump answers it.
            matchSessionName(stub, reader, strings);
        } finally {
            connection.close();
            stub.close();
        }
    }

    /**
     * Builds a set of every record whose class is java.lang.String. Records without class info are
     * skipped, and a dump with no Strings gives an empty set.
     */
    private static ObjectSet strings(HeapReader reader) throws IOException {
        ObjectSet strings = reader.createNode(true);
        for (int i = 0; i < reader.getObjectCount(); i++) {
            HeapObjectRecord record = reader.getRecord(i);
            if (record.getClassInfo() != null && record.getClassInfo().getName().equals("java.lang.String")) {
                strings.add(record, i);
            }
        }
        return strings;
    }

    /** Matches the strings equal to the stand-in's session thread name; all matches are such strings. */
    private static HeapDumpSetData matchSessionName(StubAgent stub, HeapReader reader, ObjectSet strings) throws IOException {
        // The path is empty, so the condition applies to each String of the set itself.
        HeapDumpSetData data = new HeapQueryRunner(reader).evaluate(FilterRule.createWithString(strings.getId(), Collections.emptyList(), MatchType.EQUALS, "stub-agent-session", false));
        assertFalse(data.hasError(), data.getRemoteThrowableTrace());
        ObjectSet set = reader.getNode(data.getSetNumber());
        // An empty result would let the loop below prove nothing, so at least one match is
        // required.
        assertTrue(set.getSize() > 0);
        for (LongIterator it = set.getIterator(); it.hasNext(); ) {
            // Each match is mapped back to its live object through the agent, and that object's
            // text must be the session name.
            assertEquals("stub-agent-session", stub.object(reader.toExternalId(it.next())).toString());
        }
        return data;
    }
}
