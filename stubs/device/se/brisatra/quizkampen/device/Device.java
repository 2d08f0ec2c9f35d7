/*
 * The device stand-in: there is no phone here, Robolectric is the app's host. This console starts
 * the app the way a phone user starts it and lets a person use it by typed commands. It is a
 * stand-in for the device, not part of the app and not a test. Run it with build/device.sh (see
 * the README); type "help" for the commands.
 *
 * main() runs one Robolectric "test" (SDK 35, native graphics, paused looper, as the tests are
 * configured) whose body is the console: it starts the stand-in game server in-process, launches
 * act/login/MainActivity through the app's own MainApplication, then reads one command a line from
 * standard input and prints the screen after each. The activity stack is followed by hand:
 * activities the app starts are built and set up, finished ones destroyed and their results
 * handed to their callers.
 */
package se.brisatra.quizkampen.device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.act.tv.TvActivity;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    /** The in-process stand-in game server: class and static start method (stubs/server). */
    static final String SERVER_CLASS = "se.brisatra.stubserver.StubGameServer", SERVER_START = "start";

    static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    static final String HELP = "commands: screen | launch | tap <id, text or class [n]> | row <list id> <index> | scroll <list id> <index> | longtap <id or text>\n"
            + "  | swipe <id, text or class [n]> left|right\n"
            + "  | type <id> <text> | key <id> enter|done|go|next|search|send | back | refresh | wait [ms]\n"
            + "  | allow | deny | push key=value ... | notify <id> [view id] | send <mime type> | shot <file.png> | help | quit";

    public static void main(String[] args) {
        for (Failure f : JUnitCore.runClasses(Console.class).getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(0); // the server's and OkHttp's threads would keep the JVM alive
    }

    /** A wrong command or a view that is not there: printed, and the device goes on. */
    static class Problem extends RuntimeException {
        Problem(String message) { super(message); }
    }

    /** An activity on the back stack. */
    static class Screen {
        ActivityController<? extends Activity> ctrl;
        Activity act;
        boolean resumed, stopped;
        boolean focused;      // its window has the window focus
        Screen caller;        // who started it for a result
        Intent request;       // the intent it was started with, for the result
        boolean external;     // started by another app ("send"): its result is printed
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Console {
        private final List<Screen> stack = new ArrayList<>();
        private final List<String> notes = new ArrayList<>();
        private Application app;
        private ShadowActivity.PermissionsRequest answered;
        private int dialogsShown;
        private int toasts;
        /** What the frames are drawn into, seen by no one (shot draws its own). */
        private Bitmap frame;
        /** Where the screen and messages go: standard output, or a test's buffer. */
        private PrintStream console = System.out;

        /** For tests: starts the server and the app from its launcher, as run() does. */
        public String boot() {
            start();
            return exec("launch");
        }

        /** The phone as it is switched on, and the game server. */
        private void start() {
            app = RuntimeEnvironment.getApplication();
            // A frame moves the clock 5 ms, less than the 10 ms between the frames of a Handler-driven
            // (nineoldandroids) animation: an endless one then does not keep the clock running.
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(5));
            startServer();
            camera();
            apps();
        }

        /** For tests: runs one typed command and returns what the device printed. */
        public String exec(String line) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            PrintStream old = console;
            console = new PrintStream(buf, true);
            try {
                String[] w = line.trim().split("\\s+", 2);
                step(w[0], w.length > 1 ? w[1] : "");
            } finally {
                console = old;
            }
            return buf.toString();
        }

        /** For tests: the foreground activity. */
        public Activity activity() {
            return top() == null ? null : top().act;
        }

        @Test
        public void run() throws Exception {
            start();
            boolean echo = System.console() == null;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            step("launch", "");
            while (true) {
                console.print("> ");
                console.flush();
                String line = in.readLine();
                if (line == null) break;
                line = line.trim();
                if (echo) console.println(line);
                if (line.isEmpty()) continue;
                String[] w = line.split("\\s+", 2);
                if (w[0].equals("quit")) break;
                step(w[0], w.length > 1 ? w[1] : "");
            }
        }

        private void startServer() {
            try {
                Object port = Class.forName(SERVER_CLASS).getMethod(SERVER_START).invoke(null);
                console.println("game server started" + (port instanceof Integer ? " on 127.0.0.1:" + port : ""));
            } catch (ClassNotFoundException e) {
                console.println("no stand-in game server (" + SERVER_CLASS + "): network calls will fail");
            } catch (Exception e) {
                console.println("the game server did not start: " + e);
            }
        }

        /** Runs one command, lets the app settle and prints the screen; errors are printed. */
        private void step(String cmd, String arg) {
            try {
                long min = command(cmd, arg);
                if (min < 0) return;
                settle(min, Math.max(min, 10000));
                printScreen();
            } catch (Problem p) {
                console.println("error: " + p.getMessage());
            } catch (Throwable t) {
                console.println("app error: " + t);
                StackTraceElement[] st = t.getStackTrace();
                for (int i = 0; i < Math.min(8, st.length); i++) console.println("    at " + st[i]);
                try { follow(); } catch (Throwable ignored) { }
            }
        }

        /** Does the command; returns how long (ms) to let the app run at least, or -1: no screen. */
        private long command(String cmd, String arg) throws Exception {
            switch (cmd) {
                case "launch": // the launcher icon: starts the app when it is closed
                    open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class), -1, false);
                    return 300;
                case "screen": return 0;
                case "help": console.println(HELP); return -1;
                case "tap": click(find(arg), false); return 300;
                case "longtap": click(find(arg), true); return 300;
                case "swipe": { // a finger drags across the view
                    String[] a = arg.trim().split("\\s+(?=(left|right)$)");
                    if (a.length != 2) throw new Problem("usage: swipe <id, text or class [n]> left|right");
                    swipe(find(a[0]), a[1].equals("left"));
                    return 800; // the slide that follows (a pager's settles in 600 ms at most)
                }
                case "scroll": { // a finger scrolls the list until row <index> is at the top
                    String[] a = arg.split("\\s+");
                    if (a.length != 2 || !a[1].matches("\\d+")) throw new Problem("usage: scroll <list id> <index>");
                    View v = find(a[0]);
                    if (!(v instanceof AdapterView)) throw new Problem(a[0] + " is not a list");
                    ((AdapterView<?>) v).setSelection(Integer.parseInt(a[1]));
                    return 300;
                }
                case "row": {
                    String[] a = arg.split("\\s+");
                    if (a.length != 2 || !a[1].matches("\\d+")) throw new Problem("usage: row <list id> <index>");
                    View v = find(a[0]);
                    if (!(v instanceof AdapterView)) throw new Problem(a[0] + " is not a list");
                    rowClick((AdapterView<?>) v, Integer.parseInt(a[1]), false);
                    return 300;
                }
                case "type": {
                    String[] a = arg.matches("\"[^\"]*\"(\\s.*)?") // a quoted field name: its hint or text may have spaces
                            ? arg.substring(1).split("\"\\s*", 2) : arg.split("\\s+", 2);
                    TextView t = textView(a[0]);
                    t.requestFocus();
                    t.setText(a.length > 1 ? unquote(a[1]) : "");
                    if (t instanceof EditText) ((EditText) t).setSelection(t.length());
                    return 300;
                }
                case "key": {
                    String[] a = arg.split("\\s+");
                    if (a.length != 2) throw new Problem("usage: key <id> enter|done|go|next|search|send");
                    TextView t = textView(a[0]);
                    if (a[1].equals("enter")) {
                        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                    } else {
                        int i = java.util.Arrays.asList("go", "search", "send", "next", "done").indexOf(a[1]);
                        if (i < 0) throw new Problem("unknown key " + a[1]);
                        t.onEditorAction(EditorInfo.IME_ACTION_GO + i); // GO=2, SEARCH=3, SEND=4, NEXT=5, DONE=6
                    }
                    return 300;
                }
                case "back": back(); return 300;
                case "refresh": {
                    SwipeRefreshLayout s = first(topWindow(), SwipeRefreshLayout.class);
                    if (s == null) throw new Problem("no pull-to-refresh layout on the screen");
                    Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
                    f.setAccessible(true);
                    SwipeRefreshLayout.OnRefreshListener l = (SwipeRefreshLayout.OnRefreshListener) f.get(s);
                    s.setRefreshing(true);
                    if (l != null) l.onRefresh();
                    return 300;
                }
                case "wait": return arg.isEmpty() ? 1000 : Long.parseLong(arg.trim());
                case "allow": case "deny": answer(cmd.equals("allow")); return 300;
                case "push": {
                    Bundle b = new Bundle();
                    for (String kv : arg.split("\\s+(?=[A-Za-z_][A-Za-z0-9_.]*=)")) {
                        int eq = kv.indexOf('=');
                        if (eq < 1) throw new Problem("usage: push key=value ...");
                        b.putString(kv.substring(0, eq), unquote(kv.substring(eq + 1)));
                    }
                    Robolectric.buildService(QkGcmListenerService.class).create().get().onMessageReceived("device", b);
                    return 300;
                }
                case "send": {
                    if (arg.isEmpty()) throw new Problem("usage: send <mime type>");
                    Intent i = new Intent(Intent.ACTION_SEND).setType(arg.trim());
                    if (resolve(i) == null) {
                        notes.add("no activity of the app declares ACTION_SEND " + arg.trim() + ": sent to act.tv.TvActivity");
                        i.setClass(app, TvActivity.class);
                    }
                    open(i, 1, true);
                    return 300;
                }
                case "notify": { // a tap on a notification, or on one of the views of its expanded form
                    String[] a = arg.split("\\s+");
                    if (a.length > 2 || !a[0].matches("\\d+")) throw new Problem("usage: notify <id> [view id]");
                    tapNotification(Integer.parseInt(a[0]), a.length > 1 ? a[1] : null);
                    return 300;
                }
                case "shot": shot(arg.trim()); return 0;
                default: throw new Problem("unknown command '" + cmd + "'\n" + HELP);
            }
        }

        // ---- the activity stack

        private Screen top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1); }

        private Class<? extends Activity> resolve(Intent intent) {
            String name = null;
            if (intent.getComponent() != null) {
                name = intent.getComponent().getClassName();
            } else {
                ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
                if (ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName)) name = ri.activityInfo.name;
            }
            try {
                Class<?> c = name == null ? null : Class.forName(name, false, getClass().getClassLoader());
                return c != null && Activity.class.isAssignableFrom(c) ? c.asSubclass(Activity.class) : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        /** Starts an activity as the system would for this intent, on top of the stack. */
        private void open(Intent intent, int requestCode, boolean external) {
            if (PERMISSION_REQUEST.equals(intent.getAction())) return; // the system's dialog: "allow" / "deny"
            Class<? extends Activity> cls = resolve(intent);
            if (cls == null) {
                notes.add("outside the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
                return;
            }
            int f = intent.getFlags();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && (f & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0 && !stack.isEmpty()) {
                return; // the launcher intent brings the running app to the front
            }
            if ((f & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
            } else if ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                int i = stack.size() - 1;
                if ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) while (i >= 0 && stack.get(i).act.getClass() != cls) i--;
                if (i >= 0 && stack.get(i).act.getClass() == cls) {
                    while (stack.size() > i + 1) { // the cleared ones finish: their callers get their results
                        Screen c = stack.remove(stack.size() - 1);
                        if (!c.external && c.caller != null && stack.contains(c.caller)) {
                            shadowOf(c.caller.act).receiveResult(c.request, shadowOf(c.act).getResultCode(), shadowOf(c.act).getResultIntent());
                        }
                        close(c);
                    }
                    if ((f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        stack.get(i).ctrl.newIntent(intent);
                        return;
                    }
                    close(stack.remove(i));
                }
            }
            Screen below = top(), s = new Screen();
            if (below != null && below.resumed) {
                below.ctrl.pause();
                below.resumed = false;
            }
            s.external = external;
            if (requestCode >= 0) {
                s.caller = below;
                s.request = intent;
            }
            s.ctrl = Robolectric.buildActivity(cls, intent);
            s.act = s.ctrl.get();
            stack.add(s);
            try {
                s.ctrl.setup();
            } catch (RuntimeException e) { // it crashed while starting: it is gone, as on a phone
                stack.remove(s);
                throw e;
            }
            s.resumed = true;
            if (below != null && !below.stopped) {
                below.ctrl.stop();
                below.stopped = true;
            }
        }

        /** Pauses, stops and destroys a screen that has left the stack. */
        private void close(Screen s) {
            if (s.resumed) s.ctrl.pause();
            if (!s.stopped) s.ctrl.stop();
            s.resumed = false;
            s.stopped = true;
            if (!s.act.isDestroyed()) s.ctrl.destroy();
            for (View v : allWindows(null)) { // the system closes the windows an activity leaves open
                if (owner(v) == s.act) s.act.getWindowManager().removeViewImmediate(v);
            }
        }

        /** Follows what the app did: activities started, finished, results; resumes the top one. */
        private void follow() {
            for (int round = 0; round < 20; round++) {
                runServices();
                List<ShadowActivity.IntentForResult> started = new ArrayList<>();
                for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) started.add(0, r);
                shadowOf(app).clearNextStartedActivities();
                for (ShadowActivity.IntentForResult r : started) open(r.intent, r.requestCode, false);
                boolean finished = false;
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Screen s = stack.get(i);
                    if (s.act.isDestroyed() && !s.act.isFinishing() && s.ctrl.get() != s.act) {
                        s.act = s.ctrl.get(); // recreated (Activity.recreate): the same screen, a new instance
                        continue;
                    }
                    if (!s.act.isFinishing() && !s.act.isDestroyed()) continue;
                    finished = true;
                    stack.remove(i);
                    if (s.resumed) s.ctrl.pause();
                    s.resumed = false;
                    Screen t = top();
                    if (i == stack.size() && t != null && t.stopped) {
                        t.ctrl.restart(); // onRestart and onStart: the result comes before onResume
                        t.stopped = false;
                    }
                    ShadowActivity sa = shadowOf(s.act);
                    if (s.external) {
                        notes.add("result to the sending app: " + (sa.getResultCode() == Activity.RESULT_OK ? "OK" : "code " + sa.getResultCode())
                                + (sa.getResultIntent() != null && sa.getResultIntent().getExtras() != null ? " " + sa.getResultIntent().getExtras() : ""));
                    } else if (s.caller != null && stack.contains(s.caller)) {
                        shadowOf(s.caller.act).receiveResult(s.request, sa.getResultCode(), sa.getResultIntent());
                    }
                    close(s);
                }
                Screen t = top();
                if (t != null && !t.resumed) {
                    if (t.stopped) t.ctrl.restart();
                    t.ctrl.resume();
                    t.resumed = true;
                    t.stopped = false;
                }
                if (started.isEmpty() && !finished) return;
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /** Lets the main looper and network replies run for min..max ms (real time, and the clock). */
        private void settle(long min, long max) throws InterruptedException {
            long start = System.nanoTime(), last = start, advanced = 0; // advanced: ms of the clock
            long sinceBusy = -1; // ms of the clock since the last reply (-1: none): what it posts with a delay runs too
            int quiet = 0;
            while (true) {
                long now = System.nanoTime();
                // At most 100 ms of the clock a step: frames slower than real time (endless
                // animations) must not make each step longer than the one before.
                long step = Math.min(now - last, 100000000L) / 1000000;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                advanced += step;
                last = System.nanoTime();
                fireAlarms();
                follow();
                focus();
                frames();
                textureSurfaces();
                long ms = (now - start) / 1000000;
                boolean busy = busy();
                quiet = busy ? 0 : quiet + 1;
                sinceBusy = busy ? 0 : sinceBusy < 0 ? -1 : sinceBusy + step;
                if (ms >= max || (ms >= min && advanced >= min && quiet >= 3 && (sinceBusy < 0 || sinceBusy >= 400))) return; // a delay of min ms has run
                Thread.sleep(20);
            }
        }

        /**
         * The phone's frame: each window changed since it was last drawn is drawn again (off the
         * screen). Drawing is what moves a view's scroller on (computeScroll), so a slide ends by itself.
         */
        private void frames() {
            for (View w : windows(null)) {
                if (!w.isDirty() || w.getWidth() <= 0 || w.getHeight() <= 0) continue;
                if (frame == null || frame.getWidth() != w.getWidth() || frame.getHeight() != w.getHeight()) {
                    frame = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
                }
                drawWindow(w, new Canvas(frame));
            }
        }

        /** Draws a window at the frame's time, as the system sets it before a draw. */
        private static void drawWindow(View w, Canvas c) {
            Object ai = ReflectionHelpers.getField(w, "mAttachInfo");
            if (ai != null) ReflectionHelpers.setField(ai, "mDrawingTime", SystemClock.uptimeMillis());
            w.draw(c);
        }

        /** The window focus, as the phone's window manager gives it: the top activity has it, unless a dialog is over it. */
        private void focus() {
            List<WindowManager.LayoutParams> params = new ArrayList<>();
            List<View> ws = top() == null ? new ArrayList<View>() : windows(params);
            boolean dialog = false;
            for (int i = 1; i < ws.size(); i++) dialog |= (params.get(i).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
            int shown = ShadowDialog.getShownDialogs().size();
            boolean cameAndWent = shown > dialogsShown && !dialog; // a dialog (a progress dialog) shown and closed since the last look
            dialogsShown = shown;
            for (Screen s : stack) {
                boolean f = s == top() && s.resumed && !dialog;
                View decor = s.act.getWindow().peekDecorView();
                if (s.act.isFinishing() || decor == null || decor.getViewRootImpl() == null) continue;
                if (cameAndWent && f && s.focused) s.ctrl.windowFocusChanged(false);
                if (f != s.focused || (cameAndWent && f)) s.ctrl.windowFocusChanged(f);
                s.focused = f;
            }
        }

        /** An HTTP call in flight (OkHttp names its thread after the URL) or a running AsyncTask. */
        private static boolean busy() {
            ThreadGroup g = Thread.currentThread().getThreadGroup();
            while (g.getParent() != null) g = g.getParent();
            Thread[] ts = new Thread[g.activeCount() + 16];
            int n = g.enumerate(ts, true);
            for (int i = 0; i < n; i++) {
                String name = ts[i].getName();
                if (name.startsWith("OkHttp http")) return true;
                // a call just handed to the dispatcher: its thread runs before it takes the URL as its name
                if (name.equals("OkHttp Dispatcher") && ts[i].getState() == Thread.State.RUNNABLE) return true;
                if (name.startsWith("AsyncTask") && ts[i].getState() == Thread.State.RUNNABLE) return true;
            }
            return false;
        }

        /** Runs the services the app started, as the system would: an IntentService's work, else onStartCommand. */
        private void runServices() {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> cls;
                try {
                    cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                } catch (Exception e) {
                    notes.add("no service for " + i);
                    continue;
                }
                ServiceController<? extends Service> sc = Robolectric.buildService(cls, i).create();
                if (sc.get() instanceof IntentService) {
                    ReflectionHelpers.callInstanceMethod(sc.get(), "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, i));
                } else {
                    sc.startCommand(0, 1);
                }
                sc.destroy();
            }
        }

        /** Taps notification id (its content, or the named view of its expanded or plain layout), as the system does. */
        private void tapNotification(int id, String view) throws Exception {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = shadowOf(nm).getNotification(id);
            if (n == null) throw new Problem("no notification " + id);
            PendingIntent pi = view == null ? n.contentIntent : null;
            for (RemoteViews rv : view == null ? new RemoteViews[] {n.contentView} : new RemoteViews[] {n.bigContentView, n.contentView}) {
                if (pi == null && rv != null) pi = clickIntent(rv, view);
            }
            if (pi == null) throw new Problem("nothing to tap in notification " + id + (view == null ? "" : " at " + view));
            if (view == null && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(id);
            if (shadowOf(pi).isActivity()) { // started from outside an activity: the system adds FLAG_ACTIVITY_NEW_TASK
                open(new Intent(shadowOf(pi).getSavedIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, false);
            } else {
                pi.send();
            }
        }

        /** The PendingIntent that a tap on the named view (on any, when null) of remote views sends. */
        private PendingIntent clickIntent(RemoteViews rv, String view) {
            List<?> actions = ReflectionHelpers.getField(rv, "mActions");
            for (Object a : actions == null ? new ArrayList<>() : actions) {
                if (!a.getClass().getSimpleName().equals("SetOnClickResponse")) continue;
                int vid = ReflectionHelpers.getField(a, "mViewId");
                if (view != null && !view.equals(app.getResources().getResourceEntryName(vid))) continue;
                return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mResponse"), "mPendingIntent");
            }
            return null;
        }

        /** The phone's camera: one on the back (Robolectric's camera shadow). */
        private static void camera() {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            ShadowCamera.addCameraInfo(0, back);
        }

        /**
         * The phone's other apps that take ACTION_SEND: a mail app, an SMS app and the image-sharing
         * apps the share and brag screens look for (package-manager entries with their filters, a
         * label and an icon, nothing more). What the app sends them is printed as leaving the app.
         */
        private static void apps() {
            ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            Resources ours = RuntimeEnvironment.getApplication().getResources();
            Object[][] apps = { // package, label, icon colour, the types it takes
                {"com.google.android.gm", "Gmail", Color.RED, new String[] {"text/plain"}},
                {"com.android.mms", "Messaging", Color.GREEN, new String[] {"text/plain"}},
                {"com.facebook.katana", "Facebook", Color.BLUE, new String[] {"text/plain", "image/*"}},
                {"com.twitter.android", "Twitter", Color.CYAN, new String[] {"text/plain", "image/*"}},
                {"com.instagram.android", "Instagram", Color.MAGENTA, new String[] {"image/*"}},
            };
            for (Object[] app : apps) {
                String pkg = (String) app[0], label = (String) app[1];
                ComponentName share = new ComponentName(pkg, pkg + ".ShareActivity");
                ActivityInfo activity = pm.addActivityIfNotPresent(share);
                activity.nonLocalizedLabel = label;
                for (String type : (String[]) app[3]) {
                    try {
                        pm.addIntentFilterForActivity(share, new IntentFilter(Intent.ACTION_SEND, type));
                    } catch (IntentFilter.MalformedMimeTypeException e) {
                        throw new IllegalStateException(e);
                    }
                }
                pm.getInternalMutablePackageInfo(pkg).applicationInfo.labelRes = 1; // the share screen reads the label from the app's own resources
                pm.setApplicationIcon(pkg, new ColorDrawable((Integer) app[2]));
                ShadowPackageManager.resources.put(pkg, new Resources(ours.getAssets(), ours.getDisplayMetrics(), ours.getConfiguration()) {
                    @Override
                    public void updateConfiguration(Configuration config, DisplayMetrics metrics) { } // its language is set: it has one

                    @Override
                    public String getString(int id) { return label; }
                });
            }
        }

        /** Gives each shown TextureView its surface, as the phone's renderer does on the first frame it draws. */
        private void textureSurfaces() {
            List<View> all = new ArrayList<>();
            for (View w : windows(null)) collect(w, all);
            for (View v : all) {
                if (!(v instanceof TextureView) || ((TextureView) v).isAvailable() || v.getWidth() == 0) continue;
                TextureView t = (TextureView) v;
                SurfaceTexture surface = new SurfaceTexture(false);
                ReflectionHelpers.setField(t, "mSurface", surface);
                if (t.getSurfaceTextureListener() != null) t.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, t.getWidth(), t.getHeight());
            }
        }

        /** Fires due alarms (the log-out path restarts the app through the AlarmManager). */
        private void fireAlarms() {
            ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(am.getScheduledAlarms())) {
                boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
                if (a.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) am.fireAlarm(a);
            }
        }

        // ---- commands

        private void click(View v, boolean longClick) {
            if (!longClick && coveredByOverlay(v)) { // a view laid over it (a tutorial, a panel) gets the finger first
                touch(v.getRootView(), v);
                return;
            }
            for (View c = v; c != null; ) {
                ViewParent p = c.getParent();
                Object li = ReflectionHelpers.getField(c, "mListenerInfo");
                if (!longClick && li != null && ReflectionHelpers.getField(li, "mOnTouchListener") != null) {
                    touch(c, c); // a finger: the view's touch listener sees it first
                    return;
                }
                if (longClick ? c.isLongClickable() : c.isClickable() || c.hasOnClickListeners()) {
                    if (!c.isEnabled()) throw new Problem(describe(c, "") + " is disabled");
                    if (longClick) c.performLongClick(); else c.performClick();
                    return;
                }
                if (p instanceof AdapterView && !(p instanceof AbsSpinner)) {
                    AdapterView<?> list = (AdapterView<?>) p;
                    rowClick(list, list.getPositionForView(c), longClick);
                    return;
                }
                c = p instanceof View ? (View) p : null;
            }
            if (!longClick && touch(v.getRootView(), v)) return; // a finger on it: what lies under the finger takes it
            throw new Problem("nothing to " + (longClick ? "long-tap" : "tap") + " at " + describe(v, ""));
        }

        /** Whether a view with a touch listener, laid over v (a later sibling of v or of one of its parents), covers v's middle. */
        private static boolean coveredByOverlay(View v) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
            for (View c = v; c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
                ViewGroup g = (ViewGroup) c.getParent();
                for (int i = g.indexOfChild(c) + 1; i < g.getChildCount(); i++) {
                    View o = g.getChildAt(i);
                    Object li = ReflectionHelpers.getField(o, "mListenerInfo");
                    Rect r = new Rect();
                    if (o.getVisibility() == View.VISIBLE && li != null && ReflectionHelpers.getField(li, "mOnTouchListener") != null
                            && o.getGlobalVisibleRect(r) && r.contains(x, y)) return true;
                }
            }
            return false;
        }

        /** A finger drags across the middle of a view, from near one edge to near the other, in 100 ms. */
        private void swipe(View v, boolean left) {
            View root = v.getRootView();
            int[] at = new int[2];
            v.getLocationInWindow(at);
            float y = at[1] + v.getHeight() / 2f, from = at[0] + v.getWidth() * (left ? 0.8f : 0.2f), to = at[0] + v.getWidth() * (left ? 0.2f : 0.8f);
            long t = SystemClock.uptimeMillis();
            for (int i = 0; i <= 10; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, from + (to - from) * i / 10f, y, 0);
                root.dispatchTouchEvent(e);
                e.recycle();
            }
        }

        /** A finger down and up at the middle of a view, given to target (raw coordinates are the window's); true if taken. */
        private boolean touch(View target, View v) {
            int[] at = new int[2], to = new int[2];
            v.getLocationInWindow(at);
            target.getLocationInWindow(to);
            float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            boolean taken = false;
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
                e.offsetLocation(-to[0], -to[1]);
                taken |= target.dispatchTouchEvent(e);
                e.recycle();
            }
            return taken;
        }

        private void rowClick(AdapterView<?> list, int pos, boolean longClick) {
            Adapter a = list.getAdapter();
            if (a == null || pos < 0 || pos >= a.getCount()) throw new Problem("no row " + pos + " in " + describe(list, ""));
            if (list instanceof AbsSpinner) { // choosing in a spinner's drop-down
                list.setSelection(pos);
                return;
            }
            int i = pos - list.getFirstVisiblePosition();
            if (i < 0 || i >= list.getChildCount()) { // scroll to it first, as a person would
                list.setSelection(pos);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                i = pos - list.getFirstVisiblePosition();
            }
            View row = i >= 0 && i < list.getChildCount() ? list.getChildAt(i) : a.getView(pos, null, list);
            long id = a.getItemId(pos);
            if (!longClick && list.getOnItemClickListener() == null && row.hasOnClickListeners()) {
                row.performClick(); // rows that handle their own taps
            } else if (!longClick) {
                list.performItemClick(row, pos, id);
            } else if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, pos, id);
            } else {
                row.performLongClick();
            }
        }

        private void back() {
            Screen t = top();
            if (t == null) throw new Problem("the app is closed");
            View w = topWindow();
            if (w == t.act.getWindow().getDecorView()) {
                t.act.onBackPressed();
                return;
            }
            w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }

        private void answer(boolean allow) {
            Screen t = top();
            ShadowActivity.PermissionsRequest r = pendingPermission();
            if (r == null) throw new Problem("no permission request is pending");
            answered = r;
            if (allow) shadowOf(app).grantPermissions(r.requestedPermissions);
            else shadowOf(app).denyPermissions(r.requestedPermissions);
            int[] results = new int[r.requestedPermissions.length];
            java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            // the way the system answers: it also ends the activity's pending request
            ReflectionHelpers.callInstanceMethod(Activity.class, t.act, "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(int.class, r.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
        }

        private ShadowActivity.PermissionsRequest pendingPermission() {
            Screen t = top();
            ShadowActivity.PermissionsRequest r = t == null ? null : shadowOf(t.act).getLastRequestedPermission();
            return r != answered ? r : null;
        }

        /** Draws the top activity and the windows over it into a PNG. */
        private void shot(String file) throws Exception {
            if (file.isEmpty()) throw new Problem("usage: shot <file.png>");
            List<WindowManager.LayoutParams> params = new ArrayList<>();
            List<View> ws = windows(params);
            if (ws.isEmpty()) throw new Problem("nothing on the screen");
            View base = ws.get(0);
            int w = base.getWidth(), h = base.getHeight();
            if (w <= 0 || h <= 0) throw new Problem("the screen has no size yet");
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            c.drawColor(Color.WHITE);
            for (int i = 0; i < ws.size(); i++) {
                View v = ws.get(i);
                WindowManager.LayoutParams lp = params.get(i);
                Rect r = new Rect(0, 0, w, h);
                if (i > 0) {
                    if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                    Gravity.apply(lp.gravity, v.getWidth(), v.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, r, View.LAYOUT_DIRECTION_LTR);
                }
                c.save();
                c.translate(r.left, r.top);
                dropGoneViews(v);
                drawWindow(v, c);
                c.restore();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            notes.add("screenshot " + file + " (" + w + "x" + h + ")");
        }

        /**
         * Forgets removed views whose leaving animation is over: a phone's next frame does that, but
         * Robolectric ends the animation without a frame, so they would be drawn on for ever.
         */
        private static void dropGoneViews(View v) {
            if (!(v instanceof ViewGroup)) return;
            List<View> leaving = ReflectionHelpers.getField(v, "mDisappearingChildren");
            if (leaving != null) leaving.removeIf(c -> c.getAnimation() == null || c.getAnimation().hasEnded());
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dropGoneViews(((ViewGroup) v).getChildAt(i));
        }

        // ---- windows and views

        /** All windows (their root views) with their layout parameters, in the order they were added. */
        @SuppressWarnings("unchecked")
        private static List<View> allWindows(List<WindowManager.LayoutParams> paramsOut) {
            Object g = ReflectionHelpers.callStaticMethod(WindowManager.class.getClassLoader(), "android.view.WindowManagerGlobal", "getInstance");
            if (paramsOut != null) paramsOut.addAll((List<WindowManager.LayoutParams>) ReflectionHelpers.getField(g, "mParams"));
            return new ArrayList<>((List<View>) ReflectionHelpers.getField(g, "mViews"));
        }

        /** The top activity's window, then the visible windows it or the app put over it (dialogs, popups); the top one last. */
        private List<View> windows(List<WindowManager.LayoutParams> paramsOut) {
            List<WindowManager.LayoutParams> params = new ArrayList<>();
            List<View> views = allWindows(params), out = new ArrayList<>();
            Screen t = top();
            for (int i = 0; t != null && i < views.size(); i++) {
                View v = views.get(i);
                Activity owner = owner(v);
                if (v.getVisibility() != View.VISIBLE || (owner != null && owner != t.act)) continue;
                int at = v == t.act.getWindow().peekDecorView() ? 0 : out.size();
                out.add(at, v);
                if (paramsOut != null) paramsOut.add(at, params.get(i));
            }
            return out;
        }

        /** The activity a window belongs to (its own, or through its views' context), or null. */
        private Activity owner(View v) {
            for (Screen s : stack) if (v == s.act.getWindow().peekDecorView()) return s.act;
            Context c = v.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            return c instanceof Activity ? (Activity) c : null;
        }

        private View topWindow() {
            List<View> ws = windows(null);
            if (ws.isEmpty()) throw new Problem("nothing on the screen" + (stack.isEmpty() ? ": the app is closed (launch)" : ""));
            return ws.get(ws.size() - 1);
        }

        private String kind(View root) {
            Screen t = top();
            if (t != null && root == t.act.getWindow().peekDecorView()) return "activity";
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.getWindow() != null && d.getWindow().peekDecorView() == root) return "dialog " + simpleName(d.getClass());
            }
            return root.getClass().getName().contains("PopupDecorView") ? "popup" : "window " + simpleName(root.getClass());
        }

        /** A view of the top window by id name, else by text, description, hint or class name (on-screen ones first). */
        private View find(String what) {
            String name = unquote(what.trim());
            if (name.isEmpty()) throw new Problem("which view?");
            List<View> all = new ArrayList<>();
            collect(topWindow(), all);
            for (int pass = 0; pass < 5; pass++) {
                View offscreen = null;
                for (View v : all) {
                    if (!matches(v, name, pass)) continue;
                    if (onScreen(v)) return v;
                    if (offscreen == null) offscreen = v;
                }
                if (offscreen != null) return offscreen;
            }
            java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(\\w+) (\\d+)").matcher(name); // "<class> <n>": the n-th such view
            for (int n = nth.matches() ? Integer.parseInt(nth.group(2)) : 0, i = 0; n > 0 && i < all.size(); i++) {
                if (simpleName(all.get(i).getClass()).equalsIgnoreCase(nth.group(1)) && --n == 0) return all.get(i);
            }
            throw new Problem("no view '" + name + "' on the top window");
        }

        private static boolean matches(View v, String name, int pass) {
            CharSequence s = pass == 0 ? idName(v)
                    : pass == 1 ? (v instanceof TextView ? ((TextView) v).getText() : null)
                    : pass == 2 ? v.getContentDescription()
                    : pass == 3 ? (v instanceof TextView ? ((TextView) v).getHint() : null)
                    : simpleName(v.getClass()); // an image without id, text or description, as the screen prints it
            return s != null && s.toString().trim().equalsIgnoreCase(name);
        }

        private TextView textView(String what) {
            View v = find(what);
            if (!(v instanceof TextView)) throw new Problem(describe(v, "") + " is not a text field");
            return (TextView) v;
        }

        private static void collect(View v, List<View> out) {
            if (v.getVisibility() != View.VISIBLE) return;
            out.add(v);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
            }
        }

        private static <T> T first(View v, Class<T> cls) {
            List<View> all = new ArrayList<>();
            collect(v, all);
            for (View x : all) if (cls.isInstance(x)) return cls.cast(x);
            return null;
        }

        private static boolean onScreen(View v) { return v.getGlobalVisibleRect(new Rect()); }

        private static String simpleName(Class<?> c) { return c.getName().substring(c.getName().lastIndexOf('.') + 1); }

        private static String idName(View v) {
            if (v.getId() == View.NO_ID) return null;
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                return "#" + Integer.toHexString(v.getId());
            }
        }

        private static String unquote(String s) {
            return s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'")) ? s.substring(1, s.length() - 1) : s;
        }

        private static String clip(CharSequence s) {
            String t = s.toString().replace("\n", "\\n");
            return "\"" + (t.length() > 100 ? t.substring(0, 100) + "..." : t) + "\"";
        }

        private static String describe(View v, String prefix) {
            String id = idName(v);
            StringBuilder d = new StringBuilder(prefix).append(id == null ? "-" : id).append(' ').append(simpleName(v.getClass()));
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                if (t.length() > 0) {
                    d.append(' ').append(t.getTransformationMethod() instanceof PasswordTransformationMethod ? clip(t.getText().toString().replaceAll(".", "*")) : clip(t.getText()));
                } else if (t.getHint() != null) {
                    d.append(" hint ").append(clip(t.getHint()));
                } else if (v.getContentDescription() != null) {
                    d.append(" desc ").append(clip(v.getContentDescription()));
                }
            } else if (v.getContentDescription() != null) {
                d.append(" desc ").append(clip(v.getContentDescription()));
            }
            if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) d.append(" (").append(((AdapterView<?>) v).getCount()).append(" rows)");
            List<String> flags = new ArrayList<>();
            if (!v.isEnabled()) flags.add("disabled");
            if (v instanceof Checkable) flags.add(((Checkable) v).isChecked() ? "checked" : "unchecked");
            if (v.isSelected()) flags.add("selected");
            if (v.getWidth() > 0 && v.getHeight() > 0 && !onScreen(v)) flags.add("offscreen");
            if (!flags.isEmpty()) d.append(' ').append(flags);
            return d.toString();
        }

        /** Prints a view and its visible children; id-less plain layouts are left out (their children stay). */
        private static void print(View v, String indent, String prefix, StringBuilder out) {
            if (v.getVisibility() != View.VISIBLE) return;
            boolean plain = v instanceof ViewGroup && v.getId() == View.NO_ID && !v.isClickable() && !(v instanceof AdapterView) && prefix.isEmpty();
            String inner = indent;
            if (!plain) {
                out.append(indent).append(describe(v, prefix)).append('\n');
                inner = indent + "  ";
            }
            if (!(v instanceof ViewGroup)) return;
            ViewGroup g = (ViewGroup) v;
            boolean rows = v instanceof AdapterView && !(v instanceof AbsSpinner);
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), inner, rows ? "[row " + (((AdapterView<?>) v).getFirstVisiblePosition() + i) + "] " : "", out);
            }
        }

        private void printScreen() {
            StringBuilder out = new StringBuilder();
            Screen t = top();
            if (t == null) {
                out.append("== no activity: the app is closed\n");
            } else {
                out.append("== activity ").append(t.act.getClass().getName().replace("se.brisatra.quizkampen.", ""));
                if (stack.size() > 1) {
                    out.append("  (back stack:");
                    for (Screen s : stack) out.append(' ').append(simpleName(s.act.getClass()));
                    out.append(')');
                }
                out.append('\n');
                List<View> ws = windows(null);
                for (int i = 0; i < ws.size(); i++) {
                    View root = ws.get(i);
                    out.append("-- ").append(kind(root)).append(i == ws.size() - 1 && i > 0 ? " (on top)" : "").append('\n');
                    View content = root.findViewById(android.R.id.content);
                    if (content instanceof ViewGroup) {
                        for (int k = 0; k < ((ViewGroup) content).getChildCount(); k++) print(((ViewGroup) content).getChildAt(k), "  ", "", out);
                        for (int k = 0; root instanceof ViewGroup && k < ((ViewGroup) root).getChildCount(); k++) { // views the app put on the decor itself (popups)
                            View c = ((ViewGroup) root).getChildAt(k);
                            ViewParent p = content.getParent();
                            while (p != c && p instanceof View) p = p.getParent();
                            if (p != c) print(c, "  ", "", out);
                        }
                    } else {
                        print(root, "  ", "", out);
                    }
                }
            }
            ShadowActivity.PermissionsRequest r = pendingPermission();
            if (r != null) out.append("== permission request: ").append(java.util.Arrays.toString(r.requestedPermissions)).append(" (allow / deny)\n");
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                out.append("== toast ").append(clip(String.valueOf(ShadowToast.getTextOfLatestToast()))).append('\n');
            }
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
                Bundle e = n.getNotification().extras;
                CharSequence title = e.getCharSequence(Notification.EXTRA_TITLE), text = e.getCharSequence(Notification.EXTRA_TEXT);
                out.append("== notification ").append(n.getId()).append(": ")
                        .append(title == null && text == null ? "(own layout) " + n.getNotification().tickerText : title + " | " + text).append('\n');
            }
            for (String n : notes) out.append("== ").append(n).append('\n');
            notes.clear();
            console.print(out);
        }
    }
}
