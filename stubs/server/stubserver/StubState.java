// Part of the stand-in for the app's server (stubs/server): the in-memory state, seeded from
// /stub-data.json, and the answer to every user (port 7561) and data (port 7562) command.
package stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class StubState {
    private static final int FEED_PAGE = 5, USER_PAGE = 10, COMMENT_PAGE = 10, REC_VIDEOS = 4;
    private static final int OK = 0, FAIL = -1;
    /** Keys of a stored video that go out as they are; the author and per-asker keys are added. */
    private static final String[] VIDEO_KEYS = {"video_id", "uid", "title", "duration", "logo", "video_url",
            "tags", "release_date", "play_num", "up_num", "comment_num", "favorite_num"};
    private static final String[] COMMENT_KEYS = {"id", "uid", "nick_name", "user_icon", "comment", "up_num", "comment_time"};
    private static final String[] USER_KEYS = {"uid", "user_id", "nick_name", "head_img", "signature", "follow_num"};

    private JSONObject app, share, menus;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();     // by uid
    private final Map<String, JSONObject> accounts = new HashMap<>();        // logged-in user_id -> its user
    private final Map<Integer, JSONObject> videos = new LinkedHashMap<>();    // by video_id
    private final List<JSONObject> comments = new ArrayList<>();
    private final Map<Integer, Set<Integer>> follows = new HashMap<>();      // device uid -> followed uids
    private final Set<String> praised = new HashSet<>();                    // "v<uid>:<id>", "c<uid>:<id>"
    private final List<String> feedback = new ArrayList<>();
    private int nextUid, nextCommentId;

    StubState() {
        reset();
    }

    synchronized void reset() {
        try (InputStream in = StubState.class.getResourceAsStream("/stub-data.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            users.clear(); accounts.clear(); videos.clear(); comments.clear();
            follows.clear(); praised.clear(); feedback.clear();
            long now = System.currentTimeMillis();
            app = seed.getJSONObject("app");
            share = seed.getJSONObject("share");
            menus = seed.getJSONObject("menus");
            JSONArray a = seed.getJSONArray("users");
            for (int i = 0; i < a.length(); i++) {
                users.put(a.getJSONObject(i).getInt("uid"), a.getJSONObject(i));
            }
            a = seed.getJSONArray("videos");
            for (int i = 0; i < a.length(); i++) {
                JSONObject v = a.getJSONObject(i);
                v.put("release_date", (int) (now / 1000 - v.getInt("days_ago") * 86400L));
                v.put("comment_num", 0).put("complete_num", 0);
                videos.put(v.getInt("video_id"), v);
            }
            a = seed.getJSONArray("comments");
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.getJSONObject(i);
                addComment(c, users.get(c.getInt("uid")), now - c.getInt("minutes_ago") * 60000L);
                nextCommentId = Math.max(nextCommentId, c.getInt("id") + 1);
            }
            nextUid = 1001;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /stub-data.json", e);
        }
    }

    synchronized void setAppVersionCode(int v) {
        try {
            app.put("versionCode", v).put("versionName", v + ".0");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Port 7561. */
    synchronized JSONObject user(int cmd, JSONObject q) throws Exception {
        JSONObject r = new JSONObject();
        int uid = q.optInt("uid");
        switch (cmd) {
            case 1: // version check; share and menus only when the client holds another version
                r.put("app", app);
                if (q.optInt("share", -1) != share.getInt("version")) r.put("share", share);
                if (q.optInt("menusVersion", -1) != menus.getInt("version")) r.put("menus", menus);
                return r.put("res_code", OK);
            case 2: // register
                return r.put("uid", nextUid++).put("res_code", OK);
            case 3: { // login: the account is linked to the device uid (a new one when it has none)
                String userId = q.optString("user_id", "");
                if (userId.isEmpty()) return fail("login without user_id");
                JSONObject u = accounts.get(userId);
                if (u == null) {
                    u = new JSONObject().put("user_id", userId).put("follow_num", 0);
                    accounts.put(userId, u);
                } else {
                    users.remove(u.getInt("uid"));
                }
                u.put("uid", uid > 0 ? uid : nextUid++).put("nick_name", q.optString("nick_name", userId))
                        .put("head_img", q.optString("user_icon", ""));
                users.put(u.getInt("uid"), u);
                return r.put("login_info", userJson(u, uid)).put("res_code", OK);
            }
            case 4: { // followType 0 follows, 1 unfollows (CommentBaseAdapter, FollowListActivity)
                int type = q.optInt("followType", -1);
                List<Integer> ids = new ArrayList<>();
                for (String s : q.optString("followUids", "").split(",")) {
                    if (s.trim().isEmpty()) continue;
                    int id = Integer.parseInt(s.trim());
                    if (!users.containsKey(id)) return fail("unknown uid " + id);
                    ids.add(id);
                }
                if (uid <= 0 || ids.isEmpty() || (type != 0 && type != 1)) return fail("bad follow request");
                Set<Integer> mine = follows.computeIfAbsent(uid, k -> new LinkedHashSet<>());
                for (int id : ids) {
                    JSONObject u = users.get(id);
                    if (type == 0 ? mine.add(id) : mine.remove(id)) {
                        u.put("follow_num", u.getInt("follow_num") + (type == 0 ? 1 : -1));
                    }
                }
                return r.put("res_code", OK);
            }
            case 5: { // comment by a logged-in user
                JSONObject v = videos.get(q.optInt("video_id"));
                JSONObject author = accounts.get(q.optString("user_id", ""));
                String text = q.optString("comment", "").trim();
                if (v == null) return fail("unknown video " + q.optInt("video_id"));
                if (author == null) return fail("not logged in");
                if (text.isEmpty()) return fail("empty comment");
                addComment(new JSONObject().put("id", nextCommentId++).put("video_id", v.getInt("video_id"))
                        .put("uid", author.getInt("uid")).put("comment", text).put("up_num", 0),
                        author, System.currentTimeMillis());
                return r.put("res_code", OK);
            }
            case 6: { // action: 1 play, 2 praise video, 3 praise comment, 4 completed, 5 share
                int id = q.optInt("id"), action = q.optInt("action");
                JSONObject target = action == 3 ? comment(id) : videos.get(id);
                if (target == null) return fail("unknown id " + id);
                String key = action == 1 ? "play_num" : action == 2 || action == 3 ? "up_num"
                        : action == 4 ? "complete_num" : action == 5 ? "favorite_num" : null;
                if (key == null) return fail("unknown action " + action);
                if ((action != 2 && action != 3) || praised.add((action == 2 ? "v" : "c") + uid + ":" + id)) {
                    target.put(key, target.getInt(key) + 1);
                }
                return r.put("res_code", OK);
            }
            case 7: { // feedback
                String text = q.optString("content", "").trim();
                if (text.isEmpty()) return fail("empty feedback");
                feedback.add(text);
                return r.put("res_code", OK);
            }
        }
        return fail("unknown user command " + cmd);
    }

    /** Port 7562. Pages start at start_index; uid is the asking device. */
    synchronized JSONObject data(int cmd, JSONObject q) throws Exception {
        JSONObject r = new JSONObject();
        int uid = q.optInt("uid"), start = Math.max(0, q.optInt("start_index"));
        switch (cmd) {
            case 1: { // category feed; start_index is the last_index the client got before
                int category = q.optInt("category_id");
                if (!("," + menus.getString("menu_keys") + ",").contains("," + category + ",")) {
                    return fail("unknown category " + category);
                }
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject v : newest(videos.values())) {
                    if (v.getJSONArray("categories").toString().matches(".*\\b" + category + "\\b.*")) list.add(v);
                }
                int end = page(r, "videos", videoJsons(list, uid), start, FEED_PAGE);
                return r.put("last_index", end).put("last_update", System.currentTimeMillis()).put("res_code", OK);
            }
            case 2: { // comments newest first; start_index is the number of comments the client holds
                int videoId = q.optInt("video_id");
                if (!videos.containsKey(videoId)) return fail("unknown video " + videoId);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject c : comments(videoId)) {
                    JSONObject j = new JSONObject();
                    for (String k : COMMENT_KEYS) j.put(k, c.get(k));
                    list.add(j.put("is_praise", praised.contains("c" + uid + ":" + c.getInt("id")) ? 1 : 0));
                }
                page(r, "comments", list, start, COMMENT_PAGE);
                return r.put("server_time", System.currentTimeMillis()).put("res_code", OK);
            }
            case 3: { // a user's videos; uid and user_id name that user, so no asker is known.
                // UserHomeActivity's later start_index counts the user row too.
                JSONObject u = users.get(uid);
                for (JSONObject o : users.values()) {
                    if (u == null && o.getString("user_id").equals(q.optString("user_id", ""))) u = o;
                }
                if (u == null) return fail("unknown user " + uid);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject v : newest(videos.values())) {
                    if (v.getInt("uid") == u.getInt("uid")) list.add(v);
                }
                if (start == 0) {
                    JSONObject info = userJson(u, 0);
                    info.remove("is_follow");
                    r.put("user_info", info);
                }
                page(r, "videos", videoJsons(list, 0), start > 0 ? start - 1 : 0, FEED_PAGE);
                return r.put("res_code", OK);
            }
            case 4: { // recommended for a video: same tags or category first, then the most played
                final JSONObject v = videos.get(q.optInt("video_id"));
                if (v == null) return fail("unknown video " + q.optInt("video_id"));
                List<JSONObject> list = new ArrayList<>(videos.values());
                list.remove(v);
                list.sort(Comparator.comparingInt((JSONObject o) -> -likeness(v, o))
                        .thenComparingInt(o -> -o.optInt("play_num")));
                return r.put("videos", new JSONArray(videoJsons(list.subList(0, Math.min(REC_VIDEOS, list.size())), uid)))
                        .put("res_code", OK);
            }
            case 5: { // hot: hot_type 0 today (last 3 days), else this week (last 7), most played first
                long since = System.currentTimeMillis() / 1000 - (q.optInt("hot_type") == 0 ? 3 : 7) * 86400L;
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject v : videos.values()) {
                    if (v.getInt("release_date") > since) list.add(v);
                }
                list.sort(Comparator.comparingInt(o -> -o.optInt("play_num")));
                page(r, "videos", videoJsons(list, uid), start, FEED_PAGE);
                return r.put("res_code", OK);
            }
            case 6: // user_type 1 the users this device follows, else users to recommend
                page(r, "values", userJsons(q.optInt("user_type") == 1 ? followed(uid) : recommended(uid), uid),
                        start, USER_PAGE);
                return r.put("res_code", OK);
            case 7: { // follow tab: followed users and their videos, or users to recommend
                List<JSONObject> mine = followed(uid);
                if (mine.isEmpty()) {
                    r.put("user_type", 1).put("users", new JSONArray(userJsons(recommended(uid), uid)))
                            .put("videos", new JSONArray()).put("is_last_page", 1);
                } else {
                    List<JSONObject> list = new ArrayList<>();
                    for (JSONObject v : newest(videos.values())) {
                        if (follows.get(uid).contains(v.getInt("uid"))) list.add(v);
                    }
                    r.put("user_type", 0).put("users", new JSONArray(userJsons(mine, uid)));
                    page(r, "videos", videoJsons(list, uid), start, FEED_PAGE);
                }
                return r.put("res_code", OK);
            }
            case 9: { // tag search: a video whose tags hold the keyword, or whose title contains it
                String keyword = q.optString("keyword", "").trim();
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject v : newest(videos.values())) {
                    if (!keyword.isEmpty() && (("," + v.getString("tags") + ",").contains("," + keyword + ",")
                            || v.getString("title").contains(keyword))) list.add(v);
                }
                page(r, "videos", videoJsons(list, uid), start, FEED_PAGE);
                return r.put("res_code", OK);
            }
        }
        return fail("unknown data command " + cmd);
    }

    static JSONObject fail(String msg) throws Exception {
        return new JSONObject().put("res_code", FAIL).put("msg", msg);
    }

    // ---- read accessors for tests (copies with current counts)

    synchronized JSONObject video(int videoId) throws Exception {
        JSONObject v = videos.get(videoId);
        return v == null ? null : new JSONObject(v.toString());
    }

    synchronized JSONObject user(String uid) throws Exception {
        for (JSONObject u : users.values()) {
            if (uid.equals(u.getString("uid")) || uid.equals(u.getString("user_id"))) return new JSONObject(u.toString());
        }
        return null;
    }

    synchronized int feedbackCount() {
        return feedback.size();
    }

    /** Copies of a video's comments, newest first. */
    synchronized List<JSONObject> comments(int videoId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (comments.get(i).getInt("video_id") == videoId) list.add(new JSONObject(comments.get(i).toString()));
        }
        return list;
    }

    // ---- helpers

    /** Stores a comment with its author's name and icon, in time order, and counts it on its video. */
    private void addComment(JSONObject c, JSONObject author, long time) throws Exception {
        c.put("nick_name", author.getString("nick_name")).put("user_icon", author.getString("head_img"))
                .put("comment_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)))
                .put("time", time).remove("minutes_ago");
        int i = comments.size();
        while (i > 0 && comments.get(i - 1).getLong("time") > time) i--;
        comments.add(i, c);
        JSONObject v = videos.get(c.getInt("video_id"));
        v.put("comment_num", v.getInt("comment_num") + 1);
    }

    private JSONObject comment(int id) throws Exception {
        for (JSONObject c : comments) {
            if (c.getInt("id") == id) return c;
        }
        return null;
    }

    private static List<JSONObject> newest(java.util.Collection<JSONObject> all) {
        List<JSONObject> list = new ArrayList<>(all);
        list.sort(Comparator.comparingInt((JSONObject o) -> -o.optInt("release_date"))
                .thenComparingInt(o -> o.optInt("video_id")));
        return list;
    }

    private static int likeness(JSONObject a, JSONObject b) {
        int n = a.optInt("uid") == b.optInt("uid") ? 1 : 0;
        for (String tag : a.optString("tags").split(",")) {
            if (("," + b.optString("tags") + ",").contains("," + tag + ",")) n += 2;
        }
        JSONArray ca = a.optJSONArray("categories"), cb = b.optJSONArray("categories");
        for (int i = 0; i < ca.length(); i++) {
            for (int j = 0; j < cb.length(); j++) {
                if (ca.optInt(i) == cb.optInt(j) && ca.optInt(i) != 1) n++;
            }
        }
        return n;
    }

    private List<JSONObject> followed(int uid) {
        List<JSONObject> list = new ArrayList<>();
        for (int id : follows.getOrDefault(uid, new HashSet<Integer>())) list.add(users.get(id));
        return list;
    }

    /** Users with videos whom this device neither is nor follows. */
    private List<JSONObject> recommended(int uid) throws Exception {
        Set<Integer> authors = new LinkedHashSet<>();
        for (JSONObject v : videos.values()) authors.add(v.getInt("uid"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : users.values()) {
            int id = u.getInt("uid");
            if (authors.contains(id) && id != uid && !follows.getOrDefault(uid, new HashSet<Integer>()).contains(id)) list.add(u);
        }
        return list;
    }

    private JSONObject userJson(JSONObject u, int asker) throws Exception {
        JSONObject j = new JSONObject();
        for (String k : USER_KEYS) {
            if (u.has(k)) j.put(k, u.get(k));
        }
        return j.put("is_follow", follows.getOrDefault(asker, new HashSet<Integer>()).contains(u.getInt("uid")) ? 1 : 0);
    }

    private List<JSONObject> userJsons(List<JSONObject> list, int asker) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : list) out.add(userJson(u, asker));
        return out;
    }

    /** A video as VideoModel.setVideoModel reads it, with is_praise and is_follow for the asker. */
    private List<JSONObject> videoJsons(List<JSONObject> list, int asker) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : list) {
            JSONObject j = new JSONObject();
            for (String k : VIDEO_KEYS) j.put(k, v.get(k));
            JSONObject author = users.get(v.getInt("uid"));
            j.put("user_id", author.getString("user_id")).put("nick_name", author.getString("nick_name"))
                    .put("user_icon", author.getString("head_img"))
                    .put("is_praise", praised.contains("v" + asker + ":" + v.getInt("video_id")) ? 1 : 0)
                    .put("is_follow", follows.getOrDefault(asker, new HashSet<Integer>()).contains(v.getInt("uid")) ? 1 : 0);
            out.add(j);
        }
        return out;
    }

    /** Puts items [from, from + size) under key with is_last_page; returns the index after the page. */
    private static int page(JSONObject r, String key, List<JSONObject> items, int from, int size) throws Exception {
        JSONArray a = new JSONArray();
        int end = Math.min(items.size(), from + size);
        for (int i = from; i < end; i++) a.put(items.get(i));
        r.put(key, a).put("is_last_page", end >= items.size() ? 1 : 0);
        return Math.max(end, from);
    }
}
