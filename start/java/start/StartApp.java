package start;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import server.StandInServer;

/**
 * Starts the stand-in server and the app from the manifest's launcher activity, as Android's
 * launcher would, then does the steps of -Dsteps (see README), saves the screen as
 * target/screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Host host = new Host();
        host.launch();
        host.idle(3000);
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            String arg = step.substring(step.indexOf(':') + 1);
            String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            String value = arg.substring(arg.indexOf('=') + 1);
            if (step.startsWith("click:")) {
                host.click(name);
            } else if (step.startsWith("type:")) {
                host.type(name, value);
            } else if (step.startsWith("item:")) {
                host.item(name, Integer.parseInt(value));
            } else if (step.startsWith("wait:")) {
                host.idle(Long.parseLong(arg) * 1000);
            } else if (step.startsWith("start:")) { // a screen the host starts, with its extras
                String[] parts = arg.split(",");
                Intent intent = new Intent().setClassName(host.app, "com.tortano.handheldneighbor.activity." + parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    String key = parts[i].substring(0, parts[i].indexOf('=')), v = parts[i].substring(key.length() + 1);
                    if (v.matches("'.*'")) { // quoted: text, e.g. an id made of digits
                        intent.putExtra(key, v.substring(1, v.length() - 1));
                    } else if (v.matches("-?[0-9]{1,9}")) {
                        intent.putExtra(key, Integer.parseInt(v));
                    } else if (v.contains("|")) {
                        intent.putStringArrayListExtra(key, new ArrayList<>(Arrays.asList(v.split("\\|"))));
                    } else {
                        intent.putExtra(key, v);
                    }
                }
                host.start(intent, null);
            } else if (step.startsWith("tap:")) {
                host.tap(Integer.parseInt(arg.split(",")[0]), Integer.parseInt(arg.split(",")[1]));
            } else if (step.startsWith("pull:")) {
                host.pull(name);
            } else if (step.equals("shake")) {
                host.shake(25);
            } else if (step.equals("back")) {
                host.back();
            } else if (!step.isEmpty()) {
                throw new IllegalArgumentException("unknown step " + step);
            }
            host.idle(1000);
        }
        if (host.top() == null) {
            System.out.println("Screen: none (the app has closed)");
            return;
        }
        File png = new File("target/screen.png");
        host.screenshot(png);
        System.out.println("Screen: " + host.top().getClass().getSimpleName() + " (" + png.getAbsolutePath() + ")");
        for (String text : host.texts()) {
            System.out.println("  " + text);
        }
    }
}
