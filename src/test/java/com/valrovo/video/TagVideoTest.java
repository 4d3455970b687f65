/*
 * Checks the tag slots on home feed rows and the tag list screen they open. One test follows the
 * first row's first tag into TagVideoListActivity and compares its list with titles worked out
 * from the stub server's own videos. The other two put edited copies of a feed video into the list
 * and check how the two keyword slots are filled, sized and cleared. shown() is the view search
 * that these tests and UserHomeTest use to find a visible view by id and optional text.
 */
package com.valrovo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Job 10: a keyword on a home list row opens the list of the server's videos with that tag. */
public class TagVideoTest extends AppTestBase {

    @Test
    public void keywordOnAHomeRowListsTheVideosWithThatTag() throws Exception {
        MainActivity main = startApp();
        View home = main.getWindow().getDecorView();
        waitUntil("the home feed", () -> !texts(home, R.id.video_title).isEmpty());
        // keyword_layout1 is the first tag slot, and null accepts any text.
        View keywordLayout = shown(home, R.id.keyword_layout1, null);
        String keyword = ((TextView) keywordLayout.findViewById(R.id.keyword1)).getText().toString();
        // The first row's video has the tags "猫,搞笑": the first goes in slot one, the next in slot two.
        assertEquals("猫", keyword);
        // Calling texts on the row that holds the slot reads the second slot's shown keyword.
        assertEquals(List.of("搞笑"), texts((View) keywordLayout.getParent(), R.id.keyword2));
        keywordLayout.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TagVideoListActivity.class.getName(), intent.getComponent().getClassName());
        // The keyword travels in the extra named "keyword".
        assertEquals(keyword, intent.getStringExtra("keyword"));

        Activity tag = Robolectric.buildActivity(TagVideoListActivity.class, intent).setup().get();
        waitUntil("the tag's videos", () -> !texts(tag.findViewById(R.id.videoListLayout), R.id.video_title).isEmpty());
        assertEquals(keyword, ((TextView) tag.findViewById(R.id.keyword)).getText().toString());
        // The loading view must be hidden once the list is filled.
        assertFalse(tag.findViewById(R.id.loading_layout).isShown());
        VideoListView list = (VideoListView) ((ViewGroup) tag.findViewById(R.id.videoListLayout)).getChildAt(0);
        List<String> expected = taggedTitlesNewestFirst(keyword);
        // Three server videos carry this tag, and their order comes from taggedTitlesNewestFirst.
        assertEquals(3, expected.size());
        assertEquals(expected, FollowTabTest.titles(list.getVideoListBaseAdapter().getData()));
        assertEquals(expected.get(0), texts(list, R.id.video_title).get(0));
    }

    /** On the default 320dp screen, a four-character nick name leaves room for two two-character tags. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowShowsBothShortTagsBesideAFourCharacterNickName() throws Exception {
        MainActivity main = startApp();
        VideoListView list = HomeFeedTest.waitForList(main, 5);
        // Copying through toString gives a separate object, so the edits do not touch the
        // adapter's own first video.
        JSONObject video = new JSONObject(list.getVideoListBaseAdapter().getData().getJSONObject(0).toString())
                .put("nick_name", "远方的鲸").put("tags", "日落,海边");
        list.getVideoListBaseAdapter().addData(new JSONArray().put(video), true, false);
        list.getVideoListBaseAdapter().notifyDataSetChanged();
        // The new row is drawn only after notifyDataSetChanged and this short advance.
        advance(100);
        View pill = shown(list, R.id.keyword_layout2, null);
        for (int id : new int[]{R.id.keyword1, R.id.keyword2}) {
            TextView keyword = ((View) pill.getParent()).findViewById(id);
            // Each keyword view must be at least as wide as its text measures, so neither tag is
            // cut off.
            assertTrue(keyword.getWidth() >= keyword.getPaint().measureText(keyword.getText().toString()));
        }
        assertEquals("海边", ((TextView) pill.findViewById(R.id.keyword2)).getText().toString());
    }

    @Test
    public void rowDrawnAgainForFewerTagsShowsOnlyThose() throws Exception {
        MainActivity main = startApp();
        VideoListView list = HomeFeedTest.waitForList(main, 5);
        JSONObject first = list.getVideoListBaseAdapter().getData().getJSONObject(0);       // 猫,搞笑
        // Adds copies of the first video with no tags and with one tag, whose rows must not show
        // the two tags the first video has.
        list.getVideoListBaseAdapter().addData(new JSONArray()
                .put(new JSONObject(first.toString()).put("title", "无标签").put("tags", ""))
                .put(new JSONObject(first.toString()).put("title", "一个标签").put("tags", "日落")), true, false);
        list.getVideoListBaseAdapter().notifyDataSetChanged();
        advance(100);
        View none = PraiseTest.row(main, "无标签"), one = PraiseTest.row(main, "一个标签");
        // An empty tags string fills neither slot.
        assertEquals(List.of(), texts(none, R.id.keyword1));
        assertEquals(List.of(), texts(none, R.id.keyword2));
        assertEquals(List.of("日落"), texts(one, R.id.keyword1));
        assertEquals(List.of(), texts(one, R.id.keyword2));
    }

    private List<String> taggedTitlesNewestFirst(String keyword) throws Exception {
        List<JSONObject> tagged = new ArrayList<>();
        // Walks ids upward from 1 until the server has no video, so it relies on the ids having no
        // gaps.
        for (int id = 1; server.video(id) != null; id++) {
            // Wrapping both sides in commas matches whole tags only. For tags "猫,搞笑" the text
            // ",猫,搞笑," contains ",猫,", while a tag such as "猫咪" would not match "猫".
            if (("," + server.video(id).getString("tags") + ",").contains("," + keyword + ",")) {
                tagged.add(server.video(id));
            }
        }
        // Sorts newest release_date first, and equal dates fall back to the lower video_id first.
        tagged.sort((a, b) -> b.optInt("release_date") != a.optInt("release_date")
                ? b.optInt("release_date") - a.optInt("release_date") : a.optInt("video_id") - b.optInt("video_id"));
        List<String> titles = new ArrayList<>();
        for (JSONObject v : tagged) {
            titles.add(v.getString("title"));
        }
        return titles;
    }

    /** The first shown view with this id (and this text, unless null) under the root. */
    static View shown(View view, int id, String text) {
        // A view with the id that is hidden or has other text is passed over, but its children are
        // still searched. A non-null text assumes the matching view is a TextView.
        if (view.getId() == id && view.isShown() && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order, so the first match found comes earliest in
            // that walk.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
