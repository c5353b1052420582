package ru.meldetro.meldetro;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h640dp")
public class StationTest extends JobTest {

    static StationActivity openStation(double lat, double lng) {
        MapActivity map = MapTest.openNear(lat, lng);
        MapTest.rowButton(map, R.id.selectedFill).performClick();
        return launch(StationActivity.class, MapTest.stationScreen(map));
    }

    static void dump(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(" [").append(((TextView) v).getText()).append(v.getTag() != null ? "#" + v.getTag() : "").append("]");
        else if (v.getTag() != null) out.append(" {#").append(v.getTag()).append("}");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), out);
    }

    static void show(StationActivity s, String label) {
        StringBuilder out = new StringBuilder(label + ":");
        dump(s.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    static View tagged(StationActivity s, String tag) {
        return s.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void explore() {
        StationActivity s = openStation(55.7681, 37.6011);
        pass(500);
        show(s, "open");
        tagged(s, "1").performClick();
        pass(500);
        show(s, "pump1");
        tagged(s, "92").performClick();
        pass(500);
        show(s, "fuel92");
        EditText price = s.findViewById(R.id.priceText);
        price.setText("500");
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pass(500);
        show(s, "500");
        EditText liters = s.findViewById(R.id.litersText);
        liters.setText("1");
        pass(3500);
        show(s, "1L");
        System.out.println(server.requests());
    }
}
