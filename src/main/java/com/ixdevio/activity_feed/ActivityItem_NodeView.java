package com.ixdevio.activity_feed;

import com.ixdevio.model.UserInfo;
import com.ixdevio.model.node.News;
import com.ixdevio.model.node.Node;

import java.util.List;

/**
 * A row of an activity feed. The adapter casts rows between View and this interface.
 */
public interface ActivityItem_NodeView {

    void setController(ActivityItemNodeViewController controller);

    void setNews(News news);

    void setFeedType(String feedType);

    /**
     * What the screen showing the feed does when a part of a row is tapped.
     */
    interface ActivityItemNodeViewController {
        void rOnUserClick(UserInfo user);

        void rOnUserFollow(UserInfo user, boolean follow);

        void rOnPodNodeClick(Node node);

        void rOnPodNodeFollow(Node node, boolean follow);

        void rOnFolderNodeClick(Node node);

        void rOnLeafNodeClick(Node[] nodes, int index);

        void rOnLeafNodeClick(List<String> scids);

        void rOnNodeComment(Node node);

        void rOnNodeEdit(Node node);

        void rOnNodeDelete(Node node);

        void rOnNodeShare(Node node);
    }
}
