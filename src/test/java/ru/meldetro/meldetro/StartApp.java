/*
 * Runs the app once end to end under Robolectric, with native graphics on a 360x640 dp screen. It
 * grants location, launches MapActivity as the launcher would, gets past the splash and any
 * tutorial, feeds a GPS fix and taps a station row. It then prints every visible text and writes a
 * PNG of the window. It asserts nothing; its results are the console listing and target/start.png.
 */
package ru.meldetro.meldetro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the backend stand-in runs, the app starts as the launcher starts it,
 * the splash finishes, a station row is tapped, and the texts the map screen shows are printed and
 * its picture is saved to target/start.png. Robolectric is the phone. Run it with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends JobTest {
    @Test
    public void start() throws Exception {
        // The phone has GPS and lets the app use it.
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission and GPS feature are set before the activity is built, so the map finds them
        // from its first lifecycle callbacks on.
        Shadows.shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MapActivity.class);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, launcher).setup();
        MapActivity map = controller.get();
        View splash = map.findViewById(R.id.startSplash);
        // Either end counts: the splash goes GONE when the map itself is the destination, while a
        // first start launches the tutorial over it.
        waitFor("the splash to finish", () -> splash.getVisibility() == View.GONE || Shadows.shadowOf(map).peekNextStartedActivity() != null);
        Intent tutorial = nextStarted(map);
        if (tutorial != null) {
            // A first start opens the tutorial over the map; the user closes it.
            controller.pause().stop();
            launch(TutorialActivity.class, tutorial).closeTutorialTapped(null);
            controller.restart().resume();
        }
        // A GPS fix in the stand-in's city.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAccuracy(10);
        // The time is set to now so the fix is not older than the current clock.
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Two seconds let the map load stations for the new fix before its rows are read.
        pass(2000);
        // The user taps the third station row; it opens as the first, with its logo.
        ListView list = map.findViewById(R.id.content_map);
        // Position 2 with id 0; getChildAt(2) is null if fewer than three rows are laid out, so
        // the waits above matter.
        list.performItemClick(list.getChildAt(2), 2, 0);
        pass(2000);
        View root = map.getWindow().getDecorView();
        System.out.println("== " + map.getClass().getSimpleName() + " ==");
        printTexts(root);
        // The bitmap takes the laid-out decor view's size; createBitmap throws
        // IllegalArgumentException on a zero width or height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory the test runs in.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    /**
     * Depth-first walk in child order; a view that is not VISIBLE cuts off its whole subtree, and
     * empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
