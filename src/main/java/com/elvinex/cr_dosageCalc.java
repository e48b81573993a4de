/*
 * A screen fragment that lists medicines with a per-weight dose and shows each one's calculated
 * dose for a patient weight typed in pounds or kilograms. onCreateView reads style values into
 * fields and builds the header, weight controls and list. onStart then fills childItems once, from
 * a cached file, a download or the screen's own JSON. A download runs on DownloadScreenDataWorker,
 * which stores its text in the shared JSONData field and messages downloadScreenDataHandler to
 * parse it. The adapter recomputes every dose from the weight field whenever a row is drawn, so
 * the calculate and clear buttons work by making the list redraw.
 */
package com.elvinex;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaltadex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener in onCreateView, only to keep isFlinging in step
 * with the scroll state.
 */
public class cr_dosageCalc extends BT_fragment implements AbsListView.OnScrollListener {

	/**
	 * Set at the end of onCreateView; onResume checks it together with didLoadData.
	 */
	private boolean didCreate = false;
	/**
	 * True only after parseScreenData found a childItems array; onCreateView resets it so each new
	 * view loads again, and onStart skips loading while it is true.
	 */
	private boolean didLoadData = false;
	/**
	 * Written by the download thread and read by downloadScreenDataHandler once the worker's
	 * message arrives; empty text there is treated as a failed download.
	 */
	private String JSONData = "";
	private ArrayList<BT_item> childItems = null;
	/**
	 * medWidths and dosageWidths are sized to the item count, filled with zeros, on the adapter's
	 * first getCount call with a non-empty list.
	 */
	private int[] medWidths = null; 
	private int[] dosageWidths = null; 

	private final int selectedIndex = -1;
	/**
	 * True while the list is in a fling and false in every other scroll state, as set by
	 * onScrollStateChanged.
	 */
	public boolean isFlinging = false;
	/**
	 * Lets getCount size the width arrays once, on its first call with a non-empty list.
	 */
	private boolean isInitialLoad = true;
	
	private ListView myListView = null;
	private ChildItemAdapter childItemAdapter;
	
	/**
	 * The weight field is read again by every getView call and by performCalculation; its text,
	 * not a stored number, is the only weight state.
	 */
	private EditText patientWeight = null;
	private RadioButton lbsButton = null;
	private RadioButton kgsButton = null;
	public Button clearButton = null;
	public Button calculateButton = null;

	private TextView medLabel = null;
	private TextView spacing1Label = null;
	private TextView dosageLabel = null;
	private TextView calcLabel = null;
	/**
	 * Shows the weight in both units after a calculate press; its color comes from
	 * patientWeightColor.
	 */
	private TextView patientWeightForCalcs = null;
	
	/**
	 * Empty when the screen has no download source; onCreateView, onStart, performCalculation,
	 * refreshScreenData and the options menu test its length before using it.
	 */
	public String dataURL = "";
	/**
	 * Cache file name built from the screen's item id, so each screen keeps its own copy; the
	 * worker also receives it as the name to save the download under.
	 */
	public String saveAsFileName = "";

	public String listStyle = "";
	public String preventAllScrolling = "";
	public String listBackgroundColor = "";
	public String listRowBackgroundColor = "";
	public String listRowSelectionStyle = "";
	public String listTitleFontColor = "";
	public String listRowSeparatorColor = "";
	public String headerBGcolor = "";
	public String listDescriptionFontColor = "";
	/**
	 * Font sizes for the dosage and calculation columns, read in onCreateView from the large- or
	 * small-device style keys.
	 */
	public int dosageSize = 0;
	public int calcSize = 0;
	public String patientWeightColor = "";
	
	/**
	 * Applied in the adapter as the height of each row's dosage and calculation views.
	 */
	public int listRowHeight = 0;
	public int listTitleHeight = 0;
	public int listTitleFontSize = 18;
	public int listDescriptionFontSize = 0;

    /**
     * Only the worker from the latest refreshScreenData call is kept here, and onStop waits on
     * that one.
     */
    private DownloadScreenDataWorker downloadScreenDataWorker;

