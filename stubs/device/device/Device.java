// Stand-in for the phone: under Robolectric it launches the manifest's launcher activity, follows
// the activities the app starts (delivering their results back), answers camera and gallery
// intents with an image file from stubs/device (the gallery hands it out as a media Uri, see
// Gallery), and runs the plain-text steps of the README (tap, tap with an index, type, item,
// drawer, dialog, back, wait, shot, restart), letting a second of the phone's clock pass after each
// one (so that page scrolls and the drawer's slide end) and describing the screen, with the text
// of the page loaded into any WebView shown (Robolectric draws none).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class Device {

	/** The image file that answers camera and gallery intents. */
	public static final File MEDIA = new File("stubs/device/media.png");

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> requests = new ArrayList<>();
	private int toastsSeen;
	private Intent outside;
	private final Gallery gallery;

	public Device() {
		// The app's requests run in the calling thread; their answers are posted to the main looper
		// as on a phone, so "wait" only has to run that looper until nothing is left.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// As on a phone used by touch (no view takes focus on its own), with mounted storage, a
		// camera app and a gallery (the media provider).
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
			ResolveInfo camera = new ResolveInfo();
			camera.activityInfo = new ActivityInfo();
			camera.activityInfo.applicationInfo = new ApplicationInfo();
			camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "com.android.camera";
			camera.activityInfo.name = "com.android.camera.Camera";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
		}
		gallery = Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY).get();
	}

	/** Launches the manifest's launcher activity, as a tap on the app's icon does. */
	public Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	/** Closes every screen and launches the app anew, as a phone does when it is opened again; stored data stays. */
	public Activity restart() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			// the ones below the top were paused and stopped when the next one started on top of them
			if (i == stack.size() - 1) {
				stack.get(i).pause().stop();
			}
			stack.get(i).destroy();
		}
		stack.clear();
		requests.clear();
		return launch();
	}

	/** Starts the activity an intent names, on top of the others. */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			int running = runningSingleTask(intent);
			if (running >= 0) {
				// As on a phone: the ones above it close and the running instance gets the intent.
				for (int i = stack.size() - 1; i > running; i--) {
					stack.get(i).get().finish();
				}
				unwindFinished();
				stack.get(running).newIntent(intent);
				waitIdle();
				return current();
			}
			if (!stack.isEmpty()) {
				// The top activity is paused and stopped before the new one is created, unlike
				// Android, where the new one is created and resumed before the old one's onStop.
				top().pause().stop();
			}
			// FLAG_ACTIVITY_CLEAR_TASK alone empties the stack here, unlike Android, where it
			// takes effect only together with FLAG_ACTIVITY_NEW_TASK.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				while (!stack.isEmpty()) {
					stack.remove(stack.size() - 1).destroy();
				}
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			stack.add(controller);
			requests.add(intent);
			markTaskRoot();
			controller.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity for " + intent, e);
		}
		waitIdle();
		return current();
	}

	/** The index of the running instance of a singleTask activity the intent names, or -1. */
	private int runningSingleTask(Intent intent) {
		try {
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
			if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
				return -1;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
		for (int i = 0; i < stack.size(); i++) {
			Activity activity = stack.get(i).get();
			if (activity.getClass().getName().equals(intent.getComponent().getClassName()) && !activity.isFinishing()) {
				return i;
			}
		}
		return -1;
	}

	/** Only the bottom activity is the task's root. */
	private void markTaskRoot() {
		for (int i = 0; i < stack.size(); i++) {
			shadowOf(stack.get(i).get()).setIsTaskRoot(i == 0);
		}
	}

	/** The last intent the app sent outside itself (a share chooser, a video player), or null. */
	public Intent outside() {
		return outside;
	}

	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/** Runs the main looper until the app has nothing left to do, following started activities. */
	public void waitIdle() {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!followStartedActivities() && !unwindFinished()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
	}

	private boolean followStartedActivities() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return false;
		}
		String action = intent.getAction();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.ACTION_VIDEO_CAPTURE.equals(action)
				|| Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
			answerMedia(intent);
		} else if (intent.getComponent() != null
				&& intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			start(intent);
		} else {
			outside = intent;
			System.out.println("(outside the app: " + intent + ")");
		}
		return true;
	}

	/** Camera and gallery: the picture is a copy of MEDIA, written where the app asked or handed as a Uri. */
	private void answerMedia(Intent request) {
		Intent data = new Intent();
		try {
			Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			File file;
			if (output != null && "file".equals(output.getScheme())) {
				file = new File(output.getPath());
				file.getParentFile().mkdirs();
			} else {
				file = File.createTempFile("media", ".png", RuntimeEnvironment.getApplication().getCacheDir());
			}
			Files.copy(MEDIA.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			boolean picked = Intent.ACTION_PICK.equals(request.getAction()) || Intent.ACTION_GET_CONTENT.equals(request.getAction());
			data.setData(picked ? gallery.add(request.getData(), file) : Uri.fromFile(file));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(current()).receiveResult(request, Activity.RESULT_OK, data);
	}

	/** Closes finished activities; the one on top hands its result to the one below. */
	private boolean unwindFinished() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (!activity.isFinishing()) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			ActivityController<? extends Activity> finished = stack.remove(i);
			Intent request = requests.remove(i);
			ShadowActivity shadow = shadowOf(activity);
			// One below the top was paused and stopped when the next one started on top of it.
			if (wasTop) {
				// The finished activity is stopped and destroyed before the one below restarts and
				// resumes, unlike Android, where the one below resumes first and the finished one
				// stops and is destroyed afterwards.
				finished.pause().stop();
			}
			finished.destroy();
			if (wasTop && !stack.isEmpty()) {
				Activity below = current();
				try {
					shadowOf(below).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
				} catch (RuntimeException notForResult) {
					// it was started without asking for a result
				}
				top().restart().resume();
			}
			markTaskRoot();
			changed = true;
		}
		return changed;
	}

	private View root() {
		Dialog dialog = shownDialog();
		return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
	}

	/** The newest dialog shown over the current activity (a closed activity's dialogs go with its window). */
	public Dialog shownDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			Context context = dialog.getContext();
			while (context instanceof ContextWrapper && !(context instanceof Activity)) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			if (dialog.isShowing() && context == current()) {
				return dialog;
			}
		}
		return null;
	}

	/** The view with this id name or tag, or else the shown view whose text is this. */
	public View find(String name) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
				RuntimeEnvironment.getApplication().getPackageName());
		View root = root();
		if (id != 0 && root.findViewById(id) != null) {
			return root.findViewById(id);
		}
		if (root.findViewWithTag(name) != null) {
			return root.findViewWithTag(name);
		}
		View byText = findText(root, name);
		if (byText == null) {
			throw new IllegalArgumentException("nothing shown is called " + name + "\n" + describe());
		}
		return byText;
	}

	private static View findText(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void tap(String name) {
		tap(find(name));
	}

	/** Taps the index-th (from 0) shown view with this id name, e.g. one cell of a grid of pictures. */
	public void tap(String name, int index) {
		List<View> views = new ArrayList<>();
		collectById(root(), RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
				RuntimeEnvironment.getApplication().getPackageName()), views);
		if (index >= views.size()) {
			throw new IllegalArgumentException(views.size() + " shown views are called " + name + "\n" + describe());
		}
		tap(views.get(index));
	}

	private static void collectById(View view, int id, List<View> views) {
		if (!view.isShown()) {
			return;
		}
		if (view.getId() == id) {
			views.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectById(((ViewGroup) view).getChildAt(i), id, views);
			}
		}
	}

	private void tap(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) {
				v.performClick();
				waitIdle();
				return;
			}
			ViewParent parent = v.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				waitIdle();
				return;
			}
		}
		view.performClick();
		waitIdle();
	}

	public void type(String name, String text) {
		((TextView) find(name)).setText(text);
		waitIdle();
	}

	/** Picks an options-menu item; "home" taps the action bar's up button (on a screen with a drawer, it opens the drawer). */
	public void item(String name) {
		View up = "home".equals(name) ? upButton(current().getWindow().getDecorView()) : null;
		if (up != null) {
			up.performClick();
			waitIdle();
			return;
		}
		int id = "home".equals(name) ? android.R.id.home : RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
				RuntimeEnvironment.getApplication().getPackageName());
		if (id == 0) {
			id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "android");
		}
		current().onOptionsItemSelected(new RoboMenuItem(id));
		waitIdle();
	}

	/** The navigation button of the first shown toolbar, or null. */
	private static View upButton(View view) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof Toolbar) {
			Toolbar toolbar = (Toolbar) view;
			for (int i = 0; i < toolbar.getChildCount(); i++) {
				View child = toolbar.getChildAt(i);
				if (child instanceof ImageButton && toolbar.getNavigationIcon() != null && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
					return child;
				}
			}
			return null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = upButton(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void drawer(String label) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier("left_drawer", "id",
				RuntimeEnvironment.getApplication().getPackageName());
		ListView list = (ListView) current().findViewById(id);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (findTextAnyVisibility(row, label)) { // a row built here is not shown
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				waitIdle();
				return;
			}
		}
		throw new IllegalArgumentException("no drawer row " + label);
	}

	private static boolean findTextAnyVisibility(View view, String text) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString().trim().equalsIgnoreCase(text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (findTextAnyVisibility(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	public void dialog(String buttonText) {
		Dialog dialog = shownDialog();
		if (dialog == null) {
			throw new IllegalStateException("no dialog is shown");
		}
		for (int which : new int[] {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
			TextView button = alertButton(dialog, which);
			if (button != null && button.getText().toString().equalsIgnoreCase(buttonText)) {
				button.performClick();
				waitIdle();
				return;
			}
		}
		tap(buttonText);
	}

	/** A button of a platform or support-library AlertDialog; null for other dialogs. */
	private static TextView alertButton(Dialog dialog, int which) {
		if (dialog instanceof android.app.AlertDialog) {
			return ((android.app.AlertDialog) dialog).getButton(which);
		}
		if (dialog instanceof android.support.v7.app.AlertDialog) {
			return ((android.support.v7.app.AlertDialog) dialog).getButton(which);
		}
		return null;
	}

	public void back() {
		Dialog dialog = shownDialog();
		if (dialog != null) {
			dialog.onBackPressed();
		} else {
			current().onBackPressed();
		}
		waitIdle();
	}

	/**
	 * Lets a second of the phone's clock pass, drawing a frame every 1/60 s as a phone does: Robolectric
	 * draws nothing on its own, and page scrolls and the drawer's slide move only when drawn. Long
	 * enough for them to end, far from the app's long timers.
	 */
	private void settle() {
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
			if (current() != null) {
				screen();
			}
		}
		waitIdle();
	}

	/** The screen drawn: the current activity and any dialog over it. */
	private Bitmap screen() {
		View view = current().getWindow().getDecorView();
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		Dialog dialog = shownDialog();
		if (dialog != null) {
			dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	/** A PNG of the screen, in target/shots. */
	public File shot(String name) {
		Bitmap bitmap = screen();
		File file = new File("target/shots/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	/** The activity, the texts shown, any dialog and the toasts since the last description. */
	public String describe() {
		StringBuilder out = new StringBuilder();
		Activity activity = current();
		out.append("activity: ").append(activity == null ? "none" : activity.getClass().getSimpleName()).append('\n');
		if (activity != null) {
			out.append("texts: ").append(texts(activity.getWindow().getDecorView())).append('\n');
			List<String> pictures = pictures(activity.getWindow().getDecorView());
			if (!pictures.isEmpty()) {
				out.append("pictures: ").append(pictures).append('\n');
			}
			List<WebView> webViews = new ArrayList<>();
			collectWebViews(activity.getWindow().getDecorView(), webViews);
			for (WebView webView : webViews) {
				out.append("page: ").append(pageText(webView)).append('\n');
			}
		}
		Dialog dialog = shownDialog();
		if (dialog != null) {
			out.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		toastsSeen = ShadowToast.shownToastCount();
		return out.toString();
	}

	private static void collectWebViews(View view, List<WebView> webViews) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof WebView) {
			webViews.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectWebViews(((ViewGroup) view).getChildAt(i), webViews);
			}
		}
	}

	/** The text of the page the app loaded into a WebView: scripts, styles and tags left out, entities unescaped (or the URL loaded). */
	private static String pageText(WebView webView) {
		ShadowWebView shadow = shadowOf(webView);
		String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
				: shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : null;
		if (html == null) {
			return shadow.getLastLoadedUrl() == null ? "" : shadow.getLastLoadedUrl();
		}
		String text = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1\\s*>", " ").replaceAll("<[^>]*>", " ");
		return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
	}

	/** The id names of the shown tappable views without any text (thumbnails, icons): what tap can name (resource ids only). */
	public static List<String> pictures(View view) {
		List<String> names = new ArrayList<>();
		collectPictures(view, names);
		return names;
	}

	private static void collectPictures(View view, List<String> names) {
		if (!view.isShown()) {
			return;
		}
		if (view.hasOnClickListeners() && view.getId() != View.NO_ID && (view.getId() >>> 24) != 0 && texts(view).isEmpty()) {
			names.add(view.getResources().getResourceEntryName(view.getId()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectPictures(((ViewGroup) view).getChildAt(i), names);
			}
		}
	}

	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) {
				texts.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Runs one step line, then lets a second of the phone's clock pass (settle); returns false for an unknown step. */
	public boolean step(String line) {
		String[] words = line.trim().split("\\s+", 3);
		switch (words[0]) {
			case "tap":
				// "tap <id-name> <n>": the n-th shown view with that id; any other words are a text
				if (words.length == 3 && words[2].matches("\\d{1,9}") && RuntimeEnvironment.getApplication().getResources()
						.getIdentifier(words[1], "id", RuntimeEnvironment.getApplication().getPackageName()) != 0) {
					tap(words[1], Integer.parseInt(words[2]));
				} else {
					tap(line.trim().substring(4).trim());
				}
				break;
			case "type": type(words[1], words.length > 2 ? words[2] : ""); break;
			case "item": item(words[1]); break;
			case "drawer": drawer(line.trim().substring(7).trim()); break;
			case "dialog": dialog(line.trim().substring(7).trim()); break;
			case "back": back(); break;
			case "wait": waitIdle(); break;
			case "shot": System.out.println("shot: " + shot(words[1])); break;
			case "restart": restart(); break;
			default: return false;
		}
		settle();
		return true;
	}
}
