package mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the web screens: reads the launching intent, then sets the layout, then finds the views.
 */
public abstract class WebViewBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(getIntent());
        initContentView();
        initViews();
    }

    protected abstract void init(Intent intent);

    protected abstract void initContentView();

    protected abstract void initViews();
}
