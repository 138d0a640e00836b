/*
 * Wraps the service's REST calls. Each public method builds a parameter map with params, paged or
 * place and sends it through the shared HttpClient. The JSON answer is turned into model objects
 * by the user, status, statuses, comments and messages helpers, which also write each parsed
 * object through the store overloads when a DbConnector is given. A malformed answer becomes a
 * TwitterException that carries the raw JSON. setToken and setOAuthAccessToken hand the token pair
 * to the same HttpClient that later calls use.
 */
package com.veldevan.MicroBlog.twitter;

import android.graphics.Bitmap;

import com.veldevan.MicroBlog.Database.DbConnector;
import com.veldevan.MicroBlog.twitter.http.AccessToken;
import com.veldevan.MicroBlog.twitter.http.HttpClient;
import com.veldevan.MicroBlog.twitter.http.Response;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the microblog service's API. Every method handed a DbConnector stores what it
 * fetched there when the DbConnector is not null; lists come newest first.
 */
public class Twitter {
    static final String API_ROOT = "http://api.microblog.example/";
    private HttpClient http = new HttpClient(API_ROOT);

    public Twitter() {
    }

    /**
     * For the calls that need no sign-in (the public timeline); signing in goes through
     * getXAuthAccessToken.
     */
    public Twitter(String name, String passwd) {
    }

    /**
     * Passes the pair to the HttpClient field that every request of this instance goes through.
     */
    public void setToken(String token, String secret) {
        http.setToken(token, secret);
    }

    /** Signs in with the login name and password; a refusal is a 403 mentioning "auth". */
    public AccessToken getXAuthAccessToken(String user, String passwd) throws TwitterException {
        // The token is only returned, not applied. Callers must pass it to setOAuthAccessToken
        // before making signed-in calls.
        return new AccessToken(http.post("oauth/access_token", params("username", user, "password", passwd)));
    }

    public void setOAuthAccessToken(AccessToken token) {
        setToken(token.getToken(), token.getTokenSecret());
    }

    public User verifyCredentials(DbConnector db) throws TwitterException {
        return user(http.get("account/verify_credentials", null), db);
    }

    // timelines and lists

    public List<Status> getFriendsTimeline(Paging paging, DbConnector db) throws TwitterException {
        // paged copies only the Paging fields above 0, so a fresh Paging sends no paging
        // parameters at all.
        return statuses(http.get("statuses/friends_timeline", paged(paging)), db);
    }

    /** The signed-in user's own statuses. */
    public List<Status> getUserTimeline(Paging paging, DbConnector db) throws TwitterException {
        return statuses(http.get("statuses/user_timeline", paged(paging)), db);
    }

    public List<Status> getUserTimeline(String userId, Paging paging, DbConnector db) throws TwitterException {
        Map<String, String> params = paged(paging);
        // This overload adds user_id on top of the paging fields; the one without it asks for the
        // signed-in user's own statuses.
        params.put("user_id", userId);
        return statuses(http.get("statuses/user_timeline", params), db);
    }

    public List<Status> getMentions(Paging paging, DbConnector db) throws TwitterException {
        return statuses(http.get("statuses/mentions", paged(paging)), db);
    }

    public List<Status> getFavorites(DbConnector db) throws TwitterException {
        return statuses(http.get("favorites", null), db);
    }

    public List<Status> getFavorites(int page, DbConnector db) throws TwitterException {
        // params turns the int into text through toString; for example, page 2 is sent as "2".
        return statuses(http.get("favorites", params("page", page)), db);
    }

    public List<Status> getPublicTimeline(DbConnector db) throws TwitterException {
        return statuses(http.get("statuses/public_timeline", null), db);
    }

    public List<Comment> getCommentsToMe(Paging paging, DbConnector db) throws TwitterException {
        return comments(http.get("comments/to_me", paged(paging)), db);
    }

    public List<Comment> getCommentsByMe(Paging paging, DbConnector db) throws TwitterException {
        return comments(http.get("comments/by_me", paged(paging)), db);
    }

