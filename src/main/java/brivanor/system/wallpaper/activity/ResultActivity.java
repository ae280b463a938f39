/*
 * Shows which setting just took effect, chosen by the RESULT_PARAM extra of the intent that opened
 * the screen.
 */
package brivanor.system.wallpaper.activity;

import android.os.Bundle;
import android.widget.TextView;

import brivanor.system.wallpaper.R;
import brivanor.system.wallpaper.ui.AbstractActivity;

/**
 * Says what was just set: "RESULT_PARAM" 101 a wallpaper, 102 the caller screen.
 */
public class ResultActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // A missing extra counts as 101, and any value other than 102 shows the wallpaper text.
        int result = getIntent().getIntExtra("RESULT_PARAM", 101);
        ((TextView) findViewById(R.id.tv_result)).setText(result == 102 ? R.string.result_caller_screen : R.string.result_wallpaper);
    }
}
