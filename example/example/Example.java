/*
 * Drives the app's screens inside a Robolectric test from a line-by-line JSON script, keeping its
 * own stack of activity controllers whose last element is the screen that clicks, back presses and
 * screenshots act on. After each line, settle() pumps the main looper, turns started intents into
 * new activities or into a pending outside request, tears down finishing activities and reports
 * toasts. Each such event pushes mLastEvent forward, so waiting goes on until a second passes
 * quietly. A pending request is kept with the activity that asked, and a later Allow/Deny click or
 * photo line answers it. Method calls are matched by name and argument count through reflection,
 * and their JSON arguments are converted to each parameter's type.
 */
package example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sybenex.android.mop.SdkTestSupport;
import com.unity3d.player.UnityPlayer;

import net.calravex.unitynotification.DeepLink;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: the Unity host's part under Robolectric. It starts DeepLink (with -Duri=… as its
 * data) and runs the script named by -Dscript=…, one JSON array a line: a static call
 * ["class", "method", arg, …] with "$activity", "$context" and "$callback" as arguments, a call
 * ["$activity", "method", arg, …] of Unity's current activity, or
 * ["click", "id name or text"], ["back"], ["screenshot", "file.png"], and on the showing web page
 * ["page", "field", "value", …] (fills and submits its form) and ["link", "url"], and
 * ["photo", "image file"] as the camera's or the gallery's answer. It launches the activities
 * that the app starts, prints each return value, callback, toast and started outside intent, and
 * waits for pending work between lines.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Example {
    /**
     * A quiet spell of 1000 ms with no event ends settle(), and MAX_WAIT_MS caps it at 20 s of
     * wall-clock time even when events keep coming.
     */
    private static final long QUIET_MS = 1000;
    private static final long MAX_WAIT_MS = 20000;

    /**
     * Stack of launched activities, oldest first. settle() never removes index 0, the first
     * activity launched by run(), so top() always has an element.
     */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /**
     * Action and extras of the platform's permission request intent; answerPermissions sends the
     * names back with one result per name under EXTRA_RESULTS.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Wall-clock time of the last event. settle() resets it on entry. Launches, started outside
     * intents other than permission requests, destroyed activities, new toasts and proxy callbacks
     * move it forward.
     */
    private long mLastEvent;
    /** The system's permission dialog, the camera or the gallery while it shows: its request and the activity that asked. */
    private Intent mPendingRequest;
    private Activity mPendingRequester;
    private static final String GALLERY = "example.gallery";
    /**
     * Toasts already reported. settle() compares ShadowToast's count against it, so a toast is
     * printed once; when several arrive in one pass, only the latest text is printed.
     */
    private int mToasts;

    @Test
    public void run() throws Exception {
        // Without -Duri the first activity gets a plain MAIN intent; with it, a VIEW intent
        // carries the parsed URI as data.
        String uri = System.getProperty("uri", "");
        launch(DeepLink.class, uri.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        // Lets the first screen finish its start-up work before the first script line runs.
        settle();
        // The script path defaults to example/script.jsonl, resolved against the working
        // directory. Blank lines are skipped, and every other line is echoed with "> ".
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/script.jsonl")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            // A failing line is printed with "! " and the script goes on. For reflective calls,
            // the called method's own exception is unwrapped from InvocationTargetException.
            try {
                step(new JSONArray(line));
            } catch (Exception e) {
                System.out.println("! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            // Settles after failed lines too, so their side effects are drained before the next
            // line.
            settle();
        }
    }

    /**
     * Dispatches on the first element. Any word other than the six commands is taken as a class
     * name or $activity and goes to call().
     */
    private void step(JSONArray step) throws Exception {
        switch (step.getString(0)) {
            case "click":
                click(step.getString(1));
                break;
            case "back":
                back();
                break;
            case "screenshot":
                screenshot(step.getString(1));
                break;
            case "page":
            case "link":
                WebView webView = webView();
                // fields holds every element after the command. For link only fields[0], the URL,
                // is used. For page, the field/value pairs go to submitPage, and its result is
                // passed to navigate. webView() throws when no web page shows.
                String[] fields = new String[step.length() - 1];
                for (int i = 1; i < step.length(); i++) {
                    fields[i - 1] = step.getString(i);
                }
                SdkTestSupport.navigate(webView, step.getString(0).equals("link") ? fields[0] : SdkTestSupport.submitPage(webView, fields));
                break;
            case "photo":
                photo(step.getString(1));
                break;
            default:
                call(step);
        }
    }

    /**
     * setup() drives the new activity through Robolectric's full start lifecycle (create, start,
     * resume, visible) before it is pushed, and the launch counts as an event.
     */
    private void launch(Class<? extends Activity> activityClass, Intent intent) {
        mActivities.add(Robolectric.buildActivity(activityClass, intent).setup());
        mLastEvent = System.currentTimeMillis();
    }

    /**
     * The newest controller's activity; it may already be finishing until the next settle pass
     * removes it.
     */
    private Activity top() {
        return mActivities.get(mActivities.size() - 1).get();
    }

    /** Runs the main looper until nothing has happened for a while: callbacks, screens, HTTP. */
    @SuppressWarnings("unchecked")
    private void settle() throws InterruptedException {
        long start = System.currentTimeMillis();
        mLastEvent = start;
        // Each pass advances the main looper's clock by 50 ms, then sleeps 20 ms of real time so
        // that work on other threads, such as HTTP, can progress.
        while (System.currentTimeMillis() - mLastEvent < QUIET_MS && System.currentTimeMillis() - start < MAX_WAIT_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            // Drains every intent started since the last pass. One whose component names a
            // loadable Activity class becomes a new screen. Implicit intents and unknown classes
            // become the pending request, and a later one overwrites an earlier one.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                Class<?> target = null;
                try {
                    target = started.getComponent() == null ? null : Class.forName(started.getComponent().getClassName());
                } catch (ClassNotFoundException ignored) {
                }
                if (target != null && Activity.class.isAssignableFrom(target)) {
                    launch((Class<? extends Activity>) target, started);
                } else {
                    mPendingRequest = started;
                    // The requester is the newest activity that is not finishing, searching down
                    // to index 0, which is taken even if finishing. For example, with three
                    // activities and index 2 finishing, index 1 asked.
                    int requester = mActivities.size() - 1;
                    while (requester > 0 && mActivities.get(requester).get().isFinishing()) {
                        requester--;
                    }
                    mPendingRequester = mActivities.get(requester).get();
                    // A permission request only prints its names and waits for a click. It does
                    // not move mLastEvent, so settle can end while the request is pending.
                    if (REQUEST_PERMISSIONS.equals(started.getAction())) {
                        System.out.println("permission dialog " + Arrays.toString(started.getStringArrayExtra(EXTRA_NAMES)) + ": Allow or Deny");
                    } else {
                        System.out.println("intent " + started);
                        mLastEvent = System.currentTimeMillis();
                    }
                }
            }
            // Walks down from the top so removals keep lower indices valid, and stops before index
            // 0. Each finishing activity is taken off the stack and driven through pause, stop and
            // destroy.
            for (int i = mActivities.size() - 1; i > 0; i--) {
                if (mActivities.get(i).get().isFinishing()) {
                    mActivities.remove(i).pause().stop().destroy();
                    mLastEvent = System.currentTimeMillis();
                }
            }
            if (ShadowToast.shownToastCount() > mToasts) {
                mToasts = ShadowToast.shownToastCount();
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
                mLastEvent = System.currentTimeMillis();
            }
            // The real sleep gives other threads time between looper passes, since idleFor only
            // moves the looper's own clock.
            Thread.sleep(20);
        }
    }

    /** The showing dialogs, newest first, then the top activity's window. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Dialogs that were shown but no longer show are skipped. The activity window is always
        // added last, and screenshot() relies on that.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private void click(String target) {
        // Allow and Deny are intercepted only while a permission request is pending; otherwise
        // they are clicked like any other text. The match here is case-sensitive, unlike the text
        // match in find().
        if (mPendingRequest != null && REQUEST_PERMISSIONS.equals(mPendingRequest.getAction()) && (target.equals("Allow") || target.equals("Deny"))) {
            answerPermissions(target.equals("Allow"));
            return;
        }
        // Roots are searched newest dialog first, so a dialog's view wins over a same-named one
        // beneath it, and only the first match is clicked.
        for (View root : roots()) {
            View view = find(root, target);
            if (view != null) {
                view.performClick();
                System.out.println("clicked " + target);
                return;
            }
        }
        System.out.println("! nothing to click: " + target);
    }

    /** What the system's permission dialog does when a person allows or denies. */
    private void answerPermissions(boolean allow) {
        // Every requested permission gets the same result. On Allow they are also granted in the
        // shadow application, so later permission checks see them as granted.
        String[] names = mPendingRequest.getStringArrayExtra(EXTRA_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        Intent data = new Intent().putExtra(EXTRA_NAMES, names).putExtra(EXTRA_RESULTS, results);
        // The result goes to the activity that asked, with RESULT_OK even on Deny. Clearing the
        // request afterwards turns later Allow/Deny clicks back into ordinary clicks.
        shadowOf(mPendingRequester).receiveResult(mPendingRequest, Activity.RESULT_OK, data);
        mPendingRequest = null;
        System.out.println("clicked " + (allow ? "Allow" : "Deny"));
    }

    /** What the camera or the gallery answers with a picture: the camera writes it where asked, the gallery hands its URI. */
    private void photo(String file) throws Exception {
        Intent data = null;
        // A photo line needs a pending request; without one it fails here and run() prints the
        // error. The camera case writes the file's bytes to the EXTRA_OUTPUT URI and answers with
        // no data. Any other pending request is answered as a gallery pick.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(mPendingRequest.getAction())) {
            Uri output = mPendingRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(Paths.get(file)));
            }
        } else {
            // The absolute path goes into SdkTestSupport.Gallery's static field before that
            // provider is set up under GALLERY. The app receives only the content URI.
            SdkTestSupport.Gallery.sPath = new File(file).getAbsolutePath();
            Robolectric.setupContentProvider(SdkTestSupport.Gallery.class, GALLERY);
            data = new Intent().setData(Uri.parse("content://" + GALLERY + "/images/1"));
        }
        shadowOf(mPendingRequester).receiveResult(mPendingRequest, Activity.RESULT_OK, data);
        mPendingRequest = null;
        System.out.println("photo " + file);
    }

    /** The WebView of the showing screen: a dialog's, else the top activity's. */
    private WebView webView() {
        for (View root : roots()) {
            View found = find(root, WebView.class);
            if (found != null) {
                return (WebView) found;
            }
        }
        throw new IllegalStateException("no web page shows");
    }

    /**
     * Depth-first, pre-order search for the first shown view of the type. A matching view that is
     * not shown is still searched inside.
     */
    private static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Unlike the type search, an invisible view cuts off its whole subtree. A view matches by its
     * id's resource entry name or, if it is a TextView, by its text ignoring case. Either way it
     * must be clickable and enabled, and the id is tested first. Ids with no resource entry throw,
     * and the throw is ignored.
     */
    private View find(View view, String target) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() > 0 && view.isClickable() && view.isEnabled()) {
            try {
                if (view.getResources().getResourceEntryName(view.getId()).equals(target)) {
                    return view;
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (view instanceof TextView && view.isClickable() && view.isEnabled() && ((TextView) view).getText().toString().equalsIgnoreCase(target)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void back() {
        // Walks the dialogs in list order, unlike roots(), and sends back to the first one still
        // showing. Only when no dialog shows does the top activity get the back press.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.onBackPressed();
                return;
            }
        }
        top().onBackPressed();
    }

    /** The top activity's window with the showing dialogs drawn centred over it. */
    private void screenshot(String file) throws Exception {
        View window = top().getWindow().getDecorView();
        // Sizes are at least 1 pixel, because a window that has not been laid out reports 0 and
        // createBitmap rejects zero sizes. The dark grey fill shows wherever the window draws
        // nothing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        window.draw(canvas);
        List<View> roots = roots();
        // roots() ends with the activity window, so starting at size-2 skips it and draws the
        // oldest dialog first, with the newest on top. For example, a 300x200 dialog on a 360x640
        // bitmap is drawn at (30, 220).
        for (int i = roots.size() - 2; i >= 0; i--) {
            View dialog = roots.get(i);
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialog.getWidth()) / 2f, (bitmap.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file);
    }

    private void call(JSONArray step) throws Exception {
        // $activity targets UnityPlayer.currentActivity and only its instance methods. Any other
        // first element is loaded as a class name, and only its static methods are considered.
        // getMethods lists public methods only.
        Object target = "$activity".equals(step.getString(0)) ? UnityPlayer.currentActivity : null;
        Class<?> owner = target != null ? target.getClass() : Class.forName(step.getString(0));
        int count = step.length() - 2;
        // Thrown when no method has that name and argument count. Overloads are tried in
        // getMethods' unspecified order; the first whose arguments all convert is invoked. If none
        // converts, the last conversion failure is thrown.
        Exception lastError = new NoSuchMethodException(step.getString(0) + "." + step.getString(1) + " with " + count + " arguments");
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(step.getString(1)) || method.getParameterCount() != count || Modifier.isStatic(method.getModifiers()) == (target != null)) {
                continue;
            }
            Object[] args = new Object[count];
            try {
                for (int i = 0; i < count; i++) {
                    args[i] = convert(step.get(i + 2), method.getParameterTypes()[i], method.getGenericParameterTypes()[i]);
                }
            } catch (IllegalArgumentException e) {
                lastError = e;
                continue;
            }
            // An exception from the called method leaves as InvocationTargetException, which run()
            // unwraps. Void methods print nothing, and object arrays are printed element by
            // element.
            Object result = method.invoke(target, args);
            if (method.getReturnType() != void.class) {
                System.out.println("= " + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
            }
            return;
        }
        throw lastError;
    }

    /**
     * Placeholders are checked before plain types. For example, "$activity" for an Activity
     * parameter gives the top activity, but for a String parameter it stays the string.
     */
    private Object convert(Object json, Class<?> type, Type generic) throws Exception {
        if ("$activity".equals(json) && Activity.class.isAssignableFrom(type)) {
            return top();
        }
        if ("$context".equals(json) && Context.class.isAssignableFrom(type)) {
            return RuntimeEnvironment.getApplication();
        }
        if ("$callback".equals(json) && type.isInterface()) {
            // The proxy for any interface parameter prints each call with its arguments and counts
            // as an event, which keeps settle() waiting. Object's methods are answered locally:
            // equals by identity, hashCode as 0, and toString as the interface's simple name.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
                }
                System.out.println("callback " + type.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.deepToString(args)));
                mLastEvent = System.currentTimeMillis();
                Class<?> returns = method.getReturnType();
                return returns == boolean.class ? false : returns.isPrimitive() && returns != void.class ? 0 : null;
            });
        }
        // JSON null becomes null only for reference types. For a primitive parameter it falls
        // through to the final exception, which makes call() try another overload.
        if (json == JSONObject.NULL && !type.isPrimitive()) {
            return null;
        }
        if (type == String.class && json instanceof String) {
            return json;
        }
        // Numbers are narrowed as Java does: 2.9 for an int parameter becomes 2.
        if ((type == int.class || type == Integer.class) && json instanceof Number) {
            return ((Number) json).intValue();
        }
        if ((type == long.class || type == Long.class) && json instanceof Number) {
            return ((Number) json).longValue();
        }
        if ((type == double.class || type == Double.class) && json instanceof Number) {
            return ((Number) json).doubleValue();
        }
        if ((type == boolean.class || type == Boolean.class) && json instanceof Boolean) {
            return json;
        }
        if (type == JSONObject.class && json instanceof JSONObject) {
            return json;
        }
        // Each element is turned into its string form, so [1, true] becomes {"1", "true"}.
        if (type == String[].class && json instanceof JSONArray) {
            return ((List<?>) value(json, String.class)).toArray(new String[0]);
        }
        // Any type ArrayList can be assigned to, such as List, Collection or Object, gets a list.
        // The generic element type decides whether leaves become strings.
        if (type.isAssignableFrom(ArrayList.class) && json instanceof JSONArray) {
            return value(json, elementType(generic, 0));
        }
        // Uses type argument 1, the value type, so for Map<String, String> every value at any
        // depth becomes its string form.
        if (type.isAssignableFrom(HashMap.class) && json instanceof JSONObject) {
            return value(json, elementType(generic, 1));
        }
        throw new IllegalArgumentException(json + " is no " + type.getSimpleName());
    }

    /**
     * Gives the class at that type-argument index. A raw parameter, or an argument that is itself
     * generic or a wildcard, gives Object.class, and leaves then keep their JSON types.
     */
    private static Class<?> elementType(Type generic, int index) {
        if (generic instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) generic).getActualTypeArguments()[index];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return Object.class;
    }

    /** JSON as lists and maps, their leaves as strings where the element type is String. */
    private static Object value(Object json, Class<?> leaf) throws Exception {
        // Nested arrays and objects recurse with the same leaf type, so {"a":{"b":1}} for
        // Map<String, String> gives a map whose value is a map holding "1".
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(value(((JSONArray) json).get(i), leaf));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).get(key), leaf));
            }
            return map;
        }
        // JSON null is checked first, so it stays null even for String leaves. Other leaves keep
        // their JSON type unless String is asked: 5 becomes "5".
        return json == JSONObject.NULL ? null : leaf == String.class ? json.toString() : json;
    }
}