    public List<Comment> getCommentsOfStatus(long statusId, Paging paging, DbConnector db)
            throws TwitterException {
        Map<String, String> params = paged(paging);
        // The status id is added next to the paging fields; for example, status 42 on page 2 sends
        // page=2 and id=42.
        params.put("id", statusId + "");
        return comments(http.get("comments/show", params), db);
    }

    public List<DirectMessage> getDirectMessages(Paging paging, DbConnector db) throws TwitterException {
        return messages(http.get("direct_messages", paged(paging)), db);
    }

    public List<DirectMessage> getDirectMessages(DbConnector db) throws TwitterException {
        return messages(http.get("direct_messages", null), db);
    }

    public List<DirectMessage> getSentDirectMessages(Paging paging, DbConnector db) throws TwitterException {
        return messages(http.get("direct_messages/sent", paged(paging)), db);
    }

    public List<DirectMessage> getSentDirectMessages(DbConnector db) throws TwitterException {
        return messages(http.get("direct_messages/sent", null), db);
    }

    /** Statuses whose text contains q; the service takes no other filter. */
    public List<Status> searchStatus(String q, int topicId, int position, int option, int startDate,
            int endDate, long startTimeMs, long endTimeMs, int page, int count, DbConnector db)
            throws TwitterException {
        // page and count are sent even when they are 0 or negative, unlike a Paging, which drops
        // such values.
        return statuses(http.get("statuses/search", params("q", q, "page", page, "count", count)), db);
    }

    /** Users whose name contains q; the service takes no other filter. */
    public List<User> searchUser(String q, int province, int city, int gender, int ageStart, int ageEnd,
            int onlyMe, String keyWords, int typeUp, int page, int count, DbConnector db)
            throws TwitterException {
        // Users come back as a bare array and are parsed here, each with db passed to its
        // constructor.
        JSONArray array = http.get("users/search", params("q", q, "page", page, "count", count)).asJSONArray();
        List<User> list = new ArrayList<User>(array.length());
        try {
            for (int i = 0; i < array.length(); i++)
                list.add(new User(array.getJSONObject(i), db));
        } catch (JSONException e) {
            // One malformed element fails the whole search, including any users already parsed.
            throw unreadable(array, e);
        }
        return list;
    }

    /**
     * The hot-topic list: one "name TAB key" line a topic, returned as name, key, name, key, ...
     */
    public List<String> getListFromTxt(String url) throws TwitterException {
        List<String> ret = new ArrayList<String>();
        // Lines without a tab are skipped, and only the text after the first tab is trimmed. For
        // example, "Topic A\tkey1\r" gives "Topic A" and "key1", while "a\tb\tc" gives "a" and
        // "b\tc".
        for (String line : http.get(url, null).asString().split("\n")) {
            int tab = line.indexOf('\t');
            if (tab >= 0) {
                ret.add(line.substring(0, tab));
                ret.add(line.substring(tab + 1).trim());
            }
        }
        return ret;
    }

    // social graph

    /** All the ids the user follows. */
    public IDs getFriendsIDs(int uid) throws TwitterException {
        // Goes through allIds: one request per page, plus a final request that comes back empty.
        return allIds("friends/ids", uid);
    }

    /** The ids the user follows, from the offset cursor on. */
    public IDs getFriendsIDs(int uid, int cursor) throws TwitterException {
        // Here cursor is the offset of the first id to return, the same way allIds uses it.
        return ids("friends/ids", uid, cursor);
    }

    public IDs getFollowersIDs(int uid) throws TwitterException {
        return allIds("followers/ids", uid);
    }

    /** A page of the users uid follows; cursor is an offset. screenName is not used. */
    public Users getFriendsByCursor(int uid, String screenName, long cursor, long count, DbConnector db)
            throws TwitterException {
        // users() replaces a missing list with an empty one, so the answer always holds a list.
        return users("friends/list", uid, cursor, count, db);
    }

