/*
 * Holds one comment parsed from a JSON object string, writes it back out as JSON, and turns its
 * comment_time text into a relative label. The constructor parses at once. serverTime is not read
 * from the JSON, so it must be set with setServerTime before getCommentTimeDesc runs. At its
 * default of 0 the label always falls through to the month-day form.
 */
package com.valrovo.video.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentModel {

    /**
     * Parses comment_time in the device's default time zone.
     */
    private SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Output form for comments more than 24 hours older than serverTime.
     */
    private SimpleDateFormat formatter2 = new SimpleDateFormat("MM-dd HH:mm");

    private int commentId;

    private int uid;

    private String nickName;

    private String userIcon;

    private String comment;

    private int upNum;

    /**
     * isPraise:1表示已点赞，0表示未点赞
     */
    private int isPraise;

    /**
     * Reference time in milliseconds for getCommentTimeDesc; it is set only through setServerTime.
     */
    private long serverTime;

    private String commentTime;

    public CommentModel(String jsonStr) {
        setCommentModel(jsonStr);
    }

    /**
     * getInt and getString throw on a missing key, so parsing stops at the first absent field and
     * the fields after it keep their defaults. The error is printed, not rethrown. Only is_praise
     * tolerates a missing or null value, becoming 0.
     */
    public void setCommentModel(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            commentId = json.getInt("id");
            uid = json.getInt("uid");
            nickName = json.getString("nick_name");
            userIcon = json.getString("user_icon");
            comment = json.getString("comment");
            upNum = json.getInt("up_num");
            commentTime = json.getString("comment_time");
            isPraise = json.isNull("is_praise") ? 0 : json.getInt("is_praise");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes server_time as well, but setCommentModel never reads it back, so re-parsing this
     * output leaves serverTime at 0.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", commentId);
            json.put("uid", uid);
            json.put("nick_name", nickName);
            json.put("user_icon", userIcon);
            json.put("comment", comment);
            json.put("up_num", upNum);
            json.put("is_praise", isPraise);
            json.put("comment_time", commentTime);
            json.put("server_time", serverTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public int getCommentId() {
        return commentId;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getUpNum() {
        return upNum;
    }

    public void setUpNum(int upNum) {
        this.upNum = upNum;
    }

    public String getCommentTime() {
        return commentTime;
    }

    /**
     * Example: serverTime 12:30 and a comment at 12:05 give 25 minutes and 0 hours, so the label
     * is 25 plus the minutes-ago suffix. A comment at 09:10 gives 3 hours and an hours label.
     * Division truncates, so anything up to 24 hours 59 minutes still shows hours. Older or
     * negative gaps show "MM-dd HH:mm". If the text does not parse, the result is an empty string.
     */
    public String getCommentTimeDesc() {
        String desc = "";
        try {
            Date commentDate = formatter1.parse(commentTime);
            long hours = (new Date(serverTime).getTime() - commentDate.getTime()) / 1000 / 60 / 60;
            long minutes = (new Date(serverTime).getTime() - commentDate.getTime()) / 1000 / 60;
            if (hours == 0) {
                desc = minutes + "分钟前";
            } else if (hours > 0 && hours <= 24) {
                desc = hours + "小时前";
            } else {
                desc = formatter2.format(commentDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return desc;
    }

    public void setCommentTime(String commentTime) {
        this.commentTime = commentTime;
    }

    public int getIsPraise() {
        return isPraise;
    }

    public void setIsPraise(int isPraise) {
        this.isPraise = isPraise;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }
}
