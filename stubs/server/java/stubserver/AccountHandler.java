// The app's replacement server (a stand-in), written from the app's calls: account, session, profiles and following people.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

class AccountHandler {
    private final State state;

    AccountHandler(State state) {
        this.state = state;
    }

    boolean handle(StubServer.Call c) throws IOException {
        if (c.at("POST", "login")) login(c);
        else if (c.at("GET", "home")) home(c);
        else if (c.at("POST", "post_user")) postUser(c);
        else if (c.at("GET", "username_available")) available(c, state.userNameProblem(c.q("username"), null));
        else if (c.at("GET", "email_available")) available(c, state.emailProblem(c.q("email")));
        else if (c.at("POST", "post_password_reset")) passwordReset(c);
        else if (c.at("GET", "resend_verification_email")) resendVerification(c);
        else if (c.at("POST", "user_profile", "update", "*")) updateProfile(c, c.seg[2]);
        else if (c.at("GET", "users", "*")) user(c, state.users.get(c.seg[1]));
        else if (c.at("GET", "followers", "follow_user", "*")) followUser(c, c.seg[2], true);
        else if (c.at("GET", "followers", "unfollow_user", "*")) followUser(c, c.seg[2], false);
        else if (c.at("GET", "followers", "get_users_followed_by", "*")) followedBy(c, state.users.get(c.seg[2]));
        else if (c.at("GET", "*", "followers") && !State.RESERVED.contains(c.seg[0])) followers(c, userByNameOrUuid(c.seg[0]));
        else if (c.at("POST", "*", "review_requests") && !State.RESERVED.contains(c.seg[0])) {
            State.User user = userByNameOrUuid(c.seg[0]);
            if (user == null) c.error(404, "No such user");
            else reviewRequest(c, state, "user", user.uuid);
        } else return false;
        return true;
    }

    State.User userByNameOrUuid(String nameOrUuid) {
        State.User user = state.users.get(nameOrUuid);
        if (user != null) return user;
        user = state.userByName(nameOrUuid);
        return user != null && user.userName.equalsIgnoreCase(nameOrUuid) ? user : null;
    }

    private void login(StubServer.Call c) throws IOException {
        String googleCode = c.string("google_oauth_code");
        State.User user;
        if (googleCode != null) {
            // "<google user id>:<email>:<display name>", split on the first two ':'
            String[] fields = googleCode.split(":", 3);
            String googleId = fields[0];
            user = state.userByGoogleId(googleId);
            if (user == null) {
                String token = state.token();
                state.googleTokens.put(token, googleId);
                c.reply(404, State.map("errors", StubServer.errors(404, "No account for this Google identity"),
                        "csrf_token", token, "google_user_id", googleId,
                        "email_address", fields.length > 1 ? fields[1] : c.string("login"),
                        "display_name", fields.length > 2 ? fields[2] : ""));
                return;
            }
        } else {
            String login = c.string("login");
            user = login == null ? null : state.userByName(login);
            if (user == null || user.password == null || !user.password.equals(c.string("password"))) {
                c.error(401, "Wrong user name or password");
                return;
            }
        }
        c.setSession(state.startSession(user));
        c.ok(State.map("user", state.userJson(user, user.uuid)));
    }

    private void home(StubServer.Call c) throws IOException {
        if (c.needUser() != null) c.ok(State.map("user", state.userJson(c.user, c.user.uuid)));
    }

    /** Sign-up, by password or by a Google identity met at /login. Field errors come back as 200. */
    private void postUser(StubServer.Call c) throws IOException {
        Map<String, Object> errors = new java.util.LinkedHashMap<String, Object>();
        String userName = c.string("user_name");
        String email = c.string("email_address");
        String googleId = c.string("google_user_id");
        errors.put("user_name", state.userNameProblem(userName, null));
        errors.put("email_address", state.emailProblem(email));
        if (googleId != null) {
            if (!googleId.equals(state.googleTokens.get(c.string("csrf_token")))) {
                errors.put("csrf_token", "The Google sign-in has expired; sign in again");
            } else if (state.userByGoogleId(googleId) != null) {
                errors.put("google_user_id", "This Google identity already has an account");
            }
        } else if (c.string("password") == null || c.string("password").isEmpty()) {
            errors.put("password", "Enter a password");
        } else if (c.string("password2") != null && !c.string("password2").equals(c.string("password"))) {
            errors.put("password2", "The passwords differ");
        }
        if (!Json.write(errors).equals("{}")) {
            c.ok(State.map("errors", errors));
            return;
        }
        State.User user = state.addUser(userName, googleId == null ? c.string("password") : null, email, c.string("display_name"));
        if (googleId != null) {
            user.googleUserId = googleId;
            user.verified = true;
            state.googleTokens.values().remove(googleId);
        }
        if (c.string("website") != null) user.website = c.string("website");
        c.setSession(state.startSession(user));
        c.ok(State.map("user", state.userJson(user, user.uuid), "is_logged_in", true));
    }

