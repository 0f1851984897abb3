package com.ixdevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;

/**
 * A view showing one node that it loads by scid. Subclasses inflate their layout into this view and
 * fill it in setData once the node is there.
 */
public abstract class NodeViewBase extends LinearLayout {
    protected Node node = null;
    protected String scid = null;
    /**
     * The store holds listeners weakly, so the pending one is kept here.
     */
    private NodeListener listener = null;

    public NodeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScid(String scid) {
        this.scid = scid;
        listener = new NodeListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
    }

    public abstract void recycle();

    protected abstract void setData();

    private class NodeListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(Node item) {
            // A view that was given another scid meanwhile ignores the older answer.
            if (listener == this) {
                listener = null;
                node = item;
                setData();
            }
        }

        @Override
        public void requestFailed(int errorState) {
            if (listener == this) {
                listener = null;
            }
        }
    }
}
