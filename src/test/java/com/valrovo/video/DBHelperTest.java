/*
 * Checks the local database helper against a fresh instance for each test: history and likes kept
 * apart by type, one row per video, paging, deletes, the per-type cache, dates across time zones
 * and the closing of cursors. The @Before step clears the static singleton so that getInstance
 * builds a new helper on this test's application.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.video.data.DBHelper;
import com.valrovo.video.model.MyUserVideoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The local database behind history (type 1), likes (type 2) and the cached category lists. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private DBHelper db;

    @Before
    public void freshDatabase() throws Exception {
        Field field = DBHelper.class.getDeclaredField("dbHelper");
        field.setAccessible(true);
        field.set(null, null);
        db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private List<Long> ids(int type, int start) {
        List<Long> out = new ArrayList<>();
        for (Object o : db.getMyVideoList(type, start)) {
            out.add(((MyUserVideoModel) o).getVideoId());
        }
        return out;
    }

    @Test
    public void historyKeepsOneRowPerVideoWithItsLastPlayTime() {
        db.saveUserVideo(7, "{\"video_id\":7}", 1);
        // Back-dates every row so the next save of video 7 can be seen to refresh the date instead
        // of adding a second row.
        db.getWritableDatabase().execSQL("update user_videos set create_date='2001-01-01 00:00:00'");
        db.saveUserVideo(7, "{\"video_id\":7}", 1);
        db.saveUserVideo(8, "{\"video_id\":8}", 1);
        db.saveUserVideo(7, "{\"video_id\":7}", 2);
        assertEquals(List.of(7L, 8L), ids(1, 0));
        MyUserVideoModel row = (MyUserVideoModel) db.getMyVideoList(1, 0).get(0);
        assertEquals("{\"video_id\":7}", row.getVideoData());
        assertEquals(1, row.getVideoType());
        // 2001-01-01 is about 978,307,200,000 ms after the epoch, below 1e12, so passing this
        // means the replay wrote a new date.
        assertTrue("played again: the date is the last play", row.getCreateDate().getTime() > 1e12);
        assertEquals("likes are listed apart", List.of(7L), ids(2, 0));
    }

    @Test
    public void listsComeInPagesOfTwelve() {
        // Fourteen likes give a first page of 12 from offset 0, the last two from offset 12, and
        // nothing from offset 24.
        for (int id = 1; id <= 14; id++) {
            db.saveUserVideo(id, "{}", 2);
        }
        assertEquals(12, ids(2, 0).size());
        assertEquals(List.of(13L, 14L), ids(2, 12));
        assertTrue(ids(2, 24).isEmpty());
    }

    @Test
    public void deleteOneAndClearAllStayWithinTheirType() {
        db.saveUserVideo(7, "{}", 2);
        db.saveUserVideo(8, "{}", 2);
        db.saveUserVideo(7, "{}", 1);
        db.saveUserVideo(9, "{}", 1);
        // Deleting video 7 from the likes leaves its history row, and clearing history leaves the
        // likes untouched.
        db.deleteUserVideo(7, 2);
        assertEquals(List.of(8L), ids(2, 0));
        assertEquals(List.of(7L, 9L), ids(1, 0));
        db.deleteUserVideoAll(1);
        assertTrue(ids(1, 0).isEmpty());
        assertEquals(List.of(8L), ids(2, 0));
    }

    @Test
    public void cacheIsKeptPerTypeAndIdAndReplaced() {
        assertNull(db.getCacheVideos(1, 3));
        db.saveCacheVideos(1, 3, "[{\"video_id\":1}]");
        db.saveCacheVideos(1, 4, "[{\"video_id\":4}]");
        db.saveCacheVideos(1, 3, "[{\"video_id\":2},{\"video_id\":3}]");
        assertEquals("[{\"video_id\":2},{\"video_id\":3}]", db.getCacheVideos(1, 3).toString());
        assertEquals("[{\"video_id\":4}]", db.getCacheVideos(1, 4).toString());
        // The cache is keyed by both type and id, so type 2 with id 3 has nothing stored.
        assertNull(db.getCacheVideos(2, 3));
        // An empty string or null does not overwrite the cached list, which keeps its two entries.
        db.saveCacheVideos(1, 3, "");
        db.saveCacheVideos(1, 3, null);
        assertEquals("an empty list keeps the cache", 2, db.getCacheVideos(1, 3).length());
    }

    @Test
    public void historyDatesAreTheSameInstantAfterInsertAndReplayOutsideUtc() {
        TimeZone zone = TimeZone.getDefault();
        // In GMT+08:00, a date written in one zone and read in another would be off by 28,800,000
        // ms, far beyond the 60-second allowance. The finally block restores the default zone for
        // later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            db.saveUserVideo(7, "{}", 1);
            db.saveUserVideo(8, "{}", 1);
            db.saveUserVideo(7, "{}", 1);
            for (Object o : db.getMyVideoList(1, 0)) {
                long off = ((MyUserVideoModel) o).getCreateDate().getTime() - System.currentTimeMillis();
                assertTrue("video " + ((MyUserVideoModel) o).getVideoId() + " off by " + off, Math.abs(off) < 60000);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void actionAndCacheReadsCloseTheirCursors() {
        List<Cursor> cursors = new ArrayList<>();
        // The cursor factory records every cursor the database opens, so the test can count them
        // and check that each one was closed.
        db.setOpenParams(new SQLiteDatabase.OpenParams.Builder().setCursorFactory((d, driver, table, query) -> {
            Cursor c = new SQLiteCursor(driver, table, query);
            cursors.add(c);
            return c;
        }).build());
        db.saveUserAction(5, 2);
        assertEquals(1, db.getUserAction(5).size());
        db.saveCacheVideos(1, 3, "[]");
        assertEquals(0, db.getCacheVideos(1, 3).length());
        // Exactly two cursors means the two reads each opened one, and both must be closed by the
        // time the reads return.
        assertEquals(2, cursors.size());
        for (Cursor c : cursors) {
            assertTrue(c.isClosed());
        }
    }
}
