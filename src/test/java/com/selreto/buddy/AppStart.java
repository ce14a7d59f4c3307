package com.selreto.buddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.selreto.stubs.SecureSdAppStub;
import com.selreto.stubs.VpnGatewayStub;
import com.selreto.stubs.rwms.RwmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: brings up the stand-ins of stubs/ on this machine (the RWMS server serving
 * stubs/rwms-data, the VPN gateway pushing the RWMS address as management address, the secure SD
 * app), runs the application and the launcher activity of the manifest under Robolectric, as
 * Android would, and writes a screenshot of the first screen to target/start-screen.png.
 * Settings: -Dstubs.host (default 127.0.0.1), -Dgateway.port (default 1194).
 * Run it with the README's start command; the test run leaves it out (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.setUp();
        Context context = RuntimeEnvironment.getApplication();
        String host = System.getProperty("stubs.host", "127.0.0.1");
        RwmsServer rwms = RwmsServer.start(host, 0, new File("stubs/rwms-data"));
        VpnGatewayStub gateway = VpnGatewayStub.start(host, Integer.getInteger("gateway.port", 1194), "10.8.0.2",
                host + ":" + rwms.port());
        SecureSdAppStub.register(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        File png = new File("target/start-screen.png");
        screenshot(activity, png);
        System.out.println("Started " + launcher.getName() + "; screenshot: " + png.getAbsolutePath()
                + "; gateway " + host + ":" + gateway.getPort() + ", RWMS " + host + ":" + rwms.port());
        gateway.stop();
        rwms.stop();
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
