/*
 * Lets the user pick phone contacts and send them an invite SMS through the device's SMS app. A
 * CursorLoader queries contact phone rows, optionally filtered by the search view's text, and
 * MultiChoiceCursorAdapter draws each row's checkbox from a set of selected numbers that it shares
 * with the activity. Item clicks toggle numbers in that set, and rotation saves and restores it.
 * Pressing invite picks a random SMS text, sends analytics, and builds one smsto: URI for all
 * selected numbers before finishing. When opened from an expired Rx coupon, it also changes the
 * title and promo text and pushes the stored coupon's expiry 30 days ahead.
 */
package com.zallavia.android.base.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zallavia.android.base.dataobjects.RXCouponObject;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class InviteFriendsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    public static final int LAUNCH_SMS = 1;
    private ListView listView;


    /**
     * Query pieces built once in the static block below and shared by onCreateLoader and the
     * adapter.
     */
    public static final String PHONES_CUR_SELECTION;
    public static final String PHONES_CUR_SORT_ORDER;
    public static final String[] PHONES_ROW_FROM_COLUMNS;
    public static final int[] PHONES_ROW_TO_IDS;
    public static final String[] PHONES_CUR_PROJECTION;
    public static final String tag="invitefriends";
    private SimpleCursorAdapter mCursorAdapter;
    private Button inviteButton;

    static {

        // Limits ContactsContract.Data rows to phone-number entries whose number is neither null
        // nor empty, so every row can yield an SMS recipient.
        PHONES_CUR_SELECTION = ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"'" + " AND " + "(" + ContactsContract.CommonDataKinds.Phone.NUMBER + " is not null AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " != '' " + ")";

        // The sort order for the list of phone numbers.
        PHONES_CUR_SORT_ORDER = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        // The order of these fields shown on the list item.
        String nameColumn = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        }
        // Display name goes to name_entry and number to phone_entry. getPhoneByPosition reads
        // index 1 of this array to find the number column.
        PHONES_ROW_FROM_COLUMNS = new String[] { nameColumn, ContactsContract.CommonDataKinds.Phone.NUMBER };

        PHONES_ROW_TO_IDS = new int[] { R.id.name_entry, R.id.phone_entry };

        // The projection for contracts
        PHONES_CUR_PROJECTION = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
    }

    /**
     * Numbers are unique in the set, so two contacts sharing a number are toggled and sent as one
     * recipient.
     */
    private Set<String> selectedNumbers;
    private String invitePromoVariant;
    private boolean returnedFromSendSms = false;
    private boolean sentFromExtendCoupon = false;
    /**
     * Each key names one SMS text, and the key chosen is also reported in analytics.
     */
    private static final Map<String, Integer> smsTextsMap;
    static {
        smsTextsMap = new HashMap<String, Integer>();
        smsTextsMap.put("v2", R.string.abtest_invite_friends_sms_2);
        smsTextsMap.put("v3", R.string.abtest_invite_friends_sms_3);
        smsTextsMap.put("v7", R.string.abtest_invite_friends_sms_7);
        smsTextsMap.put("v8", R.string.abtest_invite_friends_sms_8);
        smsTextsMap.put("v9", R.string.abtest_invite_friends_sms_9);
    }

    @SuppressWarnings("all")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends);

        sentFromExtendCoupon = getIntent().getBooleanExtra("sent_from_rx_coupon", false);

        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.title_invite_friends);

        // This exact set object is handed to the adapter below, so toggling it here changes what
        // the adapter draws.
        selectedNumbers = new HashSet<>();
        // restore the selected numbers if was saved before rotation
        if(savedInstanceState != null && savedInstanceState.containsKey("selectedNumbers")) {
            ArrayList<String> selectedNumbers = savedInstanceState.getStringArrayList("selectedNumbers");
            this.selectedNumbers.addAll(selectedNumbers);
        }

        // Starts with no cursor; onLoadFinished supplies one once the loader has queried the
        // contacts.
        mCursorAdapter = new MultiChoiceCursorAdapter(this,
                R.layout.contact_row_checkbox, null, PHONES_ROW_FROM_COLUMNS, PHONES_ROW_TO_IDS, selectedNumbers, 0);


        listView = (ListView) findViewById(R.id.invite_friends_list);
        listView.setAdapter(mCursorAdapter);
        listView.setOnItemClickListener(this);
        // Which rows look selected comes from selectedNumbers in getView, not from the list's own
        // choice state.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The promo image is hidden in landscape, and the search collapse handler keeps it hidden
        // there.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.invite_friends_promo_image).setVisibility(View.GONE);
        }

        promoImage = findViewById(R.id.invite_friends_promo_image);

        promoText = (TextView) findViewById(R.id.invite_friends_promo_text);
        setPromoTextABtest();

        // Runs after setPromoTextABtest, so the coupon message replaces the A/B promo text.
        if (sentFromExtendCoupon) {
            ab.setTitle(R.string.rx_coupon_expired);
            promoText.setText(R.string.rx_coupon_expired_invite_message);
            promoText.setGravity(Gravity.NO_GRAVITY);
        }

        inviteButton = (Button) findViewById(R.id.invite_friends_button_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInviteBtnClicked();

            }
        });


        // Finally create a loader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Uses the variant passed in the intent, or else the key of a random entry from GeneralHelper.
     * The text is then looked up by that key, and the same key is reported in onStart and on
     * invite.
     */
    private void setPromoTextABtest() {
        invitePromoVariant = getIntent().getStringExtra("invitePromoVariant");

        if (invitePromoVariant == null) {
            Map.Entry<String, String> randomNtfInvitePromoText = GeneralHelper.getRandomNtfInvitePromoText(this);
            invitePromoVariant = randomNtfInvitePromoText.getKey();
        }

        Map<String, String> ntfInvitePromoMap = GeneralHelper.getRandomNtfInvitePromoMap(this);
        String text = ntfInvitePromoMap.get(invitePromoVariant);
        promoText.setText(text);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moves the adapter's cursor to the clicked row to read its number, then toggles it in the
        // shared set.
        String phoneByPosition = MultiChoiceCursorAdapter.getPhoneByPosition(mCursorAdapter.getCursor(), position);

        if(selectedNumbers.contains(phoneByPosition)) {
            selectedNumbers.remove(phoneByPosition);
        }
        else {
            selectedNumbers.add(phoneByPosition);
        }
        // Redraws the visible rows so getView updates their checkboxes from the set.
        listView.invalidateViews();

    }

    final void onInviteBtnClicked() {
        if(selectedNumbers.isEmpty()) {
            Toast.makeText(this, R.string.please_select_one_or_more_contacts, Toast.LENGTH_SHORT).show();
        }
        else {

            // Picks a random key even in coupon mode, so analytics still reports a key although
            // the coupon text replaces the body.
            String key = generateRandomSmsKey();
            String smsBody = getString(smsTextsMap.get(key));

            if (sentFromExtendCoupon) {
                AnalyticsHelper.sendGA("App usage", "Coupon", "Extended");
                smsBody = getString(R.string.invite_friends_coupon_expired_sms);
                RXCouponObject coupon = Config.loadRXCoupon(this);
                if (coupon != null) {
                    Calendar c = Calendar.getInstance();
                    // New expiry is exactly 30 days from now, stored as epoch milliseconds and
                    // written back through Config.
                    c.add(Calendar.DATE, 30);
                    coupon.ExpirationDate = c.getTime().getTime();
                    Config.saveRXCoupon(new Gson().toJson(coupon), this);
                }
            }

            AnalyticsHelper.sendGA("A/B tests", "Invite Friends", "I.F.screen Invite sms(v2): " + key, selectedNumbers.size());
            AnalyticsHelper.sendGA("A/B tests", "Invite Friends", "I.F.screen Invite promo(v2): " + invitePromoVariant);

            // Joins all recipients into one URI. For example, numbers 555 and 777 give
            // "smsto:555;777;", and substring drops the last ';'. The set is non-empty here, so
            // there is always a trailing ';' to remove.
            StringBuilder builder = new StringBuilder();
            builder.append("smsto:");
            for (String number : selectedNumbers) {
                builder.append(number).append(';');
            }
            Uri uri = Uri.parse(builder.substring(0, builder.length() - 1));
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", smsBody);
            // If no activity can handle the SMS intent, the user is told and the screen stays
            // open with the selection kept.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Mlog.e(tag, "error send sms", e);
                Toast.makeText(this, "No SMS app found", Toast.LENGTH_SHORT).show();
                return;
            }

            // Cleared before finishing, so onSaveInstanceState has nothing to store.
            selectedNumbers.clear();

            Config.saveBooleanPref("PREF_KEY_INVITE_FRIENDS_CLICKED", true, this);


            finish();
        }
    }

    private String generateRandomSmsKey() {
        // Seeded with the current time. With five keys, nextInt gives an index from 0 to 4 into the
        // keySet, whose order follows the HashMap's iteration order.
        Random random = new Random(System.currentTimeMillis());
        int randomIndex = random.nextInt(smsTextsMap.size());
        return new ArrayList<String>(smsTextsMap.keySet()).get(randomIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.invite_friends, menu);

        MenuItem searchItem = menu.findItem(R.id.invite_friends_menu_search);
        SearchView sv = (SearchView) searchItem.getActionView();
        sv.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // do nothing
            }
        });
        // Submit and each text change both store the query where onCreateLoader reads it, then
        // call the loader manager with id 0 again.
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                mSearchString=s;
                getSupportLoaderManager().restartLoader(0,null,InviteFriendsActivity.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                mSearchString=s;
                getSupportLoaderManager().restartLoader(0,null,InviteFriendsActivity.this);
                return true;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Promo views are hidden while searching to give the results more room.
                promoImage.setVisibility(View.GONE);
                promoText.setVisibility(View.GONE);

                AnalyticsHelper.sendGA("A/B tests","Invite Friends", "use search");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // the promo image stays hidden in landscape
                if (InviteFriendsActivity.this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    promoImage.setVisibility(View.VISIBLE);
                }
                promoText.setVisibility(View.VISIBLE);

                // Clearing the query makes onCreateLoader go back to the unfiltered phone
                // selection.
                mSearchString = null;
                getSupportLoaderManager().restartLoader(0, null, InviteFriendsActivity.this);

                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * promoText and promoImage are set in onCreate and used by the search handlers. mSearchString
     * is the current filter read by onCreateLoader.
     */
    TextView promoText;
    String mSearchString;
    View promoImage;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

                // This is called when a new Loader needs to be created.  This
        // sample only has one Loader with no arguments, so it is simple.
        String mSelectionClause = !TextUtils.isEmpty(mSearchString) ? PHONES_CUR_SELECTION + " AND " + "(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?" + ")" : PHONES_CUR_SELECTION;
        // the search text is passed as an argument, not built into the query
        String[] mSelectionArgs = !TextUtils.isEmpty(mSearchString) ? new String[] { "%" + mSearchString + "%" } : null;
        return new CursorLoader(this, ContactsContract.Data.CONTENT_URI, PHONES_CUR_PROJECTION, mSelectionClause, mSelectionArgs, PHONES_CUR_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Gives the new cursor to the adapter, which is where getPhoneByPosition reads numbers
        // from in onItemClick and getView.
        mCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCursorAdapter.swapCursor(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An empty set is not saved; onCreate checks containsKey and starts with an empty set in
        // that case.
        if(!selectedNumbers.isEmpty()) {
            outState.putStringArrayList("selectedNumbers", new ArrayList<String>(selectedNumbers));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsHelper.getInstance().startActivity(InviteFriendsActivity.this);

        // Reports the screen view and the promo variant on each start while returnedFromSendSms is
        // false. onCreate has already chosen the variant by then.
        if(!returnedFromSendSms) {
            AnalyticsHelper.sendGA("A/B tests", "Invite Friends", "screen view");
            AnalyticsHelper.sendGA("A/B tests", "Invite Friends", "I.F.screen show promo variant: " + invitePromoVariant);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.getInstance().stopActivity(InviteFriendsActivity.this);

    }

    public static class MultiChoiceCursorAdapter extends SimpleCursorAdapter {

        /**
         * Same Set instance as the activity's selectedNumbers, not a copy, so clicks are seen
         * without notifying the adapter.
         */
        private Set<String> savedNumbers;

        public MultiChoiceCursorAdapter(Context context, int layout, Cursor c,
                                        String[] from, int[] to, Set<String> selectedNumbers, int flags) {
            super(context, layout, c, from, to, flags);
            savedNumbers = selectedNumbers;
        }

        /**
         * Moves the given cursor as a side effect, then reads the NUMBER column. Callers pass the
         * adapter's own cursor.
         */
        public static String getPhoneByPosition(Cursor c, int pos) {
            c.moveToPosition(pos);
            return c.getString(c.getColumnIndex(InviteFriendsActivity.PHONES_ROW_FROM_COLUMNS[1]));
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            CheckBox cb = (CheckBox) view.findViewById(R.id.contact_row_checkbox);

            // The cursor is positioned again after super.getView has bound the row, and the row's
            // number decides whether it is drawn as selected.
            String phone = getPhoneByPosition(getCursor(), position);
            if (savedNumbers.contains(phone)) {
                view.setSelected(true);
                cb.setChecked(true);
                // Opaque light grey marks a selected row; unselected rows are reset to transparent
                // because recycled views may still carry the grey.
                view.setBackgroundColor(0xffebebeb);
            } else {
                view.setSelected(false);
                cb.setChecked(false);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            return view;
        }
    }
}
