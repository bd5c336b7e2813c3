/*
 * Lets the user pick a pill's shape and one or two colors inside an expandable card, reading the
 * starting choice from the medicine of the group the host activity supplies and writing every
 * later choice straight back to it. onCreateView loads shape and color names from resource arrays
 * and fills three galleries. It then restores the stored selection and wires selection listeners
 * that resize the chosen item, update selectedShape, selectedColor1 or selectedColor2, repaint the
 * selected shape through refreshPillsGallery and persist through saveDataToGroup. Only the capsule
 * shape takes a second color, stored as both names joined by an underscore. The host activity,
 * cast in onAttach, supplies the group and receives OnMedBaseListener events, so most methods work
 * only while the fragment is attached.
 */
package com.zallavia.android.base.client.fragments;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zallavia.android.base.client.adapters.PillColorAdapter;
import com.zallavia.android.base.client.adapters.PillShapeAdapter;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Card fragment for choosing the shape and colors of a pill. Activities that contain this fragment
 * must implement the {@link MedBaseCardFragment.OnMedBaseFragmentActivityListener} interface
 * to handle interaction events. Use the {@link MedShapeColorCardFragment#newInstance} factory
 * method to create an instance of this fragment.
 */

public class MedShapeColorCardFragment extends MedBaseCardFragment implements MedBaseCardFragment.OnMedBaseFragmentInteractionListener {
	private static final String TAG = "MedShapeColorCardFragment";
	private View bodyLayout;

	View cardView;
	
	/**
	 * Edge lengths in dp of a color swatch when selected (big) or not (small); the shape sizes
	 * play the same role for items of the shape gallery.
	 */
	public static final int COLOR_SIZE_BIG = 32;
	public static final int COLOR_SIZE_SMALL = 24;
	public static final int SHAPE_SIZE_BIG = 55;
	public static final int SHAPE_SIZE_SMALL = 40;
	
	/**
	 * Set in onAttach and cleared in onDetach; getGroup, the header click and
	 * onAnimationEndListener call it directly, so they depend on the fragment being attached.
	 */
	OnMedBaseFragmentActivityListener mListener;

	private PillColorAdapter colors1adapter;
	private PillColorAdapter colors2adapter;
	private Gallery shapesGallery;
	private Gallery colors1gallery;
	private Gallery colors2gallery;

	/**
	 * Shown and hidden together with colors2gallery by refreshPillsGallery.
	 */
	private View colors2gallerySelector;

	/**
	 * Current choice as names taken from the med_shapes and addmed_color_names arrays;
	 * selectedColor2 reaches the group only while the shape is a capsule.
	 */
	String selectedShape;
	String selectedColor1;
	String selectedColor2;

	/**
	 * Gallery position i is used as index i into these lists, so each resource array must list its
	 * items in the same order as the matching adapter.
	 */
	List<String> shapeNamesList;
	List<String> colorNamesList;
	
	public static final String FRAGMENT_TAG = "MedShapeColorCardFragment";

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment MedShapeColorCardFragment.
	 */
	public static MedShapeColorCardFragment newInstance() {
		return new MedShapeColorCardFragment();
	}

	public MedShapeColorCardFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		cardView = inflater.inflate(R.layout.fragment_med_shape_color_card, container, false);

		setLayoutsView(this, cardView, R.id.header_layout, R.id.body_layout, R.id.textViewHeader, R.id.layoutSubHeader);
		// The body starts hidden, so the card opens collapsed with only its header visible.
		cardView.findViewById(R.id.body_layout).setVisibility(View.GONE);

		// On collapse the subheader pill is redrawn from the group, and on expand the selected
		// shape is re-tinted, since either may be out of date; in both cases the host is notified
		// and the card toggled.
		cardView.findViewById(R.id.header_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// If it is expanded then we are moving it to be collapsed
				// Which means that we need to update the subheader
				if (!isCollapsed()) {
					setCollapsedViewData();
					mListener.OnMedBaseListener(getFragmentTag(), 2);
				}else{ // if we are going to expand, then we want to refresh the pills gallery
					refreshPillsGallery();
				}
				
				mListener.OnMedBaseListener(getFragmentTag(), 0);
				MedShapeColorCardFragment.this.switchCollapseExpandViewMode(cardView);
			}
		});

		// First fill of the subheader; it is repeated before returning because loadDataFromGroup
		// may rewrite an oblong pill as a capsule in between.
		setCollapsedViewData();
		
		// retrieve the list of shapes names:
		shapeNamesList = new ArrayList<String>();
		final TypedArray shapeNames = getResources().obtainTypedArray(R.array.med_shapes);
		for (int i = 0; i < shapeNames.length(); i++) {
			shapeNamesList.add(shapeNames.getString(i));
		}
		// Recycling hands the TypedArray back to the framework; the names were already copied into
		// the list, so nothing reads the array afterwards.
		shapeNames.recycle();

		// retrieve the list of color names:
		colorNamesList = new ArrayList<String>();
		final TypedArray colorNames = getResources().obtainTypedArray(R.array.addmed_color_names);
		for (int i = 0; i < colorNames.length(); i++) {
			colorNamesList.add(colorNames.getString(i));
		}
		colorNames.recycle();

		
		shapesGallery = (Gallery) cardView.findViewById(R.id.shapecolor_shapes);
		shapesGallery.setAdapter(new PillShapeAdapter(getActivity()));

		colors1gallery = (Gallery) cardView.findViewById(R.id.shapecolor_colors_1);
		colors1adapter = new PillColorAdapter(getActivity());
		colors1gallery.setAdapter(colors1adapter);

		colors2gallery = (Gallery) cardView.findViewById(R.id.shapecolor_colors_2);
		colors2adapter = new PillColorAdapter(getActivity());
		colors2gallery.setAdapter(colors2adapter);

		colors2gallerySelector = cardView.findViewById(R.id.View02);

		// load the data of the group into the view:
			loadDataFromGroup();
			
			// indexOf gives -1 for a name missing from the list, for example a color left null
			// because the group stored none.
			shapesGallery.setSelection(shapeNamesList.indexOf(selectedShape));
			colors1gallery.setSelection(colorNamesList.indexOf(selectedColor1));
			
			// The second gallery is positioned only for capsules, the only case where
			// selectedColor2 is used.
			if (isTwoColorSelected()) {
				colors2gallery.setSelection(colorNamesList.indexOf(selectedColor2));
			}

		shapesGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Remembers the enlarged item so it can be shrunk back when the selection moves.
			private View lastSelectedShape;

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * android.widget.AdapterView.OnItemSelectedListener#onItemSelected
			 * (android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {

				if (lastSelectedShape != null) {
					final ViewGroup.LayoutParams lytParam = lastSelectedShape.getLayoutParams();
					// applyDimension multiplies the dp value by the display density and the cast
					// truncates, e.g. 40 dp at density 1.5 gives 60 px.
					lytParam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHAPE_SIZE_SMALL, getResources().getDisplayMetrics());
					lytParam.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHAPE_SIZE_SMALL, getResources().getDisplayMetrics());
					lastSelectedShape.setLayoutParams(lytParam);
					
					final ImageView lastImageView = (ImageView)lastSelectedShape;
					lastImageView.setColorFilter(null);
					// A capsule that refreshPillsGallery drew as a generated two-color bitmap is
					// tagged; when it loses selection it returns to the plain white capsule
					// drawable.
					if ("customBitmap".equals(lastImageView.getTag()))
						lastImageView.setImageResource(R.drawable.capsule_white);
					
				}
				
				lastSelectedShape = view;

				final ViewGroup.LayoutParams lytParam = view.getLayoutParams();
				lytParam.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHAPE_SIZE_BIG, getResources().getDisplayMetrics());
				lytParam.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHAPE_SIZE_BIG, getResources().getDisplayMetrics());
				view.setLayoutParams(lytParam);

				// selectedShape must change before refreshPillsGallery, which picks one or two
				// colors from it, and before saveDataToGroup writes it.
				selectedShape = shapeNamesList.get(position);
				refreshPillsGallery();
				saveDataToGroup();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * android.widget.AdapterView.OnItemSelectedListener#onNothingSelected
			 * (android.widget.AdapterView)
			 */
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		// Same enlarge-and-shrink handling as the shape gallery, but only the size is reset
		// because swatches are never tinted.
		colors1gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			private View lastSelectedColor;
			private boolean launched = false;

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * android.widget.AdapterView.OnItemSelectedListener#onItemSelected
			 * (android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {

				if (lastSelectedColor != null) {
					final ViewGroup.LayoutParams lytParam = lastSelectedColor.getLayoutParams();
					lytParam.height = UIHelper.getDP(getActivity(), COLOR_SIZE_SMALL);
					lytParam.width = UIHelper.getDP(getActivity(), COLOR_SIZE_SMALL);
					lastSelectedColor.setLayoutParams(lytParam);
				}
				
				lastSelectedColor = view;
				
				final ViewGroup.LayoutParams lytParam = view.getLayoutParams();
				lytParam.height = UIHelper.getDP(getActivity(), COLOR_SIZE_BIG);
				lytParam.width = UIHelper.getDP(getActivity(), COLOR_SIZE_BIG);
				view.setLayoutParams(lytParam);

				// Both color galleries index the same colorNamesList, so they offer the same
				// colors in the same order.
				selectedColor1 = colorNamesList.get(position);
				
				refreshPillsGallery();
				saveDataToGroup();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * android.widget.AdapterView.OnItemSelectedListener#onNothingSelected
			 * (android.widget.AdapterView)
			 */
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		colors2gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			private View lastSelectedColor;

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * android.widget.AdapterView.OnItemSelectedListener#onItemSelected
			 * (android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {

				if (lastSelectedColor != null) {
					final ViewGroup.LayoutParams lytParam = lastSelectedColor.getLayoutParams();
					lytParam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, COLOR_SIZE_SMALL, getResources().getDisplayMetrics());
					lytParam.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, COLOR_SIZE_SMALL, getResources().getDisplayMetrics());
					lastSelectedColor.setLayoutParams(lytParam);
				}
				
				lastSelectedColor = view;
				
				final ViewGroup.LayoutParams lytParam = view.getLayoutParams();
				lytParam.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, COLOR_SIZE_BIG, getResources().getDisplayMetrics());
				lytParam.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, COLOR_SIZE_BIG, getResources().getDisplayMetrics());
				view.setLayoutParams(lytParam);

				
				selectedColor2 = colorNamesList.get(position);
				refreshPillsGallery();
				saveDataToGroup();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * android.widget.AdapterView.OnItemSelectedListener#onNothingSelected
			 * (android.widget.AdapterView)
			 */
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		
		setCollapsedViewData();

		return cardView;
	}

	// shows the pill of the group in the collapsed subheader
	final void setCollapsedViewData() {
		// Draws the shape and color stored in the group, not the field values, so the subheader
		// shows only what was saved.
		View typeColorView = cardView.findViewById(R.id.viewSubHeaderTypeColor);
		Bitmap pillBitmap = UIHelper.createPillBitmap(getGroup().getMedicine().getShape(), getGroup().getMedicine().getColor(), getActivity());
		BitmapDrawable pillDrawable = new BitmapDrawable(pillBitmap);
		// The subheader icon is 80% of addmed_pill_shape_size, e.g. 50 px gives 40 px after
		// truncation.
		int subheaderImageSize = (int)(getResources().getDimension(R.dimen.addmed_pill_shape_size) * 0.8F);
		pillDrawable.setBounds(new Rect(0,0, subheaderImageSize, subheaderImageSize));
		typeColorView.setBackgroundDrawable(pillDrawable);
	}
	
	/* (non-Javadoc)
	 * @see com.zallavia.android.base.client.fragments.MedBaseCardFragment#collapseView()
	 */
	@Override
	public void collapseView() {
		// The subheader is redrawn before the base class collapses the card, so the collapsed
		// header shows the latest pill.
		setCollapsedViewData();
		mListener.OnMedBaseListener(getFragmentTag(), 2);

		super.collapseView();
	}

	/* (non-Javadoc)
	 * @see com.zallavia.android.base.client.fragments.MedBaseCardFragment#getFragmentTag()
	 */
	@Override
	public String getFragmentTag() {
		return MedShapeColorCardFragment.FRAGMENT_TAG;
	}

	/* (non-Javadoc)
	 * @see com.zallavia.android.base.client.fragments.MedBaseCardFragment#getGroup()
	 */
	@Override
	protected ScheduleGroup getGroup() {
		// Delegates to the host, so it throws a NullPointerException before onAttach or after
		// onDetach.
		return mListener.getGroup();
	}

	public void onButtonPressed() {
		if (mListener != null) {
			mListener.OnMedBaseListener(getFragmentTag(), 4);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnMedBaseFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			// A host that does not implement the listener fails at attach time, with its own name
			// in the message, instead of later at first use.
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	@Override
	public void onAnimationEndListener() {
		mListener.OnMedBaseListener(getFragmentTag(), 1);
	}

	// The helper methods for passing and retrieving data to/from the group:
	private void loadDataFromGroup() {
		// The stored color holds one name, or two names joined by an underscore.
		selectedShape = getGroup().getMedicine().getShape();
		String color = getGroup().getMedicine().getColor();
		Mlog.d("pickDefaults", "picking defaults: " + selectedShape + "_" + color);
		// the oblong shape is replaced by the capsule shape:
		boolean shouldSaveDefaults = false;
		// Example: stored shape "oblong" with color "red" becomes shape "capsule" with both colors
		// "red", saved back as "red_red".
		if("oblong".equals(selectedShape)){
			selectedShape = "capsule";
			shouldSaveDefaults = true;
		}
				
		if (color != null) {
			String colors[] = color.split("_");
			
			//if we have only one color, we add it twice:
			if (shouldSaveDefaults &&(colors != null && colors.length == 1)) {
				colors = new String[] {color, color};
				selectedColor2 = selectedColor1 = color;
			}
			
			// A one-part string sets only selectedColor1; a string with more than two parts sets
			// neither selection.
			if (colors == null || colors.length == 1) {
				selectedColor1 = colors[0];
			} else if (colors.length == 2) {
				selectedColor1 = colors[0];
				selectedColor2 = colors[1];
			}
			
		} else {
			// With no stored color both selections stay null.
			Mlog.e("pickDefaults", "color==null!");
		}
		
		//save data to get changes to group:
		if (shouldSaveDefaults) {
			// Only the oblong replacement is written back here; otherwise the group stays
			// unchanged until a listener fires.
			saveDataToGroup();
		}
		
	}

	//updating group with changed of shape, color, color2:
	final void saveDataToGroup() {
		// Every save overwrites the medicine's image name, path and url along with the shape.
		getGroup().getMedicine().setShape(selectedShape);
		getGroup().getMedicine().setImageResourseName("false");
		getGroup().getMedicine().setImagePath("");
		getGroup().getMedicine().setImageUrl("");

		// Example: capsule with red and blue stores "red_blue"; any other shape with red stores
		// "red", and selectedColor2 stays in the field unsaved.
		if (!isTwoColorSelected()) {
			getGroup().getMedicine().setColor(selectedColor1);
		} else {
			getGroup().getMedicine().setColor(selectedColor1 + "_" + selectedColor2);
		}
	}

	private boolean isTwoColorSelected() {
		// Capsule is the only shape treated as two-colored.
		return "capsule".equals(selectedShape);
	}

	// shows the second color gallery for two-color pills and paints the selected shape
	final void refreshPillsGallery() {

		final boolean isTwoColorsPill = isTwoColorSelected();
		
		if (isTwoColorsPill) {

			colors2gallery.setVisibility(View.VISIBLE);
			colors2gallerySelector.setVisibility(View.VISIBLE);

		} else {
			colors2gallery.setVisibility(View.GONE);
			colors2gallerySelector.setVisibility(View.GONE);
		}

		// getSelectedView returns null when no item view is selected; then only the visibility of
		// the second gallery changes.
		ImageView currentShapedImageView = (ImageView) shapesGallery.getSelectedView();

		if (currentShapedImageView != null) {
			// The adapter's item id is used as a color resource id and resolved to an ARGB value.
			int colors1SelectedColorGroupResId = (int) colors1adapter.getItemId(colors1gallery.getSelectedItemPosition());
			final int color1 = getResources().getColor(colors1SelectedColorGroupResId);
			if (!isTwoColorsPill) {

				// The lighting filter multiplies each channel of the shape image by color1,
				// tinting it with the first color.
				currentShapedImageView.setColorFilter(new LightingColorFilter(color1, 1));

			} else {// two colors pill:

				// The caption uses the same "first_second" format that saveDataToGroup stores.
				final String twoColorsDrawableCaption = selectedColor1 + "_" + selectedColor2;

				Bitmap twoColorsPillBitmap = UIHelper.createPillBitmap(selectedShape, twoColorsDrawableCaption, getActivity());
				currentShapedImageView.setImageBitmap(twoColorsPillBitmap);

				// This is used to restore image to default white pill.
				currentShapedImageView.setTag("customBitmap");
			}
		}

	}


}
