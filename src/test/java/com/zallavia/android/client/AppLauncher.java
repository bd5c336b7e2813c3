package com.zallavia.android.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.Medicine;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.backend.BackendServer;
import com.zallavia.backend.HostMap;
import com.zallavia.backend.PushSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android would: the launcher activity with a MAIN/LAUNCHER intent, then each
 * activity that it starts, until none is started. Prints the visible texts of the screen that is
 * left and writes its PNG to target/screen.png. Run with `mvn -q test -Dtest=AppLauncher`.
 * The replacement servers start first, on this machine, and the app's settings point at them.
 * With -Dlauncher.user=returning the app starts as it would for a user of an earlier session:
 * a default user whose medication has three doses today, the first one taken.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        BackendServer backend = startBackend();
        servers.normezo.NormeZoServer normezo = new servers.normezo.NormeZoServer(0);
        System.setProperty("normezo.server.url", normezo.getUrl());
        if ("returning".equals(System.getProperty("launcher.user"))) {
            addReturningUser();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zallavia.android.pain", "com.zallavia.android.client.SplashActivity");
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        for (int hops = 0; hops < 10; hops++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            System.out.println("started " + next.getComponent().getClassName());
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // A first frame, as the screen would draw before the user looks at it.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());
        normezo.stop();
        backend.stop();
    }

    /**
     * The backend replacement on this machine, with the outside hosts mapped to it and its push side
     * joined to the app: pushes reach this app's process as the broadcast Android delivers.
     */
    static BackendServer startBackend() throws Exception {
        BackendServer backend = new BackendServer(BackendServer.configuredPort()).start();
        HostMap.mapOutsideHosts(backend.getPort());
        backend.getData().push = new PushSender(RuntimeEnvironment.getApplication());
        return backend;
    }

    /** What an earlier session left in the database: the user and a medication with today's doses. */
    private static void addReturningUser() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        User me = new User();
        me.setDefaultUser(true);
        me.setRelationType(User.RELATION_TYPE.ME);
        me.setActive(true);
        me.setFirstName("Dana");
        me.setEmail("dana@example.com");
        db.addUserOrUpdateById(me);
        Medicine medicine = new Medicine();
        medicine.setName("Ibuprofen 200 mg");
        medicine.setShape("tablet");
        medicine.setColor("orange3");
        db.addMedicine(medicine);
        ScheduleGroup group = new ScheduleGroup();
        group.setUser(me);
        group.setMedicine(medicine);
        db.addScheduleGroup(group);
        List<ScheduleItem> doses = new ArrayList<ScheduleItem>();
        for (int hour : new int[] {8, 14, 20}) {
            Calendar at = Calendar.getInstance();
            at.set(Calendar.HOUR_OF_DAY, hour);
            at.set(Calendar.MINUTE, 0);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            ScheduleItem dose = new ScheduleItem();
            dose.setGroup(group);
            dose.setStatus(hour == 8 ? "taken" : "pending");
            dose.setOriginalDateTime(at.getTime());
            dose.setActualDateTime(at.getTime());
            doses.add(dose);
        }
        db.addScheduleList(doses);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