	/**
	 * Resolves every style value the adapter later reads, wires the two buttons, and gives the
	 * list its adapter while childItems is still empty, so the list starts with no rows until
	 * onStart loads data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType() + "\" itemNickname: \"" + screenData.getItemNickname() + "\"");
		
		// Each view creation starts with an empty list and loads again, so the rows come from the
		// next parseScreenData.
		childItems = new ArrayList<BT_item>();
		didLoadData = false;
		
		// dataURL comes from the screen's JSON with an empty default; the cache name joins the
		// item id and a fixed suffix.
		dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");
		saveAsFileName = screenData.getItemId() + "_screenData.txt";

	    ///////////////////////////////
	    // flush the cache!
	    ///////////////////////////////
		if (dataURL.length() < 1) {
			// With no URL any cached copy is removed, so onStart skips the cache branch and reads
			// rows from the screen's configuration instead of an older download.
			BT_fileManager.deleteFile(saveAsFileName);
		}
		listBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listBackgroundColor", "0");
		preventAllScrolling = BT_strings.getStyleValueForScreen(screenData, "preventAllScrolling", "0");
		
		listBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listBackgroundColor", "clear");
		listRowBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "listRowBackgroundColor", "clear");
		listRowSelectionStyle = BT_strings.getStyleValueForScreen(screenData, "listRowSelectionStyle", "");
		listTitleFontColor = BT_strings.getStyleValueForScreen(screenData, "listTitleFontColor", "#000000");
		listRowSeparatorColor = BT_strings.getStyleValueForScreen(screenData, "listRowSeparatorColor", "#cecece");
		// The description color falls back to the title color and, on the next line, the header
		// background to the separator color, so a screen that sets only those two still gets a
		// full color set.
		listDescriptionFontColor = BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontColor", listTitleFontColor);
		headerBGcolor = BT_strings.getStyleValueForScreen(screenData, "headerBGcolor", listRowSeparatorColor);
		String backgroundColor = BT_strings.getStyleValueForScreen(screenData, "backgroundColor", "");
		patientWeightColor = BT_strings.getStyleValueForScreen(screenData, "patientWeightColor", "#990000");
		
		/////////////////////////////////
		// clean up the color scheme
		/////////////////////////////////			
		if (backgroundColor.equalsIgnoreCase(listTitleFontColor)) {
			// When the title text would match the screen background it is swapped for contrast:
			// black text on a black background becomes #FFFFFF, and any other matching color
			// becomes #000000.
			if (listTitleFontColor.equalsIgnoreCase("#000000")) {
				listTitleFontColor = "#FFFFFF";
			} else {
				listTitleFontColor = "#000000";
			}
		}

		/////////////////////////////////////////
		// get device-specific row heights, etc
		/////////////////////////////////////////		
		if (elvinex_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
			BT_debugger.showIt(fragmentName + ": device is a tablet");
			// Each size goes through Integer.parseInt, so a style value must be a whole number
			// such as "100"; the defaults of the two branches differ only in the description font
			// size, 12 on a large device against 10 on a phone.
			listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listRowHeightLargeDevice", "100"));
			listTitleHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleHeightLargeDevice", "50"));
			listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeLargeDevice", "20"));
			listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontSizeLargeDevice", "12"));
			dosageSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listDosageFontSizeLargeDevice", "12"));
			calcSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listCalcFontSizeLargeDevice", "12"));
		    } else {
			BT_debugger.showIt(fragmentName + ": device is a phone");
			listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listRowHeightSmallDevice", "100"));
			listTitleHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleHeightSmallDevice", "50"));
			listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listTitleFontSizeSmallDevice", "20"));
			listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listDescriptionFontSizeSmallDevice", "10"));
			dosageSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listDosageFontSizeSmallDevice", "12"));
			calcSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData, "listCalcFontSizeSmallDevice", "12"));
		}  
		BT_debugger.showIt(fragmentName + ": listRowHeight=" + listRowHeight);

		///////////////////////////////////
		// NOW generate the view
		///////////////////////////////////		
		View thisScreensView = inflater.inflate(R.layout.cr_screen_dosagecalc, container, false);
		
		patientWeight = thisScreensView.findViewById(R.id.patientWeight);
		clearButton = thisScreensView.findViewById(R.id.clearButton);
		calculateButton = thisScreensView.findViewById(R.id.calculateButton);
		// Clear empties the weight and redraws the rows; calculate updates the weight label and
		// reloads the rows, which redraws them with the new weight.
		clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearPressed(v);
            }
		});
		calculateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performCalculation(v);
            }
		});
		lbsButton = thisScreensView.findViewById(R.id.lbsButton);
		kgsButton = thisScreensView.findViewById(R.id.kgsButton);
		// The unit buttons use the title color, which may already have been swapped for contrast
		// above.
		lbsButton.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
		kgsButton.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
		
		medLabel = thisScreensView.findViewById(R.id.medicineLabel);
		spacing1Label = thisScreensView.findViewById(R.id.spacing1);
		dosageLabel = thisScreensView.findViewById(R.id.dosageLabel);
		TextView spacing2 = thisScreensView.findViewById(R.id.spacing2);
		calcLabel = thisScreensView.findViewById(R.id.calcLabel);
		patientWeightForCalcs = thisScreensView.findViewById(R.id.patientWeightForCalcsLabel);
		patientWeightForCalcs.setTextColor(BT_color.getColorFromHexString(patientWeightColor));
		
        myListView = thisScreensView.findViewById(R.id.listView);
        // The scroll listener only feeds isFlinging; scroll bars and fast scroll are turned off
        // for this list.
        myListView.setOnScrollListener(this);
        
        myListView.setVerticalScrollBarEnabled(false);
        myListView.setHorizontalScrollBarEnabled(false);
        myListView.setFastScrollEnabled(false);
        myListView.setSmoothScrollbarEnabled(false);
        
        // The adapter is created here before any data exists; parseScreenData later sets this same
        // adapter again to make the list rebuild its rows.
        childItemAdapter = new ChildItemAdapter();
        myListView.setAdapter(childItemAdapter);
        preventAllScrolling = "1";

        // The background color defaults to "clear", so this branch runs unless the looked-up value
        // is empty; the same color is used as both cache color hint and list background.
        if (listBackgroundColor.length() > 0) {
            myListView.setCacheColorHint(BT_color.getColorFromHexString(listBackgroundColor));
            myListView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
        }
        // The header labels get headerBGcolor only inside this branch, so an empty separator color
        // also leaves the header backgrounds unset.
        if (listRowSeparatorColor.length() > 0) {
            ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
            myListView.setDivider(dividerColor);
            myListView.setDividerHeight(1);
            medLabel.setBackgroundColor(BT_color.getColorFromHexString(headerBGcolor));
            spacing1Label.setBackgroundColor(BT_color.getColorFromHexString(headerBGcolor));
            dosageLabel.setBackgroundColor(BT_color.getColorFromHexString(headerBGcolor));
            spacing2.setBackgroundColor(BT_color.getColorFromHexString(headerBGcolor));
            calcLabel.setBackgroundColor(BT_color.getColorFromHexString(headerBGcolor));
        }
        
        // If any view already holds focus when this screen is built, the soft keyboard is
        // dismissed from that view's window.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
        	/////////////////////////////////////////
        	// hide the keyboard
        	/////////////////////////////////////////
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        
        didCreate = true;

		return thisScreensView;

	}	// end View onCreateView
	
	////////////////////////////////
	@Override
    public void onStart() {
        // Chooses the data source only while didLoadData is false; an empty or failed parse leaves
        // it false, so the next onStart tries again.
        super.onStart();

        //////////////////////////////
        // load the data?
        //////////////////////////////
        if (childItemAdapter == null) {
            // Creates an adapter if none exists; this one is not set on the list here, only by
            // parseScreenData.
            childItemAdapter = new ChildItemAdapter();
        }

        // The data loads once per view. A cached file wins over the URL, and the URL
        // wins over the app configuration.
        if (didLoadData == false) {
        	// The file name always carries the fixed suffix, so this length test passes whenever
        	// onCreateView has run.
        	if (saveAsFileName.length() > 1) {
        		if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {
                    BT_debugger.showIt(fragmentName + ":onStart using cached screen data");
                    parseScreenData(BT_fileManager.readTextFileFromCache(saveAsFileName));
        		} else if (dataURL.length() > 1) {
                    BT_debugger.showIt(fragmentName + ":onStart downloading screen data from URL");
        			// A download finishes later through downloadScreenDataHandler, so the rows
        			// stay empty until then.
        			refreshScreenData();
        		} else {
                    BT_debugger.showIt(fragmentName + ":onStart using data from app's configuration file");
                    // An empty string tells parseScreenData to take childItems from the screen's
                    // own JSON.
                    parseScreenData("");
        		}	
        	}
        }
    }

	///////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();

        if (didCreate && didLoadData) {
        	// nothing yet
        }
    }

    ///////////////////////////////////
    @Override
    public void onPause() {
        super.onPause();
    }

    ///////////////////////////////////
    @Override
    public void onStop() {
        super.onStop();
        
        // Clears the worker's running flag, then blocks until the download thread ends; join is
        // retried after any exception, such as an interrupt, so onStop does not return while that
        // thread is alive.
        if ( downloadScreenDataWorker != null ) {
            downloadScreenDataWorker.setThreadRunning(false);
            boolean retry = true;
            while (retry) {
                try {
                    downloadScreenDataWorker.join();
                    retry = false;
                } catch (Exception e) {
                    
                }
            }
        }
    }

    ///////////////////////////////////
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	/////////////////////////////////////
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            isFlinging = false;
        } else {
            isFlinging = true;
        }
    }

    //////////////////////////////////
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	///////////////////////////////////
    private class ChildItemAdapter extends BaseAdapter {

      	/**
      	 * Chevron drawables are loaded only when a new row is inflated; the four view fields hold
      	 * the views of whichever row getView bound last, since each call looks them up again in
      	 * its own row.
      	 */
      	Drawable chevron_detailsDrawable = null;
      	Drawable chevron_arrowDrawable = null;
      	TextView titleView = null;
      	TextView descriptionView = null;
      	TextView dosageView = null;
      	TextView calcView = null;
    	
