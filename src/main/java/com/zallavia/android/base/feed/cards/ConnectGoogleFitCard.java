/*
 * A local promo card that invites the user to connect Google Fit. Its connect button opens
 * GoogleFitConnectActivity. Its dismiss button saves a boolean preference, dismisses the card and
 * posts a CALCULATED ReloadFeedEvent on the Otto bus. The unique id and sort index are constants,
 * and toDbItem and createFromJson both return null.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zallavia.android.base.activities.GoogleFitConnectActivity;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.squareup.otto.Bus;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

public class ConnectGoogleFitCard extends LocalFeedCard {

    private boolean isUnread;

    /**
     * Returns null whatever jsonData holds.
     */
    @Override
    public FeedCard createFromJson(String jsonData) {
        return null;
    }

    @Override
    public View createLayout(final Context context, ViewGroup container, ImageLoader imageLoader) {
        ViewGroup layoutView = null;
        try {

            LayoutInflater inflater = LayoutInflater.from(context);
            layoutView = (ViewGroup)inflater.inflate(R.layout.feed_connect_google_fit_card, container, false);

            TextView subtittle = (TextView)layoutView.findViewById(R.id.connect_google_fit_subtitle);
            // The string resource is parsed as HTML, so tags inside it style the subtitle text.
            subtittle.setText(Html.fromHtml(context.getString(R.string.google_fit_connect_prmo)));

            Button connect = (Button)layoutView.findViewById(R.id.feed_connect_google_fit_card_btn);
            connect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onConnectBtnClick(v.getContext());
                }
            });
            Button dismiss = (Button)layoutView.findViewById(R.id.feed_dismiss_google_fit_card_btn);
            dismiss.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDismissedCard(v.getContext());
                }
            });

        }
        catch (Exception e) {
            Mlog.e("feed.connect.google.fit.card", "error creating layout", e);
        }

        return layoutView;
    }

    /**
     * Saves PREF_KEY_GOOGLE_FIT_FEED_CARD_DISMISSED as true through Config, dismisses the card,
     * then posts the reload event. The preference is written before the event goes out.
     */
    final void onDismissedCard(Context ctx) {
        Config.saveBooleanPref("PREF_KEY_GOOGLE_FIT_FEED_CARD_DISMISSED", true, ctx);
        dismissCard();
        Bus bus = BusProvider.getInstance();
        bus.post(new ReloadFeedEvent(ReloadFeedEvent.TYPE.CALCULATED));
    }

    final void onConnectBtnClick(Context context){
        Intent intent = new Intent(context, GoogleFitConnectActivity.class);
        // With FLAG_ACTIVITY_SINGLE_TOP, an instance of the activity already at the top of the
        // task is reused instead of stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public FeedCardType getType() {
        return FeedCardType.LOCAL_VITALS_CHOOSE;
    }

    /**
     * Returns null, so this card provides no row for DatabaseManager.
     */
    @Override
    public FeedDbItem toDbItem() {
        return null;
    }

    @Override
    public boolean isUnread() {
        return isUnread;
    }
    @Override
    public void setUnread(boolean unread) {
        this.isUnread = unread;
    }

    @Override
    public void setUniqueId(String id) {

    }

    /**
     * A constant, so every instance reports the same id; setUniqueId above ignores its argument.
     */
    @Override
    public String getUniqueId() {
        return "connect google fit";
    }

    /**
     * Always SORT_ORDER_CONNECT_GOOGLE_FIT; setSortIndex below ignores its argument.
     */
    @Override
    public int getSortIndex() {
        return FeedCardType.SORT_ORDER_CONNECT_GOOGLE_FIT;
    }

    @Override
    public void setSortIndex(int sortIndex) {

    }
}
