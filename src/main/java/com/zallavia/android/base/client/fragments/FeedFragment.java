/*
 * Runs three loaders and keeps each one's latest result under its loader id. After every load or
 * removal it rebuilds the whole card list from all three. Event-bus messages, received only while
 * resumed, restart chosen loaders or remove a card from every kept list.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.squareup.otto.Subscribe;
import com.zallavia.android.base.client.adapters.FeedCalculatedCardsLoader;
import com.zallavia.android.base.client.adapters.FeedRemoteCardsLoader;
import com.zallavia.android.base.client.adapters.FeedStoredCardsLoader;
import com.zallavia.android.base.client.net.VolleySingleton;
import com.zallavia.android.base.eventbus.BusProvider;
import com.zallavia.android.base.eventbus.ReloadFeedEvent;
import com.zallavia.android.base.eventbus.RemoveFeedListCard;
import com.zallavia.android.base.feed.FeedHelper;
import com.zallavia.android.base.feed.cards.FeedCard;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The feed list: stored, calculated and remote cards from their three loaders, in sort order. A
 * remote card replaces the stored copy with the same id.
 */
public class FeedFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<FeedCard>> {

	public static final String tag = "feed.fragment";

	public static final int LOADER_DB = 0;
	public static final int LOADER_CALCULATED = 1;
	public static final int LOADER_REMOTE = 2;

	/**
	 * Latest result per loader id, copied so that removals do not change a loader's own list; an
	 * entry is dropped when its loader is reset.
	 */
	private final Map<Integer, List<FeedCard>> loadedCards = new HashMap<Integer, List<FeedCard>>();
	private ViewGroup cardsList;
	private View emptyText;
	private ImageLoader imageLoader;

	public static FeedFragment newInstance() {
		return new FeedFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.feed_fragment, container, false);
		cardsList = (ViewGroup) root.findViewById(R.id.feed_cards_list);
		emptyText = root.findViewById(R.id.feed_empty_text);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Memory cache of at most 20 bitmaps, counted per entry because sizeOf is not overridden,
		// shared by all cards' image requests.
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
		imageLoader = new ImageLoader(VolleySingleton.getInstance(getActivity().getApplication()).getRequestQueue(),
				new ImageLoader.ImageCache() {
					@Override
					public Bitmap getBitmap(String url) {
						return cache.get(url);
					}

					@Override
					public void putBitmap(String url, Bitmap bitmap) {
						cache.put(url, bitmap);
					}
				});
		Config.saveBooleanPref("is_feed_opened_once", true, getActivity());
		// initLoader reuses a loader the manager already holds, so on recreation the last results
		// are delivered again rather than reloaded.
		getLoaderManager().initLoader(LOADER_DB, null, this);
		getLoaderManager().initLoader(LOADER_CALCULATED, null, this);
		getLoaderManager().initLoader(LOADER_REMOTE, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so reload and remove events posted while
		// paused are missed.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public Loader<List<FeedCard>> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case LOADER_CALCULATED:
				return new FeedCalculatedCardsLoader(getActivity());
			case LOADER_REMOTE:
				return new FeedRemoteCardsLoader(getActivity());
			default:
				return new FeedStoredCardsLoader(getActivity());
		}
	}

	@Override
	public void onLoadFinished(Loader<List<FeedCard>> loader, List<FeedCard> data) {
		Mlog.v(tag, "loaded " + loader.getId() + ": " + data.size());
		// A new result replaces the whole list for that loader id; the other two lists stay as
		// they were.
		loadedCards.put(loader.getId(), new ArrayList<FeedCard>(data));
		showCards();
	}

	@Override
	public void onLoaderReset(Loader<List<FeedCard>> loader) {
		loadedCards.remove(loader.getId());
	}

	@Subscribe
	public void onReloadFeed(ReloadFeedEvent event) {
		Mlog.v(tag, "reload " + event.reloadType);
		if (event.reloadType == ReloadFeedEvent.TYPE.DB || event.reloadType == ReloadFeedEvent.TYPE.ALL) {
			// ALL restarts all three loaders; each other type restarts only its own loader, whose
			// result then replaces its list via onLoadFinished.
			getLoaderManager().restartLoader(LOADER_DB, null, this);
		}
		if (event.reloadType == ReloadFeedEvent.TYPE.CALCULATED || event.reloadType == ReloadFeedEvent.TYPE.ALL) {
			getLoaderManager().restartLoader(LOADER_CALCULATED, null, this);
		}
		if (event.reloadType == ReloadFeedEvent.TYPE.REMOTE || event.reloadType == ReloadFeedEvent.TYPE.ALL) {
			getLoaderManager().restartLoader(LOADER_REMOTE, null, this);
		}
	}

	@Subscribe
	public void onRemoveFeedListCard(RemoveFeedListCard event) {
		for (List<FeedCard> cards : loadedCards.values()) {
			for (Iterator<FeedCard> it = cards.iterator(); it.hasNext();) {
				FeedCard card = it.next();
				// A card matches by identity or by an equal non-null unique id, so copies of the
				// same card held by other loaders are removed too.
				if (card == event.card || (card.getUniqueId() != null && card.getUniqueId().equals(event.card.getUniqueId()))) {
					it.remove();
				}
			}
		}
		showCards();
		new FeedHelper(getActivity()).updateFeedCounter();
	}

	/**
	 * The cards now on the list, in their order.
	 */
	public List<FeedCard> getShownCards() {
		Map<String, FeedCard> byId = new LinkedHashMap<String, FeedCard>();
		List<FeedCard> all = new ArrayList<FeedCard>();
		// Order matters, because byId.put overwrites: for equal ids the remote card wins over the
		// stored one, and both win over the calculated one. LinkedHashMap keeps the position where
		// the id first appeared.
		for (int id : new int[]{LOADER_CALCULATED, LOADER_DB, LOADER_REMOTE}) {
			List<FeedCard> cards = loadedCards.get(id);
			if (cards != null) {
				for (FeedCard card : cards) {
					if (card.getUniqueId() != null) {
						byId.put(card.getUniqueId(), card);
					} else {
						all.add(card);
					}
				}
			}
		}
		// Cards without an id come first, then the deduplicated ones; Collections.sort is stable,
		// so cards with equal sort indexes keep this order.
		all.addAll(byId.values());
		Collections.sort(all, new Comparator<FeedCard>() {
			@Override
			public int compare(FeedCard lhs, FeedCard rhs) {
				return lhs.getSortIndex() - rhs.getSortIndex();
			}
		});
		return all;
	}

	private void showCards() {
		// A load can finish before the view exists or after the fragment is detached; in that case
		// there is nothing to draw into.
		if (cardsList == null || getActivity() == null) {
			return;
		}
		cardsList.removeAllViews();
		for (FeedCard card : getShownCards()) {
			// A card may return no view; it is then left off the list and not counted.
			View view = card.createLayout(getActivity(), cardsList, imageLoader);
			if (view != null) {
				cardsList.addView(view);
			}
		}
		// The empty text shows whenever no view was added, even if cards were loaded.
		emptyText.setVisibility(cardsList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
	}
}
