/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import com.zendeno.agent.util.CommInputStream;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.core.comm.CommandType;

import java.io.IOException;

/**
 * Answers one command of the agent protocol. Register it with {@link StubAgent#register}.
 * <p>
 * Contract:
 * <ul>
 * <li>{@code params} reads the command's parameter bytes (id size already set to the session's);
 *     read them as the request class's {@code writeCustom} wrote them. Unread bytes are dropped.</li>
 * <li>{@code body} is a buffer for the reply (id size set). Write ONLY the type-specific fields, i.e.
 *     what the reply class's {@code readCustom} reads after {@code super.readCustom} (the common header
 *     {@code long timeStamp, int eventId} is written by the session).</li>
 * <li>Return the reply class's flags, an OR of {@link #STREAMED}, {@link #REPLAYABLE},
 *     {@link #PERSISTENT} (0 for none). The session then writes the response frame:
 *     {@code long ts, int responseTypeId (= the command's id), long ts, int eventId, body}, the method
 *     block if STREAMED, the class block if REPLAYABLE, a thread-description reply (with its own method
 *     and class blocks) if PERSISTENT, and the trailer. Classes and methods that the body refers to
 *     must be registered through {@link AgentSession#classId}/{@link AgentSession#methodId} while
 *     writing, so that they travel in those blocks.</li>
 * <li>Return {@link #NO_REPLY} for a fire-and-forget command (response id 0, no trailer; the body
 *     is discarded), or {@link #UNSUPPORTED} to answer with the unsupported reply.</li>
 * <li>Throwing an IOException ends the connection.</li>
 * </ul>
 * Handlers run on the connection's thread; one session never runs two handlers at once.
 */
@FunctionalInterface
public interface CommandHandler
{
    int STREAMED = 1;
    int REPLAYABLE = 2;
    int PERSISTENT = 4;
    int NO_REPLY = -1;
    int UNSUPPORTED = -2;

    int handle(AgentSession session, CommandType type, CommInputStream params, CommOutputStream body) throws IOException;
}
