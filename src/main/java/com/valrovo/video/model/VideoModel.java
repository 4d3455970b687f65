/*
 * Holds one video's metadata and counters. setVideoModel fills it from a JSON object, and
 * toJSONObject writes the same keys back out, so its output matches what the parser reads.
 * getIsFollow hides the follow flag when Preference has no login info. getReleaseDateDesc picks a
 * short or long date form depending on whether the release falls in the current month.
 */
package com.valrovo.video.model;

import com.valrovo.video.util.Preference;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoModel {

    private String videoUrl;

    private int playNum;

    private int upNum;

    private int commentNum;

    /**
     * Read from and written to the "favorite_num" key, not a key named after forwarding.
     */
    private int forwardNum;

    private int isFollow;

    private int isPraise;

    private int uid;

    private int videoId;

    /**
     * A string id read from "user_id", kept separately from the numeric uid.
     */
    private String userId;

    private String nickName;

    private String userIcon;

    private String imageUrl;

    private String title;

    private String tags;

    private String duration;

    /**
     * Unix time in seconds, which getReleaseDateDesc multiplies by 1000. Values below 1 mean there
     * is no date to show.
     */
    private int releaseDate;

    /**
     * Both formats use the device's default time zone.
     */
    private SimpleDateFormat format1 = new SimpleDateFormat("MM-dd");

    private SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM");

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getPlayNum() {
        return playNum;
    }

    public void setPlayNum(int playNum) {
        this.playNum = playNum;
    }

    public int getUpNum() {
        return upNum;
    }

    public void setUpNum(int upNum) {
        this.upNum = upNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getForwardNum() {
        return forwardNum;
    }

    public void setForwardNum(int forwardNum) {
        this.forwardNum = forwardNum;
    }

    public int getIsFollow() {
        // Returns 0 whenever the login info is null or empty, whatever value was stored, so
        // toJSONObject also writes 0 in that state.
        if (Preference.getLoginInfo() == null || Preference.getLoginInfo().equals("")) {
            return 0;
        }
        return isFollow;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    public int getIsPraise() {
        return isPraise;
    }

    public void setIsPraise(int isPraise) {
        this.isPraise = isPraise;
    }

    public int getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(int releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getReleaseDateDesc() {
        String dateDesc = "";
        if (releaseDate < 1) {
            dateDesc = "";
        } else {
            // The long literal makes the multiplication use long arithmetic; present-day seconds
            // times 1000 would overflow an int.
            long timeStamp = releaseDate * 1000l;
            String date2 = format2.format(new Date(timeStamp));
            // If the release year-month equals the current one, the result is "MM-dd"; otherwise
            // it is "yyyy-MM". A releaseDate of 0 gives an empty string.
            if (date2.equals(format2.format(new Date()))) {
                dateDesc = format1.format(new Date(timeStamp));
            } else {
                dateDesc = format2.format(new Date(timeStamp));
            }
        }
        return dateDesc;
    }

    /**
     * Keys are read in a fixed order with throwing getters, so the first missing key stops parsing
     * and every later field keeps its previous value. For example, without "uid", the is_praise,
     * is_follow, user_id, release_date and tags fields stay unchanged. Only is_praise, is_follow
     * and tags accept missing or null values, and tags becomes "".
     */
    public void setVideoModel(JSONObject videoJson) {
        try {
            setPlayNum(videoJson.getInt("play_num"));
            setCommentNum(videoJson.getInt("comment_num"));
            setUpNum(videoJson.getInt("up_num"));
            setTitle(videoJson.getString("title"));
            setDuration(videoJson.getString("duration"));
            setImageUrl(videoJson.getString("logo"));
            setVideoId(videoJson.getInt("video_id"));
            setUserIcon(videoJson.getString("user_icon"));
            setNickName(videoJson.getString("nick_name"));
            setForwardNum(videoJson.getInt("favorite_num"));
            setVideoUrl(videoJson.getString("video_url"));
            setUid(videoJson.getInt("uid"));
            setIsPraise(videoJson.isNull("is_praise") ? 0 : videoJson.getInt("is_praise"));
            setIsFollow(videoJson.isNull("is_follow") ? 0 : videoJson.getInt("is_follow"));
            setUserId(videoJson.getString("user_id"));
            setReleaseDate(videoJson.getInt("release_date"));
            setTags(videoJson.isNull("tags") ? "" : videoJson.getString("tags"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * org.json's put removes the key when the value is null, so string fields that were never set
     * are left out of the output.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("play_num", getPlayNum());
            json.put("comment_num", getCommentNum());
            json.put("up_num", getUpNum());
            json.put("title", getTitle());
            json.put("duration", getDuration());
            json.put("logo", getImageUrl());
            json.put("video_id", getVideoId());
            json.put("user_icon", getUserIcon());
            json.put("nick_name", getNickName());
            json.put("favorite_num", getForwardNum());
            json.put("video_url", getVideoUrl());
            json.put("uid", getUid());
            json.put("is_praise", getIsPraise());
            json.put("is_follow", getIsFollow());
            json.put("user_id", getUserId());
            json.put("release_date", getReleaseDate());
            json.put("tags", getTags());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
