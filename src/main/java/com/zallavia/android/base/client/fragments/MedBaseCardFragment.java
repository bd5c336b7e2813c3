package com.zallavia.android.base.client.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.view.View;

import com.zallavia.android.base.dataobjects.ScheduleGroup;

/**
 * Base of the card fragments of MedsActivity: a header that stays visible and a body that the
 * card expands and collapses. While collapsed the sub-header (the card's summary) is shown.
 */
public abstract class MedBaseCardFragment extends Fragment {

	public interface OnMedBaseFragmentInteractionListener {
		void onAnimationEndListener();
	}

	/**
	 * Host of the cards. Operations: 0 header tapped, 1 expand/collapse animation ended,
	 * 2 shape or colour changed, 3 "more" tapped, 4 card button pressed.
	 */
	public interface OnMedBaseFragmentActivityListener {
		void OnMedBaseListener(String tag, int operation);

		ScheduleGroup getGroup();
	}

	private OnMedBaseFragmentInteractionListener interactionListener;
	private View bodyView;
	private View subHeaderView;

	public abstract String getFragmentTag();

	protected abstract ScheduleGroup getGroup();

	/**
	 * Binds the card's body and sub-header; the header and its title stay as the layout has them.
	 */
	protected void setLayoutsView(OnMedBaseFragmentInteractionListener listener, View view, int headerResId,
			int bodyResId, int headerTextResId, int subHeaderResId) {
		interactionListener = listener;
		bodyView = view.findViewById(bodyResId);
		subHeaderView = view.findViewById(subHeaderResId);
	}

	public boolean isCollapsed() {
		return bodyView == null || bodyView.getVisibility() != View.VISIBLE;
	}

	/**
	 * Expands a collapsed card and collapses an expanded one. The view argument may be null: the
	 * card's own view from setLayoutsView is used.
	 */
	public void switchCollapseExpandViewMode(View fragmentView) {
		if (bodyView == null) {
			return;
		}
		if (isCollapsed()) {
			expandView();
		} else {
			collapseView();
		}
	}

	public void collapseView() {
		if (bodyView == null || isCollapsed()) {
			return;
		}
		ObjectAnimator fade = ObjectAnimator.ofFloat(bodyView, "alpha", 1f, 0f);
		fade.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				bodyView.setVisibility(View.GONE);
				if (subHeaderView != null) {
					subHeaderView.setVisibility(View.VISIBLE);
				}
				notifyAnimationEnd();
			}
		});
		fade.start();
	}

	private void expandView() {
		bodyView.setAlpha(0f);
		bodyView.setVisibility(View.VISIBLE);
		if (subHeaderView != null) {
			subHeaderView.setVisibility(View.GONE);
		}
		ObjectAnimator fade = ObjectAnimator.ofFloat(bodyView, "alpha", 0f, 1f);
		fade.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				notifyAnimationEnd();
			}
		});
		fade.start();
	}

	private void notifyAnimationEnd() {
		if (interactionListener != null && isAdded()) {
			interactionListener.onAnimationEndListener();
		}
	}
}
