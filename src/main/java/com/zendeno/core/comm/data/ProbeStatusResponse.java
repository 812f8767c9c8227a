/*
 * Decodes a status report from the agent. The report holds a VM kind, a block of boolean flags,
 * optional per-probe recording states, a list of ids, and a start and an end time. readCustom
 * reads them in one fixed order after the inherited fields, and the getters return what was read.
 * The field initializers hold only until the first read.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.VmKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeStatusResponse extends ProfilingData {

    private VmKind mode = VmKind.UNKNOWN;
    private boolean recording = false;
    private boolean eventRecording = false;
    private boolean sampling = false;
    private boolean enabled = true;
    private boolean flagF = false;
    private boolean flagG = false;
    private boolean flagH = false;
    private boolean flagI = false;
    private boolean profilingEnabled = false;
    private boolean flagL = false;
    private boolean flagM = false;
    private boolean flagN = false;
    private boolean flagEnd = false;
    private long startTime;
    private long endTime;
    private List entries = new ArrayList();
    private Map probes = new HashMap();

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        mode = VmKind.fromCode(in.readInt());
        // These booleans are read in wire order, which differs from the field declaration order.
        // Each read must stay where it is, or every later value shifts.
        recording = in.readBoolean();
        eventRecording = in.readBoolean();
        sampling = in.readBoolean();
        flagEnd = in.readBoolean();
        enabled = in.readBoolean();
        flagL = in.readBoolean();
        flagM = in.readBoolean();
        flagN = in.readBoolean();
        profilingEnabled = in.readBoolean();
        flagF = in.readBoolean();
        flagG = in.readBoolean();
        flagH = in.readBoolean();
        flagI = in.readBoolean();
        // A flag comes before the probe block, and when the flag is false no probe entries follow
        // at all.
        if (in.readBoolean()) {
            readProbes(in);
        }
        // Ids follow as flag-prefixed entries until a false flag.
        while (in.readBoolean()) {
            entries.add(in.readId());
        }
        startTime = in.readLong();
        endTime = in.readLong();
    }

    /**
     * Each entry is a UTF name followed by the four booleans that ProbeRecording reads. A repeated
     * name replaces the earlier state in the map.
     */
    private void readProbes(final CustomDataInput in) throws IOException {
        while (in.readBoolean()) {
            final String probeName = in.readUTF();
            final ProbeRecording recording = new ProbeRecording(in);
            probes.put(probeName, recording);
        }
    }

    public Map getProbes() {
        return probes;
    }

    public long getStartTime() {
        return startTime;
    }

    public VmKind getMode() {
        return mode;
    }

    public boolean isSampling() {
        return sampling;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isEventRecording() {
        return eventRecording;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public boolean isFlagL() {
        return flagL;
    }

    public boolean isFlagM() {
        return flagM;
    }

    public boolean isFlagN() {
        return flagN;
    }

    public boolean isFlagF() {
        return flagF;
    }

    public boolean isFlagG() {
        return flagG;
    }

    public boolean isFlagH() {
        return flagH;
    }

    public boolean isFlagI() {
        return flagI;
    }

    public List getEntries() {
        return entries;
    }

    public boolean isFlagEnd() {
        return flagEnd;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean isReplayable() {
        return true;
    }

    @Override
    public boolean isStreamed() {
        return true;
    }

}
