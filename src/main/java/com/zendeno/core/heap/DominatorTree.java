package com.zendeno.core.heap;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Dominator tree of the object graph, over object indexes. A virtual root (-1) holds the GC roots;
 * objects not reachable from them hang from it too. Built with the iterative algorithm of Cooper,
 * Harvey and Kennedy; the same pass fills the retained sizes.
 */
public class DominatorTree {
    /**
     * dominators is -1 for top-level objects; children is grouped by dominator, with the virtual
     * root's group at slot count.
     */
    private final int[] dominators;
    private final int[] childStart;
    private final int[] children;

    /**
     * @param start the references of object i are targets[start[i]] to targets[start[i + 1] - 1]
     * @param retainedSizes filled with the shallow size of each object plus that of all it dominates
     */
    public DominatorTree(int count, int[] start, int[] targets, int[] roots, long[] sizes, long[] retainedSizes) {
        // The virtual root uses the extra slot count in every per-node array.
        int root = count;
        // depth-first postorder from the virtual root; unreached objects become extra root edges
        int[] postorder = new int[count + 1];
        int[] order = new int[count + 1];
        boolean[] visited = new boolean[count + 1];
        boolean[] rootEdge = new boolean[count];
        // Each object is pushed at most once, so count slots always suffice for the explicit
        // stack.
        int[] stack = new int[count];
        int[] position = new int[count];
        int numbered = 0;
        // Roots are walked first, then every object in index order, so objects unreachable from
        // the roots are still numbered.
        for (int c = 0; c < roots.length + count; c++) {
            int first = c < roots.length ? roots[c] : c - roots.length;
            // a GC root hangs from the virtual root even when an earlier root reaches it
            rootEdge[first] |= c < roots.length;
            if (visited[first]) {
                continue;
            }
            // Each walk's start gets a root edge, so every node has a predecessor whose dominator
            // is known.
            rootEdge[first] = true;
            visited[first] = true;
            int depth = 0;
            stack[0] = first;
            position[0] = start[first];
            while (depth >= 0) {
                int node = stack[depth];
                if (position[depth] < start[node + 1]) {
                    int next = targets[position[depth]++];
                    if (!visited[next]) {
                        visited[next] = true;
                        stack[++depth] = next;
                        position[depth] = start[next];
                    }
                } else {
                    postorder[node] = numbered;
                    order[numbered++] = node;
                    depth--;
                }
            }
        }
        // The virtual root is numbered last, so intersect's climbs always stop at it.
        postorder[root] = numbered;
        order[numbered] = root;

        // predecessors
        int[] predStart = new int[count + 1];
        for (int i = 0; i < start[count]; i++) {
            predStart[targets[i]]++;
        }
        for (int i = 0; i < count; i++) {
            predStart[i] += rootEdge[i] ? 1 : 0;
        }
        // Counts become start offsets, e.g. counts 2,0,1,0 become 0,2,2,3, and predStart[count]
        // holds the total.
        for (int i = 0, sum = 0; i <= count; i++) {
            int n = predStart[i];
            predStart[i] = sum;
            sum += n;
        }
        int[] preds = new int[predStart[count]];
        int[] fill = Arrays.copyOf(predStart, count);
        for (int i = 0; i < count; i++) {
            for (int r = start[i]; r < start[i + 1]; r++) {
                preds[fill[targets[r]]++] = i;
            }
            if (rootEdge[i]) {
                preds[fill[i]++] = root;
            }
        }

        // -1 means not yet processed; the root dominating itself ends intersect.
        int[] idom = new int[count + 1];
        Arrays.fill(idom, -1);
        idom[root] = root;
        boolean changed = true;
        while (changed) {
            changed = false;
            // Reverse postorder, leaving out the root at order[numbered]; passes repeat until none
            // changes an idom.
            for (int k = numbered - 1; k >= 0; k--) {
                int node = order[k];
                int newIdom = -1;
                for (int p = predStart[node]; p < predStart[node + 1]; p++) {
                    int pred = preds[p];
                    // Predecessors not yet processed are skipped; the first processed one seeds
                    // newIdom.
                    if (idom[pred] != -1) {
                        newIdom = newIdom == -1 ? pred : intersect(pred, newIdom, idom, postorder);
                    }
                }
                if (idom[node] != newIdom) {
                    idom[node] = newIdom;
                    changed = true;
                }
            }
        }

        // a dominator comes after all it dominates in postorder
        for (int i = 0; i < count; i++) {
            retainedSizes[i] = sizes[i];
        }
        for (int k = 0; k < numbered; k++) {
            int node = order[k];
            // Top-level objects keep their own totals as the retained sizes under the virtual
            // root.
            if (idom[node] != root) {
                retainedSizes[idom[node]] += retainedSizes[node];
            }
        }

        dominators = new int[count];
        childStart = new int[count + 2];
        for (int i = 0; i < count; i++) {
            dominators[i] = idom[i] == root ? -1 : idom[i];
            // Counts are shifted by one, so after the prefix sum childStart[d] is d's first child
            // slot; the root lands at count + 1.
            childStart[idom[i] + 1]++;
        }
        for (int i = 0; i <= count; i++) {
            childStart[i + 1] += childStart[i];
        }
        Integer[] sorted = new Integer[count];
        for (int i = 0; i < count; i++) {
            sorted[i] = i;
        }
        Arrays.sort(sorted, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                // b before a sorts largest first; the object sort is stable, so ties stay in index
                // order.
                return Long.compare(retainedSizes[b], retainedSizes[a]);
            }
        });
        children = new int[count];
        int[] next = Arrays.copyOf(childStart, count + 1);
        for (int i : sorted) {
            children[next[idom[i]]++] = i;
        }
    }

    /**
     * The node with the lower postorder number is the deeper one and climbs until both fingers
     * meet.
     */
    private static int intersect(int a, int b, int[] idom, int[] postorder) {
        while (a != b) {
            while (postorder[a] < postorder[b]) {
                a = idom[a];
            }
            while (postorder[b] < postorder[a]) {
                b = idom[b];
            }
        }
        return a;
    }

    /**
     * The objects that index dominates directly, largest retained size first; -1 gives the top
     * level.
     */
    public int[] getChildren(int index) {
        // -1 maps to the virtual root's slot, count.
        int node = index == -1 ? dominators.length : index;
        return Arrays.copyOfRange(children, childStart[node], childStart[node + 1]);
    }

    /** The immediate dominator of index, -1 at the top. */
    public int getDominator(int index) {
        return dominators[index];
    }
}
