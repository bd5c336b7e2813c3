/*
 * Lets the user pick a pill shape and one or two colors from three galleries, shows a tinted
 * preview, and writes the picks to the group's medicine. initOnCreate reads the name lists from
 * resource arrays, binds adapters, loads the stored shape and color, positions the galleries and
 * draws the preview, and only then attaches the selection listeners. Each listener treats its
 * first callback as the initial selection and saves only on later ones. The capsule shape turns on
 * the second color gallery and stores both color names joined by an underscore. Two shared flags
 * make each change-tracking event fire once per card and survive instance-state saving.
 */
package com.zallavia.android.base.client.views.addmed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.client.adapters.PillColorEcoAdapter;
import com.zallavia.android.base.client.adapters.PillShapeEcoAdapter;
import com.zallavia.android.base.client.views.gallery.EcoGallery;
import com.zallavia.android.base.client.views.gallery.EcoGalleryAdapterView;
import com.zallavia.android.base.client.views.gallery.EcoGalleryAdapterView.OnItemSelectedListener;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;

public class AddMedShapeCard extends ViewCard 
{
	private EcoGallery shapesGallery;
	private EcoGallery colors1gallery;
	private EcoGallery colors2gallery;
	private PillColorEcoAdapter colors1adapter;
	private PillColorEcoAdapter colors2adapter;
	/**
	 * Boxed flags that stay null until initOnCreate sets them to false (only if still null) or
	 * onRestoreInstanceState reads them back; each turns true on the first user change.
	 */
	Boolean isColorChanged;
	Boolean isShapeChanged;
	
	/**
	 * Current picks, held as names from the two lists below; selectedColor2 matters only while the
	 * shape is capsule.
	 */
	String selectedColor1;
	String selectedColor2;
	String selectedShape;
	
	/**
	 * Listeners map a gallery position to the name at the same index, and setShapeAndColor maps a
	 * name back to a position with indexOf, so list order must match gallery order.
	 */
	List<String> shapeNamesList;
	List<String> colorNamesList;
		
	@Override
	public void setLayoutResources() 
	{
		setContentLayoutId(R.layout.cardview_appearance);
		setSummaryLayoutId(R.layout.card_summary_appearance);
	}
	
