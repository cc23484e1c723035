/*
 * Checks the static helpers in Util by feeding fixed input and comparing exact output. They cover
 * dates, distance text, last known location, error text, Retrofit bodies and written files. The
 * date and distance inputs are built so the expected text can be worked out by hand.
 */
package vn.galvalix.youdo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import retrofit.client.Response;
import retrofit.mime.TypedInput;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Places a point on the equator the given distance east of longitude 0, using the equatorial
     * radius in metres. Its distance from equator(0) is then that many metres; 999.9 m is about
     * 0.00898 degrees.
     */
    private static Location equator(double meters) {
        Location location = new Location("test");
        location.setLongitude(Math.toDegrees(meters / 6378137.0));
        return location;
    }

    @Test
    public void utcDatesAreWrittenInLocalTimeWithTheWeekday() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is seven hours ahead of UTC, so 10:30Z becomes 17:30 the same day. The old zone
        // is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        try {
            assertEquals("Wednesday 19.08.2015 17:30", Util.formatDateString("2015-08-19T10:30:00Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // Text that is not an ISO date comes back unchanged.
        assertEquals("19/08/2015", Util.formatDateString("19/08/2015"));
        assertNull(Util.formatDateString(null));
    }

    @Test
    public void distancesBelowOneKilometreAreWholeMetres() {
        // 999.9 m gives 999, so metres are cut, not rounded. 1234.4 m gives 1.23 KM with two
        // decimals, and 2000.2 m gives 2 KM with no trailing zeros.
        assertEquals("999 meters", Util.getDistanceString(equator(0), equator(999.9)));
        assertEquals("1.23 KM", Util.getDistanceString(equator(0), equator(1234.4)));
        assertEquals("2 KM", Util.getDistanceString(equator(0), equator(2000.2)));
    }

    @Test
    public void lastKnownLocationComesFromTheLastProviderWithAFix() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertNull(Util.getLastKnownLoc(manager));
        List<String> providers = manager.getProviders(true);
        Location first = new Location(providers.get(0));
        Location last = new Location(providers.get(providers.size() - 1));
        shadowOf(manager).simulateLocation(first);
        shadowOf(manager).simulateLocation(last);
        // Both providers have a fix, and the one later in the enabled list wins.
        assertSame(last.getProvider(), Util.getLastKnownLoc(manager).getProvider());
    }

    @Test
    public void errorStringsLoseTheirFirstThreeWords() {
        // The double space counts as one gap: a, b and c are dropped, and each remaining word is
        // followed by a space.
        assertEquals("d e ", Util.extractErrorString("a  b c d e"));
        assertEquals("", Util.extractErrorString("a b c"));
    }

    @Test
    public void bodyStringsAreReadInTheirCharset() throws Exception {
        TypedInput body = new TypedInput() {
            public String mimeType() {
                return "text/plain; charset=ISO-8859-1";
            }

            public long length() {
                return 2;
            }

            public InputStream in() {
                return new ByteArrayInputStream(new byte[]{(byte) 0xe9, 'a'});
            }
        };
        List<retrofit.client.Header> headers = Collections.emptyList();
        // ISO-8859-1 decodes byte 0xe9 as é, while as UTF-8 it is an invalid byte. So this proves
        // the charset from the MIME type is used.
        assertEquals("éa", Util.getBodyString(new Response("http://localhost/", 200, "OK", headers, body)));
        assertNull(Util.getBodyString(new Response("http://localhost/", 204, "No Content", headers, null)));
    }

    @Test
    public void filesAreKeptUnderThePackageFolder() throws Exception {
        File video = File.createTempFile("video", ".mp4");
        assertSame(video, Util.compressFile(video, RuntimeEnvironment.getApplication()));
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get();
        String thumb = Util.writeBitmap(android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888), activity);
        assertTrue(thumb.endsWith("vn.galvalix.youdo/youdo_thumb.png"));
        // Decoding the written file back to width 4 shows the whole bitmap was saved.
        assertEquals(4, android.graphics.BitmapFactory.decodeFile(thumb).getWidth());
    }
}
