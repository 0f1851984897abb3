// The app's replacement server (a stand-in), written from the app's calls: its in-memory data and the JSON shapes of it.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Everything the server knows. Handlers and the test seeding methods both change it through the
 * methods here; callers hold the StubServer's lock.
 */
class State {
    /** Permission levels, as the app's Permission and PermissionsUtils read them: owner, then higher is more. */
    static final int OWNER = 0, VIEW = 100, ADD = 200, EDIT = 300, NONE = -1;
    /** First path segments of the server's own calls: no user may take these names. */
    static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("login", "home", "post_user",
            "username_available", "email_available", "post_password_reset", "resend_verification_email",
            "user_profile", "users", "n", "comments", "followers", "collections", "pod_categories", "content",
            "pods", "search_mobile", "notifications", "files", "images", "feeds"));

    static class User {
        String uuid, userName, password, email, displayName, googleUserId, profilePicUrl;
        String title = "", company = "", bio = "", website = "", city = "";
        boolean verified;
        final Set<String> followedUsers = new LinkedHashSet<String>();
        final Set<String> followedPods = new LinkedHashSet<String>();
    }

    static class Node {
        String scid, parentScid, type, ownerUuid, modifierUuid, contentUrl, imageUrl, originalFilename;
        String title = "", summary = "", keywords = "", addMode = "NORMAL";
        int categoryId = -1, viewCount;
        long filesize = -1, created, modified;
        boolean enabled = true, isPublic = true, hidden;
        final List<String> children = new ArrayList<String>();
        final Set<String> viewers = new HashSet<String>();
        final Set<String> likers = new LinkedHashSet<String>();
        final Map<String, Integer> permissions = new LinkedHashMap<String, Integer>();

        boolean isContainer() {
            return "POD".equals(type) || "FOLDER".equals(type);
        }
    }

    static class Comment {
        long id, created;
        String scid, userUuid, body;
    }

    static class News {
        long id, created, commentId;
        String type, user1, user2, scid, note, commentBody;
        final List<String> children = new ArrayList<String>();
    }

    static class Notice {
        long id;
        String recipient, type, userUuid, scid;
    }

    static class StoredFile {
        byte[] bytes;
        String contentType;
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    final List<Comment> comments = new ArrayList<Comment>();
    final List<News> news = new ArrayList<News>();
    final List<Notice> notices = new ArrayList<Notice>();
    final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    final Map<String, String> sessions = new LinkedHashMap<String, String>();
    /** csrf token handed out for an unknown Google identity → that Google user id. */
    final Map<String, String> googleTokens = new LinkedHashMap<String, String>();
    /** password reset token → user uuid (the mail itself is not sent). */
    final Map<String, String> passwordResets = new LinkedHashMap<String, String>();
    final List<Map<String, Object>> reviewRequests = new ArrayList<Map<String, Object>>();
    final Map<Integer, String> categories = new LinkedHashMap<Integer, String>();
    int otherCategoryId;
    private long lastId;
    private final SecureRandom random = new SecureRandom();

    State() throws IOException {
        // one category a line: "<id> <name>"
        java.io.InputStream in = StubServer.openData("categories.txt");
        if (in == null) throw new IOException("missing data file stubserver/categories.txt");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            categories.put(id, line.substring(space + 1).trim());
            if ("Other".equals(line.substring(space + 1).trim())) otherCategoryId = id;
        }
        reader.close();
    }

    /** Ids that only grow, so news, comments and notices sort by them. */
    long nextId() {
        return ++lastId;
    }

    String token() {
        return new java.math.BigInteger(130, random).toString(36);
    }

    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    // ---- users ----

    User userByName(String nameOrEmail) {
        for (User user : users.values()) {
            if (user.userName.equalsIgnoreCase(nameOrEmail) || user.email.equalsIgnoreCase(nameOrEmail)) return user;
        }
        return null;
    }

    User userByGoogleId(String googleUserId) {
        for (User user : users.values()) {
            if (googleUserId.equals(user.googleUserId)) return user;
        }
        return null;
    }

    /** Why a user name can't be taken, or null when it is free. */
    String userNameProblem(String userName, User self) {
        if (userName == null || !userName.matches("[A-Za-z0-9_.-]{2,40}")) return "Use 2 to 40 letters, digits, '.', '_' or '-'";
        User other = userByName(userName);
        if ((other != null && other != self) || RESERVED.contains(userName.toLowerCase())) return "Username already in use";
        return null;
    }

    String emailProblem(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) return "Not an e-mail address";
        return userByName(email) != null ? "E-mail address already in use" : null;
    }

    User addUser(String userName, String password, String email, String displayName) {
        User user = new User();
        user.uuid = java.util.UUID.randomUUID().toString();
        user.userName = userName;
        user.password = password;
        user.email = email;
        user.displayName = displayName == null || displayName.isEmpty() ? userName : displayName;
        users.put(user.uuid, user);
        return user;
    }

    String startSession(User user) {
        String token = token();
        sessions.put(token, user.uuid);
        return token;
    }

    void followUser(User follower, User followed, boolean follow) {
        if (follower == followed) return;
        if (!follow) {
            follower.followedUsers.remove(followed.uuid);
        } else if (follower.followedUsers.add(followed.uuid)) {
            News item = addNews("FOLLOWED_USER", follower.uuid, null, "started following " + followed.displayName);
            item.user2 = followed.uuid;
            push(followed.uuid, "FOLLOWED_YOU", follower.uuid, null);
        }
    }

    List<User> followersOf(User user) {
        List<User> result = new ArrayList<User>();
        for (User other : users.values()) {
            if (other.followedUsers.contains(user.uuid)) result.add(other);
        }
        return result;
    }

    // ---- nodes ----

    String newScid() {
        String scid;
        do {
            scid = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).substring(0, 10);
        } while (nodes.containsKey(scid));
        return scid;
    }

    /** A new node under parent (null for a pod). The caller has checked the right to add. */
    Node addNode(Node parent, String ownerUuid, String type, String title, String contentUrl) {
        Node node = new Node();
        node.scid = newScid();
        node.type = type;
        node.ownerUuid = ownerUuid;
        node.modifierUuid = ownerUuid;
        node.title = title == null ? "" : title;
        node.contentUrl = contentUrl;
        node.created = node.modified = System.currentTimeMillis();
        if ("PHOTO".equals(type)) node.imageUrl = contentUrl;
        nodes.put(node.scid, node);
        if (parent == null) {
            node.categoryId = otherCategoryId;
            addNews("CREATED_POD", ownerUuid, node.scid, "created the pod " + node.title);
        } else {
            node.parentScid = parent.scid;
            parent.children.add(node.scid);
            parent.modified = node.created;
            addedNode(node, ownerUuid);
        }
        return node;
    }

    void setCategory(Node pod, int categoryId) {
        pod.categoryId = categories.containsKey(categoryId) ? categoryId : otherCategoryId;
    }

    Node podOf(Node node) {
        while (node.parentScid != null && nodes.containsKey(node.parentScid)) node = nodes.get(node.parentScid);
        return node;
    }

    /** The viewer's level on the node's pod (OWNER, EDIT, ADD, VIEW or NONE); viewer may be null. */
    int access(Node node, String viewer) {
        Node pod = podOf(node);
        if (viewer != null && viewer.equals(pod.ownerUuid)) return OWNER;
        Integer level = viewer == null ? null : pod.permissions.get(viewer);
        if (level != null) return level;
        return pod.isPublic ? VIEW : NONE;
    }

    /** Whether the level gives at least the wanted one. */
    static boolean atLeast(int level, int wanted) {
        return level == OWNER || level >= wanted;
    }

    boolean canView(Node node, String viewer) {
        return atLeast(access(node, viewer), VIEW);
    }

    boolean canEdit(Node node, String viewer) {
        int level = access(node, viewer);
        return atLeast(level, EDIT) || (atLeast(level, VIEW) && viewer != null && viewer.equals(node.ownerUuid));
    }

    boolean canAdd(Node container, String viewer) {
        int level = access(container, viewer);
        return container.isContainer() && (canEdit(container, viewer) || atLeast(level, ADD)
                || (viewer != null && atLeast(level, VIEW) && !"NORMAL".equals(container.addMode)));
    }

    /** Shown in lists: visible, and not hidden unless the viewer may edit it. */
    boolean listed(Node node, String viewer) {
        return canView(node, viewer) && (!node.hidden || canEdit(node, viewer));
    }

    int followerCount(Node pod) {
        int count = 0;
        for (User user : users.values()) {
            if (user.followedPods.contains(pod.scid)) count++;
        }
        return count;
    }

    int commentCount(Node node) {
        int count = 0;
        for (Comment comment : comments) {
            if (comment.scid.equals(node.scid)) count++;
        }
        return count;
    }

    boolean isInside(Node node, String ancestorScid) {
        for (Node at = node; at != null; at = at.parentScid == null ? null : nodes.get(at.parentScid)) {
            if (at.scid.equals(ancestorScid)) return true;
        }
        return false;
    }

    /** Pods in newest-first order. */
    List<Node> pods() {
        List<Node> pods = new ArrayList<Node>();
        for (Node node : nodes.values()) {
            if ("POD".equals(node.type)) pods.add(0, node);
        }
        return pods;
    }

    void followPod(User user, Node pod, boolean follow) {
        if (!follow) {
            user.followedPods.remove(pod.scid);
        } else if (user.followedPods.add(pod.scid)) {
            News item = addNews("FOLLOWED_POD", user.uuid, pod.scid, "started following " + pod.title);
            item.user2 = pod.ownerUuid;
            push(pod.ownerUuid, "FOLLOWED_YOUR_POD", user.uuid, pod.scid);
        }
    }

    void like(User user, Node node, boolean like) {
        if (!like) {
            node.likers.remove(user.uuid);
        } else if (node.likers.add(user.uuid)) {
            addNews("LIKED", user.uuid, node.scid, "liked " + node.title);
            push(node.ownerUuid, "POD".equals(node.type) ? "LIKED_YOUR_POD" : "LIKED_YOUR_POD_CONTENT", user.uuid, node.scid);
        }
    }

    Comment addComment(Node node, User user, String body) {
        Comment comment = new Comment();
        comment.id = nextId();
        comment.created = System.currentTimeMillis();
        comment.scid = node.scid;
        comment.userUuid = user.uuid;
        comment.body = body;
        comments.add(comment);
        News item = addNews("COMMENTED", user.uuid, node.scid, "commented on " + node.title);
        item.commentBody = body;
        item.commentId = comment.id;
        Node pod = podOf(node);
        push(pod.ownerUuid, "COMMENTS_ON_YOUR_POD_CONTENT", user.uuid, node.scid);
        for (User follower : users.values()) {
            if (follower.followedPods.contains(pod.scid) && !follower.uuid.equals(pod.ownerUuid)) {
                push(follower.uuid, "COMMENTS_ON_FOLLOWED_POD_CONTENT", user.uuid, node.scid);
            }
        }
        return comment;
    }

    /** Removes the node, its subtree and everything that points into it. */
    void delete(Node node) {
        Set<String> gone = new HashSet<String>();
        collect(node, gone);
        Node parent = node.parentScid == null ? null : nodes.get(node.parentScid);
        if (parent != null) parent.children.remove(node.scid);
        for (String scid : gone) nodes.remove(scid);
        for (User user : users.values()) user.followedPods.removeAll(gone);
        for (Iterator<Comment> it = comments.iterator(); it.hasNext(); ) {
            if (gone.contains(it.next().scid)) it.remove();
        }
        for (Iterator<News> it = news.iterator(); it.hasNext(); ) {
            News item = it.next();
            item.children.removeAll(gone);
            if (gone.contains(item.scid) || ("ADDED_NODES".equals(item.type) && item.children.isEmpty())) it.remove();
        }
        for (Iterator<Notice> it = notices.iterator(); it.hasNext(); ) {
            if (gone.contains(it.next().scid)) it.remove();
        }
    }

    private void collect(Node node, Set<String> gone) {
        gone.add(node.scid);
        for (String child : node.children) {
            if (nodes.containsKey(child)) collect(nodes.get(child), gone);
        }
    }

    // ---- news and push ----

    News addNews(String type, String user1, String scid, String note) {
        News item = new News();
        item.id = nextId();
        item.created = System.currentTimeMillis();
        item.type = type;
        item.user1 = user1;
        item.scid = scid;
        item.note = note;
        news.add(item);
        return item;
    }

    /** One ADDED_NODES item per run of adds by one user to one container; it moves to the top. */
    private void addedNode(Node child, String actor) {
        Node parent = nodes.get(child.parentScid);
        News last = news.isEmpty() ? null : news.get(news.size() - 1);
        if (last != null && "ADDED_NODES".equals(last.type) && actor.equals(last.user1) && parent.scid.equals(last.scid)) {
            news.remove(last);
            last.id = nextId();
            last.created = System.currentTimeMillis();
            news.add(last);
        } else {
            last = addNews("ADDED_NODES", actor, parent.scid, "added to " + parent.title);
        }
        last.children.add(child.scid);
        Node pod = podOf(parent);
        push(pod.ownerUuid, "ADDS_POD_CONTENT", actor, child.scid);
        for (User follower : users.values()) {
            if (follower.followedPods.contains(pod.scid) && !follower.uuid.equals(pod.ownerUuid)) {
                push(follower.uuid, "POSTED_TO_FOLLOWED_PODS_FEED", actor, pod.scid);
            }
        }
    }

    void push(String recipient, String type, String actorUuid, String scid) {
        if (recipient == null || recipient.equals(actorUuid)) return;
        Notice notice = new Notice();
        notice.id = nextId();
        notice.recipient = recipient;
        notice.type = type;
        notice.userUuid = actorUuid;
        notice.scid = scid;
        notices.add(notice);
    }

    // ---- files ----

    /** Keeps the bytes and returns their path, e.g. /files/12/photo.jpg. */
    String storeFile(byte[] bytes, String contentType, String fileName) {
        StoredFile file = new StoredFile();
        file.bytes = bytes;
        file.contentType = contentType;
        String id = Long.toString(nextId());
        files.put(id, file);
        String safeName = fileName == null ? "file" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        return "/files/" + id + "/" + safeName;
    }

    // ---- JSON shapes ----

    Map<String, Object> userJson(User user, String viewer) {
        int podCount = 0;
        for (Node pod : pods()) {
            if (user.uuid.equals(pod.ownerUuid) && listed(pod, viewer)) podCount++;
        }
        List<Object> links = new ArrayList<Object>();
        if (!user.website.isEmpty()) links.add(map("name", "Website", "url", user.website));
        return map("uuid", user.uuid, "user_name", user.userName, "display_name", user.displayName,
                "email_address", user.uuid.equals(viewer) ? user.email : null,
                "email_address_verified", user.verified, "profile_pic_url", user.profilePicUrl,
                "website", user.website, "customer_name", user.company, "city", user.city,
                "title", user.title, "bio", user.bio, "community_id", 1, "community_user_level", "NORMAL",
                "community", map("id", 1, "name", "Everyone", "is_public", true),
                "followed_layout_count", user.followedPods.size(), "pod_count", podCount,
                "follower_count", followersOf(user).size(), "followed_user_count", user.followedUsers.size(),
                "profile_links", links);
    }

    /** depth 1 adds the children of a pod or folder (even []), depth 2 their children too. */
    Map<String, Object> nodeJson(Node node, String viewer, String base, int depth) {
        Node pod = podOf(node);
        User owner = users.get(node.ownerUuid);
        User modifier = users.get(node.modifierUuid);
        User me = viewer == null ? null : users.get(viewer);
        boolean isPod = "POD".equals(node.type);
        boolean canEdit = canEdit(node, viewer);
        Map<String, Object> json = map("scid", node.scid, "parent_scid", node.parentScid, "pod_scid", pod.scid,
                "type", node.type, "title", node.title, "summary", node.summary, "keywords", node.keywords,
                "category_id", isPod ? node.categoryId : null, "profile_url", base + "/n/" + node.scid,
                "created", date(node.created), "last_modified", date(node.modified),
                "is_enabled", node.enabled, "is_public", pod.isPublic, "is_hidden", node.hidden,
                "is_following", isPod && me != null && me.followedPods.contains(node.scid),
                "can_edit", canEdit, "can_add", canAdd(node, viewer), "can_load", canView(node, viewer),
                "can_enable", canEdit, "has_viewed", node.viewers.contains(viewer), "is_liked", node.likers.contains(viewer),
                "view_count", node.viewCount, "follower_count", isPod ? followerCount(node) : null,
                "comment_count", commentCount(node), "like_count", node.likers.size(),
                "add_mode", node.isContainer() ? node.addMode : null, "original_filename", node.originalFilename,
                "filesize", node.filesize >= 0 ? node.filesize : null, "content_url", node.contentUrl,
                "image_url", node.imageUrl);
        if (owner != null) {
            json.put("user_uuid", owner.uuid);
            json.put("user_display_name", owner.displayName);
            json.put("user_profile_url", "/" + owner.userName);
            json.put("created_by_user_uuid", owner.uuid);
            json.put("created_by_user_display_name", owner.displayName);
            json.put("created_by_user_profile_url", "/" + owner.userName);
            json.put("created_by_user_profile_pic_url", owner.profilePicUrl);
        }
        if (modifier != null) {
            json.put("last_modified_by_user_uuid", modifier.uuid);
            json.put("last_modified_by_user_display_name", modifier.displayName);
            json.put("last_modified_by_user_profile_url", "/" + modifier.userName);
            json.put("last_modified_by_user_profile_pic_url", modifier.profilePicUrl);
        }
        if (depth >= 1 && node.isContainer()) {
            List<Object> children = new ArrayList<Object>();
            for (String scid : node.children) {
                Node child = nodes.get(scid);
                if (child != null && listed(child, viewer)) children.add(nodeJson(child, viewer, base, depth - 1));
            }
            json.put("children", children);
        }
        return json;
    }

    Map<String, Object> newsJson(News item, String viewer, String base) {
        List<Object> children = null;
        if (!item.children.isEmpty()) {
            children = new ArrayList<Object>();
            for (String scid : item.children) {
                if (nodes.containsKey(scid)) children.add(nodeJson(nodes.get(scid), viewer, base, 0));
            }
        }
        Node node = item.scid == null ? null : nodes.get(item.scid);
        User user2 = item.user2 == null ? null : users.get(item.user2);
        return map("id", item.id, "type", item.type, "timestamp", date(item.created), "note", item.note,
                "comment", item.commentBody == null ? null : map("body", item.commentBody),
                "user1", userJson(users.get(item.user1), viewer),
                "user2", user2 == null ? null : userJson(user2, viewer),
                "node", node == null ? null : nodeJson(node, viewer, base, 0), "children", children);
    }

    Map<String, Object> commentJson(Comment comment, String viewer, String base) {
        return map("id", comment.id, "url", base + "/comments/" + comment.id, "body", comment.body,
                "timestamp", date(comment.created), "user", userJson(users.get(comment.userUuid), viewer));
    }

    Map<String, Object> noticeJson(Notice notice, String base) {
        Node node = notice.scid == null ? null : nodes.get(notice.scid);
        return map("id", notice.id, "notification_type", notice.type,
                "user", userJson(users.get(notice.userUuid), notice.recipient),
                "node", node == null ? null : nodeJson(node, notice.recipient, base, 0),
                "pod", node == null ? null : map("uuid", podOf(node).scid));
    }
}
