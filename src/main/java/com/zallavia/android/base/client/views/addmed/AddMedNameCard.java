/*
 * Edits the medicine name in an add-medicine flow, keeps the shared group's medicine in step with
 * every keystroke, and validates that the name is non-empty and not an already active treatment.
 * Text, focus and editor-action callbacks write the name into the listener's group and may open a
 * predefined-schedule dialog when the text matches a known medicine. When autocomplete is enabled,
 * the PreDefinedMedBase adapter's Filter calls a fetcher that gets web results, adds matching
 * local entries and sorts them. Those results are then published into the adapter's lock-guarded
 * item list, and picking a suggestion fills the group from that item. A second adapter and fetcher
 * do the same for PreDefinedMedicineOld using a remote JSON endpoint.
 */
package com.zallavia.android.base.client.views.addmed;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavia.android.base.client.net.response.AutoCompleteResponse;
import com.zallavia.android.base.dataobjects.PreDefinedMedBase;
import com.zallavia.android.base.dataobjects.PreDefinedMedicineOld;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.WebServiceHelper;
import com.zallavia.android.pain.R;
import com.zallavia.lib.obj.PillBitmapHelper;
import com.zallavia.lib.util.PillColors;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the medicine through the inherited listener and getGroup(), so the listener
 * must be set before initOnCreate runs.
 */
public class AddMedNameCard extends ViewCard {
	
	@Override
	public void setLayoutResources() {
		setContentLayoutId(R.layout.cardview_name);
	}
	/**
	 * Found in initOnCreate; it is null in edit mode, where the setup is skipped.
	 */
	AutoCompleteTextView nameTxt;
	/**
	 * Lets a duplicate-name warning block validation only once: checkNoDuplicateNameExist sets it
	 * to true, and any text change resets it to false.
	 */
	boolean duplicateMessageShow = false;
	/**
	 * Set when a validation fails, so the error highlight is cleared as soon as the user types a
	 * non-empty name.
	 */
	boolean wasInvalid = false;

	public AddMedNameCard(Context context) {
		super(context);
	}

