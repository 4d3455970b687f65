/*
 * Stores the app's local video data in one SQLite database with three tables: cached video-list
 * JSON keyed by a cache type and id, user actions per video, and the user's saved videos kept as
 * JSON text with a timestamp. getInstance hands out one shared helper, and every data method is
 * synchronized, so calls on that instance run one at a time. Writes go through saveUserVideo
 * (which for play records first tries updateUserPlayHistory), saveUserAction and saveCacheVideos
 * (update, then insert if needed). Reads return pages of MyUserVideoModel, a map of action types,
 * or a parsed JSONArray. Every method prints and swallows exceptions, so callers get empty lists,
 * empty maps or null instead.
 */
package com.valrovo.video.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrovo.video.model.MyUserVideoModel;
import com.valrovo.video.util.Constants.MyVideoType;
import com.valrovo.video.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DBNAME = "videos.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which only logs, so existing databases
     * keep the tables created by onCreate.
     */
    private static final int VERSION = 1;

    /**
     * Shared instance created on the first getInstance call.
     */
    private static DBHelper dbHelper;

    private static final String TAG = DBHelper.class.getName();

    private static final String VIDEO_CACHE_TABLE_NAME = "video_cache";

    private static final String USER_ACTION_TABLE_NAME = "user_action";

    private static final String USER_VIDEOS_TABLE_NAME = "user_videos";

    /**
     * A video_cache row holds one JSON array string per (cache_type, cache_id) pair; no constraint
     * enforces this, only the update-then-insert in saveCacheVideos.
     */
    public interface VideoCacheTableField {
        String videos = "videos";
        String cacheType = "cache_type";
        String cacheId = "cache_id";
    }

    /**
     * Rows are appended once per recorded action, so the same (video_id, action_type) pair may
     * repeat; getUserAction folds repeats together.
     */
    public interface UserActionTableField {
        String videoId = "video_id";
        String actionType = "action_type";
        String createDate = "create_date";
    }

    /**
     * video_data holds the JSON text that MyUserVideoModel.getVideoModel later parses into a
     * VideoModel.
     */
    public interface UserVideoTableField {
        String videoId = "video_id";
        String videoType = "video_type";
        String videoData = "video_data";
        String createDate = "create_date";
    }

    /**
     * Synchronized so two first calls cannot both construct a helper; only the first caller's
     * context is used, and later contexts are ignored.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (dbHelper == null) {
            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    /**
     * The constructor is public, so any helper built directly is a separate object and does not
     * share the singleton's lock.
     */
    public DBHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this only when the database file is first created; if a statement
        // throws, the error is printed and the later tables are not created.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + VIDEO_CACHE_TABLE_NAME + " ("
                    + "id integer primary key autoincrement,"
                    + VideoCacheTableField.cacheId + " INTEGER,"
                    + VideoCacheTableField.cacheType + " INTEGER,"
                    + VideoCacheTableField.videos + " text"
                    + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + USER_ACTION_TABLE_NAME + " ("
                    + "id integer primary key autoincrement,"
                    + UserActionTableField.videoId + " INTEGER,"
                    + UserActionTableField.actionType + " INTEGER,"
                    + UserActionTableField.createDate + " timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP"
                    + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + USER_VIDEOS_TABLE_NAME + " ("
                    + "id integer primary key autoincrement,"
                    + UserVideoTableField.videoId + " INTEGER,"
                    + UserVideoTableField.videoData + " varchar(3000),"
                    + UserVideoTableField.videoType + " INTEGER,"
                    + UserVideoTableField.createDate + " timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP"
                    + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void saveUserVideo(int videoId, String videoData, int videoType) {
        // The || short-circuits, so updateUserPlayHistory runs only for play records. Any other
        // type always inserts, so the same video can be listed more than once. For play, an insert
        // happens only when the update touched 0 rows. Example: playing video 42 twice inserts
        // once, then the second call updates that row's timestamp. The update changes only
        // create_date, so video_data keeps the value from the first insert.
        if (videoType != MyVideoType.play || updateUserPlayHistory(videoId, videoData) <= 0) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put(UserVideoTableField.videoId, videoId);
                cv.put(UserVideoTableField.videoData, videoData);
                cv.put(UserVideoTableField.videoType, videoType);
                db.insert(USER_VIDEOS_TABLE_NAME, null, cv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** 每个视频只记录播放一条历史记录，以最后播放的时间为准 */
    public synchronized int updateUserPlayHistory(int videoId, String videoData) {
        // Holds the number of rows updated. It stays 0 when nothing matched or an exception was
        // thrown, and saveUserVideo treats that as a reason to insert.
        int res = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            // Uses the device clock in UTC, in the same text pattern and time zone as the column
            // default.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentTime = formatter.format(new Date());
            cv.put(UserVideoTableField.createDate, currentTime);
            // The arguments are bound as text, and SQLite converts them to integers because the
            // compared columns have INTEGER affinity.
            String[] args = {videoId + "", MyVideoType.play + ""};
            // endTransaction in the finally block commits only if setTransactionSuccessful was
            // reached; otherwise the update is rolled back.
            db.beginTransaction();
            try {
                res = db.update(USER_VIDEOS_TABLE_NAME, cv, UserVideoTableField.videoId
                        + "=? and " + UserVideoTableField.videoType + "=?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns at most 12 rows of the given type, skipping startIndex rows (LIMIT offset,count).
     * For example, startIndex 24 gives rows 25 to 36. There is no ORDER BY, so the order is
     * whatever SQLite returns. Each element is a MyUserVideoModel in a raw List.
     */
    public synchronized List getMyVideoList(int videoType, int startIndex) {
        List list = new ArrayList();

        try {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.rawQuery("select * from " + USER_VIDEOS_TABLE_NAME + " where "
                    + UserVideoTableField.videoType + "=? limit ?,12", new String[]{
                    videoType + "", startIndex + ""});
            while (cursor.moveToNext()) {
                long videoId = cursor.getLong(cursor.getColumnIndex(UserVideoTableField.videoId));
                String createDateStr = cursor.getString(cursor
                        .getColumnIndex(UserVideoTableField.createDate));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Dates are stored in UTC, as the column default writes them.
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A ParseException on unexpected text jumps to the outer catch, which ends the
                // loop, so the rows collected so far are returned.
                Date createDate = formatter.parse(createDateStr);

                String videoData = cursor.getString(cursor
                        .getColumnIndex(UserVideoTableField.videoData));

                MyUserVideoModel videoModel = new MyUserVideoModel();
                videoModel.setVideoId(videoId);
                videoModel.setVideoData(videoData);
                // The type is taken from the argument instead of the cursor, because the query
                // already filtered on it.
                videoModel.setVideoType(videoType);
                videoModel.setCreateDate(createDate);

                list.add(videoModel);
            }
            cursor.close();
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Deletes every row that matches both the id and the type; for play records there is normally
     * one such row.
     */
    public synchronized void deleteUserVideo(long videoId, int videoType) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from " + USER_VIDEOS_TABLE_NAME + " where "
                    + UserVideoTableField.videoId + "=? and " + UserVideoTableField.videoType
                    + "=?", new Object[]{videoId, videoType});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every saved video of one type, for example the whole play history.
     */
    public synchronized void deleteUserVideoAll(int videoType) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from " + USER_VIDEOS_TABLE_NAME + " where "
                    + UserVideoTableField.videoType + "=?", new Object[]{videoType});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a new row on every call, with no duplicate check; create_date comes from the column
     * default.
     */
    public synchronized void saveUserAction(int videoId, int actionType) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(UserActionTableField.videoId, videoId);
            cv.put(UserActionTableField.actionType, actionType);
            db.insert(USER_ACTION_TABLE_NAME, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each recorded action type to itself, so duplicate rows collapse and callers can test
     * containsKey(type). The result is empty when the video has no actions or the query fails.
     */
    public synchronized Map getUserAction(int videoId) {
        Map map = new HashMap();
        try {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.rawQuery("select * from " + USER_ACTION_TABLE_NAME + " where "
                            + UserActionTableField.videoId + "=?",
                    new String[]{videoId + ""});
            while (cursor.moveToNext()) {
                int actionType = cursor.getInt(cursor.getColumnIndex(UserActionTableField.actionType));
                map.put(actionType, actionType);
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Reads only the first matching row. Returns null when no row exists, when the stored text is
     * not a valid JSON array, or when the query fails.
     */
    public synchronized JSONArray getCacheVideos(int cacheType, int cacheId) {
        JSONArray videos = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.rawQuery("select " + VideoCacheTableField.videos + " from "
                    + VIDEO_CACHE_TABLE_NAME + " where "
                    + VideoCacheTableField.cacheType + "=? and "
                    + VideoCacheTableField.cacheId + "=?", new String[]{
                    cacheType + "", cacheId + ""});

            if (cursor.moveToNext()) {
                String videosJson = cursor.getString(cursor
                        .getColumnIndex(VideoCacheTableField.videos));
                videos = new JSONArray(videosJson);
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

    public synchronized void saveCacheVideos(int cacheType, int cacheId, String videosJson) {
        try {
            // Null or empty JSON is ignored, which leaves any earlier cached value in place.
            if (videosJson != null && !videosJson.equals("")) {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put(VideoCacheTableField.videos, videosJson);
                String[] args = {String.valueOf(cacheType), String.valueOf(cacheId)};
                // Upsert: the update replaces the JSON of an existing row. Only when 0 rows match
                // are the key columns added to the same values and a new row inserted. Example:
                // the first save for (1,5) inserts, and later saves overwrite that row.
                int count = db.update(VIDEO_CACHE_TABLE_NAME, cv,
                        VideoCacheTableField.cacheType + "=? and "
                                + VideoCacheTableField.cacheId + "=?", args);
                if (count < 1) {
                    cv.put(VideoCacheTableField.cacheType, cacheType);
                    cv.put(VideoCacheTableField.cacheId, cacheId);
                    db.insert(VIDEO_CACHE_TABLE_NAME, null, cv);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when VERSION is higher than the stored version; it only logs, so no table is altered or
     * recreated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
    }
}
