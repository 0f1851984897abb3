// The app's replacement server (a stand-in), written from the app's calls: activity feeds, collections, categories, pod lists, search, push packets.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class FeedHandler {
    private final State state;

    FeedHandler(State state) {
        this.state = state;
    }

    boolean handle(StubServer.Call c) throws IOException {
        if (c.at("GET", "home", "activity_feed")) {
            if (c.needUser() != null) feed(c, null, null);
        } else if (c.at("GET", "n", "*", "_", "activity_feed")) {
            State.Node node = state.nodes.get(c.seg[1]);
            if (node == null || !state.canView(node, c.viewer())) c.error(404, "No such item");
            else feed(c, null, node);
        } else if (c.at("GET", "*", "activity_feed") && !State.RESERVED.contains(c.seg[0])) {
            State.User user = new AccountHandler(state).userByNameOrUuid(c.seg[0]);
            if (user == null) c.error(404, "No such user");
            else feed(c, user, null);
        } else if (c.at("GET", "home", "followed_pods")) {
            if (c.needUser() != null) c.ok(State.map("nodes", nodeList(c, followedPods(c.user, c.viewer()))));
        } else if (c.at("POST", "home", "followed_pods")) {
            followPod(c, c.string("pod_scid"), true);
        } else if (c.at("DELETE", "home", "followed_pods", "*")) {
            followPod(c, c.seg[2], false);
        } else if (c.at("GET", "collections")) {
            collections(c);
        } else if (c.at("GET", "pod_categories")) {
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<Integer, String> category : state.categories.entrySet()) {
                List<State.Node> pods = firstN(explore(c, null, category.getKey()), c.qInt("pods_per", 10));
                list.add(State.map("name", category.getValue(), "url", "/pods/category/" + category.getKey(),
                        "empty_string", "No pods in " + category.getValue() + " yet", "id", category.getKey(),
                        "subtype", "", "pods", nodeList(c, pods)));
            }
            c.ok(State.map("categories", list));
        } else if (c.at("GET", "content", "get_pod_categories")) {
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<Integer, String> category : state.categories.entrySet()) {
                list.add(State.map("id", category.getKey(), "name", category.getValue(), "url", "/pods/category/" + category.getKey()));
            }
            c.ok(State.map("categories", list));
        } else if (c.at("GET", "pods", "mine") || c.at("GET", "pods", "shared_with_edit")) {
            if (c.needUser() == null) return true;
            List<State.Node> pods = new ArrayList<State.Node>();
            for (State.Node pod : state.pods()) {
                boolean mine = c.user.uuid.equals(pod.ownerUuid);
                if (c.seg[1].equals("mine") ? mine : !mine && State.atLeast(state.access(pod, c.user.uuid), State.EDIT)) pods.add(pod);
            }
            // in scid order, the order in which the app keeps its lists of pods
            pods.sort((a, b) -> a.scid.compareTo(b.scid));
            podList(c, pods);
        } else if (c.at("GET", "pods", "explore")) {
            podList(c, explore(c, c.q("user_uuid"), null));
        } else if (c.at("GET", "pods", "category", "*")) {
            try {
                podList(c, explore(c, null, Integer.valueOf(c.seg[2])));
            } catch (NumberFormatException e) {
                c.error(404, "No such category");
            }
        } else if (c.at("GET", "*", "followed_pods") && !State.RESERVED.contains(c.seg[0])) {
            State.User user = new AccountHandler(state).userByNameOrUuid(c.seg[0]);
            if (user == null) c.error(404, "No such user");
            else podList(c, followedPods(user, c.viewer()));
        } else if (c.at("GET", "search_mobile")) {
            search(c);
        } else if (c.at("GET", "notifications", "*")) {
            if (c.needUser() == null) return true;
            for (State.Notice notice : state.notices) {
                if (Long.toString(notice.id).equals(c.seg[1]) && notice.recipient.equals(c.user.uuid)) {
                    c.ok(state.noticeJson(notice, c.base));
                    return true;
                }
            }
            c.error(404, "No such notification");
        } else {
            return false;
        }
        return true;
    }

    /**
     * News newest first: a user's own actions (user given), what happened in a pod or folder (node
     * given), or else the logged-in user's feed: own actions, people and pods followed, own pods,
     * and actions on the user. offset_id with direction OLDER_THAN or NEWER_THAN pages; limit caps.
     */
    private void feed(StubServer.Call c, State.User user, State.Node inside) throws IOException {
        int limit = Math.max(1, c.qInt("limit", 10));
        int offset = c.qInt("offset_id", -1);
        boolean newer = "NEWER_THAN".equals(c.q("direction"));
        State.User me = c.user;
        List<State.News> matching = new ArrayList<State.News>();
        for (int i = state.news.size() - 1; i >= 0; i--) {
            State.News item = state.news.get(i);
            State.Node node = item.scid == null ? null : state.nodes.get(item.scid);
            State.Node pod = node == null ? null : state.podOf(node);
            if (node != null && !state.canView(node, c.viewer())) continue;
            if (offset >= 0 && (newer ? item.id <= offset : item.id >= offset)) continue;
            boolean belongs;
            if (user != null) belongs = item.user1.equals(user.uuid);
            else if (inside != null) belongs = node != null && state.isInside(node, inside.scid);
            else belongs = item.user1.equals(me.uuid) || me.followedUsers.contains(item.user1) || me.uuid.equals(item.user2)
                    || (pod != null && (me.followedPods.contains(pod.scid) || me.uuid.equals(pod.ownerUuid)));
            if (belongs) matching.add(item);
        }
        // NEWER_THAN: the newest items above the offset
        List<Object> page = new ArrayList<Object>();
        for (int i = 0; i < matching.size() && page.size() < limit; i++) page.add(state.newsJson(matching.get(i), c.viewer(), c.base));
        c.ok(State.map("news", page));
    }

    private void followPod(StubServer.Call c, String scid, boolean follow) throws IOException {
        if (c.needUser() == null) return;
        State.Node pod = scid == null ? null : state.nodes.get(scid);
        if (pod == null && !follow) {
            c.user.followedPods.remove(scid);
            c.ok(State.map());
        } else if (pod == null || !"POD".equals(pod.type) || !state.canView(pod, c.user.uuid)) {
            c.error(404, "No such pod");
        } else {
            state.followPod(c.user, pod, follow);
            c.ok(State.map("node", state.nodeJson(pod, c.user.uuid, c.base, 0)));
        }
    }

    /** In scid order, the order in which the app keeps the pods it follows. */
    private List<State.Node> followedPods(State.User user, String viewer) {
        List<State.Node> pods = new ArrayList<State.Node>();
        for (String scid : new TreeSet<String>(user.followedPods)) {
            State.Node pod = state.nodes.get(scid);
            if (pod != null && state.listed(pod, viewer)) pods.add(pod);
        }
        return pods;
    }

    /** Public pods (an owner's: all the viewer may see), optionally of one category. */
    private List<State.Node> explore(StubServer.Call c, String ownerUuid, Integer categoryId) {
        List<State.Node> pods = new ArrayList<State.Node>();
        for (State.Node pod : state.pods()) {
            if (!state.listed(pod, c.viewer())) continue;
            if (ownerUuid != null ? !ownerUuid.equals(pod.ownerUuid) : !pod.isPublic) continue;
            if (categoryId == null || categoryId == pod.categoryId) pods.add(pod);
        }
        return pods;
    }

    private static List<State.Node> firstN(List<State.Node> pods, int n) {
        return pods.size() > n ? pods.subList(0, Math.max(0, n)) : pods;
    }

    private List<Object> nodeList(StubServer.Call c, List<State.Node> pods) {
        List<Object> list = new ArrayList<Object>();
        for (State.Node pod : pods) list.add(state.nodeJson(pod, c.viewer(), c.base, 0));
        return list;
    }

    /** {"nodes":[…]}: at most limit pods after the one named by offset_scid. */
    private void podList(StubServer.Call c, List<State.Node> pods) throws IOException {
        String after = c.q("offset_scid");
        List<State.Node> page = new ArrayList<State.Node>();
        boolean started = after == null;
        for (State.Node pod : pods) {
            if (started) page.add(pod);
            if (pod.scid.equals(after)) started = true;
        }
        c.ok(State.map("nodes", nodeList(c, firstN(page, Math.max(1, c.qInt("limit", 10))))));
    }

    private void collections(StubServer.Call c) throws IOException {
        int count = Math.min(25, Math.max(1, c.qInt("item_count", 10)));
        List<Object> rows = new ArrayList<Object>();
        if (c.user != null) {
            List<State.Node> mine = new ArrayList<State.Node>();
            for (State.Node pod : state.pods()) {
                if (c.user.uuid.equals(pod.ownerUuid)) mine.add(pod);
            }
            rows.add(State.map("type", "POD", "subtype", "MINE", "id", 1, "name", "My Pods", "url", "/pods/mine",
                    "empty_string", "You have no pods yet", "items", nodeList(c, firstN(mine, count))));
            rows.add(State.map("type", "POD", "subtype", "FOLLOWED", "id", 2, "name", "Pods I Follow",
                    "url", "/" + c.user.userName + "/followed_pods", "empty_string", "You follow no pods yet",
                    "items", nodeList(c, firstN(followedPods(c.user, c.viewer()), count))));
        }
        List<Object> categories = new ArrayList<Object>();
        List<Object> categoryRows = new ArrayList<Object>();
        for (Map.Entry<Integer, String> category : state.categories.entrySet()) {
            List<State.Node> pods = explore(c, null, category.getKey());
            String thumbnail = null;
            for (State.Node pod : pods) {
                if (thumbnail == null) thumbnail = pod.imageUrl;
            }
            String url = "/pods/category/" + category.getKey();
            categories.add(State.map("id", category.getKey(), "name", category.getValue(), "url", url, "thumbnail_url", thumbnail));
            if (!pods.isEmpty()) {
                categoryRows.add(State.map("type", "POD", "subtype", "", "id", 100 + category.getKey(),
                        "name", category.getValue(), "url", url, "empty_string", "No pods in " + category.getValue() + " yet",
                        "items", nodeList(c, firstN(pods, count))));
            }
        }
        rows.add(State.map("type", "CATEGORY", "id", 3, "name", "Categories", "url", "/pod_categories", "items", categories));
        rows.addAll(categoryRows);
        c.ok(State.map("collections", rows));
    }

    /** type all|pod|user, q, limit, page (from 1): pods by title, summary or keywords, then people by name. */
    private void search(StubServer.Call c) throws IOException {
        String type = c.q("type") == null ? "all" : c.q("type");
        String words = c.q("q") == null ? "" : c.q("q").trim().toLowerCase();
        int limit = Math.max(1, c.qInt("limit", 10));
        int page = Math.max(1, c.qInt("page", 1));
        List<Object> found = new ArrayList<Object>();
        if (!type.equals("user")) {
            for (State.Node pod : state.pods()) {
                String text = (pod.title + " " + pod.summary + " " + pod.keywords).toLowerCase();
                if (!state.listed(pod, c.viewer()) || !text.contains(words)) continue;
                State.User owner = state.users.get(pod.ownerUuid);
                found.add(State.map("type", "pod", "uuid", pod.scid, "title", pod.title,
                        "image_url", pod.imageUrl == null ? "" : pod.imageUrl, "description", pod.summary,
                        "subtitle", owner == null ? "" : owner.displayName, "node", state.nodeJson(pod, c.viewer(), c.base, 0)));
            }
        }
        if (!type.equals("pod")) {
            for (State.User user : state.users.values()) {
                if (!(user.userName + " " + user.displayName).toLowerCase().contains(words)) continue;
                found.add(State.map("type", "user", "uuid", user.uuid, "title", user.displayName,
                        "image_url", user.profilePicUrl == null ? "" : user.profilePicUrl, "description", user.bio,
                        "subtitle", user.userName));
            }
        }
        int from = Math.min(found.size(), (page - 1) * limit);
        c.ok(State.map("results", new ArrayList<Object>(found.subList(from, Math.min(found.size(), from + limit)))));
    }
}
