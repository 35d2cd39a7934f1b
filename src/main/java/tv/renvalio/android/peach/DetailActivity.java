/*
 * Shows a series' introduction text full-screen, with a back button that finishes the activity. It
 * records a page view named from the series, for example "detail_" plus the series name.
 */
package tv.renvalio.android.peach;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;

/**
 * Serie的简介
 *
 */
public class DetailActivity extends BaseActivity {
	private final static String GA_PREFIX = "detail";
	private Series series;
	private String description;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail);
		// The launching intent must carry a serialized `Series` under "series" whose intro is
		// non-null; otherwise the next lines throw.
		series = (Series) getIntent().getSerializableExtra("series");
		description = series.getIntro();
		// Carriage returns are removed so "\r\n" line endings show as single breaks in the
		// TextView.
		description = description.replace("\r", "");
		
		findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 初始化description
		((TextView) findViewById(R.id.Description)).setText(description);

		// Google Analytics
		trackPageView(GA_PREFIX + "_" + series.getName());
	}

	/**
	 * Only delegates to the superclass; no resources are held here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
