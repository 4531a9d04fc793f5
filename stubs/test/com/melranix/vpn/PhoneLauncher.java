/*
 * Runs the app end to end under Robolectric. grantVpn sets VPN consent and registers a proxy VPN
 * manager whose establishVpn opens a temporary file. start() saves an account for a local
 * VpnServer, presses power and runs the started TunnelService. show() prints the status texts and
 * writes target/screen-<name>.png.
 */
package com.melranix.vpn;

// Stand-in for the phone: the app's host is an Android phone, and Robolectric plays it here.
// It starts MainActivity as the launcher would, grants VPN consent, lends the VPN manager that
// Robolectric lacks, runs TunnelService when the app starts it, and prints and saves the screen.
// Run it with: mvn test -Dtest=PhoneLauncher

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.IVpnManager;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneLauncher {

    /** VPN consent given, and a VPN manager whose interface is a file, as the phone's would be. */
    public static void grantVpn() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        File tun = File.createTempFile("tun", null);
        IVpnManager manager = (IVpnManager) Proxy.newProxyInstance(
                IVpnManager.class.getClassLoader(), new Class<?>[] {IVpnManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("establishVpn")) {
                        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, manager);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grantVpn();
        try (VpnServer server = VpnServer.start("demo", "demo")) {
            // The account points at the server replacement on this machine.
            com.melranix.vpn.Config account = new com.melranix.vpn.Config();
            account.mode = com.melranix.vpn.Config.MODE_CUSTOM;
            account.host = "127.0.0.1";
            account.port = server.sshPort();
            account.user = "demo";
            account.password = "demo";
            account.dns = "127.0.0.1";
            account.save(app);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            show(activity, "inicio");

            activity.findViewById(R.id.power).performClick();
            Intent start = shadowOf(app).getNextStartedService();
            Robolectric.buildService(TunnelService.class, start).create()
                    .startCommand(0, 1);
            for (int i = 0; i < 100 && (TunnelService.lastStatus == null
                    || TunnelService.lastStatus.startsWith("Conectando")); i++) {
                Thread.sleep(100);
            }
            ShadowLooper.idleMainLooper();
            show(activity, "conectado");
        }
    }

    private static void show(MainActivity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        System.out.println("== " + name);
        for (int id : new int[] {R.id.status, R.id.detail, R.id.up_value, R.id.down_value,
                R.id.share_status, R.id.share_button}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("captura: " + png.getAbsolutePath());
    }
}
