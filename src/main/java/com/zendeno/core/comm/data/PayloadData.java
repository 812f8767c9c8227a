package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.FrontendProbeMetaData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent's probe descriptions (reply to GET_PROBE_DESCRIPTIONS).
 * <p>
 * Layout after the common header: {@code boolean enabled}; if enabled, a flag-terminated list
 * {@code {boolean true, UTF registeredName, UTF displayName, UTF description}* boolean false}.
 * Not enabled means the agent has no descriptions yet; the connection asks again later.
 */
public class PayloadData extends ProfilingData
{
    private boolean enabled;
    private Map entries = new HashMap();
    private Map payloadNames = new HashMap();

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Display name by registered probe name.
     */
    public Map getEntries()
    {
        return entries;
    }

    /**
     * Description by registered probe name.
     */
    public Map getPayloadNames()
    {
        return payloadNames;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException
    {
        super.readCustom(in, version);
        // When false, nothing more follows and both maps stay empty.
        enabled = in.readBoolean();
        if (enabled) {
            // Each entry starts with a true flag and a false flag ends the list, so an empty list
            // is one false byte.
            while (in.readBoolean()) {
                String name = in.readUTF();
                String displayName = in.readUTF();
                entries.put(name, displayName);
                // The description is the third UTF and is read here, after the display name, to
                // keep the wire order.
                payloadNames.put(name, new FrontendProbeMetaData(name, displayName, in.readUTF()));
            }
        }
    }
}
