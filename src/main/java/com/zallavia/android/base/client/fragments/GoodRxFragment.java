/*
 * List fragment that loads the user's schedule groups through a loader and passes them to
 * GoodRxHelper. Each coupon line that comes back with a non-empty price is appended to the
 * adapter. The host activity must implement GoodRxFragmentListener, which is told when the last
 * line arrives or when there are no groups. Once loading has finished, the collected lines and a
 * finished flag are saved in instance state and restored on recreation instead of loading again.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zallavia.android.base.activities.WebViewActivity;
import com.zallavia.android.base.client.adapters.UserGroupsLoader;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.GoodRxHelper;
import com.zallavia.android.base.helpers.GoodRxTask;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;

public class GoodRxFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ScheduleGroup>>,
        GoodRxTask.GoodRxListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    GoodRxFragmentListener goodRxFragmentListener;
    private GoodRxAdapter adapter;
    private User user;
    /**
     * Becomes true when the line flagged isLast arrives; it is saved and restored so a finished
     * load is not repeated.
     */
    private boolean isLoadFinished;

    public GoodRxFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param user User.
     * @return A new instance of fragment GoodRxFragment.
     */
    public static GoodRxFragment newInstance(User user) {
        GoodRxFragment fragment = new GoodRxFragment();
        Bundle args = new Bundle();
        // The User is stored as Serializable; onCreateLoader later reads its id, so a user must be
        // supplied.
        args.putSerializable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable("user");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getActivity().getString(R.string.get_coupon_empty_msg));
        TextView emptyTextview = (TextView) getListView().getEmptyView();

        // 16 dp converted to pixels; the vertical padding is half of it, 8 dp.
        final int padding16 = UIHelper.getDP(getActivity(), 16);

        emptyTextview.setPadding(padding16, padding16 / 2, padding16, padding16 / 2);

        emptyTextview.setTextColor(getResources().getColor(R.color.sgColorSecondaryText));

        adapter = new GoodRxAdapter(getActivity());

        if (savedInstanceState != null) {
            isLoadFinished = savedInstanceState.getBoolean("isLoadFinished");
        }

        if (!isLoadFinished) {
            // The loader is destroyed before initLoader so a fresh load runs rather than reusing
            // the result of a loader that is still kept.
            adapter.clear();
            //kill loader to start from zero
            getLoaderManager().destroyLoader(0);
            getLoaderManager().initLoader(0, null, this);
        } else {
            // In the restored path the saved lines are put back through setData, which also
            // refills the adapter's own list so the next save stores them again.
            goodRxFragmentListener.onGetCouponsFinish();
            ArrayList<GoodRxTask.GetCouponLine> getCouponLineList = (ArrayList<GoodRxTask.GetCouponLine>) savedInstanceState.getSerializable
                    ("getCouponLineList");
            adapter.setData(getCouponLineList);
        }

        getListView().setDivider(null);

        setListAdapter(adapter);
    }

    @Override
    public Loader<List<ScheduleGroup>> onCreateLoader(int i, Bundle bundle) {
        // Loader id 0 is the only loader this fragment uses; it loads the groups of the user taken
        // from the arguments.
        return new UserGroupsLoader(getActivity(), user.getId());
    }

    @Override
    public void onLoadFinished(Loader<List<ScheduleGroup>> loader, List<ScheduleGroup> scheduleItems) {
        // With no groups the helper is not started and the finish signal is sent at once.
        if (scheduleItems.size() != 0) {
            GoodRxHelper goodRxHelper = new GoodRxHelper(this);
            goodRxHelper.getCouponLineList(scheduleItems);
        } else {
            goodRxFragmentListener.onGetCouponsFinish();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ScheduleGroup>> loader) {
        adapter.setData(null);
    }

    @Override
    public void onGoodRxDataFetched(GoodRxTask.GetCouponLine getCouponLine) {
        // Lines with an empty or null price are dropped, but isLast is still checked, so the
        // finish signal comes even when the last line has no price.
        if (!TextUtils.isEmpty(getCouponLine.price)) {
            // Each line is added both to the list that onSaveInstanceState stores and to the
            // adapter's displayed items.
            adapter.getCouponLineList().add(getCouponLine);
            adapter.add(getCouponLine);
            adapter.notifyDataSetChanged();
        }
        if (getCouponLine.isLast) {
            // A fetch can finish after detach, when the listener has been cleared.
            if (goodRxFragmentListener != null) {
                goodRxFragmentListener.onGetCouponsFinish();
            }
            isLoadFinished = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host activity does not implement GoodRxFragmentListener.
            goodRxFragmentListener = (GoodRxFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        goodRxFragmentListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the collected lines along with the flag, so onActivityCreated can rebuild the list
        // without reloading.
        outState.putSerializable("getCouponLineList", adapter.getCouponLineList());
        outState.putBoolean("isLoadFinished", isLoadFinished);
        super.onSaveInstanceState(outState);
    }

    public interface GoodRxFragmentListener {
        void onGetCouponsFinish();

    }

    public static class GoodRxAdapter extends ArrayAdapter<GoodRxTask.GetCouponLine> {

        /**
         * A separate ArrayList of the displayed lines, kept so it can be saved as a Serializable
         * in the instance state.
         */
        private ArrayList<GoodRxTask.GetCouponLine> getCouponLineList = new ArrayList<>();
        Context ctx;


        public GoodRxAdapter(Context context) {
            super(context, R.layout.good_rx_line);
            ctx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GoodRxViewHolder viewHolder;

            GoodRxTask.GetCouponLine item = null;

            // Inflates and caches the row views only when no recycled row is passed in; recycled
            // rows reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.good_rx_line, parent, false);
                viewHolder = new GoodRxViewHolder();

                viewHolder.medName = (TextView) convertView.findViewById(R.id.good_rx_med_name);
                viewHolder.price = (TextView) convertView.findViewById(R.id.good_rx_price);
                viewHolder.getCouponBtn = (Button) convertView.findViewById(R.id.good_rx_btn);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GoodRxViewHolder) convertView.getTag();
            }

            item = getItem(position);

            viewHolder.medName.setText(item.medName);
            // The price string is inserted into the formatted get_coupon_price resource.
            viewHolder.price.setText(ctx.getString(R.string.get_coupon_price, item.price));
            // A final copy is needed so the anonymous click listener can capture this row's item.
            final GoodRxTask.GetCouponLine finalItem = item;
            viewHolder.getCouponBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the coupon URL in WebViewActivity, passing a toolbar title along with
                    // it.
                    Intent intent = new Intent(ctx, WebViewActivity.class);
                    intent.putExtra("url", finalItem.url);
                    intent.putExtra("TOOL_BAR_TITLE", getContext().getString(R.string.good_rx_get_coupon));
                    ctx.startActivity(intent);
                }
            });

            return convertView;

        }

        public void setData(List<GoodRxTask.GetCouponLine> getCouponLineList) {
            // Empties the displayed items first; a null list leaves the adapter empty, and each
            // line is added both to the adapter and to its own list.
            clear();

            if (getCouponLineList != null) {
                for (GoodRxTask.GetCouponLine getCouponLine : getCouponLineList) {
                    add(getCouponLine);
                    this.getCouponLineList.add(getCouponLine);
                }
            }
        }

        public ArrayList<GoodRxTask.GetCouponLine> getCouponLineList() {
            return getCouponLineList;
        }

    }
}
