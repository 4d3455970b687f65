/*
 * Checks how VideoModel and CommentModel read the server's JSON: optional keys fall back to 0 or
 * "", and a missing required key stops the reading, so later fields stay unset. It also checks the
 * round trip through toJSONObject, that is_follow reads as 1 only once login info is stored, and
 * the release-date and comment-time texts. Before each test, freshPreferences clears
 * PreferenceHelper's static context and initialises it again with the new application.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valrovo.video.model.CommentModel;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.util.Preference;
import com.valrovo.video.util.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/** How VideoModel and CommentModel read the server's JSON, and the time texts they show. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Before
    public void freshPreferences() throws Exception {
        // Clears the static mContext through reflection before initialising again, so preferences
        // are not tied to an earlier test's application.
        Field context = PreferenceHelper.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, null);
        PreferenceHelper.init(RuntimeEnvironment.getApplication());
    }

    private static JSONObject video() throws Exception {
        // A sample video with every key the model reads.
        return new JSONObject("{\"play_num\":10,\"comment_num\":2,\"up_num\":3,\"title\":\"T\",\"duration\":\"01:05\","
                + "\"logo\":\"http://i/1.png\",\"video_id\":7,\"user_icon\":\"http://i/u.png\",\"nick_name\":\"N\","
                + "\"favorite_num\":4,\"video_url\":\"http://v/7.mp4\",\"uid\":1001,\"is_praise\":1,\"is_follow\":1,"
                + "\"user_id\":\"wx1\",\"release_date\":1500000000,\"tags\":\"cat,dog\"}");
    }

    @Test
    public void videoJsonKeysWithOptionalAndMissingOnes() throws Exception {
        VideoModel model = new VideoModel();
        model.setVideoModel(video());
        assertEquals(10, model.getPlayNum());
        assertEquals(2, model.getCommentNum());
        assertEquals(3, model.getUpNum());
        assertEquals("01:05", model.getDuration());
        assertEquals("http://i/1.png", model.getImageUrl());
        assertEquals(7, model.getVideoId());
        assertEquals("http://i/u.png", model.getUserIcon());
        assertEquals("N", model.getNickName());
        // favorite_num is read back through getForwardNum.
        assertEquals(4, model.getForwardNum());
        assertEquals("http://v/7.mp4", model.getVideoUrl());
        assertEquals(1001, model.getUid());
        assertEquals(1, model.getIsPraise());
        assertEquals("wx1", model.getUserId());
        assertEquals(1500000000, model.getReleaseDate());
        assertEquals("cat,dog", model.getTags());

        // Drops the optional is_praise and is_follow, nulls tags, and removes the required
        // video_url.
        JSONObject bare = video();
        bare.remove("is_praise");
        bare.remove("is_follow");
        bare.put("tags", JSONObject.NULL);
        bare.remove("video_url");
        VideoModel partial = new VideoModel();
        partial.setVideoModel(bare);
        // favorite_num is still read, but video_url is missing, so uid, read later, stays 0.
        assertEquals(4, partial.getForwardNum());
        assertNull("a missing required key stops the reading", partial.getVideoUrl());
        assertEquals(0, partial.getUid());
        // With video_url back, the reading gets past it: the missing is_praise gives 0 and the
        // null tags give "".
        bare.put("video_url", "u");
        partial.setVideoModel(bare);
        assertEquals(0, partial.getIsPraise());
        assertEquals("", partial.getTags());
    }

    @Test
    public void storedCopyReadsBackAndFollowShowsOnlyWhenLoggedIn() throws Exception {
        VideoModel model = new VideoModel();
        model.setVideoModel(video());
        // The JSON says 1, but without login info the model reports 0, and toJSONObject writes the
        // same 0.
        assertEquals(0, model.getIsFollow());
        assertEquals(0, model.toJSONObject().getInt("is_follow"));
        Preference.saveLoginInfo("{\"user_id\":\"wx1\"}");
        // Once login info is stored, the same model reports 1.
        assertEquals(1, model.getIsFollow());
        VideoModel copy = new VideoModel();
        copy.setVideoModel(model.toJSONObject());
        JSONObject stored = copy.toJSONObject();
        // After login, all 17 keys survive model to JSON to model to JSON unchanged.
        for (String key : new String[] {"play_num", "comment_num", "up_num", "title", "duration", "logo", "video_id",
                "user_icon", "nick_name", "favorite_num", "video_url", "uid", "is_praise", "is_follow", "user_id",
                "release_date", "tags"}) {
            assertEquals(key, video().get(key), stored.get(key));
        }
    }

    @Test
    public void releaseDateTextByMonth() {
        VideoModel model = new VideoModel();
        // A model with no release date gives an empty text.
        assertEquals("", model.getReleaseDateDesc());
        long now = System.currentTimeMillis();
        // A date taken from now shows as month-day, while one 365 days back shows as year-month.
        model.setReleaseDate((int) (now / 1000));
        assertEquals(new SimpleDateFormat("MM-dd").format(new Date(now)), model.getReleaseDateDesc());
        long lastYear = now - 365L * 86400000L;
        model.setReleaseDate((int) (lastYear / 1000));
        assertEquals(new SimpleDateFormat("yyyy-MM").format(new Date(lastYear)), model.getReleaseDateDesc());
        // 86400 seconds is 1970-01-02 UTC, which falls in January 1970 in any time zone, so the
        // text is "1970-01".
        model.setReleaseDate(86400);
        assertEquals("1970-01", model.getReleaseDateDesc());
    }

    private static String comment(String extra) {
        // A comment with every required key; extra adds optional ones such as is_praise.
        return "{\"id\":5,\"uid\":1002,\"nick_name\":\"N\",\"user_icon\":\"http://i/u.png\",\"comment\":\"hi\","
                + "\"up_num\":3,\"comment_time\":\"2020-03-04 10:00:00\"" + extra + "}";
    }

    @Test
    public void commentJsonKeysWithOptionalAndMissingOnes() {
        CommentModel model = new CommentModel(comment(",\"is_praise\":1"));
        assertEquals(5, model.getCommentId());
        assertEquals(1002, model.getUid());
        assertEquals("N", model.getNickName());
        assertEquals("http://i/u.png", model.getUserIcon());
        assertEquals("hi", model.getComment());
        assertEquals(3, model.getUpNum());
        assertEquals("2020-03-04 10:00:00", model.getCommentTime());
        assertEquals(1, model.getIsPraise());
        // Without is_praise, it reads as 0.
        assertEquals(0, new CommentModel(comment("")).getIsPraise());

        // With up_num removed, the comment before it is read but comment_time after it stays null.
        CommentModel partial = new CommentModel(comment("").replace("\"up_num\":3,", ""));
        assertEquals("hi", partial.getComment());
        assertNull("a missing required key stops the reading", partial.getCommentTime());
    }

    @Test
    public void commentTimeTextAgainstServerTime() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Server time is 2020-03-05 12:00:00; each comment time is measured against it.
        long server = format.parse("2020-03-05 12:00:00").getTime();
        // 59 minutes 50 seconds earlier shows as 59 minutes: whole minutes, rounded down.
        assertEquals("59分钟前", at(server, "2020-03-05 11:00:10"));
        assertEquals("0分钟前", at(server, "2020-03-05 12:00:00"));
        // 2 hours 30 minutes earlier rounds down to 2 hours.
        assertEquals("2小时前", at(server, "2020-03-05 09:30:00"));
        // Exactly 24 hours still shows as hours, while 25 hours 1 minute earlier switches to the
        // month-day hour:minute form.
        assertEquals("24小时前", at(server, "2020-03-04 12:00:00"));
        assertEquals("03-04 10:59", at(server, "2020-03-04 10:59:00"));
        // With server time 0, the age is not shown and the date form is used instead.
        assertEquals("server time unset", "03-05 11:00", at(0, "2020-03-05 11:00:10"));
        // A comment time that does not parse gives an empty text.
        assertEquals("", at(server, "yesterday"));
    }

    /**
     * Swaps the comment time into the sample JSON, sets the server time, and returns the shown
     * text.
     */
    private static String at(long serverTime, String commentTime) {
        CommentModel model = new CommentModel(comment("").replace("2020-03-04 10:00:00", commentTime));
        model.setServerTime(serverTime);
        return model.getCommentTimeDesc();
    }
}