    public Users getFollowersByCursor(int uid, String screenName, long cursor, long count, DbConnector db)
            throws TwitterException {
        return users("followers/list", uid, cursor, count, db);
    }

    /** [me, target]: target.isFollowedBy() is true when I follow the target. */
    public Friendship[] showFriendships(int userId) throws TwitterException {
        JSONObject json = http.get("friendships/show", params("target_id", userId)).asJSONObject();
        try {
            // The order is fixed: index 0 is parsed from "source" and index 1 from "target". If
            // either is missing, JSONException is thrown and reported as TwitterException.
            return new Friendship[] { new Friendship(json.getJSONObject("source")),
                    new Friendship(json.getJSONObject("target")) };
        } catch (JSONException e) {
            throw unreadable(json, e);
        }
    }

    public User createFriendship(String userId, DbConnector db) throws TwitterException {
        return user(http.post("friendships/create", params("user_id", userId)), db);
    }

    public User destroyFriendship(String userId, DbConnector db) throws TwitterException {
        return user(http.post("friendships/destroy", params("user_id", userId)), db);
    }

    // users and profile

    public User showUser(String screenName, DbConnector db) throws TwitterException {
        // The screen name goes under "name"; the int overload sends "user_id" instead.
        return user(http.get("users/show", params("name", screenName)), db);
    }

    public User showUser(int userId, DbConnector db) throws TwitterException {
        return user(http.get("users/show", params("user_id", userId)), db);
    }

    /** Null arguments are left unchanged. */
    public User updateProfile(String name, String gender, String province, String city, String description,
            DbConnector db) throws TwitterException {
        // params leaves out null values, which is how a null argument leaves a field unchanged.
        // For example, updateProfile(null, "m", null, null, null, db) posts only gender.
        return user(http.post("account/update_profile", params("name", name, "gender", gender,
                "province", province, "city", city, "description", description)), db);
    }

    public User uploadProfileImage(Bitmap image, DbConnector db) throws TwitterException {
        // params() with no arguments gives an empty map, so the request carries only the PNG bytes
        // under "image".
        return user(http.multipart("account/update_profile_image", params(), "image", png(image)), db);
    }

    // posting and actions

    /** A latitude or longitude out of range means the status has no place. */
    public Status updateStatus(String text, float lat, float lon, DbConnector db) throws TwitterException {
        // place adds lat and long only when both are in range. For example, lat 100 posts the text
        // with no place.
        return status(http.post("statuses/update", place(params("status", text), lat, lon)), db);
    }

    public Status uploadStatus(String text, Bitmap img, float lat, float lon, DbConnector db)
            throws TwitterException {
        return status(http.multipart("statuses/upload", place(params("status", text), lat, lon), "pic",
                png(img)), db);
    }

    /** alsoComment 1 also comments the text on the reposted status. */
    public Status retweetStatus(long statusId, String text, int alsoComment, DbConnector db)
            throws TwitterException {
        // alsoComment is sent as is_comment; for example, 1 becomes "1". A null text leaves out
        // the "status" field.
        return status(http.post("statuses/repost", params("id", statusId, "status", text, "is_comment",
                alsoComment)), db);
    }

    /** replyCid -1 comments the status; a comment id replies to that comment. */
    public Comment updateComment(long statusId, long replyCid, String text, DbConnector db)
            throws TwitterException {
        // A replyCid of 0 or less becomes null, and params drops it. For example, -1 sends only id
        // and comment, while 7 also sends cid=7.
        JSONObject json = http.post("comments/create", params("id", statusId,
                "cid", replyCid > 0 ? replyCid : null, "comment", text)).asJSONObject();
        try {
            // store(Comment) writes only the comment row; it does not insert the author the way
            // store(Status) does.
            return store(new Comment(json), db);
        } catch (JSONException e) {
            throw unreadable(json, e);
        }
    }

