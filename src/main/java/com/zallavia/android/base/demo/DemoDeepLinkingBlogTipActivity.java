/*
 * Shows a fixed article in the FAQ screen layout when the activity is opened by a VIEW intent that
 * carries a data URI. onCreate sets up the toolbar and both text views, then passes the launch
 * intent to onNewIntent. Intents that arrive later to a running instance take that same path.
 * onNewIntent logs the action and the data, then fills both text views with fixed strings.
 */
package com.zallavia.android.base.demo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zallavia.android.base.activities.DefaultFragmentActivityActionBar;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

/**
 * Any item chosen in the action bar ends in a back press. The toolbar's navigation icon is
 * delivered here as the home item.
 */
public class DemoDeepLinkingBlogTipActivity extends DefaultFragmentActivityActionBar {

	/**
	 * Set in onCreate and written by onNewIntent, so it must be found before the first intent is
	 * handled.
	 */
	TextView txvTitle;

	TextView txvContent;

	private final static String TAG = DemoDeepLinkingBlogTipActivity.class.getSimpleName();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo_faq_screen);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The support action bar reports clicks on this icon as android.R.id.home, and
		// onOptionsItemSelected handles that item.
		toolbar.setNavigationIcon(R.drawable.ic_action_back_white);

		getSupportActionBar().setTitle(getString(R.string.settings_faqs));
		txvTitle = (TextView) findViewById(R.id.faq_item_title);
		txvContent = (TextView) findViewById(R.id.faq_item_text);
	
		// Comes after both findViewById calls because onNewIntent writes to the text views.
		// Calling it before them would hit null fields.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// getAction and getDataString may each return null. The check below guards against both
		// before any text is set.
		String action = intent.getAction();
		String dataString = intent.getDataString();

		Mlog.d(TAG, "action=" + action);
		Mlog.d(TAG, "data=" + dataString);

		// Only a VIEW intent with non-null data changes the screen. A plain launch, with no action
		// or no data, leaves whatever text the layout defines.
		if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
			dataString.substring(dataString.lastIndexOf("/") + 1);
			
			txvTitle.setText("Why We Are Here: The Dosely Story");
			txvContent.setText("It was a sunny Friday afternoon. My father was playing his accordion in the garden. " +
					"He was enjoying watching his grandchildren dance around him. My father is diabetic, and our family " +
					"has lived this disease with him on a daily basis for many years. We know first hand what the " +
					"difficulties of living with this disease are and the triumphs as well.\n" +
					"On that afternoon, my father suddenly felt unwell, and forgot if he already injected his insulin. " +
					"He asked me if I saw him inject his insulin, and I responded 'no'. He misunderstood this to mean, 'no, " +
					"you didn't inject your insulin today', and went into the house to inject his second dose of insulin " +
					"that day. He had an insulin overdose - a scary sight. After giving him lots of sugar, he recovered.\n" +
					"Today, He is doing great.  \n" +
					"We have a family joke about that Friday afternoon being our sweetest ever, but jokes aside, it was a " +
					"terrifying experience. At that moment, my brother and I decided we were going to do something to help our " +
					"father manage his health and medications better. We created Dosely.\n" +
					"Our mission is to make Dosely the app that helps you stay on top of all your medications and health. " +
					"But far more than a pill organizer (although it's that, too), Dosely makes it easy for you and your " +
					"loved ones to keep track of your medication schedule, no matter how complicated.  'Did I take " +
					"that medication already?' becomes a thing of the past with our enabling digital technology. We want you " +
					"to feel your support system is always with you. Dosely connects you to your family (and soon, your doctors) " +
					"for support, encouragement and expertise. There's more: custom notifications for appointments and refills, " +
					"medication updates, and discount cards. Dosely also tracks your progress correlated with measurements like " +
					"blood pressure and glucose levels to show the direct health benefit of taking your meds as prescribed.\n" +
					"My father and my family use Dosely to make sure he is taking his meds on time and staying track to be " +
					"his healthiest. No more misunderstandings. Dosely already brings peace of mind to 2 million people who " +
					"use it as well as the people who care about them.\n" +
					"We are always looking to hear from you, please email us at info@dosely.example and share your thoughts.\n" +
					"To Your Health,\n" +
					"Dana Cole\n" +
					"Dosely's CEO");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item skips the back press but still returns true.
		if (android.R.id.home == item.getItemId()) {
			onBackPressed();
		}
		// Returns true for every item, so no selection falls through to the parent class's
		// handling.
		return true;
	}
}
