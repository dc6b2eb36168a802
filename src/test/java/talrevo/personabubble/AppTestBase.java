package talrevo.personabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import talrevo.personabubble.provider.APIProvider;
import talrevo.personabubble.provider.JobCache;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

/**
 * Starts the API stand-in with fresh seed data before each test, and drives screens as a user
 * would: worker threads answer through the main looper, which waitFor runs.
 */
public abstract class AppTestBase {
	protected Context context;
	protected ApiServer api;

	@Before
	public void startApi() throws Exception {
		context = RuntimeEnvironment.getApplication();
		api = ApiServer.start(context.getString(R.string.api_endpoint));
		JobCache.ClearCache();
		APIProvider.SetUserFName(null);
		Session.setActiveSession(null);
	}

	/** Runs the main looper, letting its clock advance, until condition holds or 10 s have passed. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
		}
		fail("timed out");
	}

	/** Waits for activity to start another, checks its class and starts it. */
	protected static <T extends Activity> T next(final Activity activity, Class<T> type) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** Waits for an alert (not a progress dialog), closes it and returns its message. */
	protected static String alertMessage() throws Exception {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	protected String login(String email, String password) {
		return new APIProvider(context).login(email, password).optString("token", null);
	}
}