    public Comment reply(long statusId, long commentId, String text, DbConnector db) throws TwitterException {
        // With a commentId of 0 or less this becomes a plain comment on the status.
        return updateComment(statusId, commentId, text, db);
    }

    /** Deletes do not store what they answer; the caller drops its rows. */
    public void destroyComment(long commentId, DbConnector db) throws TwitterException {
        // The answer is discarded and db is never used.
        http.post("comments/destroy", params("id", commentId));
    }

    public Status createFavorite(long statusId, DbConnector db) throws TwitterException {
        return status(http.post("favorites/create", params("id", statusId)), db);
    }

    public void destroyFavorite(long statusId, DbConnector db) throws TwitterException {
        http.post("favorites/destroy", params("id", statusId));
    }

    public void destroyStatus(long statusId, DbConnector db) throws TwitterException {
        http.post("statuses/destroy", params("id", statusId));
    }

    public DirectMessage sendDirectMessage(String recipientId, String text, DbConnector db)
            throws TwitterException {
        JSONObject json = http.post("direct_messages/new", params("user_id", recipientId, "text", text))
                .asJSONObject();
        try {
            return store(new DirectMessage(json), db);
        } catch (JSONException e) {
            throw unreadable(json, e);
        }
    }

    public void destroyDirectMessage(long dmId, DbConnector db) throws TwitterException {
        http.post("direct_messages/destroy", params("id", dmId));
    }

    /** Fetches the comment and repost counts of a status and stores them in its row. */
    public Count count(long statusId, DbConnector db) throws TwitterException {
        // The counts go to the existing status row through updateStatusCount; nothing new is
        // inserted.
        JSONObject json = http.get("statuses/counts", params("id", statusId)).asJSONObject();
        try {
            Count count = new Count(json);
            if (db != null)
                db.updateStatusCount(count, statusId);
            return count;
        } catch (JSONException e) {
            throw unreadable(json, e);
        }
    }

    /** type 1 comments, 2 mentions, 3 direct messages. */
    public void clearUnreadCount(int type) throws TwitterException {
        http.post("unread/clear", params("type", type));
    }

    // helpers

    /** Name, value, name, value...; null values are left out. */
    private static Map<String, String> params(Object... nameValues) {
        // LinkedHashMap keeps the parameters in the order they were given.
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Pairs are read two at a time. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String fails the cast.
        for (int i = 0; i < nameValues.length; i += 2) {
            // For example, params("a", 1, "b", null) gives {a=1}, and a long 3L becomes "3".
            if (nameValues[i + 1] != null)
                params.put((String) nameValues[i], nameValues[i + 1].toString());
        }
        return params;
    }

    private static Map<String, String> paged(Paging paging) {
        // Starts from a new empty map, so callers can add their own keys after the paging ones. A
        // null Paging throws NullPointerException.
        Map<String, String> params = params();
        paging.addTo(params);
        return params;
    }