        /**
         * The count returned includes the blank row parseScreenData appends, so three medicines
         * give four rows.
         */
        @Override
        public int getCount() {
            BT_debugger.showIt(fragmentName + ":ChildItemAdapter getCount=" + childItems.size());
            if (childItems.size() > 0 && isInitialLoad) {
		        for (int i = 0; i < childItems.size(); i++) {
		            medWidths = new int[childItems.size()];
		            dosageWidths = new int[childItems.size()];
		            medWidths[i] = 0;
		            dosageWidths[i] = 0;
		            BT_debugger.showIt(fragmentName + ": medWidths["+i+"]=" + medWidths[i]);
		            BT_debugger.showIt(fragmentName + ": dosageWidths["+i+"]=" + dosageWidths[i]);
		        	isInitialLoad = false;
		        }
            }
            return childItems.size();
        }

        @Override
        public Object getItem(int position) {
        	BT_debugger.showIt(fragmentName + ":ChildItemAdapter getItem");
        	// A position equal to the size, one past the last row, yields null here and -1 from
        	// getItemId rather than an index error.
        	return position == childItems.size() ? null : childItems.get(position);
        }

        @Override
        public long getItemId(int position) {
        	return position == childItems.size() ? -1 : childItems.get(position).getItemIndex();
        }

