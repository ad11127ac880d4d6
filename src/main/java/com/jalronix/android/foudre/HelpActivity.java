/*
 * Builds an Android help screen entirely in code: a scrollable list of topic buttons, each of
 * which swaps the list for a single text page and puts the topic name after the help title. The
 * activity switches between the menu and one page using the atTopLevel flag. The on-screen back
 * button and the hardware Back key both read that flag to decide whether to close the activity or
 * redraw the menu. A caller can pass an integer "help" extra; values 1 and 2 open straight onto a
 * page, and any nonzero value makes leaving a page close the activity.
 */
package com.jalronix.android.foudre;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The views come from the help layout, but every menu entry and page is added to contentLayout at
 * run time. Between screens, only contentLayout's children, the title text and the scroll position
 * change.
 */
public class HelpActivity extends Activity {

    /**
     * Shows the Aide string alone while the menu is up, and the Aide string, " / " and the topic
     * label while a page is up.
     */
    private TextView titleView;
    private Button backButton;
    private LinearLayout contentLayout;
    /**
     * Set to this activity in onCreate and used to build views and look up strings. It is null
     * before that, so showMainMenu cannot run earlier.
     */
    private Context context;
    /**
     * True while the topic menu is shown. Each page handler sets it false, and both back paths set
     * it true before redrawing the menu.
     */
    private Boolean atTopLevel=true;
    /**
     * Value of the "help" intent extra, left at 0 when the extra is absent. It is read in onCreate
     * to pick a direct page, and in both back paths to decide whether to close.
     */
    private int helpPage;
    private ScrollView scrollView;
    // Taps on the friend credit line; the third one opens his profile
    private int clickCount=0;

    
    /**
     * Clears contentLayout and fills it with seven topic buttons, each followed by a yellow
     * divider, then attaches their click handlers. It is called from onCreate and from both back
     * paths, so each call builds fresh views and listeners instead of reusing old ones.
     */
    private void showMainMenu() {
    	contentLayout.removeAllViews();

    	Button generalPageButton = new Button(context);
    	generalPageButton.setText(R.string.helpgeneral);
    	generalPageButton.setBackgroundColor(Color.TRANSPARENT);
    	generalPageButton.setTextColor(Color.rgb(255, 255, 112));
    	generalPageButton.setTextSize(25);
    	// Only the general and expert buttons get resource ids; the other buttons are created
    	// without one.
    	generalPageButton.setId(R.id.buttongeneralhelp);
    	contentLayout.addView(generalPageButton);

    	// The height of 2 is in raw pixels, because LayoutParams takes pixel sizes, so the divider
    	// is not scaled for screen density.
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
    	View line = new View(context);
    	line.setLayoutParams(params);
    	line.setBackgroundColor(Color.rgb(255, 255, 112));
    	contentLayout.addView(line);
    	
    	Button mapPageButton = new Button(context);
    	mapPageButton.setText(R.string.Cartemot);
    	mapPageButton.setBackgroundColor(Color.TRANSPARENT);
    	mapPageButton.setTextColor(Color.rgb(255, 255, 112));
    	mapPageButton.setTextSize(25);
    	contentLayout.addView(mapPageButton);

    	ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
    	View line2 = new View(context);
    	line2.setLayoutParams(params2);
    	line2.setBackgroundColor(Color.rgb(255, 255, 112));
    	contentLayout.addView(line2);
    	

       	
    	Button historyPageButton = new Button(context);
    	historyPageButton.setText(R.string.helphistory);
    	historyPageButton.setBackgroundColor(Color.TRANSPARENT);
    	historyPageButton.setTextColor(Color.rgb(255, 255, 112));
    	historyPageButton.setTextSize(25);
    	contentLayout.addView(historyPageButton);

    	ViewGroup.LayoutParams params3 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
    	View line3 = new View(context);
    	line3.setLayoutParams(params3);
    	line3.setBackgroundColor(Color.rgb(255, 255, 112));
    	contentLayout.addView(line3);
    	
    	Button expertPageButton = new Button(context);
    	expertPageButton.setText(R.string.expert);
    	expertPageButton.setBackgroundColor(Color.TRANSPARENT);
    	expertPageButton.setTextColor(Color.rgb(255, 255, 112));
    	expertPageButton.setTextSize(25);
    	expertPageButton.setId(R.id.buttonexperthelp);
    	contentLayout.addView(expertPageButton);

    	ViewGroup.LayoutParams params4 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
    	View line4= new View(context);
    	line4.setLayoutParams(params4);
    	line4.setBackgroundColor(Color.rgb(255, 255, 112));
    	contentLayout.addView(line4);
    	


    	Button autoPageButton = new Button(context);
    	autoPageButton.setText(R.string.helpautomatique);
    	autoPageButton.setBackgroundColor(Color.TRANSPARENT);
    	autoPageButton.setTextColor(Color.rgb(255, 255, 112));
    	autoPageButton.setTextSize(25);
    	contentLayout.addView(autoPageButton);

    	ViewGroup.LayoutParams params5 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
    	View line5 = new View(context);
    	line5.setLayoutParams(params5);
    	line5.setBackgroundColor(Color.rgb(255, 255, 112));
    	contentLayout.addView(line5);
    	
 	
    	// The infos and versions buttons come after the automatic one, and each still gets a
    	// divider, so the list ends with a rule.
    	Button infosPageButton = new Button(context);
    	infosPageButton.setText(R.string.Infos);
    	infosPageButton.setBackgroundColor(Color.TRANSPARENT);
    	infosPageButton.setTextColor(Color.rgb(255, 255, 112));
    	infosPageButton.setTextSize(25);
    	contentLayout.addView(infosPageButton);

    	ViewGroup.LayoutParams paramsI = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
    	View lineI = new View(context);
    	lineI.setLayoutParams(paramsI);
    	lineI.setBackgroundColor(Color.rgb(255, 255, 112));
    	contentLayout.addView(lineI);

    	
    	Button versionsPageButton = new Button(context);
    	versionsPageButton.setText(R.string.precversions);
    	versionsPageButton.setBackgroundColor(Color.TRANSPARENT);
    	versionsPageButton.setTextColor(Color.rgb(255, 255, 112));
    	versionsPageButton.setTextSize(25);
    	contentLayout.addView(versionsPageButton);

    	ViewGroup.LayoutParams paramsV = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
    	View lineV = new View(context);
    	lineV.setLayoutParams(paramsV);
    	lineV.setBackgroundColor(Color.rgb(255, 255, 112));
    	contentLayout.addView(lineV);
    	
    	// Each topic handler follows the same steps: mark a page as shown, set the title, scroll
    	// to the top, then replace the whole menu with one yellow 16sp TextView holding the
    	// topic's string.
    	generalPageButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
        		// Resets the scroll offset left from the menu, so the page is shown from its top.
        		scrollView.fullScroll(ScrollView.FOCUS_UP);
             	atTopLevel = false;
             	titleView.setText(context.getString(R.string.Aide)+" / "+context.getString(R.string.helpgeneral));
             	contentLayout.removeAllViews();
            	TextView content = new TextView(context);
             	// Linkify.ALL makes web addresses, email addresses, phone numbers and map
             	// addresses in the text tappable. Among the menu pages, only the general, infos
             	// and automatic pages enable it.
             	content.setAutoLinkMask(Linkify.ALL);
            	content.setText(context.getString(R.string.Conseilaccueil));
            	content.setTextColor(Color.rgb(255, 255, 112));
            	content.setTextSize(16);
            	content.setPadding(5, 5, 5, 20);
            	contentLayout.addView(content);
    		}
    	});
    	
    	mapPageButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
             	atTopLevel = false;
             	scrollView.fullScroll(ScrollView.FOCUS_UP);
             	titleView.setText(context.getString(R.string.Aide)+" / "+context.getString(R.string.Cartemot));
             	contentLayout.removeAllViews();
            	TextView content = new TextView(context);
            	content.setText(context.getString(R.string.Conseilmap));
            	content.setTextColor(Color.rgb(255, 255, 112));
            	content.setTextSize(16);
            	content.setPadding(5, 5, 5, 20);
            	contentLayout.addView(content);
    		}
    	});
    	
    	// Unlike the other pages, the infos page stacks two centered TextViews. The second is in a
    	// slightly darker yellow and reacts to taps.
    	infosPageButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			atTopLevel=false;
    			titleView.setText(context.getString(R.string.Aide)+" / "+context.getString(R.string.Infos));
    			scrollView.fullScroll(ScrollView.FOCUS_UP);
    			contentLayout.removeAllViews();
    			TextView infosMoi = new TextView(context);
    			infosMoi.setTextColor(Color.rgb(255, 255, 112));
    			infosMoi.setAutoLinkMask(Linkify.ALL);
    			infosMoi.setTextSize(16);
    			infosMoi.setPadding(5, 5, 5, 10);
    			infosMoi.setGravity(Gravity.CENTER_HORIZONTAL);
    			infosMoi.setAutoLinkMask(Linkify.ALL);
    			infosMoi.setText(context.getString(R.string.infosmoi));
    			contentLayout.addView(infosMoi);
    			
    			TextView friendText = new TextView(context);
    			friendText.setTextColor(Color.rgb(240, 240, 60));
    			friendText.setTextSize(16);
    			friendText.setPadding(5, 5, 5, 20);
    			friendText.setGravity(Gravity.CENTER_HORIZONTAL);
    			friendText.setAutoLinkMask(Linkify.ALL);
    			friendText.setText(context.getString(R.string.sagan));
    			// Taps add to the activity-wide clickCount, which is not reset when this page is
    			// reopened. Taps from earlier visits within the same activity instance therefore
    			// count too.
    			friendText.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					clickCount++;
    					// Worked example: the first tap makes the count 1 and the second makes it
    					// 2, neither passing. The third makes 3 and passes the test, and every
    					// later tap passes as well because the counter only rises.
    					if (clickCount>2) {
    			    		// Posts the same long toast three times, then hands a web address to
    			    		// ACTION_VIEW, which the system resolves to an app able to display it.
    			    		Toast.makeText(getApplicationContext(), "He needs more friends! Please add him!", Toast.LENGTH_LONG).show();
    			    		Toast.makeText(getApplicationContext(), "He needs more friends! Please add him!", Toast.LENGTH_LONG).show();
    			    		Toast.makeText(getApplicationContext(), "He needs more friends! Please add him!", Toast.LENGTH_LONG).show();
        					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.friend"));
        					startActivity(browserIntent);
    					}
    				}
    			});
    			
    			contentLayout.addView(friendText);

    		}
    	});
    	
    	historyPageButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
             	atTopLevel = false;
             	titleView.setText(context.getString(R.string.Aide)+" / "+context.getString(R.string.helphistory));
             	scrollView.fullScroll(ScrollView.FOCUS_UP);
            	contentLayout.removeAllViews();
            	TextView content = new TextView(context);
            	content.setText(context.getString(R.string.Conseilhist));
            	content.setTextColor(Color.rgb(255, 255, 112));
            	content.setTextSize(16);
            	content.setPadding(5, 5, 5, 20);
            	contentLayout.addView(content);
    		}
    	});
   	
    	expertPageButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
             	atTopLevel = false;
             	titleView.setText(context.getString(R.string.Aide)+" / "+context.getString(R.string.expert));
             	scrollView.fullScroll(ScrollView.FOCUS_UP);
            	contentLayout.removeAllViews();
            	TextView content = new TextView(context);
            	content.setText(context.getString(R.string.infomodeexpert));
            	content.setTextColor(Color.rgb(255, 255, 112));
            	content.setTextSize(16);
            	content.setPadding(5, 5, 5, 20);
            	contentLayout.addView(content);

    		}
    	});
    	    	
    	   	autoPageButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
                 	atTopLevel = false;
                 	titleView.setText(context.getString(R.string.Aide)+" / "+context.getString(R.string.helpautomatique));
                 	scrollView.fullScroll(ScrollView.FOCUS_UP);
                	contentLayout.removeAllViews();
                	TextView content = new TextView(context);
                 	content.setAutoLinkMask(Linkify.ALL);
                	content.setText(context.getString(R.string.infomodeauto));
                	content.setTextColor(Color.rgb(255, 255, 112));
                	content.setTextSize(16);
                	content.setPadding(5, 5, 5, 20);
                	contentLayout.addView(content);
            	
        		}
        	});
        	
        	versionsPageButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
                 	atTopLevel = false;
                 	titleView.setText(context.getString(R.string.Aide)+" / "+context.getString(R.string.precversions));
                 	scrollView.fullScroll(ScrollView.FOCUS_UP);
                	contentLayout.removeAllViews();
                	TextView content = new TextView(context);
                	content.setText(context.getString(R.string.versions));
                	content.setTextColor(Color.rgb(255, 255, 112));
                	content.setTextSize(16);
                	content.setPadding(5, 5, 5, 20);

                	contentLayout.addView(content);

        		}
        	});
    	
    	
    }
    
    
    /**
     * Inflates the help layout, finds its views, reads the optional extra, draws the menu and
     * wires the back button. For extra 1 or 2 it then replaces the freshly drawn menu with the
     * expert or automatic page, so a direct page simply overwrites the menu.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
		// Runs on each creation, so the tap count starts from zero every time the activity is
		// created.
		clickCount=0;
        
        titleView = (TextView) findViewById(R.id.texttitrehelp);
        backButton = (Button) findViewById(R.id.buttonretourhelp);
        contentLayout = (LinearLayout) findViewById(R.id.linearLayoutHelp);
       scrollView = (ScrollView) findViewById(R.id.scrollView1);
 
        // The title size is given in dp through COMPLEX_UNIT_DIP, unlike the plain setTextSize
        // calls elsewhere, which use sp.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
        
        // Must come before showMainMenu, which builds views and reads strings through this field.
        context = this;
		
        // getExtras returns null when the intent carries no extras, so that case is checked first.
        // Without the key, helpPage stays 0 and only the menu is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("help")) {
        	helpPage = getIntent().getIntExtra("help",0);
        }
        
        showMainMenu();
 
        // Follows the same logic as the Back key in onKeyDown, except that it does not scroll to
        // the top before redrawing the menu.
        backButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // On the menu, a back press closes the activity; on a page, it returns to the menu.
            if (atTopLevel) {
                finish();
            }
            else {
            	// finish() does not return early, so when helpPage is nonzero the lines below
            	// still reset the flag and rebuild the menu while the activity closes.
            	if (helpPage!=0) {
            		finish();
            	}
            	atTopLevel = true;
            	titleView.setText(context.getString(R.string.Aide));
            	showMainMenu();
            }
          }
        });
        
        // Shows the expert page's text at size 20, rather than the 16 used when it is opened from
        // the menu. The title is set the same way so the back logic sees a page.
        if (helpPage==1) {
        	atTopLevel = false;
        	titleView.setText(context.getString(R.string.Aide)+" / "+context.getString(R.string.expert));

        	contentLayout.removeAllViews();
        	TextView content = new TextView(context);
        	content.setText(context.getString(R.string.infomodeexpert));
        	content.setTextColor(Color.rgb(255, 255, 112));
        	content.setTextSize(20);
        	content.setPadding(5, 5, 5, 20);
        	contentLayout.addView(content);     
        }

        // Shows the automatic page at size 20 with links enabled. A nonzero helpPage other than 1
        // or 2 leaves the menu shown, but still makes leaving any page close the activity.
        if (helpPage==2) {
        	atTopLevel = false;
        	titleView.setText(context.getString(R.string.Aide)+" / "+context.getString(R.string.helpautomatique));

        	contentLayout.removeAllViews();
        	TextView content = new TextView(context);
        	content.setAutoLinkMask(Linkify.ALL);
        	content.setText(context.getString(R.string.infomodeauto));
        	content.setTextColor(Color.rgb(255, 255, 112));
        	content.setTextSize(20);
        	content.setPadding(5, 5, 5, 20);
        	contentLayout.addView(content);     
        }
    }
    
    /**
     * Handles Back like the on-screen button but also scrolls to the top before redrawing the
     * menu. Other keys return false, so this method leaves them unconsumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
            if (atTopLevel) {
                finish();
            }
            else {
            	if (helpPage!=0) {
            		finish();
            	}
            	atTopLevel = true;
            	titleView.setText(context.getString(R.string.Aide));
    			// Resets the offset left by a long page, so the menu appears from its first
    			// button.
    			scrollView.fullScroll(ScrollView.FOCUS_UP);
            	showMainMenu();
            }
        	// Returning true consumes the Back key, so the default handling does not run. Closing
        	// happens only through the explicit finish() calls above.
        	return true; 
        	}

        else return false;
}       
 }
