/*
 * Reads a stream of execution sites and folds duplicates together. readCustom reads sites while a
 * boolean flag is true. For each one, mergeEntry looks for an earlier site on the same thread
 * whose first-child chain matches node by node to the same depth. mergeTrees then adds counts and
 * times along that chain into the earlier site. Sites with no match are appended in read order.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.TreeNode;
import com.zendeno.core.classdump.ExecutionSite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contains a list of ExecutionSites. A site whose thread id and single-child call chain match an
 * already read site is merged into that site instead of being added.
 */
public class EntryListMessage extends ProfilingData {

    private List entries = new ArrayList();

    public EntryListMessage() {
    }

    public List getEntries() {
        return entries;
    }

    @Override
    public void readCustom(CustomDataInput in, int version) throws IOException {
        super.readCustom(in, version);
        while (in.readBoolean()) {
            ExecutionSite site = new ExecutionSite();
            site.readFrom(in);
            if (!mergeEntry(entries, site)) {
                entries.add(site);
            }
        }
    }

    private boolean mergeEntry(List entries, ExecutionSite site) {
        for (Iterator it = entries.iterator(); it.hasNext();) {
            ExecutionSite toMerge = (ExecutionSite) it.next();
            if (toMerge.getThreadId() != site.getThreadId()) {
                continue;
            }
            TreeNode tree = site.getCallTree();
            TreeNode mergeTree = toMerge.getCallTree();
            boolean treesDiffer = false;
            // treesDiffer is set when a mismatch is found; it stops the walk early.
            while (!treesDiffer && tree.getChildCount() > 0 && mergeTree.getChildCount() > 0) {
                tree = tree.getChild(0);
                mergeTree = mergeTree.getChild(0);
                if (!tree.getValues().getName().equals(mergeTree.getValues().getName()) || tree.getValues().getLineNumber() != mergeTree.getValues().getLineNumber() && tree.getValues().getLineNumber() >= 0
                        && mergeTree.getValues().getLineNumber() >= 0) {
                    treesDiffer = true;
                }
            }

            if (treesDiffer || tree.getChildCount() != 0 || mergeTree.getChildCount() != 0) {
                continue;
            }

            mergeTrees(toMerge.getCallTree(), site.getCallTree());
            return true;
        }
        return false;
    }

    /**
     * Adds count and time from mergeTree into tree at the root and at each first child. Both
     * chains must have the same depth, which mergeEntry checked beforehand.
     */
    private void mergeTrees(TreeNode tree, TreeNode mergeTree) {
        tree.getValues().setCount(tree.getValues().getCount() + mergeTree.getValues().getCount());
        tree.getValues().setTime(tree.getValues().getTime() + mergeTree.getValues().getTime());
        while (tree.getChildCount() > 0) {
            tree = tree.getChild(0);
            mergeTree = mergeTree.getChild(0);
            tree.getValues().setCount(tree.getValues().getCount() + mergeTree.getValues().getCount());
            tree.getValues().setTime(tree.getValues().getTime() + mergeTree.getValues().getTime());
            if (mergeTree.getLineNumber() < 0) {
                // If the incoming node has no line number, the kept node is marked with -5.
                tree.getValues().setLineNumber((short) -5);
            }
        }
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