        /**
         * Builds one row and computes its dose from the current weight field and unit buttons on
         * every call, so any redraw of the list is a recalculation.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	BT_debugger.showIt(fragmentName + ": row #" + position);
            View rowView = convertView;
        	BT_debugger.showIt(fragmentName + ":getView");
        	String titleText = "";
            String descriptionText = "";
        	String dosageText = "";
        	String maxDosageText = "";
        	String staticDosageText = "";
        	String dosageTextLow = "";
        	String dosageTextHigh = "";
        	String theWeightAsString = "";
        	String dosageMeasurement = "mg/kg";
        	String calcMeasurement = "mg";
            BT_item tmpItem = childItems.get(position);
            titleText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", "");
            descriptionText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "descriptionText", "");
            // Each dose field defaults to the text "0", and "0" also marks a field as unused when
            // the row's mode is chosen below.
            dosageText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "dosageAmount", "0");
            maxDosageText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "maxDosageAmount", "0");
            staticDosageText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "staticDosageAmount", "0");
            dosageTextLow = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "dosageAmountLow", "0");
            dosageTextHigh = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "dosageAmountHigh", "0");
            // The code maps case-insensitively to two labels, the per-kilogram unit for the dosage
            // column and the matching total for the calculated column; "mcgKgMin" gives
            // "mcg/kg/min" and "mcg/min", and an unknown code keeps the defaults "mg/kg" and "mg".
            String getMeas = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "dosageMeasurement", "mgKg");
            if ( getMeas.equalsIgnoreCase("mgKg") ) {
                dosageMeasurement = "mg/kg";
            } else if ( getMeas.equalsIgnoreCase("gKg") ) {
                dosageMeasurement = "g/kg";
            } else if ( getMeas.equalsIgnoreCase("mcgKg") ) {
                dosageMeasurement = "mcg/kg";
            } else if ( getMeas.equalsIgnoreCase("mgKgMin") ) {
                dosageMeasurement = "mg/kg/min";
            } else if ( getMeas.equalsIgnoreCase("mcgKgMin") ) {
                dosageMeasurement = "mcg/kg/min";
            } else if ( getMeas.equalsIgnoreCase("mcgKgHr") ) {
                dosageMeasurement = "mcg/kg/hr";
            } else if ( getMeas.equalsIgnoreCase("unKgHr") ) {
                dosageMeasurement = "units/kg/hr";
            }
            if ( getMeas.equalsIgnoreCase("mgKg") ) {
                calcMeasurement = "mg";
            } else if ( getMeas.equalsIgnoreCase("gKg") ) {
                calcMeasurement = "g";
            } else if ( getMeas.equalsIgnoreCase("mcgKg") ) {
                calcMeasurement = "mcg";
            } else if ( getMeas.equalsIgnoreCase("mgKgMin") ) {
                calcMeasurement = "mg/min";
            } else if ( getMeas.equalsIgnoreCase("mcgKgMin") ) {
                calcMeasurement = "mcg/min";
            } else if ( getMeas.equalsIgnoreCase("mcgKgHr") ) {
                calcMeasurement = "mcg/hr";
            } else if ( getMeas.equalsIgnoreCase("unKgHr") ) {
                calcMeasurement = "units/hr";
            }
            ///////////////////
        	if (rowView == null) {
        		// Recycled rows skip inflation, but every text, size and color below is set again
        		// so nothing from the previous item remains.
        		chevron_detailsDrawable = BT_fileManager.getDrawableByName("bt_chevron_details.png");
        		chevron_arrowDrawable = BT_fileManager.getDrawableByName("bt_chevron_arrow.png");
                LayoutInflater inflater = (LayoutInflater) elvinex_appDelegate.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	rowView = inflater.inflate(R.layout.cr_dosagecalc_cell, null);
        	}
            titleView = rowView.findViewById(R.id.medicine);
            titleView.setTextSize(listTitleFontSize);
            descriptionView = rowView.findViewById(R.id.crDescription);
            descriptionView.setTextSize(listDescriptionFontSize);
            dosageView = rowView.findViewById(R.id.dosage);
            dosageView.setTextSize(dosageSize);
            // Only the dosage and calculation columns take listRowHeight; the title and
            // description keep their wrapped height.
            dosageView.setHeight(listRowHeight);
            calcView = rowView.findViewById(R.id.calculation);
            calcView.setTextSize(calcSize);
            calcView.setHeight(listRowHeight);

            ////////////////////////////
            // set the tag for later use
            ////////////////////////////
            rowView.setTag(tmpItem);
            
            // Colors are set only when the title color is non-empty; the description uses its own
            // color, which defaults to the title color.
            if (listTitleFontColor.length() > 0) {
                titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
                descriptionView.setTextColor(BT_color.getColorFromHexString(listDescriptionFontColor));
                dosageView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
                calcView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
            }
            ///////////////////////
            if ( staticDosageText.equals("0") ) {
	            // Mode choice: a static amount other than "0" is shown as text in both columns;
	            // otherwise a dosageAmount of "0" means the row uses the low–high range, and any
	            // other value is a single per-kilogram dose.
	            if (dosageText.equals("0")) {
		            // The range bounds must be numeric text, as they are parsed here with no
		            // fallback.
		            double dosageAmountLow = Double.parseDouble(dosageTextLow);
		            double dosageAmountHigh = Double.parseDouble(dosageTextHigh);
		            theWeightAsString = "0";
		            if ( patientWeight.getText().length() > 0 ) {
		            	theWeightAsString = patientWeight.getText().toString();
		            }
		            // Rows read the weight field every time they are drawn, so redrawing the list
		            // is what recalculates every dose. An empty field, or text that is not a
		            // number, counts as zero.
		            double theWeight = 0.0;
		            try {
		                theWeight = Double.parseDouble(theWeightAsString);
		            } catch (NumberFormatException e) {
		                // a weight that is not a number counts as zero
		            }
                	BT_debugger.showIt(fragmentName + ": patientWeight=" + theWeight);
                	// Pounds apply only when the lbs button is checked; with neither button
                	// checked the weight counts as kilograms and the factor stays 1.0.
                	Boolean isLbs = lbsButton.isChecked();
                	Boolean isKgs = kgsButton.isChecked();
                	if ( !isLbs ) {
                		isKgs = true;
                	}
                	double poundsToKilograms = 0.453592;
                	if ( isKgs == true ) {
                		poundsToKilograms = 1.0;
                	}
                	BT_debugger.showIt(fragmentName + ":perform calc");
                    // With 150 lbs at 0.1–0.2 mg/kg: 150 × 0.1 × 0.453592 ≈ 6.80 and 150 × 0.2 ×
                    // 0.453592 ≈ 13.61, shown as 6.8-13.6 mg after rounding.
                    double calcAmountLow = (theWeight * dosageAmountLow) * poundsToKilograms;
                    double calcAmountHigh = (theWeight * dosageAmountHigh) * poundsToKilograms;
                    double maxDosage = 0.0;
                    try {
                        maxDosage = Double.parseDouble(maxDosageText);
                    } catch (NumberFormatException e) {
                    	// this really isn't an important error message
                    }
                    // Both values of the range are held to the cap, so with 70 kg, 0.01–0.02 mg/kg
                    // and a cap of 1.0, the row reads 0.7-1.0 mg.
                    if ( maxDosage > 0 && calcAmountHigh > maxDosage ) {
                        calcAmountHigh = maxDosage;
                    }
                    if ( maxDosage > 0 && calcAmountLow > maxDosage ) {
                        calcAmountLow = maxDosage;
                    }
                    // The per-kilogram column rounds to two places and the calculated column to
                    // one, so a dose of 0.125 mg/kg shows as 0.13.
                    dosageView.setText( round(dosageAmountLow,2) + "-" + round(dosageAmountHigh,2) + " " + dosageMeasurement);
                    calcView.setText( round(calcAmountLow,1) + "-" + round(calcAmountHigh,1) + " " + calcMeasurement);
	            } else {
		            // Single-dose mode parses dosageAmount with no fallback, so it must be
		            // numeric; the weight and unit handling repeat the range branch.
		            double dosageAmount = Double.parseDouble(dosageText);
		            theWeightAsString = "0";
		            if ( patientWeight.getText().length() > 0 ) {
		            	theWeightAsString = patientWeight.getText().toString();
		            }
		            double theWeight = 0.0;
		            try {
		                theWeight = Double.parseDouble(theWeightAsString);
		            } catch (NumberFormatException e) {
		                // a weight that is not a number counts as zero
		            }
                	BT_debugger.showIt(fragmentName + ": patientWeight=" + theWeight);
                	Boolean isLbs = lbsButton.isChecked();
                	Boolean isKgs = kgsButton.isChecked();
                	if ( !isLbs ) {
                		isKgs = true;
                	}
                	double poundsToKilograms = 0.453592;
                	if ( isKgs == true ) {
                		poundsToKilograms = 1.0;
                	}
                	BT_debugger.showIt(fragmentName + ":perform calc");
                    // With 70 kg at 0.5 mg/kg and a maxDosageAmount of 30: 70 × 0.5 × 1.0 = 35,
                    // held to 30 below and shown as 30.0 mg.
                    double calcAmount = (theWeight * dosageAmount) * poundsToKilograms;
                    double maxDosage = 0.0;
                    try {
                        maxDosage = Double.parseDouble(maxDosageText);
                    } catch (NumberFormatException e) {
                    	// this really isn't an important error message
                    }
                    // A cap applies only when positive; the default "0" and text that does not
                    // parse both leave maxDosage at 0, so the total has no limit.
                    if ( maxDosage > 0 && calcAmount > maxDosage ) {
                        calcAmount = maxDosage;
                    }
                    dosageView.setText( round(dosageAmount,2) + " " + dosageMeasurement);
                    calcView.setText( round(calcAmount,1) + " " + calcMeasurement);
	            }
            } else {
            	// Static text is copied unchanged into both columns and is not scaled by weight.
            	dosageView.setText( staticDosageText);
                calcView.setText( staticDosageText);
            }
            titleView.setText(titleText);
            descriptionView.setText(descriptionText);
            // Title and description are sized to the combined width of the header's medicine label
            // and first spacer so they line up under it; before the header has been laid out those
            // widths are 0.
            int labelWidth = medLabel.getWidth() + spacing1Label.getWidth();
            LinearLayout.LayoutParams lpTitle =
                new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(lpTitle);
            descriptionView.setLayoutParams(lpTitle);
            
            ///////////////////////
            // set row background color
            ///////////////////////
            rowView.setBackgroundColor(BT_color.getColorFromHexString(listRowBackgroundColor));

            // Rows with an empty item id, such as the blank row at the end of the list, have every
            // text cleared after the work above.
            if (tmpItem.getItemId().length() < 1) {
            	titleView.setText("");
            	descriptionView.setText("");
            	dosageView.setText("");
            	calcView.setText("");
            }
            
            return rowView;
    	} // end View getView
        
    }// end class ChildItemAdapter

	//////////////////////////////////////////////////////////////////////
	// worker thread to download the screen data
	//////////////////////////////////////////////////////////////////////
    public class DownloadScreenDataWorker extends Thread {
        
    	/**
    	 * threadRunning is set by refreshScreenData and onStop, and cleared at the end of run.
    	 */
    	boolean threadRunning = false;
    	String downloadURL = "";
    	String saveAsFileName = "";

