/*
 * Shows a list of frequently asked questions loaded as JSON, with each answer hidden until its
 * question is tapped. onResume requests the JSON only while faqList is null. onGotFAQJson fills
 * faqList from the response and binds it to the list view through FaqAdapter. FaqAdapter renders
 * each title and answer from HTML, and MyTagHandler adds list markers for ul, ol and li tags.
 * faqList is saved in and restored from the instance state bundle, so a recreated screen reuses
 * the loaded entries instead of fetching them again.
 */
package com.zallavia.android.base.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.net.response.FAQTask;
import com.zallavia.android.base.dataobjects.FAQObject;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.eventbus.GotFAQJsonEvent;
import com.zallavia.android.base.eventbus.UserUpdatedEvent;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class FAQsActivity extends DefaultActivitySideDrawer {

    /**
     * Null means the entries are not loaded yet, which is the signal onResume checks; it is kept
     * under the bundle key "faqList".
     */
    ArrayList<FAQObject> faqList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_screen);
        setMaterialTransitions(5);
        // Restores the list saved in onSaveInstanceState, so onResume can bind it directly without
        // a new request.
        if (savedInstanceState != null)
            faqList = (ArrayList<FAQObject>) savedInstanceState.getSerializable("faqList");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.settings_faqs));
        initNavigationDrawer(toolbar, DrawerNavigationScreen.FAQS);
        ((TextView)findViewById(R.id.faq_contact_support)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendYourQuestion();
            }
        });
    }

    /**
     * Builds the feedback subject by inserting the app's in-app name into the faq_email_title
     * format, appends the default user's email after a space, and passes the result to
     * GeneralHelper.doSendFeedback.
     */
    final void SendYourQuestion() {
        User user = DatabaseManager.getInstance().getDefaultUser();

        String title = String.format(getString(R.string.faq_email_title), getString(R.string.app_inapp_name));
        GeneralHelper.doSendFeedback(this, title + " " + user.getEmail(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs on every return to the screen, so a request is made only until a list exists;
        // after that the views are rebuilt from the cached list.
        if (faqList == null) {
            // The progress indicator stays visible until onGotFAQJson hides it.
            showProgress();
            FAQTask fAQTask = new FAQTask(this);
            fAQTask.execute(new String[]{"https://www.faq-provider.example/api/?type=android" });
        }
        else
            setFAQListViews();
    }


    @Subscribe
    public void onGotFAQJson(GotFAQJsonEvent event) {
        // Progress is hidden for both outcomes; on failure the screen closes instead of showing an
        // empty list.
        hideProgress();
        if (event.success)
            try {
                populateFAQList(event.faq);
                setFAQListViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        else
            supportFinishAfterTransition();
    }

    /**
     * Replaces any earlier list. Every array element must be an object with string fields title,
     * content and permalink, and a missing field throws, which stops the whole load.
     */
    private void populateFAQList(JSONArray faq) throws JSONException{
        faqList = new ArrayList<FAQObject>();
        int len = faq.length();
        for (int i=0;i<len;i++) {
            JSONObject faqJson = (JSONObject)faq.get(i);
            FAQObject faqObj = new FAQObject();
            faqObj.title = faqJson.getString("title");
            faqObj.text = faqJson.getString("content");
            faqObj.AnalyticsLink = faqJson.getString("permalink");
            faqList.add(faqObj);
        }
    }

    private void setFAQListViews(){
        // A new adapter is built on each call, so the list always reflects the current contents of
        // faqList.
        FaqAdapter adapter = new FaqAdapter(this, faqList);

        final ListView listViewFAQ = (ListView)findViewById(R.id.faqs_list);
        listViewFAQ.setAdapter(adapter);
        listViewFAQ.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView txtView = (TextView)view.findViewById(R.id.faq_item_text);

                // Tapping a row toggles its answer. Analytics with the entry's permalink, and
                // scrolling the row into place, happen only when the answer opens.
                if (txtView.getVisibility() == View.VISIBLE)
                    txtView.setVisibility(View.GONE);
                else {
                    txtView.setVisibility(View.VISIBLE);

                    AnalyticsHelper.sendGA("App usage", "Use FAQs", faqList.get(position).AnalyticsLink);

                    listViewFAQ.setSelection(position);
                }
            }

        });

    }


    public class FaqAdapter extends ArrayAdapter<FAQObject> {

        public FaqAdapter(Context context, ArrayList<FAQObject> faqList) {
            // Resource id 0 is passed because getView inflates faq_item itself and never uses the
            // default row layout.
            super(context, 0, faqList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            FAQObject faq = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.faq_item, parent, false);
            }
            // Lookup view for data population
            TextView tvTitle = (TextView) convertView.findViewById(R.id.faq_item_title);
            TextView tvText = (TextView) convertView.findViewById(R.id.faq_item_text);

            // A new MyTagHandler is made for each call, so list numbering starts at 1 again for
            // every title and answer.
            tvTitle.setText(Html.fromHtml(faq.title, null, new MyTagHandler()));
            tvText.setText(Html.fromHtml(faq.text, null, new MyTagHandler()));

            // Every bound row starts collapsed, including recycled ones, so an opened answer stays
            // open only while its row stays on screen.
            tvText.setVisibility(View.GONE);

            // Return the completed view to render on screen
            return convertView;
        }
    }


    /**
     * Adds text markers for list items while HTML is parsed. It keeps the enclosing list type and
     * the next number between calls.
     */
    public class MyTagHandler implements Html.TagHandler {
        boolean first;
        String parent=null;
        int index = 1;

        public MyTagHandler(){
            first = true;
        }

        @Override
        public void handleTag(boolean opening, String tag,
                              Editable output, XMLReader xmlReader) {
            // Both opening and closing ul/ol tags set parent, so it holds the type of the most
            // recent list tag seen.
            if(tag.equals("ul")) parent="ul";
            else if(tag.equals("ol")) parent="ol";
            // The opening argument is ignored, and first alternates on each li call instead: the
            // opening tag appends the marker and the closing tag resets it. For example, two items
            // in an ol give "\n\n1. " then "\n\n2. ", with index ending at 3.
            if(tag.equals("li")){
                if(parent.equals("ul")){
                    if(first){
                        output.append("\n\t\u2022");
                        first= false;
                    }else{
                        first = true;
                    }
                }else{
                    if(first){
                        output.append("\n\n" + index + ". ");
                        first= false;
                        index++;
                    }else{
                        first = true;
                    }
                }
            }
        }
    }

    // Handles UserUpdatedEvent by delegating to the base class.
    @Override
    @Subscribe
    public void onUserUpdated(UserUpdatedEvent event) {
        super.onUserUpdated(event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The list may still be null if the request has not finished; a null restored value makes
        // the recreated screen fetch again.
        outState.putSerializable("faqList", faqList);

        super.onSaveInstanceState(outState);
    }
}
