/*
 * PagerAdapter for the MedFriend welcome pager. For each position it inflates one of three fixed
 * page layouts, fills in whichever friend and user views that layout contains, and adds the page
 * to the ViewPager. Page content comes from the static friend and me fields of
 * MedFriendFirstConnectionActivity, so these must be set before any page is built.
 */
package com.zallavia.android.base.activities;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

public class MedFriendFirstConnectionActivity$ViewAdapter extends PagerAdapter {

    /**
     * This array is static and reassigned on every constructor call. getCount returns its length,
     * which is 3.
     */
    private static int[] pages;

    public MedFriendFirstConnectionActivity$ViewAdapter(){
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
        TextView tv = (TextView) container.findViewById(R.id.connect_to_user_text);
        if (tv != null) {
            tv.setText(container.getContext().getString(
                    R.string.message_connected,
                    MedFriendFirstConnectionActivity.friend.getName()));
        }

        //my avatar
        ImageView iv = (ImageView) container.findViewById(R.id.connect_to_user_img_me);
        if (iv != null) {
            // Both avatars come from UIHelper.getAvatar: this one for the default user, the one
            // below for the friend.
            Drawable avatar = UIHelper.getAvatar(MedFriendFirstConnectionActivity.me, container.getContext());
            iv.setImageDrawable(avatar);
        }

        //friend's avatar
        ImageView iv1 = (ImageView) container.findViewById(R.id.connect_to_user_img_friend);
        if (iv1 != null) {
            Drawable avatar = UIHelper.getAvatar(MedFriendFirstConnectionActivity.friend, container.getContext());
            iv1.setImageDrawable(avatar);
        }

        //how it works text
        TextView tv2 = (TextView) container.findViewById(R.id.connect_to_user_how_it_work);
        if (tv2 != null) {
            tv2.setText(container.getContext().getString(
                    R.string.message_connected_how_it_work_explanation,
                    MedFriendFirstConnectionActivity.friend.getName()));

        }

        //text of sync medication schedule
        TextView tv3 = (TextView) container.findViewById(R.id.connect_to_user_sync_your);
        if (tv3 != null) {
            tv3.setText(container.getContext().getString(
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
