/*
 * Opens the help screen, uses its two entries to start the attention page and the operation-guide
 * page, and checks that each loads its HTML asset into the user_agree_layout WebView. About and
 * the help screen itself are then closed through their back icons. Passing a null asset skips the
 * WebView check.
 */
package com.normenix.freshair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.normenix.freshair.activity.AboutMeActivity;
import com.normenix.freshair.activity.AttentionActivity;
import com.normenix.freshair.activity.HelpIntroduceActivity;
import com.normenix.freshair.activity.OperationGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The help entries open their asset pages, About opens, and each back icon closes its page. */
public class HelpPagesTest extends CloudTestBase {
    @Test
    public void helpPagesOpenAndClose() {
        HelpIntroduceActivity help = Robolectric.buildActivity(HelpIntroduceActivity.class).setup().get();
        // The click starts the page, and next() is asked for an activity of the expected class.
        help.findViewById(R.id.attention_item).performClick();
        assertPageOpensAndCloses(next(help, AttentionActivity.class), "protocol_notice.html");
        help.findViewById(R.id.operation_guide).performClick();
        assertPageOpensAndCloses(next(help, OperationGuideActivity.class), "operation_guide.html");
        assertPageOpensAndCloses(Robolectric.buildActivity(AboutMeActivity.class).setup().get(), null);
        // The help screen is closed last, after both clicks that depend on it.
        assertPageOpensAndCloses(help, null);
    }

    private static void assertPageOpensAndCloses(Activity page, String asset) {
        if (asset != null) {
            WebView web = (WebView) page.findViewById(R.id.user_agree_layout);
            assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        }
        page.findViewById(R.id.win_left_icon).performClick();
        // isFinishing turns true once the back icon's handler has called finish().
        assertTrue(page.isFinishing());
    }
}
