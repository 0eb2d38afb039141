/*
 * Drives the Game activity's key library panel under Robolectric. setUp builds the activity, then
 * opens the stream menu and the key library. Each test reads the GridView rows by inflating every
 * adapter position and comparing their name TextViews. Tabs, search and the use, preview and
 * upload buttons are clicked as a user would click them. Because replies arrive asynchronously,
 * results are awaited with StandIns.waitFor or waitForToast instead of being asserted at once.
 * StandIns is created before the activity is built and stopped only after the activity is
 * destroyed.
 */
package com.limelight.binding.input.advance_setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.limelight.Game;
import com.limelight.R;
import com.limelight.StandIns;
import com.limelight.moonlight.model.entity.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The key library of the stream screen's controller overlay, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KeyLibraryTest {
    private StandIns standIns;
    private ActivityController<Game> controller;
    private Game game;

    @Before
    public void setUp() throws Exception {
        // Created before the activity is built, so it exists when the activity first starts.
        standIns = new StandIns();
        // The launch intent carries the host address and app name as extras. setup() then runs the
        // activity through create, start and resume before any click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class)
                .putExtra(Game.EXTRA_HOST, "127.0.0.1").putExtra(Game.EXTRA_APP_NAME, "Desktop");
        controller = Robolectric.buildActivity(Game.class, intent).setup();
        game = controller.get();
        // The key library entry is clicked only after the stream menu button, in the same order a
        // user takes.
        game.findViewById(R.id.btn_stream_menu).performClick();
        game.findViewById(R.id.super_menu_key_library).performClick();
    }

    @After
    public void tearDown() {
        // The activity is destroyed before StandIns is stopped, the reverse of the order in setUp.
        controller.pause().stop().destroy();
        standIns.stop();
    }

    /**
     * Looked up again on every call rather than cached. After back is pressed the panel's list is
     * gone, and reopening it gives a new GridView.
     */
    private GridView list() {
        return game.findViewById(R.id.key_library_list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        GridView list = list();
        // The adapter null check makes the result an empty list before any adapter is set, so
        // waitForNames can poll from the start. getView(i, null, list) inflates a fresh row for
        // every position, so rows the GridView hasn't laid out are read too.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.keyboard_item_name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the view with the given id inside the first row whose name matches exactly. Unlike
     * names(), this needs an adapter to be set. When no row matches, the error lists the current
     * names.
     */
    private View item(String name, int id) {
        GridView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (((TextView) view.findViewById(R.id.keyboard_item_name)).getText().toString().equals(name)) {
                return view.findViewById(id);
            }
        }
        throw new AssertionError("no " + name + " in " + names());
    }

    private void waitForNames(List<String> expected) throws InterruptedException {
        // List.equals compares order as well as content, so the entries must arrive in the
        // expected sequence, not just as the same set.
        StandIns.waitFor("the list " + expected, () -> names().equals(expected));
    }


    /**
     * Clicks the share tab first, so this works from whatever tab is showing. It clicks the row's
     * use button only once the named entry has appeared.
     */
    private void use(String name) throws InterruptedException {
        game.findViewById(R.id.key_library_share).performClick();
        StandIns.waitFor("the shared list", () -> names().contains(name));
        item(name, R.id.keyboard_item_used).performClick();
    }

    private List<String> overlayKeys() {
        List<String> keys = new ArrayList<>();
        // Takes the overlay's first child as the key layer. Every child of that layer is cast to
        // TextView, and the labels are collected in child order.
        ViewGroup keyLayer = (ViewGroup) ((ViewGroup) game.findViewById(R.id.controller_overlay)).getChildAt(0);
        for (int i = 0; i < keyLayer.getChildCount(); i++) {
            keys.add(((TextView) keyLayer.getChildAt(i)).getText().toString());
        }
        return keys;
    }

    @Test
    public void tabsAndSearchChangeTheList() throws Exception {
        waitForNames(List.of("推荐 FPS 键位", "推荐 MOBA 键位"));
        game.findViewById(R.id.key_library_share).performClick();
        waitForNames(List.of("玩家分享 赛车键位", "玩家分享 旧版键位", "玩家分享 损坏的键位"));
        EditText search = game.findViewById(R.id.et_search);
        search.setText("赛车");
        // Setting the text alone does not filter the list; the IME search action is what runs the
        // search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForNames(List.of("玩家分享 赛车键位"));
        game.findViewById(R.id.key_library_my).performClick();
        waitForNames(List.of());

        // Switches tabs quickly back and forth. After settle(), the my tab must still be empty, so
        // a late reply for the share tab must not replace its list.
        game.findViewById(R.id.key_library_share).performClick();
        game.findViewById(R.id.key_library_my).performClick();
        settle();
        assertEquals(List.of(), names());
    }

    /** Lets the replies that are on their way arrive. */
    private static void settle() throws InterruptedException {
        Thread.sleep(500);
        StandIns.waitFor("the replies", () -> true);
    }

    @Test
    public void previewShowsTheConfigsKeys() throws Exception {
        waitForNames(List.of("推荐 FPS 键位", "推荐 MOBA 键位"));
        // Clicking the card itself, not its use button, opens the preview.
        item("推荐 MOBA 键位", R.id.keyboard_item_card).performClick();
        StandIns.waitFor("the preview", () -> game.findViewById(R.id.watch_keyboard_name) != null
                && ((TextView) game.findViewById(R.id.watch_keyboard_name)).getText().toString().equals("MOBA 键位"));
        // The preview shows the config's keys in order, joined by two spaces.
        assertEquals("Q  W  E  R", ((TextView) game.findViewById(R.id.watch_keyboard_keys)).getText().toString());
    }

    @Test
    public void usedConfigBecomesCurrentAndTheOverlayAppliesIt() throws Exception {
        use("玩家分享 损坏的键位");
        // The broken entry and the old-version entry each fail with their own toast.
        StandIns.waitForToast("读取配置文件失败");
        use("玩家分享 旧版键位");
        StandIns.waitForToast("配置文件版本不匹配");

        use("玩家分享 赛车键位");
        StandIns.waitForToast("导入配置文件成功");
        StandIns.waitFor("the current config", () ->
                PreferenceManager.getDefaultSharedPreferences(game).getLong("current_config_id", 0) > 0);
        // Back closes the panel. The overlay then shows the imported config's four keys in order,
        // and the list view no longer exists.
        game.onBackPressed();
        assertEquals(List.of("←", "→", "油门", "刹车"), overlayKeys());
        assertTrue(game.findViewById(R.id.key_library_list) == null);

        game.findViewById(R.id.btn_stream_menu).performClick();
        game.findViewById(R.id.super_menu_key_library).performClick();
        game.findViewById(R.id.key_library_my).performClick();
        // In the my tab the imported config appears under its own name, without the shared-list
        // prefix.
        waitForNames(List.of("赛车键位"));
        EditText search = game.findViewById(R.id.et_search);
        search.setText("赛车");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(List.of("赛车键位"), names());
    }

    @Test
    public void uploadSendsMineOnlyWhenLoggedIn() throws Exception {
        use("玩家分享 赛车键位");
        StandIns.waitForToast("导入配置文件成功");
        game.findViewById(R.id.key_library_my).performClick();
        waitForNames(List.of("赛车键位"));

        // Toasts are cleared here so the null check below covers only the logged-out upload click.
        ShadowToast.reset();
        item("赛车键位", R.id.keyboard_item_upload).performClick();
        // A condition that is already true is used here only to give the click a chance to act
        // before the check.
        StandIns.waitFor("a while", () -> true);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        UserInfo user = standIns.logIn("alice", null);
        item("赛车键位", R.id.keyboard_item_upload).performClick();
        StandIns.waitForToast("上传成功，等待审核");
        // Queries the backend directly with the user's token. Exactly one entry must come back,
        // named as the uploaded config.
        List<Object> mine = standIns.call("/keyboard/getKeyboardList?keywords=&type=2", user.getToken(), "").getJSONArray("data");
        assertEquals(1, mine.size());
        assertEquals("赛车键位", ((com.alibaba.fastjson.JSONObject) mine.get(0)).getString("name"));
    }
}