	@Override
	protected void initOnCreate()
	{
		super.initOnCreate();
		// In the layout editor the card stops after the base setup, without reading resources or
		// the group.
		if (isInEditMode())
			return;
		
		if (isColorChanged == null)
			isColorChanged = Boolean.valueOf(false);
		if (isShapeChanged == null)
			isShapeChanged = Boolean.valueOf(false);
		
        shapeNamesList = new ArrayList<String>();
        // The TypedArray is copied into a plain list and then recycled, since it must not be used
        // after recycle.
        TypedArray ar = getResources().obtainTypedArray(R.array.med_shapes);
        for (int i=0; i<ar.length(); i++)
        	shapeNamesList.add(ar.getString(i));
        ar.recycle();
        
        colorNamesList = new ArrayList<String>();
        ar = getResources().obtainTypedArray(R.array.addmed_color_names);
        for (int i=0; i<ar.length(); i++)
        	colorNamesList.add(ar.getString(i));
        ar.recycle();		
		
         TextView titleView = (TextView) this.getTitleView().findViewById(R.id.card_title_text);
         titleView.setText(R.string.addmed_shape_title);		
		
		this.setSummaryText(" ");
		this.getHintView().setText(R.string.addmed_shapes_hint);	
				
		shapesGallery = (EcoGallery) findViewById(R.id.shapecolor_shapes);

		PillShapeEcoAdapter pillAdapter = new PillShapeEcoAdapter(getContext());
		shapesGallery.setAdapter(pillAdapter);
		
		colors1gallery = (EcoGallery) findViewById(R.id.shapecolor_colors_1);
		colors1adapter = new PillColorEcoAdapter(getContext());
		colors1gallery.setAdapter(colors1adapter);
		
		colors2gallery = (EcoGallery) findViewById(R.id.shapecolor_colors_2);
		colors2adapter = new PillColorEcoAdapter(getContext());
		colors2gallery.setAdapter(colors2adapter);

		// Loading, positioning and drawing happen before any listener is attached; the listeners
		// below still ignore their first callback as a non-user selection.
		loadDataFromGroup();
		setShapeAndColor();
		refreshPillPreview();
		
		shapesGallery.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			// Null until the first callback, so non-null marks later callbacks as user changes; it
			// keeps the previous shape view so its tint or bitmap can be undone.
			private View lastSelected;
			
			@Override
			public void onItemSelected(EcoGalleryAdapterView<?> arg0, 
					View view, int position, long arg3) 
			{
				if (lastSelected != null)
				{
					if (!isShapeChanged.booleanValue())
					{
						isShapeChanged = Boolean.valueOf(true);
						new AloomaWrapper().trackEventAndDescription(
								"addmed user action", "change pill shape");
					}						
	                listener.addMixpanelProperty("_Shape", "true");
				
					// The old view loses its color filter, and if refreshPillPreview gave it a
					// two-color bitmap, the plain capsule drawable is put back.
					ImageView imagesView = (ImageView)lastSelected;
					imagesView.setColorFilter(null);
					Object fakeTag = imagesView.getTag();
					if ("customBitmap".equals(fakeTag))
						imagesView.setImageResource(R.drawable.capsule_white);
				}
				boolean userChange = lastSelected != null;
				lastSelected = view;
				
				// The preview follows every callback, but data is saved only for user changes so
				// the initial selection does not overwrite stored values.
				selectedShape = shapeNamesList.get(position);
				refreshPillPreview();
				if (userChange)
					saveDataToGroup();
			}

			@Override
			public void onNothingSelected(EcoGalleryAdapterView<?> arg0) 
			{
				//nothing to do here.
			}
		});
		
		colors1gallery.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			// False until the first callback, which only sets it; every later callback counts as a
			// user change.
			private boolean launched = false;
			
			@Override
			public void onItemSelected(EcoGalleryAdapterView<?> arg0, View arg1,
					int position, long arg3) 
			{
				boolean userChange = launched;
				if (launched)
				{
					if (!isColorChanged.booleanValue())
					{
						isColorChanged = Boolean.valueOf(true);
						new AloomaWrapper().trackEventAndDescription(
								"addmed user action", "change pill color");
					}						
	                listener.addMixpanelProperty("_Color", "true");
	                
				}
				else
					launched = true;
			
				selectedColor1 = colorNamesList.get(position);
				refreshPillPreview();
				if (userChange)
					saveDataToGroup();
			}

			@Override
			public void onNothingSelected(EcoGalleryAdapterView<?> arg0) 
			{
				//nothing to do here.
			}
			
		});
		
		// Like the first color gallery, this one skips its first selection callback so it is not
		// tracked as a user color change.
		colors2gallery.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			private boolean launched = false;
			
			@Override
			public void onItemSelected(EcoGalleryAdapterView<?> arg0, View arg1,
					int position, long arg3) 
			{
				boolean userChange = launched;
				if (launched)
				{
					if (!isColorChanged.booleanValue())
					{
						isColorChanged = Boolean.valueOf(true);
						new AloomaWrapper().trackEventAndDescription(
								"addmed user action", "change pill color");
					}
	                listener.addMixpanelProperty("_Color", "true");
				}
				else
					launched = true;
				
				selectedColor2 = colorNamesList.get(position);
				refreshPillPreview();
				// This gallery is first laid out when the user switches the shape to capsule; that
				// shape change was saved without a second color, so it is saved here too.
				if (userChange || isShapeChanged.booleanValue())
					saveDataToGroup();
			}

			@Override
			public void onNothingSelected(EcoGalleryAdapterView<?> arg0) 
			{
				//nothing to do here.
			}				
		});
	}
	
	public AddMedShapeCard(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public AddMedShapeCard(Context context) 
	{
		super(context);
	}
	
	@Override
	public void refreshViews()
	{
		loadDataFromGroup();
		// Runs before the preview is redrawn, so the preview is applied to the loaded selections.
		setShapeAndColor();
		refreshPillPreview();
		refreshSummaryView();
	}
	
	final void refreshPillPreview()
	{
		// The second color gallery is shown only for capsule.
		boolean isTwoColors = isTwoColorSelected();
		if (isTwoColors)
			colors2gallery.setVisibility(View.VISIBLE);
		else
			colors2gallery.setVisibility(View.GONE);
		
		final ImageView selectedView = (ImageView)shapesGallery.getSelectedView();
		if (selectedView != null)
		{
			// The adapter's item id at the selected position is used as a color resource id; for
			// one color the shape view is tinted by multiplying its channels by that color.
			final int color1 = getResources().getColor((int)colors1adapter
					.getItemId(colors1gallery.getSelectedItemPosition()));
			if (!isTwoColors)
				selectedView.setColorFilter(new LightingColorFilter(color1,1));
			else
			{
				// For capsule a bitmap is built from both color names, e.g. "red_blue", and the
				// view is tagged so the shape listener can restore it later.
				Bitmap bm = UIHelper.createPillBitmap(selectedShape, 
						selectedColor1+"_"+selectedColor2, getContext());
				selectedView.setImageBitmap(bm);
				selectedView.setTag("customBitmap");				
			}
		}		
	}
	
	private boolean isTwoColorSelected()
	{
		return "capsule".equals(selectedShape);
	}
	
	/**
	 * Stores the shape, resets the medicine's image fields, and stores the color: a capsule with
	 * red and blue gives "red_blue", any other shape gives only the first color.
	 */
	final void saveDataToGroup()
	{
		getGroup().getMedicine().setShape(selectedShape);
		
		getGroup().getMedicine().setImageResourseName("false");
		getGroup().getMedicine().setImagePath("");
		getGroup().getMedicine().setImageUrl("");		
		
		boolean isVariant = isTwoColorSelected();
		
		if(!isVariant)
			getGroup().getMedicine().setColor(selectedColor1);
		else
		{
			String newColorData = selectedColor1+"_"+selectedColor2;
			getGroup().getMedicine().setColor(newColorData);
		}
	}
	
	/**
	 * Reads shape and color from the medicine, mapping a stored oblong to capsule.
	 */
	private void loadDataFromGroup()
	{
		selectedShape = getGroup().getMedicine().getShape();
		String colorFile = getGroup().getMedicine().getColor();
		Mlog.d("pickDefaults", "picking defaults: "+selectedShape+"_"+colorFile);
		
		boolean useCapsule = false;
		if ("oblong".equals(selectedShape))
		{
			selectedShape = "capsule";
			useCapsule = true;
		}		
		
		if (colorFile != null)
		{
			
			// The color is split on underscores: one part sets only the first color, two set both,
			// and more than two set neither.
			String[] colors = colorFile.split("_");
			
			// For a converted oblong with one color, both colors take it, e.g. "white" becomes
			// white and white.
			if (useCapsule && (colors != null) && (colors.length == 1))
				colors = new String[]{colorFile, colorFile};
			
			if ((colors == null) || (colors.length == 1))
			{
				selectedColor1 = colors[0];
			}
			else if (colors.length == 2)
			{
				selectedColor1 = colors[0];
				selectedColor2 = colors[1];
			}	
		}
		else
			Mlog.e("pickDefaults", "color==null!");
		
		// Saving persists the oblong conversion, e.g. as capsule with "white_white".
		if (useCapsule)
			saveDataToGroup();
	}	
	
    @Override
    public void collapse()
    {
		refreshSummaryView();
		super.collapse();
	}
    
    @Override
    public void expand()
    {
    	// Each expansion records a tracking event and a listener property before the base class
    	// expands.
    	new AloomaWrapper().trackEventAndDescription(
    		"addmed user action", "open Shape & color");
	    listener.addMixpanelProperty("_Open Shape & Color", "true");
		super.expand();
	}    
	
    private void refreshSummaryView()
    {
		// Draws from the stored shape and color rather than the current picks; the icon is 80% of
		// the pill size dimension, e.g. 50px gives 40px, set as the left drawable.
		Bitmap bm = UIHelper.createPillBitmap(getGroup().getMedicine().getShape(), 
				getGroup().getMedicine().getColor(), getContext());
		
		TextView tv = (TextView)getSummaryView();
		BitmapDrawable bd = new BitmapDrawable(bm);
		final int size = (int) (getResources().getDimension(R.dimen.addmed_pill_shape_size)*0.8f);
		bd.setBounds(new Rect(0,0,size, size));
		tv.setCompoundDrawables(bd, null, null, null);
    }
    
    private void setShapeAndColor()
    {
		// An unknown name gives -1 from indexOf; the second gallery is positioned only for
		// capsule.
		int index=colorNamesList.indexOf(selectedColor1);
		colors1gallery.setSelection(index);
	
		if (isTwoColorSelected())
		{
			index=colorNamesList.indexOf(selectedColor2);
			colors2gallery.setSelection(index);
		}
		
		index=shapeNamesList.indexOf(selectedShape);
		shapesGallery.setSelection(index);
    }

	@Override
	public boolean validate(boolean verbose) {
		// This card never fails validation, so it has no failure message.
		return true;
	}

	@Override
	public String getValidationFailedMessage() {
		return null;
	}
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		// The parent's state is nested under a key alongside both flags; onRestoreInstanceState
		// reads the same keys.
		Bundle state = new Bundle();
    	state.putParcelable("instanceState", super.onSaveInstanceState());
    	
    	state.putBoolean("isColorChanged", isColorChanged.booleanValue());
    	state.putBoolean("isShapeChanged", isShapeChanged.booleanValue());
		return state;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// A state that is not a Bundle goes to the parent unchanged and the flags keep their
		// values.
		if (state instanceof Bundle) 
		{
            Bundle bundle = (Bundle) state;

            isColorChanged = Boolean.valueOf(bundle.getBoolean("isColorChanged"));
            isShapeChanged = Boolean.valueOf(bundle.getBoolean("isShapeChanged"));
            
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
	}
}
