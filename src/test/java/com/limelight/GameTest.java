package com.limelight;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.limelight.moonlight.model.entity.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The stream screen: the engine stand-in in place of the video, and the order's countdown kept alive. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    private long remainingSeconds(UserInfo user) throws Exception {
        JSONObject list = standIns.call("/device/getUserActiveCountdowns", user.getToken(), "{}");
        return list.getJSONArray("data").getJSONObject(0).getLongValue("remainingSeconds");
    }

    @Test
    public void streamScreenKeepsTheOrdersCountdownAlive() throws Exception {
        standIns.cloudHost("CloudPC-A");
        UserInfo user = standIns.logIn("alice", "BONUS500");
        long orderId = standIns.rent(user);
        standIns.call("/device/activateCountdown", user.getToken(), "{\"orderId\":\"" + orderId + "\",\"countdownMinutes\":\"30\"}");
        standIns.backend.advanceClock(20 * 60_000L);
        assertTrue(remainingSeconds(user) <= 600);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class)
                .putExtra(Game.EXTRA_HOST, "127.0.0.1").putExtra(Game.EXTRA_PORT, 47989)
                .putExtra(Game.EXTRA_PC_NAME, "CloudPC-A").putExtra(Game.EXTRA_APP_NAME, "Desktop")
                .putExtra(Game.EXTRA_APP_ID, 1).putExtra(Game.EXTRA_ORDER_ID, orderId);
        ActivityController<Game> game = Robolectric.buildActivity(Game.class, intent).setup();
        assertTrue(((TextView) ((android.widget.FrameLayout) game.get().findViewById(R.id.stream_view)).getChildAt(0))
                .getText().toString().contains("Desktop"));
        StandIns.waitFor("the heartbeat", () -> {
            try {
                return remainingSeconds(user) > 1700;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        game.pause().stop().destroy();
    }
}