	public AddMedNameCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initOnCreate() {
		
		super.initOnCreate();
		if (!isInEditMode()) {
			
			((TextView)getTitleView().findViewById(R.id.card_title_text)).setText(this.getResources().getString(R.string.title_medicine_name));
	
			nameTxt = (AutoCompleteTextView) getContentView().findViewById(R.id.cardview_name_text);
			// Fills the field from the stored name before the watcher is attached, so this first
			// setText does not write back to the group or report a user change.
			setMedName(listener.getGroup().getMedicine().getName());
			
			nameTxt.addTextChangedListener(new TextWatcher() {										
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Editing the name resets the one-time duplicate warning, so the new name is
					// checked again.
					duplicateMessageShow = false;
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					String txt = s.toString();
					if (!TextUtils.isEmpty(txt))
						listener.addMixpanelProperty("_Enter Name", "true");
					
					// An empty name clears the external id
					if (TextUtils.isEmpty(txt))
						listener.getGroup().getMedicine().setExtId(null);
					
					// Only a non-empty name clears the error; emptying the field again keeps the
					// highlight.
					if (wasInvalid) {
						if (!TextUtils.isEmpty(txt)) {
							clearHighlightOnError();
							wasInvalid = false;
						}
					}
					// Runs before the name is stored, so a matching predefined medicine can open
					// its schedule dialog on every keystroke that forms a known name.
					showAutoConfigureDialogIfNeeded(txt);
					listener.getGroup().getMedicine().setName(txt);
					// Called after setName, so listeners reading the group see the new name.
					listener.onDataChangedByUser(true, "1.name");
				}
			});
			
			nameTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					
					// On Lost focus
					if (!hasFocus) {
						// Leaving the field is when the name is taken as final: the event is
						// tracked, the keyboard and drop-down are hidden, and the predefined check
						// runs once more.
						String txt = nameTxt.getText().toString();
						if (!TextUtils.isEmpty(txt)) {
							new AloomaWrapper().trackEventAndDescription("addmed user action", "enter med name");
						}
						hideKeyboard(v);
						nameTxt.dismissDropDown();
						showAutoConfigureDialogIfNeeded(txt);
					} 
					
				}
			});
			

	
			nameTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					
					String name = nameTxt.getText().toString();
					showAutoConfigureDialogIfNeeded(name);
					
					// Returning false lets the default action, such as moving focus or closing the
					// keyboard, still happen.
					return false;
				}
			});
	
			nameTxt.setOnTouchListener(new OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Opens the suggestion list on touch even when the text has not changed;
						// returning false keeps the normal touch handling.
						nameTxt.showDropDown();
					}
					return false;
				}
			});
			
			// Without autocomplete no adapter is set, and showAutoConfigureDialogIfNeeded never
			// opens its dialog either.
			if (listener.isMedNameAutocompleteEnabled()) {
				final ZallaviaAutoCompleteAdapter adapter = new ZallaviaAutoCompleteAdapter(this, getContext(), R.layout.med_autocomplete_line);
				nameTxt.setAdapter(adapter);
				nameTxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View arg1,
							int position, long arg3) {
						PreDefinedMedBase medItem = adapter.getItem(position);
						// The group is filled from the chosen item before setText, so the watcher
						// then stores the same name and reports a user change; refreshCards
						// redraws the other cards with the new data.
						listener.getGroup().setGroupFromPredDfinedMedBase(medItem, getContext());
						nameTxt.setText(medItem.name);
						listener.refreshCards();
					}
					
				});
			}
						
			setSummaryText(null);
			getHintView().setText(this.getResources().getString(R.string.addmed_enter_medicine_name));
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Empty or null names become a null text, leaving the field blank.
	 */
	private void setMedName(String medName) {
		if (!TextUtils.isEmpty(medName))
			nameTxt.setText(medName);
		else
			nameTxt.setText(null);
	}

	@Override
	public void refreshViews() {
		setSummaryText();
	}

	/**
	 * Opens the schedule dialog only when the text maps to a predefined medicine, that medicine
	 * has a config available, and autocomplete is enabled.
	 */
	final void showAutoConfigureDialogIfNeeded(String txt) {
		PreDefinedMedicineOld med = PreDefinedMedicineOld.interceptMedName(txt);
		if (null != med) {
			if (med.isConfigAvailable(getContext())) {
				if (listener.isMedNameAutocompleteEnabled()) {
					hideKeyboard(this);
					listener.showPredefinedScheduleDialog(med);							
				}
			}
		}
	}
	
	/**
	 * Any failure while hiding the keyboard, such as a missing service, is swallowed, so callers
	 * never need to guard this call.
	 */
	public static void hideKeyboard(View view) {
		try { 
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		} catch (Exception e) {
			
		}
	}

	@Override
	public String getValidationFailedMessage() {
		return getResources().getString(R.string.message_validate_medname);
	}
	
	
	protected void setSummaryText() {
		String medName = listener.getGroup().getMedicine().getName();
		super.setSummaryText(TextUtils.isEmpty(medName) ? null : medName);
	}

	@Override
	public void collapse() {
		setSummaryText();
		super.collapse();
	}
	
	/**
	 * Reads the name stored in the group, not the field text; the watcher keeps the two equal.
	 */
	final boolean checkNameNotEmpty() {
		return !TextUtils.isEmpty(getGroup().getMedicine().getName());
	}
		
	/**
	 * Both checks run before the showVisual branch, so even a silent call uses up the one-time
	 * duplicate warning.
	 */
	@Override
	public boolean validate(boolean showVisual) {
		boolean checkNameNotEmpty = checkNameNotEmpty();
		boolean checkNoDuplicateNameExist = checkNoDuplicateNameExist();
		
		boolean isValid = true;
		if (showVisual) {
			if (!checkNameNotEmpty) {
				getHintView().setText(getResources().getString(R.string.addmed_enter_medicine_name));
				highlightOnerror();
			} else if (!checkNoDuplicateNameExist) {
				getHintView().setText(getResources().getString(R.string.message_duplicate_treatment));
				highlightOnerror();
			}
			else {
				clearHighlightOnError();
			}
			if (nameTxt.hasFocus())
				hideKeyboard(nameTxt);
		}
		
		// The non-short-circuit OR evaluates both flags, but both are already computed above, so
		// the result matches ||.
		if (!checkNameNotEmpty | !checkNoDuplicateNameExist)
			wasInvalid = true;
		
		isValid = checkNameNotEmpty && checkNoDuplicateNameExist;
		return isValid;
				
	}
	
	/**
	 * Returns false once for a name that is already an active treatment for the group's user, then
	 * true on the next call. Example: the first validate fails with the duplicate hint; pressing
	 * on again without typing passes, because duplicateMessageShow is now true.
	 */
	private boolean checkNoDuplicateNameExist() {
		
		boolean retVal = true;
		
		// Editing an existing medicine always passes, since its own name would otherwise count as
		// a duplicate.
		if (listener.isEditMedicineMode())
			return retVal;
		
		Application mApp = (Application) getContext().getApplicationContext();
		// A non-null result from the lookup means a matching active treatment exists.
		if (new ScheduleHelper(mApp).isActiveTreatmentForUser(getGroup().getMedicine().getName(), getGroup().getUser()) != null) {
			// check if it already was presented to user once
			retVal = duplicateMessageShow;
			duplicateMessageShow = true;
		}
		return retVal;
	}
	
	/**
	 * Caches the three child views of a suggestion row so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView medName;
		TextView medDescr;
	}

	
	/**
	 * The adapter keeps its own items list instead of ArrayAdapter's storage, so getCount and
	 * getItem are overridden to read it under ITEMS_LOCK.
	 */
	public static class ZallaviaAutoCompleteAdapter extends ArrayAdapter<PreDefinedMedBase> implements Filterable {

		private final LayoutInflater li;
		final AddMedNameCard card;
		/**
		 * Guards items between the filter's publish step and the list view's reads of count and
		 * items.
		 */
		final Object ITEMS_LOCK = new Object();
		List<PreDefinedMedBase> items = new ArrayList<PreDefinedMedBase>();
		
		public ZallaviaAutoCompleteAdapter(AddMedNameCard card, Context context,int textViewResourceId) {
			super(context, textViewResourceId);
			this.card = card;
			li = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row carries its holder as the tag; a new row is inflated and tagged once.
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder)convertView.getTag();				
			}
			else {
				convertView = li.inflate(R.layout.med_autocomplete_line, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.med_autocomplete_line_icon);
				holder.medName = (TextView) convertView.findViewById(R.id.med_autocomplete_line_name);
				holder.medDescr = (TextView) convertView.findViewById(R.id.med_autocomplete_line_details);
				convertView.setTag(holder);
			}
			
			PreDefinedMedBase item = getItem(position);
			// A pill icon is drawn only when shape and color are both set and PillColors accepts
			// the pair; otherwise INVISIBLE keeps the icon's space so the text stays aligned.
			if (!TextUtils.isEmpty(item.shape) && !TextUtils.isEmpty(item.color) 
					&& PillColors.isMedHasShapeAndColor(item.color, item.shape, card.getContext())) {
				Bitmap bitmap = PillBitmapHelper.createPillBitmap(item.shape, item.color, getContext());
				holder.icon.setImageBitmap(bitmap);
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
			
			holder.medName.setText(item.name);
			// A description resource id takes precedence over the plain desc text; with neither,
			// the description view is removed from the layout.
			if (item.shortDescriptionResId > 0) {
				CharSequence descr = card.getResources().getString(item.shortDescriptionResId);
				holder.medDescr.setText(descr);
				holder.medDescr.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(item.desc)) {
				holder.medDescr.setText(item.desc);
				holder.medDescr.setVisibility(View.VISIBLE);
			}
			else {
				holder.medDescr.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	
		@Override
		public int getCount() {
			synchronized(ITEMS_LOCK) {
				return items.size();
			}
		}

		
		
		@Override
		public PreDefinedMedBase getItem(int position) {
			synchronized(ITEMS_LOCK) {
				return items.get(position);
			}
		}

		@Override
		public Filter getFilter() {
	        return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
		            if(constraint != null) {
		            	// A new fetcher is made for each query; it reads the user's country from
		            	// the card's group.
		            	ZallaviaMedNamesFetcher medsFetcher = new ZallaviaMedNamesFetcher(card);
		            	List<PreDefinedMedBase> list = null;
		            	try {		            		
		            		list = medsFetcher.fetchFromWeb(constraint.toString());
		            		// Local matches are added to the web results and the combined list is
		            		// sorted by name, ignoring case.
		            		list = medsFetcher.fetchFromPredefined(constraint.toString(), list);
		            	} catch (Exception e) {	            		
		            	}
		                filterResults.values = list;
		                filterResults.count = list.size();
		            }
		            return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					
					// An empty result clears the list and invalidates the data set, which closes
					// the drop-down instead of showing stale rows.
					synchronized(ITEMS_LOCK) {
						if(results != null && results.count > 0) {
							items.clear();
							@SuppressWarnings("unchecked")
							List<PreDefinedMedBase> aList = (List<PreDefinedMedBase>)results.values;
							items.addAll(aList);
						    notifyDataSetChanged();
						} else {
							items.clear();
							notifyDataSetInvalidated();
						}
					}
				}
			};
		}
	}
	
	
	/**
	 * Same structure as the PreDefinedMedBase adapter, but for PreDefinedMedicineOld rows, using
	 * the ac_med_line layout, no view holder, and the item set as each row's tag.
	 */
	public static class AutoCompleteAdapter extends ArrayAdapter<PreDefinedMedicineOld> implements Filterable {

		private final LayoutInflater li;
		final AddMedNameCard card;
		final Object ITEMS_LOCK = new Object();
		List<PreDefinedMedicineOld> items = new ArrayList<PreDefinedMedicineOld>();
		
		public AutoCompleteAdapter(AddMedNameCard card, Context context,int textViewResourceId) {
			super(context, textViewResourceId);
			this.card = card;
			li = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view;
			if (convertView != null) {
				view = (ViewGroup)convertView;				
			}
			else {
				// Inflated without a parent, so layout params from the row XML root are not
				// applied.
				view = (ViewGroup) li.inflate(R.layout.ac_med_line, null);
			}
			
			PreDefinedMedicineOld medItem = getItem(position);
			view.setTag(medItem);
			
			ImageView icon = (ImageView) view.findViewById(R.id.ac_med_line_icon);
			if (medItem.shape != null && medItem.color != null) {
				Bitmap bitmap = PillBitmapHelper.createPillBitmap(medItem.shape, medItem.color, getContext());
				icon.setImageBitmap(bitmap);
				icon.setVisibility(View.VISIBLE);
			} else {
				// Unlike the PreDefinedMedBase adapter, the icon is removed (GONE), so rows
				// without a pill shift their text left.
				icon.setVisibility(View.GONE);
			}
	
			TextView name = (TextView) view.findViewById(R.id.ac_med_line_name);
			name.setText(medItem.name);

			TextView details = (TextView) view.findViewById(R.id.ac_med_line_details);
			if (medItem.shortDescriptionResId > 0) {
				CharSequence descr = card.getResources().getString(medItem.shortDescriptionResId);
				details.setText(descr);
				details.setVisibility(View.VISIBLE);
			} else {
				details.setVisibility(View.GONE);
			}
			
			return view;
		}
	
		@Override
		public int getCount() {
			synchronized(ITEMS_LOCK) {
				return items.size();
			}
		}

		@Override
		public PreDefinedMedicineOld getItem(int position) {
			synchronized(ITEMS_LOCK) {
				return items.get(position);
			}
		}

		@Override
		public Filter getFilter() {
	        return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
		            if(constraint != null) {
		            	MedNamesFetcher medsFetcher = new MedNamesFetcher();
		            	List<PreDefinedMedicineOld> list = null;
		            	try {		            		
		            		list = medsFetcher.fetchFromWeb(constraint.toString());
		            		list = medsFetcher.fetchFromPredefined(constraint.toString(), list);
		            	} catch (Exception e) {	            		
		            	}
		                filterResults.values = list;
		                filterResults.count = list.size();
		            }
		            return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					
					synchronized(ITEMS_LOCK) {
						if(results != null && results.count > 0) {
							items.clear();
							@SuppressWarnings("unchecked")
							List<PreDefinedMedicineOld> aList = (List<PreDefinedMedicineOld>)results.values;
							items.addAll(aList);
						    notifyDataSetChanged();
						} else {
							items.clear();
							notifyDataSetInvalidated();
						}
					}
				}
			};
		}
	}
	
	/**
	 * Orders by name ignoring case; if either side is null the pair compares as equal.
	 */
	public static class PreDefinedMedicineComparator implements Comparator<PreDefinedMedicineOld> {
		@Override
		public int compare(PreDefinedMedicineOld lhs, PreDefinedMedicineOld rhs) {
			int ret = 0;
			if (lhs != null && rhs != null)
				ret = lhs.getName().compareToIgnoreCase(rhs.getName());
			return ret;
		}
	}
	
	/**
	 * Same ordering as the comparator above, for PreDefinedMedBase items.
	 */
	public static class ZallaviaPreDefinedMedicineComparator implements Comparator<PreDefinedMedBase> {
		@Override
		public int compare(PreDefinedMedBase lhs, PreDefinedMedBase rhs) {
			int ret = 0;
			if (lhs != null && rhs != null)
				ret = lhs.getName().compareToIgnoreCase(rhs.getName());
			return ret;
		}
	}

    public static class MedNamesFetcher {

        /**
         * Never throws: a network or JSON error is logged and the items parsed so far are
         * returned.
         */
        public List<PreDefinedMedicineOld> fetchFromWeb(String in) {
            List<PreDefinedMedicineOld> list = new ArrayList<PreDefinedMedicineOld>();
            try {
                // The query is URL-encoded as UTF-8 so spaces and symbols in the typed name reach
                // the service intact.
                HttpURLConnection connection = (HttpURLConnection) new URL("https://www.healthline.com/v2/druginputautocomplete?query="
                        + URLEncoder.encode(in, "UTF-8")).openConnection();
                try {
                    String response = readStream(new BufferedInputStream(connection.getInputStream()));
                    JSONArray drugs = new JSONObject(response).optJSONArray("Drugs");
                    if (drugs != null && drugs.length() > 0) {
                        int length = drugs.length();
                        for (int i = 0; i < length; i++) {
                            String term = drugs.getJSONObject(i).optString("Term");
                            // Terms made only of digits are skipped.
                            if (!TextUtils.isDigitsOnly(term)) {
                                if (!TextUtils.isEmpty(term)) {
                                    // Capitalizes only the first character, so "aspirin" becomes
                                    // "Aspirin" while the rest of the term keeps its case.
                                    term = Character.toUpperCase(term.charAt(0)) + term.substring(1);
                                }
                                // Terms containing this fixed name are left out of the
                                // suggestions.
                                if (term.indexOf("Humira Pen") == -1) {
                                    list.add(PreDefinedMedicineOld.interceptMedName(term));
                                }
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Mlog.w("addmed", "error fetching autocomplete results");
            }
            return list;
        }

        /**
         * Adds every predefined entry whose key contains the input (a case-sensitive substring
         * match) to inputList in place, sorts it, and returns that same list.
         */
        public List<PreDefinedMedicineOld> fetchFromPredefined(String in, List<PreDefinedMedicineOld> inputList) {
            for (Map.Entry<String, PreDefinedMedicineOld> entry : PreDefinedMedicineOld.TEMP_MEDS.entrySet()) {
                if (entry != null && entry.getKey().contains(in)) {
                    inputList.add(entry.getValue());
                }
            }
            Collections.sort(inputList, new PreDefinedMedicineComparator());
            // drop neighbours with the same name (case-insensitive) after sorting
            for (int i = 1; i < inputList.size(); i++) {
                PreDefinedMedicineOld previous = inputList.get(i - 1);
                PreDefinedMedicineOld current = inputList.get(i);
                // Example: sorted [Advil, advil, Aleve] removes index 1, steps i back to 0, then
                // the loop's increment compares Advil with Aleve at index 1, so runs of three or
                // more duplicates are also collapsed.
                if (previous.getName().equalsIgnoreCase(current.getName())) {
                    inputList.remove(i);
                    i--;
                }
            }
            return inputList;
        }

        /**
         * Lines are joined with no separator, which is enough for a single JSON document; read
         * errors are printed and the text read so far is returned.
         */
        private String readStream(InputStream in) {
            StringWriter writer = new StringWriter();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return writer.toString();
        }
    }

    /**
     * Fetches suggestions through the app's web service helper using the card's user country, and
     * returns PreDefinedMedBase items with pill data cleaned up.
     */
    public static class ZallaviaMedNamesFetcher {
        final AddMedNameCard card;
        public ZallaviaMedNamesFetcher(AddMedNameCard card) {
            this.card = card;
        }

        /**
         * Returns an empty list if the response is not OK or the request throws; when only the
         * shape and color cleanup fails, the raw response list is returned.
         */
        public List<PreDefinedMedBase> fetchFromWeb(String in) {

            List<PreDefinedMedBase> list = new ArrayList<PreDefinedMedBase>();
            try {
                String country = card.getGroup().getUser().getCountry();
                // runBlocking waits for the response on the calling thread, which is the Filter's
                // worker thread when used by the adapter.
                AutoCompleteResponse response = (AutoCompleteResponse) WebServiceHelper.createMedAutoCompleteRequest(card.getContext(), in, country)
                        .runBlocking(card.getContext()).getResponseDetails();

                if (!response.isOk()) {
                    return list;
                }
                list = response.getMedicationList();

            } catch (Exception e) {
                Mlog.w("addmed", "error fetching autocomplete results");
                return list;
            }

            try {
                // Rewrites each item's color and shape in place before the items are shown.
                return card.getMedListWithShapesAndColors(list);
            } catch (Exception e) {
            }
            Mlog.w("addmed", "error fetching autocomplete results");

            return list;
        }

        /**
         * Unlike the PreDefinedMedicineOld fetcher, this merge sorts but does not remove entries
         * with the same name.
         */
        public List<PreDefinedMedBase> fetchFromPredefined(String in, List<PreDefinedMedBase> inputList) {
           Map<String, PreDefinedMedBase> preDefinedList = PreDefinedMedBase.getPreDefinedMeds();
            for (Map.Entry<String, PreDefinedMedBase> entry : preDefinedList.entrySet()) {
            	if (entry != null && entry.getKey().contains(in)) {
            		inputList.add(entry.getValue());
            	}            	
            }
            Collections.sort(inputList, new ZallaviaPreDefinedMedicineComparator());
            return inputList;
        }

    }

    /**
     * Mutates and returns the given list: each color is reduced by getFirstColor, and any item
     * whose shape and color pair PillColors rejects loses both, so its row shows no icon.
     */
    public List<PreDefinedMedBase> getMedListWithShapesAndColors(List<PreDefinedMedBase> list) {
        for (PreDefinedMedBase medItem : list) {
            medItem.color = medItem.getFirstColor(medItem.color);
            if (!PillColors.isMedHasShapeAndColor(medItem.color, medItem.shape, getContext())) {
                medItem.shape = null;
                medItem.color = null;
            }
        }
        return list;
    }
}
