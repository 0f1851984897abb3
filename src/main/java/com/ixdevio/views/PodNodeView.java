/*
 * Lays out a node's children as a grid of FolderTileView tiles sized from the screen. When the
 * node can be edited, an add-module footer follows the tiles; when it has no children and cannot
 * be edited, an empty-state message is shown instead. setNode rebuilds every child view. onMeasure
 * sizes the tiles through onMeasureChild, which stores the size in childWidth and childHeight, and
 * onLayout places the children using those stored values. Child i is the tile for the node's i-th
 * child scid, and the footer, when present, is the last child. With an odd tile count above one,
 * the first tile spans both columns.
 */
package com.ixdevio.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;

public class PodNodeView extends ViewGroup {
    /**
     * Each tile receives this controller when it is created, while the footer reads it when
     * tapped. Tiles therefore get a controller only if setModuleController runs before setNode.
     */
    private FolderTileView.NodeGridItemViewController mController = null;
    private Node node = null;

    /**
     * Holds the screen size minus the header bar and status bar heights. It is computed once in
     * the constructor and fixes both the width and the tile sizes.
     */
    private final Point screenSize = new Point();
    /**
     * Written by onMeasureChild and read afterwards by onMeasure and onLayout, so layout relies on
     * the values from the latest measure pass.
     */
    int childWidth;
    int childHeight;

