/*
 * Picks the first screen: FragmentHome, or FragmentWebView with the launch URI under the url
 * argument when the activity was opened with data. This happens only on a fresh start; after
 * recreation savedInstanceState is set and the fragment manager's restored fragment is kept.
 */
package ralrono.imagefinder;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			Fragment fragment = new FragmentHome();
			Uri link = getIntent().getData();
			if (link != null) {
				// a web link opened with the app: show that page
				fragment = new FragmentWebView();
				Bundle args = new Bundle();
				args.putString("url", link.toString());
				fragment.setArguments(args);
			}
			getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}

}
