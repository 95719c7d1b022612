/*
 * Does the host's part, as a React Native app would, under Robolectric (the Android host):
 *   mvn test -Dtest=Example -Durl=wss://localhost:PORT -Dca=ca.pem -Dmessages=hello,world
 * It connects (pinned to the CA in the file, or with the platform's trusted CAs without -Dca), sends the messages once
 * onOpen has come, waits for their onMessage, closes and waits for onClose, printing each event that JS gets;
 * then it creates the view of each view manager and prints the manager's name.
 */
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nortaria.reactnativewss.ReactNativeWssPackage;
import nortaria.reactnativewss.wss.Wss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Example {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        // Stands in for JS: each call on a JS module lands here, and only its first argument, the
        // event name for emit calls, is queued for await.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), (proxy, method, args) -> {
            System.out.println("JS got " + method.getName() + Arrays.toString(args));
            return events.add(args[0]);
        });
        ReactNativeWssPackage reactPackage = new ReactNativeWssPackage();
        Wss wss = (Wss) reactPackage.createNativeModules(context).get(0);
        String ca = System.getProperty("ca");
        // Without -Dmessages one message, hello, is sent; an empty value still sends one empty
        // message.
        String[] messages = System.getProperty("messages", "hello").split(",");
        // A null CA leaves trust to the platform's CAs; socket id 1 ties this connect to the send
        // and close below.
        wss.connect(1, System.getProperty("url"), 10000, ca == null ? null : Files.readString(Path.of(ca)));
        await("onOpen");
        for (String message : messages) {
            wss.send(1, message);
        }
        // Waits for as many onMessage events as messages were sent, without matching them to their
        // texts.
        for (String message : messages) {
            await("onMessage");
        }
        wss.close(1);
        await("onClose");
        // Built on the same context, so JS module calls from the views reach the same handler and
        // queue.
        ThemedReactContext themedContext = new ThemedReactContext(context, context);
        for (ViewManager<?, ?> manager : reactPackage.createViewManagers(context)) {
            System.out.println("created " + manager.createView(1, themedContext).getClass().getSimpleName() + " of " + manager.getName());
        }
    }

    /**
     * Drops events until the named one and fails on onError or when no event comes within 15
     * seconds of the last, so the whole wait has no fixed bound.
     */
    private void await(String name) throws InterruptedException {
        for (Object event = events.poll(15, TimeUnit.SECONDS); !name.equals(event); event = events.poll(15, TimeUnit.SECONDS)) {
            if (event == null || event.equals("onError")) {
                throw new AssertionError("no " + name);
            }
        }
    }
}