    public PodNodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getSize(screenSize);
        // Looks up the platform's status_bar_height dimension by name; if the lookup returns no
        // id, the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // For example, a 1920 px tall screen with a 168 px header and a 72 px status bar leaves
        // 1680 px for tiles.
        screenSize.y -= (getContext().getResources().getDimension(R.dimen.headerbar_height) +  statusBarHeight);
    }

    public PodNodeView(Context context) {
        this(context, null);
    }

    public void setNode(Node node) {
        this.node = node;
        // Old children are removed first, so the child count reflects only the new node when
        // getTileCount runs.
        removeAllViews();
        displayData();
    }

    public void setModuleController(FolderTileView.NodeGridItemViewController controller) {
        mController = controller;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //FIXME: Hard Coded value for both the add module
        final int addModuleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                100, getResources().getDisplayMetrics());
        // getTileCount counts tiles only. When the node is editable, the footer sits at index
        // getTileCount(), the last child.
        if (getTileCount() == 0) {
            // With no tiles, the only child (footer or empty view) gets the full width and 250 dp
            // of height, the same height onMeasure gives the footer.
            if (getChildAt(0) != null) {
                int addModuleHeightEmpty = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        250, getResources().getDisplayMetrics());
                getChildAt(0).layout(0, 0, screenSize.x, addModuleHeightEmpty);
            }
        } else if (getTileCount() == 1) {
            if (getChildAt(0) != null) {
                // A single tile takes childWidth by childHeight at the top, and the footer sits
                // below it at full width and 100 dp high.
                getChildAt(0).layout(0, 0, childWidth, childHeight);
            }
            if (getChildAt(getTileCount()) != null) {
                getChildAt(getTileCount()).layout(0, childHeight, screenSize.x, childHeight + addModuleHeight);
            }
        } else if (getTileCount() == 2) {
            // Two tiles sit side by side in landscape and are stacked in portrait, and the footer
            // goes under the last row.
            if (isLandscape()) {
                if (getChildAt(0) != null)
                    getChildAt(0).layout(0, 0, childWidth, childHeight);
                if (getChildAt(1) != null)
                    getChildAt(1).layout(childWidth,  0, childWidth*2, childHeight);
                if (getChildAt(getTileCount()) != null) {
                    getChildAt(getTileCount()).layout(0, childHeight, screenSize.x, childHeight + addModuleHeight);
                }
            } else {
                if (getChildAt(0) != null)
                    getChildAt(0).layout(0, 0, childWidth, childHeight);
                if (getChildAt(1) != null)
                    getChildAt(1).layout(0, childHeight, childWidth, childHeight*2);
                if (getChildAt(getTileCount()) != null) {
                    getChildAt(getTileCount()).layout(0, childHeight * 2, screenSize.x, childHeight * 2 + addModuleHeight);
                }
            }
        } else {
            // For odd counts from 3 up, tile 0 fills row 0 across both columns and the rest fill
            // two-column rows from row 1. Tracing j: 1 goes to column 0 of row 1, 2 to column 1 of
            // row 1, 3 to column 0 of row 2. With 5 tiles the footer lands on row (5+1)/2 = 3.
            if (getTileCount() != 1 && (getTileCount()) % 2 == 1) {
                if (getChildAt(0) != null)
                    getChildAt(0).layout(0, 0, childWidth * 2, childHeight);
                for (int j = 1; j < getTileCount(); j++) {
                    getChildAt(j).layout((j + 1) % 2 * childWidth, (j + 1) / 2 * childHeight, ((j + 1) % 2 + 1) * childWidth, ((j + 1) / 2 + 1) * childHeight);
                }
                if (getChildAt(getTileCount()) != null) {
                    getChildAt(getTileCount()).layout(0, (getTileCount() + 1) / 2 * childHeight, screenSize.x, (getTileCount() + 1) / 2 * childHeight + addModuleHeight);
                }
            } else {
                // For even counts from 4 up, tile j goes to column j%2 of row j/2. With 4 tiles
                // the footer lands on row 2.
                for(int j = 0; j < getTileCount(); j++) {
                    getChildAt(j).layout((j % 2) * childWidth, (j / 2) * childHeight, (j % 2 + 1) * childWidth, (j / 2 + 1) * childHeight);
                }
                if (getChildAt(getTileCount()) != null) {
                    getChildAt(getTileCount()).layout(0, (getTileCount() / 2) * childHeight, screenSize.x, getTileCount() / 2 * childHeight + addModuleHeight);
                }
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        Resources r = this.getResources();
        // The width always equals the screen width and ignores the parent's spec.
        int width = screenSize.x;
        int height = 1;
        final int count = getTileCount();

        // Measure the children
        for (int i = 0; i < count; ++i) {
            // Measuring the tiles first sets childWidth and childHeight, and the height
            // calculation below needs them.
            onMeasureChild(getChildAt(i), i);
        }
        if (getTileCount() == 1) {
            height = childHeight;
        } else if (getTileCount() == 2) {
            if (isLandscape()) {
                height = childHeight;
            } else {
                height = childHeight * 2;
            }
        } else {
            // Rows are (n-1)/2+1: 3 tiles give 2 rows, 4 give 2, and 5 give 3, which matches the
            // rows onLayout uses.
            height = childHeight * ((getTileCount() - 1) / 2 + 1);
        }
        //Measure the add footerView part.
        int addModuleHeight = 0;
        // The footer is measured at the full width, 100 dp high, or 250 dp when there are no
        // tiles, the same heights onLayout uses.
        if (getChildAt(getTileCount()) != null) {
            int addModuleHeight1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    100, r.getDisplayMetrics());
            int addModuleHeightSpec = MeasureSpec.makeMeasureSpec(addModuleHeight1, MeasureSpec.EXACTLY);
            int addModuleWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            if (getTileCount() == 0) {
                addModuleHeight1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        250, r.getDisplayMetrics());
                getChildAt(getTileCount()).measure(addModuleWidthSpec, MeasureSpec.makeMeasureSpec(addModuleHeight1, MeasureSpec.EXACTLY));
                addModuleHeight = addModuleHeight1;
            } else {
                getChildAt(getTileCount()).measure(addModuleWidthSpec, addModuleHeightSpec);
                addModuleHeight = addModuleHeight1;
            }
        }
        // Both sizes are passed as EXACTLY specs, so the measured size of this view is exactly the
        // width and the total height computed here.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height + addModuleHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Every call computes the same tile size from the tile count and orientation, measures the
     * given child with it, and returns the height spec. For example, in portrait at 1080 by 1680,
     * 4 tiles give 540 by 840 and 6 or more give 540 by 560.
     */
    private int onMeasureChild(View child, int index) {
        int width = screenSize.x;
        int height = screenSize.y;
        if (isLandscape()) {
            // In landscape a tile's height is never less than a third of the width after twice the
            // header height is taken off; smaller computed heights are raised to this value.
            int minChildHeight = (int)(width - getContext().getResources().getDimension(R.dimen.headerbar_height)*2)/3;
                if (getTileCount() == 1) {
                childWidth = width;
                childHeight = height;
            } else if (getTileCount() == 2) {
                childWidth = width / 2;
                childHeight = height;
            } else if (getTileCount() >= 6) {
                childWidth = width / 2;
                childHeight = height / 2;
            } else {
                childWidth = width / 2;
                childHeight = height / 2;
            }
            if (childHeight < minChildHeight) {
                childHeight = minChildHeight;
            }
        } else {
            if (getTileCount() == 1) {
                childWidth = width;
                childHeight = height;
            } else if (getTileCount() == 2) {
                childWidth = width;
                childHeight = height / 2;
            } else if (getTileCount() >= 6) {
                childWidth = width / 2;
                childHeight = height / 3;
            } else {
                childWidth = width / 2;
                childHeight = height / 2;
            }
        }

        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        // For odd counts above one, tile 0 is measured twice as wide, which matches the two-column
        // span onLayout gives it.
        if (getTileCount() != 1 && getTileCount() % 2 == 1 && index == 0) {
             widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth*2, MeasureSpec.EXACTLY);
        }
        child.measure(widthMeasureSpec, heightMeasureSpec);
        return heightMeasureSpec;
    }

    private boolean isLandscape() {
        // Compares the usable area after the bars are taken off, not the raw screen size.
        return screenSize.x > screenSize.y;
    }

    private void displayData() {
        // A null or empty child list is treated the same as no children.
        if (node != null && (node.getChildren() != null) && node.getChildren().size()!=0) {
            ArrayList<String> childNodes = node.getChildren();
            for (int i=0; i < childNodes.size(); i++) {
                String child = childNodes.get(i);
                addFolderTile(child, i);
            }
            // Editable nodes with tiles get footer_add_module; editable nodes without tiles get
            // tile_add_module instead.
            if (getCanEdit()) {
                addModuleFooter(R.layout.footer_add_module);
            }
        } else {
            if (getCanEdit()) {
                addModuleFooter(R.layout.tile_add_module);
            } else {
                addEmptyView();
            }
        }
        requestLayout();
    }

    private int getTileCount() {
        // An editable node always has exactly one footer added by displayData, so that child is
        // left out of the count. A non-editable node with no children has only the empty-state
        // view, which counts as one tile and is sized like a single full-screen tile.
        return getCanEdit() ? getChildCount() - 1 : getChildCount();
    }

    private boolean getCanEdit() {
       // Measure and layout reach this through getTileCount, so setNode must run before the first
       // layout pass.
       return node.isCanEdit();
    }

    private void addFolderTile(String scid, int index) {
        FolderTileView view = new FolderTileView(getContext());
        view.setIndex(index);
        view.setScid(scid);
        // These 500 by 500 params do not set the size, because onMeasure measures every child with
        // its own EXACTLY specs.
        view.setLayoutParams(new LayoutParams(500, 500));
        view.setController(mController);
        addView(view);
    }

    private void addModuleFooter(int layout) {
        LayoutInflater layoutInflater = (LayoutInflater) BaseApplication.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the view's layout params come only from the line below.
        View addModuleView = layoutInflater.inflate(layout, null, false);
        addModuleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mController is read when the tap happens, so it must be set by then.
                mController.addFolderClicked();
            }
        });
        //TODO Remove this hard coding of size
        addModuleView.setLayoutParams(new LayoutParams(500, 500));
        addView(addModuleView);
    }

    private void addEmptyView () {
        LayoutInflater layoutInflater = (LayoutInflater) BaseApplication.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Shown only when the node has no children and cannot be edited.
        View view = layoutInflater.inflate(R.layout.empty_container_message, null, false);
        view.setLayoutParams(new LayoutParams(500, 500));
        addView(view);
    }



}