    private static Map<String, String> place(Map<String, String> params, float lat, float lon) {
        // Every comparison with NaN is false, so NaN also fails this test. Values such as lat 91
        // or lon -181 drop the place too.
        if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
            params.put("lat", lat + "");
            params.put("long", lon + "");
        }
        return params;
    }

    private static byte[] png(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. The whole encoded image is held
        // in memory.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static TwitterException unreadable(Object json, JSONException e) {
        // The message includes the full JSON text, and the JSONException is kept as the cause.
        return new TwitterException("unreadable answer " + json + ": " + e.getMessage(), e);
    }

    private IDs ids(String path, int uid, int cursor) throws TwitterException {
        // cursor is sent as the offset of the first id in the page.
        JSONObject json = http.get(path, params("user_id", uid, "cursor", cursor)).asJSONObject();
        try {
            return new IDs(json);
        } catch (JSONException e) {
            throw unreadable(json, e);
        }
    }

    /** Takes the pages from offset 0 until an empty one. */
    private IDs allIds(String path, int uid) throws TwitterException {
        int[] all = new int[0];
        while (true) {
            // The offset is the number of ids gathered so far. For example, pages of 5000 and 3000
            // ids ask at offsets 0, 5000 and 8000, and the empty answer at 8000 returns all 8000
            // ids.
            int[] page = ids(path, uid, all.length).getIds();
            if (page.length == 0)
                return new IDs(all);
            // The array is grown by copying the old ids and the new page into a fresh array.
            int[] more = new int[all.length + page.length];
            System.arraycopy(all, 0, more, 0, all.length);
            System.arraycopy(page, 0, more, all.length, page.length);
            all = more;
        }
    }

    private Users users(String path, int uid, long cursor, long count, DbConnector db) throws TwitterException {
        Users users = new Users(http.get(path, params("user_id", uid, "cursor", cursor, "count", count))
                .asJSONObject(), db);
        // A missing list becomes an empty ArrayList, so getFriendsByCursor and
        // getFollowersByCursor callers get a list to iterate.
        if (users.getList() == null)
            users.setList(new ArrayList<User>());
        return users;
    }

    private static User user(Response res, DbConnector db) throws TwitterException {
        // Failures of asJSONObject pass through as they are; only JSONException from the User
        // constructor is wrapped by unreadable.
        JSONObject json = res.asJSONObject();
        try {
            return new User(json, db);
        } catch (JSONException e) {
            throw unreadable(json, e);
        }
    }

    private static Status status(Response res, DbConnector db) throws TwitterException {
        JSONObject json = res.asJSONObject();
        try {
            return store(new Status(json), db);
        } catch (JSONException e) {
            throw unreadable(json, e);
        }
    }

    private static List<Status> statuses(Response res, DbConnector db) throws TwitterException {
        // Elements are parsed and stored one at a time. If element 3 of 10 is malformed, elements
        // 0 to 2 are already in db when the call throws.
        JSONArray array = res.asJSONArray();
        List<Status> list = new ArrayList<Status>(array.length());
        try {
            for (int i = 0; i < array.length(); i++)
                list.add(store(new Status(array.getJSONObject(i)), db));
        } catch (JSONException e) {
            throw unreadable(array, e);
        }
        return list;
    }

    private static List<Comment> comments(Response res, DbConnector db) throws TwitterException {
        // Same pattern as statuses: a bad element fails the call after the earlier comments have
        // been stored.
        JSONArray array = res.asJSONArray();
        List<Comment> list = new ArrayList<Comment>(array.length());
        try {
            for (int i = 0; i < array.length(); i++)
                list.add(store(new Comment(array.getJSONObject(i)), db));
        } catch (JSONException e) {
            throw unreadable(array, e);
        }
        return list;
    }

    private static List<DirectMessage> messages(Response res, DbConnector db) throws TwitterException {
        // Same pattern again, for private messages.
        JSONArray array = res.asJSONArray();
        List<DirectMessage> list = new ArrayList<DirectMessage>(array.length());
        try {
            for (int i = 0; i < array.length(); i++)
                list.add(store(new DirectMessage(array.getJSONObject(i)), db));
        } catch (JSONException e) {
            throw unreadable(array, e);
        }
        return list;
    }

    /** A repost's original gets its own row too, and each author a users row. */
    private static Status store(Status status, DbConnector db) {
        // The original of a repost is stored first, recursively, so a chain is stored deepest
        // first. Then the author is stored, and last the status itself.
        if (db != null) {
            if (status.isRetweet())
                store(status.getRetweetedStatus(), db);
            db.insert(status.getUser());
            db.insert(status);
        }
        return status;
    }

    private static Comment store(Comment comment, DbConnector db) {
        // Only the comment itself is inserted; any user or status nested in it is not inserted
        // separately here.
        if (db != null)
            db.insert(comment);
        return comment;
    }

    private static DirectMessage store(DirectMessage message, DbConnector db) {
        // Only the message itself is inserted; sender and recipient are not inserted separately
        // here.
        if (db != null)
            db.insert(message);
        return message;
    }
}