    	void setThreadRunning(boolean bolRunning) {
    		threadRunning = bolRunning;
    	}
    	void setDownloadURL(String theURL) {
    		downloadURL = theURL;
    	}
    	void setSaveAsFileName(String theFileName) {
    		saveAsFileName = theFileName;
    	}

        public void run() {

            // Makes this screen the root app's current screen data before the URL is merged.
            elvinex_appDelegate.rootApp.setCurrentScreenData(screenData);
        	// The URL is the fragment's dataURL after mergeBTVariablesInString; the worker's own
        	// saveAsFileName tells the downloader where to store the result.
        	String useURL = BT_strings.mergeBTVariablesInString(dataURL);
            BT_debugger.showIt(fragmentName + ": downloading screen data from " + useURL);
            BT_downloader objDownloader = new BT_downloader(useURL);
            objDownloader.setSaveAsFileName(saveAsFileName);
            // The downloaded text goes into the fragment's shared JSONData field rather than into
            // the message.
            JSONData = objDownloader.downloadTextData();
            
            setThreadRunning(false);

            // An empty message is enough, since the handler reads JSONData itself on its own
            // thread, so parsing and view updates do not run on this worker thread.
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
        }
    }

    //////////////////////////////////////////
    // the Handler that gets info back from the DownloadScreenDataWorker
    //////////////////////////////////////////
    Handler downloadScreenDataHandler = new Handler() {
        // Created with no looper argument, so it binds to the looper of the thread that constructs
        // the fragment and handles messages there; failure is detected only as empty downloaded
        // text.
        @Override
        public void handleMessage(Message msg) {
        	/////////////////////////////////////////////
        	// No moving forward if this failed!
        	/////////////////////////////////////////////
            if ( JSONData.length() < 1 ) {
                // hide progress whine
                hideProgress();
                // and display custom alert
                showAlert(
                        getString(R.string.errorTitle),
                        getString(R.string.errorDownloadingData));
            } else {
                // Success goes through the same parser as cached and configured data, which also
                // hides the progress indicator.
                parseScreenData(JSONData);
            }
        }
    };

	////////////////////////////////////////////
    public void performCalculation(View v) {
        // Updates the weight label in both units, then reloads the rows in the same source order
        // as onStart; the reload resets the adapter, which redraws every row with the weight now
        // typed.
        BT_debugger.showIt(fragmentName + ":performCalculation");
        BT_debugger.showIt(fragmentName + ":get units of measurement");
     	Boolean isLbs = lbsButton.isChecked();
		// an empty weight field, or one that is not a number, counts as zero
		String theWeightAsString = "0";
		if ( patientWeight.getText().length() > 0 ) {
			theWeightAsString = patientWeight.getText().toString();
		}
		// The parse only tests the text; non-numeric input is replaced by "0" so the label code
		// below cannot throw.
		try {
			Double.parseDouble(theWeightAsString);
		} catch (NumberFormatException e) {
			theWeightAsString = "0";
		}
		double poundsToKilograms = 0.453592;
		if ( isLbs ) {
            // Pounds mode: 150 lbs gives 150 × 0.453592 = 68.04, rounded to 68.0, so the label
            // reads 68.0 kgs 150 lbs.
            patientWeightForCalcs.setText("Patient Weight for Calculations: "+round((Double.parseDouble(theWeightAsString) * poundsToKilograms),0)+" kgs " + theWeightAsString + " lbs");
		} else {
            // Kilogram mode divides instead: 70 kgs gives 70 / 0.453592 ≈ 154.3, shown as 154.0
            // lbs.
            patientWeightForCalcs.setText("Patient Weight for Calculations: "+theWeightAsString+" kgs " + round((Double.parseDouble(theWeightAsString) / poundsToKilograms),0)+" lbs");        
        }
        ///////////////////////////////////////////
        if (saveAsFileName.length() > 1) {
     		if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {
                 BT_debugger.showIt(fragmentName + ":onStart using cached screen data");
                 parseScreenData(BT_fileManager.readTextFileFromCache(saveAsFileName));
     		} else if (dataURL.length() > 1) {
                 BT_debugger.showIt(fragmentName + ":onStart downloading screen data from URL");
     			refreshScreenData();
     		} else {
                 BT_debugger.showIt(fragmentName + ":onStart using data from app's configuration file");
                 parseScreenData("");
     		}	
     	}
    }

	////////////////////////////////////////////
    public void clearPressed(View v) {
        // Emptying the field makes every redrawn weight-based row use a weight of 0, so its total
        // reads 0.0; the weight label is left as it was.
        BT_debugger.showIt(fragmentName + ":clearPressed");
    	patientWeight.setText("");
        childItemAdapter.notifyDataSetChanged();
    }

	
    ////////////////////////////////////////
    public void parseScreenData(String theJSONString) {
        // Rebuilds childItems from JSON text, or from the screen's configuration when the text is
        // empty, then resets the list and hides progress whatever the outcome.
        BT_debugger.showIt(fragmentName + ":parseScreenData");	
	        try {

	            // Parse data
	            childItems.clear();
	            
	            JSONObject json;
	            JSONArray children = null;
	            
	            if ( theJSONString.length() < 1 ) {
	            	///////////////////////////////////////
	                // get from app configuration file
	            	///////////////////////////////////////
		            if (screenData.getJsonObject().has("childItems") ) {
		                children = screenData.getJsonObject().getJSONArray("childItems");
		            }
	            } else {
		            // Non-empty text must be a JSON object; a parse failure jumps to the catch and
		            // shows the parsing alert.
		            json = new JSONObject(theJSONString);
		            if (json.has("childItems")) {
		                children = json.getJSONArray("childItems");
		            }
	            }
	            // Without a childItems array the list stays empty and didLoadData stays false.
	            if (children != null) {
		            BT_item tmpItem = null;
		            JSONObject tmpJson = null;
		            for (int i = 0; i < children.length(); i++) {
		                tmpJson = children.getJSONObject(i);
		                tmpItem = new BT_item();
		                // itemId and itemType are copied when present; the whole child object is
		                // kept as the item's JSON, from which getView reads titles, doses and
		                // units.
		                if (tmpJson.has("itemId")) {
		                    tmpItem.setItemId(tmpJson.getString("itemId"));
		                }
		                if (tmpJson.has("itemType")) {
		                    tmpItem.setItemType(tmpJson.getString("itemType"));
		                }
		                tmpItem.setJsonObject(tmpJson);
		                childItems.add(tmpItem);
		            }
		
		            ////////////////////////////////////////////////////////////////////////////
		            // Add a blank row at the end of the list
		            ////////////////////////////////////////////////////////////////////////////
		            BT_item blankRow = new BT_item();
		            // The trailing row's empty item id is what makes getView draw it with no text.
		            blankRow.setItemId("");
		            blankRow.setItemNickname("");
		            blankRow.setItemType("");
		            childItems.add(blankRow);
		                
		            didLoadData = true;
		            
	            } else {
	                BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");	
	            }
	
	        } catch (Exception e) {
	
	            // Items added before the exception stay in the list, without the trailing blank
	            // row, and didLoadData stays false.
	            BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
	            showAlert(getString(R.string.errorTitle), getString(R.string.errorParsingData));
	
	        }
        // Setting the adapter again makes the list discard its rows and ask the adapter afresh,
        // which also picks up the current weight.
        myListView.setAdapter(childItemAdapter);
        myListView.invalidate();
        hideProgress();
    }

    public void refreshScreenData() {

        // Progress is shown first; on the download path it is hidden later by parseScreenData or
        // by the handler's failure branch.
        BT_debugger.showIt(fragmentName + ":refreshScreenData");
        // show progress whine
        showProgress(null, null);
        if ( dataURL.length() > 1 ) {
            // Each call creates a new worker thread; the field then refers only to the newest one.
            downloadScreenDataWorker = new DownloadScreenDataWorker();
            downloadScreenDataWorker.setDownloadURL(dataURL);
            downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
            downloadScreenDataWorker.setThreadRunning(true);
            downloadScreenDataWorker.start();
        } else {
            BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
        }
    }

    /**
     * Rounds to the given number of decimal places by scaling, rounding to a long with Math.round
     * and scaling back: round(6.80388, 1) gives 68.0388 → 68 → 6.8.
     */
    public static double round(double value, int places) {
        // Negative places are rejected with IllegalArgumentException.
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
     }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu JSON itemId: \"" + screenItemId + "\"");
        // The refresh action is added only for screens with a download URL, under the id
        // Menu.FIRST that onOptionsItemSelected matches.
        if (dataURL.length() > 1) {
            MenuItem menuItem = menu.add(Menu.NONE, Menu.FIRST + 0, Menu.NONE, getString(R.string.refreshScreenData));
            menuItem.setIcon(getActivity().getResources().getDrawable( R.drawable.bt_refresh ));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BT_debugger.showIt(fragmentName + ":onOptionsItemSelected JSON itemId: \"" + screenItemId + "\" Selected Item's Id: " + item.getItemId());
        boolean tmpResult = false;
        // The refresh item starts a new download; every other item goes to the superclass.
        switch (item.getItemId()) {
            case (Menu.FIRST + 0):
                refreshScreenData();
                tmpResult = true;
                break;
            default:
                tmpResult = super.onOptionsItemSelected(item);
                break;
        }
        return tmpResult;
    }

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public cr_dosageCalc(){}
	
}
