package standins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtetia.simaad.IRT_App.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The app's start under Robolectric, its host here (see the README): starts the tester and REST stand-ins,
 * points the settings at the tester, and launches the activity that the launcher intent names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (Irt10Device device = new Irt10Device("IRT10", Arrays.asList(
                Irt10Device.record("1403/02/11", "09:15:00", "Substation A", "SN1001", "IRT10", "2.5G",
                        1000, 998, 4, 2500, 150, 210, 60, 600, 600, 600),
                Irt10Device.record("1403/02/12", "10:40:12", "Motor M2", "SN1001", "IRT10", "740M",
                        2500, 2496, 3, 740, 130, 180, 60, 600, 600, 600),
                Irt10Device.record("1403/02/14", "14:05:30", "Cable C7", "SN1001", "IRT10", "12G",
                        5000, 4990, 1, 12000, 120, 160, 60, 600, 600, 600)));
             RestService rest = new RestService(Paths.get("stubs/fish.json"))) {
            Context app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("com.evtetia.simaad", Context.MODE_PRIVATE).edit()
                    .putString("sIP", "127.0.0.1").putString("sPort", String.valueOf(device.port())).commit();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                    .setup().get();
            System.out.println("Started " + activity.getClass().getSimpleName()
                    + " (tester stand-in on 127.0.0.1:" + device.port() + ", REST stand-in on 127.0.0.1:80)");
            System.out.println("State: " + ((TextView) activity.findViewById(R.id.TxtState)).getText());
            System.out.println("Mode: " + ((Spinner) activity.findViewById(R.id.spinType)).getSelectedItem());
        }
    }
}
