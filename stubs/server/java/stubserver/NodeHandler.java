// The app's replacement server (a stand-in), written from the app's calls: pods and nodes, uploads, comments, likes, permissions, files.
package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class NodeHandler {
    private static final List<String> CHILD_TYPES = Arrays.asList("FOLDER", "PHOTO", "VIDEO", "AUDIO", "PDF", "FILE", "FEED", "LINK", "HTML");
    private static final List<String> ADD_MODES = Arrays.asList("NORMAL", "ADD", "SUBMIT");
    private final State state;

    NodeHandler(State state) {
        this.state = state;
    }

    boolean handle(StubServer.Call c) throws IOException {
        if (c.at("POST", "n")) createPod(c);
        else if (c.seg.length >= 3 && c.seg[0].equals("n") && c.seg[2].equals("_") && !c.at("GET", "n", "*", "_", "activity_feed")) {
            State.Node node = visibleNode(c, c.seg[1]);
            if (node != null) nodeCall(c, node);
        } else if (c.at("DELETE", "comments", "*")) deleteComment(c);
        else if (c.at("POST", "comments", "*", "review_requests")) {
            if (comment(c.seg[1]) == null) c.error(404, "No such comment");
            else AccountHandler.reviewRequest(c, state, "comment", c.seg[1]);
        } else if (c.method.equals("GET") && c.seg.length >= 2 && c.seg[0].equals("files")) {
            State.StoredFile file = state.files.get(c.seg[1]);
            if (file == null) c.error(404, "No such file");
            else c.send(200, file.contentType, file.bytes);
        } else if (c.at("GET", "images", "user_group.png")) c.send(200, "image/png", c.server.userGroupPng);
        else if (c.at("GET", "feeds", "*")) sampleFeed(c, c.seg[1]);
        else return false;
        return true;
    }

    /** The node, or null after answering 404 (none), 401 or 403 (not allowed to see it). */
    private State.Node visibleNode(StubServer.Call c, String scid) throws IOException {
        State.Node node = state.nodes.get(scid);
        if (node == null) c.error(404, "No such item");
        else if (!state.canView(node, c.viewer())) c.error(c.user == null ? 401 : 403, "This pod is private");
        else return node;
        return null;
    }

    private void nodeCall(StubServer.Call c, State.Node node) throws IOException {
        String sub = c.seg.length > 3 ? c.seg[3] : "";
        if (c.at("GET", "n", "*", "_")) {
            Map<String, Object> json = state.nodeJson(node, c.viewer(), c.base, c.qInt("depth", 0));
            Map<String, Object> ancestors = new java.util.LinkedHashMap<String, Object>();
            for (State.Node at = state.nodes.get(node.parentScid); at != null; at = state.nodes.get(at.parentScid)) {
                ancestors.put(at.scid, state.nodeJson(at, c.viewer(), c.base, 0));
                if (at.parentScid == null) break;
            }
            if (!ancestors.isEmpty()) json.put("ancestors", ancestors);
            c.ok(State.map("node", json));
        } else if (c.at("POST", "n", "*", "_", "views")) {
            node.viewCount++;
            if (c.user != null) node.viewers.add(c.user.uuid);
            replyNode(c, node);
        } else if (c.at("GET", "n", "*", "_", "followers")) {
            List<State.User> followers = new ArrayList<State.User>();
            for (State.User user : state.users.values()) {
                if (user.followedPods.contains(state.podOf(node).scid)) followers.add(user);
            }
            AccountHandler.usersPage(c, state, followers);
        } else if (c.at("GET", "n", "*", "_", "likes")) {
            List<State.User> likers = new ArrayList<State.User>();
            for (String uuid : node.likers) likers.add(state.users.get(uuid));
            AccountHandler.usersPage(c, state, likers);
        } else if (c.at("GET", "n", "*", "_", "comments")) {
            comments(c, node);
        } else if (c.needUser() == null) {
            return;
        } else if (c.at("POST", "n", "*", "_")) {
            addChild(c, node);
        } else if (c.at("POST", "n", "*", "_", "likes") || c.at("DELETE", "n", "*", "_", "likes")) {
            state.like(c.user, node, c.method.equals("POST"));
            replyNode(c, node);
        } else if (c.at("POST", "n", "*", "_", "comments")) {
            String body = c.string("body");
            if (body == null || body.trim().isEmpty()) {
                c.error(400, "Write a comment first");
                return;
            }
            State.Comment comment = state.addComment(node, c.user, body);
            c.ok(State.map("comment", state.commentJson(comment, c.viewer(), c.base)));
        } else if (c.at("POST", "n", "*", "_", "review_requests")) {
            AccountHandler.reviewRequest(c, state, "node", node.scid);
        } else if (sub.equals("permissions")) {
            permissions(c, state.podOf(node));
        } else if (!state.canEdit(node, c.user.uuid)) {
            c.error(403, "You can't change this item");
        } else if (c.at("PUT", "n", "*", "_")) {
            edit(c, node);
        } else if (c.at("DELETE", "n", "*", "_")) {
            if (node.parentScid == null && !c.user.uuid.equals(node.ownerUuid)) {
                c.error(403, "Only the owner deletes a pod");
                return;
            }
            state.delete(node);
            c.ok(State.map());
        } else if (c.at("DELETE", "n", "*", "_", "image")) {
            node.imageUrl = null;
            replyNode(c, node);
        } else {
            c.error(404, "Not found");
        }
    }

    private void replyNode(StubServer.Call c, State.Node node) throws IOException {
        c.ok(State.map("node", state.nodeJson(node, c.viewer(), c.base, 1)));
    }

    private void createPod(StubServer.Call c) throws IOException {
        if (c.needUser() == null) return;
        if (!"POD".equals(c.string("type"))) {
            c.error(400, "Only pods are made at /n; add other items to a pod");
        } else if (c.string("title") == null || c.string("title").trim().isEmpty()) {
            c.error(400, "Give the pod a title");
        } else if (c.string("add_mode") != null && !ADD_MODES.contains(c.string("add_mode"))) {
            c.error(400, "Unknown add_mode");
        } else {
            State.Node pod = state.addNode(null, c.user.uuid, "POD", c.string("title").trim(), null);
            applyFields(c, pod);
            replyNode(c, pod);
        }
    }

    private void addChild(StubServer.Call c, State.Node parent) throws IOException {
        String type = c.string("type");
        StubServer.Call.Part file = c.parts.get("file1");
        String contentUrl = c.string("content_url");
        if (!state.canAdd(parent, c.user.uuid)) {
            c.error(403, parent.isContainer() ? "You can't add to this pod" : "Items can only be added to pods and folders");
        } else if (!CHILD_TYPES.contains(type)) {
            c.error(400, "Unknown item type " + type);
        } else if (!type.equals("FOLDER") && file == null && !isWebAddress(contentUrl)) {
            c.error(400, "No file or web address for the new item");
        } else if (c.string("add_mode") != null && !ADD_MODES.contains(c.string("add_mode"))) {
            c.error(400, "Unknown add_mode");
        } else {
            String title = c.string("title");
            if (title == null || title.trim().isEmpty()) {
                title = file != null ? file.fileName : type.equals("FOLDER") ? "New folder" : contentUrl.trim();
            }
            State.Node node = state.addNode(parent, c.user.uuid, type, title, file == null && contentUrl != null ? contentUrl.trim() : null);
            if (file != null) {
                node.contentUrl = state.storeFile(file.bytes, contentType(file), file.fileName);
                node.originalFilename = file.fileName;
                node.filesize = file.bytes.length;
                node.imageUrl = thumbnail(file.bytes);
            }
            applyFields(c, node);
            replyNode(c, node);
        }
    }

    /** An http or https address with a host, as a link, a feed or a linked video needs. */
    private static boolean isWebAddress(String url) {
        try {
            java.net.URI uri = new java.net.URI(url == null ? "" : url.trim());
            return uri.getHost() != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
        } catch (java.net.URISyntaxException e) {
            return false;
        }
    }

    private void edit(StubServer.Call c, State.Node node) throws IOException {
        String parentScid = c.string("parent_scid");
        if (c.string("add_mode") != null && !ADD_MODES.contains(c.string("add_mode"))) {
            c.error(400, "Unknown add_mode");
            return;
        }
        if (parentScid != null && !parentScid.equals(node.parentScid)) {
            State.Node destination = state.nodes.get(parentScid);
            if (node.parentScid == null || destination == null || !state.canAdd(destination, c.user.uuid)
                    || state.isInside(destination, node.scid)) {
                c.error(400, "The item can't be moved there");
                return;
            }
            State.Node oldParent = state.nodes.get(node.parentScid);
            if (oldParent != null) oldParent.children.remove(node.scid);
            destination.children.add(node.scid);
            node.parentScid = destination.scid;
        }
        applyFields(c, node);
        node.modified = System.currentTimeMillis();
        node.modifierUuid = c.user.uuid;
        replyNode(c, node);
    }

    /** The editable fields present in the body, and a "thumbnail" part as the node's picture. */
    private void applyFields(StubServer.Call c, State.Node node) {
        if (c.string("title") != null && !c.string("title").trim().isEmpty()) node.title = c.string("title").trim();
        if (c.string("summary") != null) node.summary = c.string("summary");
        if (c.string("keywords") != null) node.keywords = c.string("keywords");
        if (c.string("add_mode") != null && node.isContainer()) node.addMode = c.string("add_mode");
        if (c.bool("is_enabled") != null) node.enabled = c.bool("is_enabled");
        if (c.bool("is_hidden") != null) node.hidden = c.bool("is_hidden");
        if ("POD".equals(node.type)) {
            if (c.bool("is_public") != null) node.isPublic = c.bool("is_public");
            if (c.integer("category_id") != null) state.setCategory(node, c.integer("category_id"));
        }
        StubServer.Call.Part picture = c.parts.get("thumbnail");
        if (picture != null) node.imageUrl = state.storeFile(picture.bytes, contentType(picture), picture.fileName);
    }

    private void permissions(StubServer.Call c, State.Node pod) throws IOException {
        String path = "/n/" + pod.scid + "/_/permissions";
        if (!state.canEdit(pod, c.user.uuid)) {
            c.error(403, "Only the pod's owner and editors manage its members");
        } else if (c.at("GET", "n", "*", "_", "permissions")) {
            // the owner is not listed: the app puts the owner first itself (Node.clearPermissions)
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<String, Integer> entry : pod.permissions.entrySet()) {
                list.add(State.map("url", path + "/" + entry.getKey(), "permission", entry.getValue(),
                        "user", state.userJson(state.users.get(entry.getKey()), c.viewer())));
            }
            if (pod.isPublic) {
                list.add(State.map("permission", State.VIEW,
                        "user_group", State.map("name", "Everyone", "image_url", "/images/user_group.png")));
            }
            c.ok(State.map("permissions", list));
        } else if (c.at("POST", "n", "*", "_", "permissions")) {
            String name = c.string("user_name") != null ? c.string("user_name") : c.string("email_address");
            State.User invited = name == null ? null : state.userByName(name.trim());
            int level = c.integer("permission") != null ? c.integer("permission") : State.VIEW;
            if (invited == null) {
                c.error(404, "No user matching " + name);
            } else if (invited.uuid.equals(pod.ownerUuid) || level < State.VIEW || level > State.EDIT) {
                c.error(400, "That member or level can't be set");
            } else {
                pod.permissions.put(invited.uuid, level);
                state.push(invited.uuid, "INVITED_TO_POD", c.user.uuid, pod.scid);
                c.ok(State.map("permission", State.map("url", path + "/" + invited.uuid, "permission", level,
                        "user", state.userJson(invited, c.viewer()))));
            }
        } else if (c.seg.length == 5 && !c.method.equals("GET") && pod.permissions.containsKey(c.seg[4])) {
            Integer level = c.integer("permission");
            if (c.method.equals("DELETE")) pod.permissions.remove(c.seg[4]);
            else if (c.method.equals("PUT") && level != null && level >= State.VIEW && level <= State.EDIT) pod.permissions.put(c.seg[4], level);
            else {
                c.error(400, "Send a permission of 100 to 300");
                return;
            }
            c.ok(State.map());
        } else {
            c.error(404, "No such member");
        }
    }

    /** Newest first; offset_id pages to older comments. */
    private void comments(StubServer.Call c, State.Node node) throws IOException {
        int limit = Math.max(1, c.qInt("limit", 10));
        int olderThan = c.qInt("offset_id", Integer.MAX_VALUE);
        List<Object> page = new ArrayList<Object>();
        boolean more = false;
        long lastId = 0;
        for (int i = state.comments.size() - 1; i >= 0; i--) {
            State.Comment comment = state.comments.get(i);
            if (!comment.scid.equals(node.scid) || comment.id >= olderThan) continue;
            if (page.size() == limit) {
                more = true;
                break;
            }
            page.add(state.commentJson(comment, c.viewer(), c.base));
            lastId = comment.id;
        }
        String next = more ? c.base + "/n/" + node.scid + "/_/comments?limit=" + limit + "&offset_id=" + lastId : null;
        c.ok(State.map("comments", page, "next_page_url", next));
    }

    private State.Comment comment(String id) {
        for (State.Comment comment : state.comments) {
            if (Long.toString(comment.id).equals(id)) return comment;
        }
        return null;
    }

    private void deleteComment(StubServer.Call c) throws IOException {
        if (c.needUser() == null) return;
        State.Comment comment = comment(c.seg[1]);
        if (comment == null) {
            c.error(404, "No such comment");
        } else if (!comment.userUuid.equals(c.user.uuid) && !state.canEdit(state.nodes.get(comment.scid), c.user.uuid)) {
            c.error(403, "You can't delete this comment");
        } else {
            state.comments.remove(comment);
            for (Iterator<State.News> it = state.news.iterator(); it.hasNext(); ) {
                if (it.next().commentId == comment.id) it.remove();
            }
            c.ok(State.map());
        }
    }

    private void sampleFeed(StubServer.Call c, String name) throws IOException {
        InputStream in = name.matches("[A-Za-z0-9_.-]+") ? StubServer.openData("feeds/" + name) : null;
        if (in == null) {
            c.error(404, "No such feed");
            return;
        }
        byte[] bytes = StubServer.Call.readAll(in);
        in.close();
        c.send(200, (name.endsWith(".atom") ? "application/atom+xml" : "application/rss+xml") + "; charset=utf-8", bytes);
    }

    /** The part's own type unless it is the generic one, else by file name, else by content. */
    static String contentType(StubServer.Call.Part part) {
        if (part.contentType != null && !part.contentType.startsWith("application/octet-stream")) return part.contentType;
        String name = part.fileName == null ? "" : part.fileName.toLowerCase();
        String byName = URLConnection.guessContentTypeFromName(name);
        if (byName != null) return byName;
        String[][] more = {{".mp4", "video/mp4"}, {".3gp", "video/3gpp"}, {".mov", "video/quicktime"},
                {".mp3", "audio/mpeg"}, {".m4a", "audio/mp4"}, {".ogg", "audio/ogg"}, {".pdf", "application/pdf"}};
        for (String[] pair : more) {
            if (name.endsWith(pair[0])) return pair[1];
        }
        return sniff(part.bytes, "application/octet-stream");
    }

    static String sniff(byte[] bytes, String fallback) {
        if (bytes.length > 4 && new String(bytes, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("%PDF")) return "application/pdf";
        try {
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            return type != null ? type : fallback;
        } catch (IOException e) {
            return fallback;
        }
    }

    /** A PNG at most 256 px a side for an image file, stored; null when the bytes are no image. */
    private String thumbnail(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) return null;
        double scale = Math.min(1.0, 256.0 / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", png);
        return state.storeFile(png.toByteArray(), "image/png", "thumbnail.png");
    }
}
