package com.ixdevio.ixdevio.lib;

/**
 * Picks the pod new content is posted to.
 */
public class DestinationSelectorActivity_Post extends DestinationSelectorActivity {

    public static ActivityLauncher getLauncher() {
        return new ActivityLauncher(DestinationSelectorActivity_Post.class);
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.choose_where_to_post;
    }
}