    private void available(StubServer.Call c, String problem) throws IOException {
        List<Object> errors = problem == null ? new ArrayList<Object>() : StubServer.errors(125, problem);
        c.ok(State.map("errors", errors));
    }

    private void passwordReset(StubServer.Call c) throws IOException {
        String nameOrEmail = c.string("email_address");
        State.User user = nameOrEmail == null ? null : state.userByName(nameOrEmail.trim());
        if (user == null) {
            c.error(404, "No user with that name or e-mail address");
        } else if (user.password == null) {
            c.ok(State.map("errors", StubServer.errors(400, "This account signs in with Google")));
        } else {
            state.passwordResets.put(state.token(), user.uuid);
            c.ok(State.map("message", "A password reset e-mail was sent to " + user.email));
        }
    }

    private void resendVerification(StubServer.Call c) throws IOException {
        if (c.needUser() != null) c.ok(State.map("message", "A verification e-mail was sent to " + c.user.email));
    }

    private void updateProfile(StubServer.Call c, String uuid) throws IOException {
        if (c.needUser() == null) return;
        if (!c.user.uuid.equals(uuid)) {
            c.error(403, "You can only edit your own profile");
            return;
        }
        State.User user = c.user;
        String userName = c.string("user_name");
        if (userName != null && !userName.equals(user.userName)) {
            String problem = state.userNameProblem(userName, user);
            if (problem != null) {
                c.ok(State.map("errors", StubServer.errors(125, problem)));
                return;
            }
            user.userName = userName;
        }
        if (c.string("display_name") != null) user.displayName = c.string("display_name");
        if (c.string("title") != null) user.title = c.string("title");
        if (c.string("company_name") != null) user.company = c.string("company_name");
        if (c.string("bio") != null) user.bio = c.string("bio");
        if (c.string("website") != null) user.website = c.string("website");
        if (c.string("city") != null) user.city = c.string("city");
        StubServer.Call.Part picture = c.parts.get("thumbnail");
        if (picture != null) {
            user.profilePicUrl = state.storeFile(picture.bytes, NodeHandler.contentType(picture), "profile_" + picture.fileName);
        } else if (c.string("profile_pic") != null) {
            byte[] bytes = Base64.getMimeDecoder().decode(c.string("profile_pic"));
            user.profilePicUrl = state.storeFile(bytes, NodeHandler.sniff(bytes, "image/jpeg"), "profile.jpg");
        }
        c.ok(State.map("user", state.userJson(user, user.uuid)));
    }

    private void user(StubServer.Call c, State.User user) throws IOException {
        if (user == null) c.error(404, "No such user");
        else c.ok(State.map("user", state.userJson(user, c.viewer())));
    }

    private void followUser(StubServer.Call c, String uuid, boolean follow) throws IOException {
        if (c.needUser() == null) return;
        State.User followed = state.users.get(uuid);
        if (followed == null) {
            c.error(404, "No such user");
        } else if (followed == c.user) {
            c.error(400, "You can't follow yourself");
        } else {
            state.followUser(c.user, followed, follow);
            c.ok(State.map("user", state.userJson(followed, c.user.uuid)));
        }
    }

    private void followedBy(StubServer.Call c, State.User user) throws IOException {
        if (user == null) {
            c.error(404, "No such user");
            return;
        }
        List<State.User> followed = new ArrayList<State.User>();
        for (String uuid : user.followedUsers) followed.add(state.users.get(uuid));
        usersPage(c, state, followed);
    }

    private void followers(StubServer.Call c, State.User user) throws IOException {
        if (user == null) c.error(404, "No such user");
        else usersPage(c, state, state.followersOf(user));
    }

    /** USERS_PAGE: limit (10) users from offset; next_page_url only while more remain. */
    static void usersPage(StubServer.Call c, State state, List<State.User> users) throws IOException {
        int limit = Math.max(1, c.qInt("limit", 10));
        int offset = Math.max(0, c.qInt("offset", 0));
        List<Object> page = new ArrayList<Object>();
        for (int i = offset; i < users.size() && i < offset + limit; i++) page.add(state.userJson(users.get(i), c.viewer()));
        String next = null;
        if (offset + limit < users.size()) {
            next = c.base + "/" + String.join("/", c.seg) + "?limit=" + limit + "&offset=" + (offset + limit);
        }
        c.ok(State.map("users", page, "next_page_url", next));
    }

    /** Keeps a report about a user, node or comment (keys "reason" and "comment"). */
    static void reviewRequest(StubServer.Call c, State state, String kind, String id) throws IOException {
        String reason = c.string("reason");
        String comment = c.string("comment");
        state.reviewRequests.add(State.map("kind", kind, "id", id, "reporter", c.viewer(),
                "reason", reason, "comment", comment, "created", State.date(System.currentTimeMillis())));
        c.ok(State.map());
    }
}
