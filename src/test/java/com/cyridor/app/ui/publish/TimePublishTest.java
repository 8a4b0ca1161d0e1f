/*
 * Tests the time service publish screen against the StandIn server. The first test goes from the
 * publish management screen through TimePublishActivity, ServiceTimeActivity and
 * CityPickerActivity, adds one photo and publishes. It then reads the service back on a fresh
 * management screen. The second test fills the image row to five and checks removal and re-adding.
 * The static helpers add photos through the picker, write a small photo file to the cache
 * directory and find the picker's grid, and HelpPublishTest uses them too.
 */
package com.cyridor.app.ui.publish;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.pay.PayFlow;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import cn.finalteam.galleryfinal.PhotoSelectActivity;
import standin.DeviceImages;
import standin.StandIn;

import static com.cyridor.app.activity.pay.PayFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A time service published with a price and a hot city shows under the publish management. */
@RunWith(RobolectricTestRunner.class)
public class TimePublishTest {

    @BeforeClass
    public static void server() {
        StandIn.server();
    }

    @Test
    public void publishedTimeServiceShowsUnderManagement() throws Exception {
        PayFlow.signedIn("13800000172", 0);
        // as FragmentMyself's rl_publish opens it
        PublishManagementActivity manage = Robolectric.buildActivity(PublishManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PublishManagementActivity.class)).setup().get();
        manage.findViewById(R.id.btn_add).performClick();
        // Peeked, so the intent stays in the shadow's queue; it is kept to hand the publish result
        // back at the end.
        Intent toPublish = shadowOf(manage).peekNextStartedActivityForResult().intent;
        TimePublishActivity publish = PayFlow.next(manage, TimePublishActivity.class);

        // nothing typed: the tag is asked for first
        publish.findViewById(R.id.btn_publish).performClick();
        // The progress view stays hidden, so no publish request began with an empty tag.
        assertEquals(View.GONE, publish.findViewById(R.id.waiting).getVisibility());

        type(publish, R.id.input_tag, "吉他陪练");
        type(publish, R.id.input_des, "每周一次，一小时");
        type(publish, R.id.input_fee, "80");
        publish.findViewById(R.id.service_time_body).performClick();
        Intent toTimes = shadowOf(publish).peekNextStartedActivityForResult().intent;
        ServiceTimeActivity times = PayFlow.next(publish, ServiceTimeActivity.class);
        times.findViewById(R.id.btn_morning).performClick();
        times.findViewById(R.id.btn_done).performClick();
        // ServiceTimeActivity's result is delivered by hand as RESULT_OK with no data intent.
        shadowOf(publish).receiveResult(toTimes, Activity.RESULT_OK, null);
        publish.findViewById(R.id.service_city_body).performClick();
        Intent toCity = shadowOf(publish).peekNextStartedActivityForResult().intent;
        CityPickerActivity cities = PayFlow.next(publish, CityPickerActivity.class);
        cities.findViewById(R.id.btn_hot_2).performClick();
        // Unlike the time screen, the city picker's own result code and intent are passed on, and
        // the form must show 上海 for btn_hot_2.
        shadowOf(publish).receiveResult(toCity, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        assertEquals("上海", ((TextView) publish.findViewById(R.id.service_city_value)).getText().toString());

        DeviceImages.holding(photo("guitar.jpg"));
        addImages(publish, 1);

        // Publishing finishes the screen with RESULT_OK, which is then handed to the management
        // screen through the intent kept earlier.
        publish.findViewById(R.id.btn_publish).performClick();
        PayFlow.waitFor(publish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        shadowOf(manage).receiveResult(toPublish, Activity.RESULT_OK, null);

        // a fresh management screen reads the service back from the server
        PublishManagementActivity again = Robolectric.buildActivity(PublishManagementActivity.class).setup().get();
        // The new user has only this service, so the list must settle at exactly one row.
        ListView list = (ListView) again.findViewById(R.id.list);
        PayFlow.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("吉他陪练", ((TextView) row.findViewById(R.id.tag)).getText().toString());
        // The fee typed as 80 comes back with two decimals after ￥.
        assertEquals("￥80.00", ((TextView) row.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void removingOneOfFiveImagesBringsTheAddTileBack() throws Exception {
        PayFlow.signedIn("13800000189", 0);
        // as PublishManagementActivity.publish() opens it on the time tab
        TimePublishActivity.setTimeService(null);
        TimePublishActivity publish = Robolectric.buildActivity(TimePublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TimePublishActivity.class)).setup().get();
        DeviceImages.holding(photo("lesson.jpg"));
        ViewGroup images = addImages(publish, 5);
        assertEquals(5, images.getChildCount());

        // one of the five removed: the add tile is back and a further image can be added
        images.getChildAt(0).findViewById(R.id.remove).performClick();
        assertEquals(5, images.getChildCount());
        addImages(publish, 1);
        // five images again, the tile gone
        assertEquals(5, images.getChildCount());
        assertEquals(View.GONE, images.getChildAt(4).findViewById(R.id.add_layout).getVisibility());
    }

    /** Picks the device's photo n times through the add tile, the last row of images_layout. */
    static ViewGroup addImages(Activity publish, int n) {
        // a device has a folder for native libraries (Fresco's SoLoader looks there)
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                RuntimeEnvironment.getApplication().getCacheDir().getPath();
        // The picker is opened through the add tile with the CAMERA permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ViewGroup images = (ViewGroup) publish.findViewById(R.id.images_layout);
        for (int i = 0; i < n; i++) {
            // The add tile is the last child, so it is looked up again on each round after a pick
            // has shifted it.
            images.getChildAt(images.getChildCount() - 1).findViewById(R.id.btn_add).performClick();
            // Each tap opens PhotoSelectActivity; the first GridView in its decor view gets an
            // item click at position 0 with id 1 and no view.
            findGrid(PayFlow.next(publish, PhotoSelectActivity.class).getWindow().getDecorView()).performItemClick(null, 0, 1);
        }
        return images;
    }

    static String photo(String name) throws Exception {
        // Created in the app's cache directory; its content is the UTF-8 text "photo " plus the
        // name, e.g. photo guitar.jpg, and the path is returned for DeviceImages.holding.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(("photo " + name).getBytes("UTF-8"));
        }
        assertTrue(photo.exists());
        return photo.getPath();
    }

    static GridView findGrid(View v) {
        // Searches depth first and returns the first GridView met, or null when there is none; a
        // leaf that is not a ViewGroup skips the loop.
        if (v instanceof GridView) return (GridView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = findGrid(((ViewGroup) v).getChildAt(i));
            if (g != null) return g;
        }
        return null;
    }
}
