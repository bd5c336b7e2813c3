/*
 * Three-page welcome pager shown after connecting to a MedFriend, with dot indicators, a toolbar
 * and status bar color for each page, and a Got it button that appears only on the last page.
 * onCreate loads the friend from the user_id extra and the default user into static fields, which
 * the ViewAdapter reads while building pages. The adapter in turn stores the page's sync switch in
 * the static syncAllChk. Leaving through Got it or through back saves the first-connection flag
 * and returns RESULT_OK. Got it also starts a sync of all meds to the friend when the switch is
 * on. Startup also clears any saved pending invite code and cancels a notification.
 */
package com.zallavia.android.base.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.ConnectedToUserDialog;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

public class MedFriendFirstConnectionActivity extends DefaultFragmentActivityActionBar implements ViewPager.OnPageChangeListener {

    public static final String ARG_FRIEND_ID = "user_id";
    private TextView gotItTv;
    private Toolbar toolbar;
    private int color;
    private View dot1;
    private View dot2;
    private View dot3;

    //Controls
    private ViewPager mPager;
    /**
     * These fields are static so the ViewAdapter can read them. They hold the values last set by
     * any instance of this screen.
     */
    static User friend;
    static User me;
    static SwitchCompat syncAllChk;

    private PagerAdapter mPagerAdapter;

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.medfriend_invitee_screen);

        color = getResources().getColor(R.color.sgColorLightBlue300);
        toolbar = (Toolbar)findViewById(R.id.whatsnew_toolbar);
        toolbar.setBackgroundColor(color);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_cancel_white);
        getSupportActionBar().setTitle("");

        setStatusBarColorCompat(getResources().getColor(R.color.sgColorLightBlue500));

        gotItTv = (TextView)toolbar.findViewById(R.id.whatsnew_button_got_it);
        gotItTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGotItClicked();

                // The result is set before finish so that the caller receives RESULT_OK.
                setResult(RESULT_OK);

                finish();
            }
        });

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ViewAdapter();
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(this);

        dot1 = findViewById(R.id.dot_1);
        dot2 = findViewById(R.id.dot_2);
        dot3 = findViewById(R.id.dot_3);

        me = getApplicationContext().getDefaultUser();

        Bundle extras = getIntent().getExtras();
        // getExtras() is read without a null check, so this screen has to be started with the
        // user_id extra.
        int friend_id = extras.getInt(ARG_FRIEND_ID);
        friend = DatabaseManager.getInstance().getUserById(friend_id);


        // delete pending invite code
        String pendingCode = Config.loadStringPref("pending_invite_code", this);
        Log.i("install", "MedFriendFirstConnectionActivity");
        Log.i("install", "pendingCode: " + pendingCode);
        // An empty or missing code leaves the preferences untouched.
        if (!TextUtils.isEmpty(pendingCode)) {
            Config.deletePref("pending_invite_code", this);
        }

        //Cancel notification, if exists
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(7);


    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        View selectedView = null;
        View notSelectedView1 = null;
        View notSelectedView2 = null;

        Mlog.d("MedFriendFirstConnectionActivity", "onPageSelected");

        // The button is hidden on every page change and shown again below only for the last page.
        gotItTv.setVisibility(View.GONE);

        // Each page pairs a darker status bar color, kept in color, with a lighter toolbar shade
        // of the same hue. For example, page 1 gets Green600 for the status bar and Green400 for
        // the toolbar.
        switch (position){
            case 0:
                selectedView = dot1;
                notSelectedView1 = dot2;
                notSelectedView2 = dot3;

                color = getResources().getColor(R.color.sgColorLightBlue500);
                toolbar.setBackgroundColor(getResources().getColor(R.color.sgColorLightBlue300));

                break;

            case 1:
                selectedView = dot2;
                notSelectedView1 = dot1;
                notSelectedView2 = dot3;

                color = getResources().getColor(R.color.sgColorGreen600);
                toolbar.setBackgroundColor(getResources().getColor(R.color.sgColorGreen400));

                break;

            case 2:
                selectedView = dot3;
                notSelectedView1 = dot1;
                notSelectedView2 = dot2;

                color = getResources().getColor(R.color.sgColorTeal800);
                toolbar.setBackgroundColor(getResources().getColor(R.color.sgColorTeal600));

                break;


        }

        setStatusBarColorCompat(color);

        selectedView.setBackgroundResource(R.drawable.blue_dot);
        notSelectedView1.setBackgroundResource(R.drawable.grey_dot);
        notSelectedView2.setBackgroundResource(R.drawable.grey_dot);

        // With three pages, getCount() - 1 is 2, so only the third page shows Got it.
        if (position == mPagerAdapter.getCount() - 1){
            gotItTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onBackPressed()
    {
        // The result is set before super.onBackPressed(), which finishes the activity, so
        // RESULT_OK reaches the caller. The back key, the toolbar home button and Got it all mark
        // the first connection as done.
        setResult(RESULT_OK);
        super.onBackPressed();

        Config.saveFirstMedFriendConnection(this, true);
    }

    final void onGotItClicked(){
        Config.saveFirstMedFriendConnection(this, true);

        //Sync all if the switch is on
        if (syncAllChk != null && syncAllChk.isChecked())
        {
            Intent alarmIntent = new Intent(MedFriendFirstConnectionActivity.this, AlarmService.class);
            alarmIntent.setAction("ACTION_SYNC_ALL_MEDS_TO_MEDFRIEND");
            alarmIntent.putExtra("medFriend", friend);
            startService(alarmIntent);

        }
    }

    @Override
    public void onStop(){
        super.onStop();
        Config.setShowHorrayDialogForUser(ConnectedToUserDialog.mfToString(-1,false), this);
    }

    /*
     * PagerAdapter for the MedFriend welcome pager. For each position it inflates one of three fixed
     * page layouts, fills in whichever friend and user views that layout contains, and adds the page
     * to the ViewPager. Page content comes from the static friend and me fields of
     * MedFriendFirstConnectionActivity, so these must be set before any page is built.
     */
    public static class ViewAdapter extends PagerAdapter {

        /**
         * This array is static and reassigned on every constructor call. getCount returns its length,
         * which is 3.
         */
        private static int[] pages;

        public ViewAdapter(){
            pages = new int[] {
                    R.layout.medfriend_invitee_page_1,
                    R.layout.medfriend_invitee_page_2,
                    R.layout.medfriend_invitee_page_3

            };
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int position)
        {
            int res = pages[position];
            // The layout is inflated with no root, so its own layout params are dropped. MATCH_PARENT
            // params are then set so the page fills the pager.
            ViewGroup container = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(res, null);
            container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            setDynamicDataIfExist(container);

            ((ViewPager)parent).addView(container, 0);
            // The page view itself serves as the key object. That is why isViewFromObject compares by
            // identity and destroyItem removes the object directly.
            return container;
        }

        /**
         * Each lookup is null-checked because a page layout holds only some of these views, and
         * missing ones are skipped; syncAllChk keeps the switch of the page that has one.
         */
        private void setDynamicDataIfExist(ViewGroup container){
            //connected text
            TextView connectedText = (TextView) container.findViewById(R.id.connect_to_user_text);
            if (connectedText != null) {
                connectedText.setText(container.getContext().getString(
                        R.string.message_connected,
                        MedFriendFirstConnectionActivity.friend.getName()));
            }

            //my avatar
            ImageView myAvatar = (ImageView) container.findViewById(R.id.connect_to_user_img_me);
            if (myAvatar != null) {
                // Both avatars come from UIHelper.getAvatar: this one for the default user, the one
                // below for the friend.
                Drawable avatar = UIHelper.getAvatar(MedFriendFirstConnectionActivity.me, container.getContext());
                myAvatar.setImageDrawable(avatar);
            }

            //friend's avatar
            ImageView friendAvatar = (ImageView) container.findViewById(R.id.connect_to_user_img_friend);
            if (friendAvatar != null) {
                Drawable avatar = UIHelper.getAvatar(MedFriendFirstConnectionActivity.friend, container.getContext());
                friendAvatar.setImageDrawable(avatar);
            }

            //how it works text
            TextView howItWorksText = (TextView) container.findViewById(R.id.connect_to_user_how_it_work);
            if (howItWorksText != null) {
                howItWorksText.setText(container.getContext().getString(
                        R.string.message_connected_how_it_work_explanation,
                        MedFriendFirstConnectionActivity.friend.getName()));

            }

            //text of sync medication schedule
            TextView syncYourText = (TextView) container.findViewById(R.id.connect_to_user_sync_your);
            if (syncYourText != null) {
                syncYourText.setText(container.getContext().getString(
                        R.string.message_connected_sync_your_explanation,
                        MedFriendFirstConnectionActivity.friend.getName()));
            }

            //switch for sync all medication
            SwitchCompat syncAll = (SwitchCompat) container.findViewById(R.id.connect_to_user_chck_sync);
            if (syncAll != null) MedFriendFirstConnectionActivity.syncAllChk = syncAll;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager)container).removeView((View)object);

        }

        @Override
        public int getCount()
        {
            // This is always 3, which is the count the activity uses to decide when to show Got it.
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}
