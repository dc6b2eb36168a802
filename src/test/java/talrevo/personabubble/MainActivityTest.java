/*
 * Checks that a freshly built MainActivity shows the log-in form, with its log-in button and the
 * app's title text.
 */
package talrevo.personabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
	@Test
	public void launcherShowsTheLogInForm() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.findViewById(R.id.btnLogin));
		assertEquals("Persona Bubble", ((TextView)main.findViewById(R.id.txtTitle)).getText().toString());
	}
}
