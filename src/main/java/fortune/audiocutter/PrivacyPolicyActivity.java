package fortune.audiocutter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import fortune.audiocutter.audioeditor.R;

/**
 * Shows the privacy text; opened from the main screen's footer.
 */
public class PrivacyPolicyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.privacy_policy_text);
		setContentView(text);
	}
}
