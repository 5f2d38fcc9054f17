/*
 * Shows the user's saved items in one list split into date sections with a pinned header. A tap
 * opens an item in ArticleActivity, and a long press offers a View/Delete menu. Each onResume
 * registers a receiver for the REFRESH_MY_LIBRARY broadcast and starts FetchSavedFeedsTask, as
 * does every such broadcast, and onPause unregisters the receiver. The task reads the saved items
 * from CFAApplication on a background thread, sorts them and groups neighbours with the same
 * formatted date. It then builds a new SavedAdapter on the main thread. Clicks hand both the
 * chosen item and the whole sorted list to CFAApplication before opening the article.
 */
package com.welsavel.CFA;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyLibraryActivity extends Activity {
	
	private Context mContext;
	private DrawableManager mDrawableManager;
	private SavedAdapter savedItemsAdapter;
	private ArrayList<Pair<String, List<CFAListItem>>> sortedSavedItems;
	private RelativeLayout progressContainerRL;
	private AmazingListView savedItemsALV;
	private CFAApplication application;
	private ProgressBar savedProgressPB;
	private List<CFAListItem> joinedSavedItems;
	private Drawable cfaTakeBGThumbDrawable;
	private TextView noMediaTV;
	
	/**
	 * Reloads the library whenever a REFRESH_MY_LIBRARY broadcast arrives while the receiver is
	 * registered, which is between onResume and onPause.
	 */
	protected class MyListener extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if( intent.getAction().equals("com.welsavel.CFA.REFRESH_MY_LIBRARY") ) {
	    		new FetchSavedFeedsTask().execute();
	    	}
	    }
	}
	 
	private MyListener refreshListener = null;
	/**
	 * Tracks registration so that onResume never registers the receiver twice and onPause only
	 * unregisters a registered one.
	 */
	private Boolean refreshListenerIsRegistered = false;
	
	/**
	 * Presents a list of (header, items) sections as one flat list. A position counts through all
	 * sections in order, and the section methods convert between flat positions and section
	 * indexes.
	 */
	class SavedAdapter extends AmazingAdapter {
        List<Pair<String, List<CFAListItem>>> all;
        public SavedAdapter(List<Pair<String, List<CFAListItem>>> myItems) { all = myItems; }

        /**
         * Total rows across all sections; for example, section sizes [3, 2] give 5.
         */
        public int getCount() {
            int res = 0;
            for (int i=0;i<all.size();i++) {
                    res+=all.get(i).second.size();
            }
            return res;
        }

        /**
         * Walks a running offset c over the sections. With sizes [3, 2] and position 4, section 0
         * covers 0–2, so c becomes 3. Section 1 covers 3–4 and yields its item at 4 − 3 = 1.
         * Positions past the end give null.
         */
        public CFAListItem getItem(int position) {
            int c = 0;
            for (int i=0;i<all.size();i++) {
                    if (position>=c && position<c+all.get(i).second.size())
       						return all.get(i).second.get(position-c);
                    c+=all.get(i).second.size();
            }
            return null;
        }

        public long getItemId(int position) {
                return position;
        }

        /**
         * Left empty, because FetchSavedFeedsTask loads all saved items at once.
         */
        @Override
        protected void onNextPageRequested(int page) {
        }

        /**
         * Shows the header strip with its section title when displaySectionHeader is set.
         * Otherwise it hides the strip with GONE, so the strip takes no space.
         */
        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
    		if (displaySectionHeader) {
                view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                TextView lSectionTitle = (TextView) view.findViewById(R.id.TVListViewHeaderText);
                lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
            } else {
                    view.findViewById(R.id.header).setVisibility(View.GONE);
            }
        }

        /**
         * Reuses convertView when the list offers one and inflates the row layout otherwise.
         * Title, author, type text and date are set on every call, so reused rows never keep those
         * values from an earlier item.
         */
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            View res = convertView;
            if (res == null)
                    res = getLayoutInflater().inflate(R.layout.listviewitemwithheader, null);

            TextView title = (TextView) res.findViewById(R.id.TVItemTitle);
            TextView author = (TextView) res.findViewById(R.id.TVItemAuthor);
            TextView italic = (TextView) res.findViewById(R.id.TVItemItalic);
            TextView date = (TextView) res.findViewById(R.id.TVItemDate);
            ImageView thumb = (ImageView) res.findViewById(R.id.IVThumbnail);
            LinearLayout type1 = (LinearLayout) res.findViewById(R.id.LLItemType);
            LinearLayout type2 = (LinearLayout) res.findViewById(R.id.LLItemType2);

            final CFAListItem item = getItem(position);

            title.setText(item.getTitle());
            author.setText(item.getAuthor());
            // Items with a type are media and those without are articles. The two kinds show
            // opposite badge layouts, and INVISIBLE keeps the hidden layout's space, so rows keep
            // the same shape.
            if( item.getMyType() != null ) { // Media type
                	italic.setText(item.getMyType()+" ");
                	if( item.getSpeakerPic() != null ) {
                		thumb.setBackgroundDrawable(cfaTakeBGThumbDrawable);
                		// The saved image's name is the stripped title plus .png; for example, 'My
                		// Talk 2!' gives mytalk2.png. If that image exists, the saved copy is
                		// handed to DrawableManager together with getSpeakerPic(). Otherwise the
                		// picture is fetched from getSpeakerPic().
                		if( application.isImageSaved(stripSpacesCapsAndChars(item.getTitle())+".png") ) {
                			mDrawableManager.setDrawableOnThread(item.getSpeakerPic(), 
					   					application.getSavedImage(stripSpacesCapsAndChars(item.getTitle())+".png"), 
					   					thumb);
                		}
					   	else {
					   		mDrawableManager.fetchDrawableOnThread(item.getSpeakerPic(), thumb);
					   	}
                	}
                	else {
                		// With no speaker picture, a fixed key is passed to DrawableManager
                		// instead.
                		mDrawableManager.fetchDrawableOnThread("DEFAULTTAKE15", thumb);
                	}
                	type1.setVisibility(LinearLayout.VISIBLE);
                	type2.setVisibility(LinearLayout.INVISIBLE);
            }
            else { // Article type
                	italic.setText(mContext.getResources().getString(R.string.listviewitaliccfadigest)+" ");
                	mDrawableManager.fetchDrawableOnThread("DEFAULTDIGEST", thumb);
                	type1.setVisibility(LinearLayout.INVISIBLE);
                	type2.setVisibility(LinearLayout.VISIBLE);
            }
            date.setText(item.getListItemDate());

            return res;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
        	final LinearLayout lSectionHeader = (LinearLayout)header;
        	final TextView lSectionTextView = (TextView)lSectionHeader.findViewById(R.id.TVListViewHeaderText);
        	lSectionTextView.setText(getSections()[getSectionForPosition(position)]);
        	// alpha is shifted into the top byte of the ARGB value and ORed with the resource
        	// colours. The pinned header's background and text therefore follow the alpha the list
        	// passes in.
        	lSectionHeader.setBackgroundColor(alpha <<24 | (mContext.getResources().getColor(R.color.listviewheaderbg)));
        	lSectionTextView.setTextColor(alpha <<24 | (mContext.getResources().getColor(R.color.listviewheadertext)));
        }

        /**
         * Clamps the section into range, then returns its first flat position. For sizes [3, 2],
         * section 1 or any higher value gives 3, and a negative value gives 0. With no sections
         * the loop does not run and 0 is returned.
         */
        @Override
        public int getPositionForSection(int section) {
            if (section<0) section=0;
            if (section>=all.size()) section=all.size()-1;
            int c = 0;
            for (int i=0;i<all.size();i++) {
                    if (section == i)
                            return c;
                    c+=all.get(i).second.size();
            }
            return 0;
        }

        /**
         * Finds the section holding position by the same offset walk as getItem, or returns -1
         * when position is past the last item.
         */
        @Override
        public int getSectionForPosition(int position) {
            int c = 0;
            for (int i=0;i<all.size();i++) {
                    if (position>=c && position<c+all.get(i).second.size())
                            return i;
                    c+=all.get(i).second.size();
            }
            return -1;
        }

        /**
         * Section titles are the formatted-date headers in list order, indexed the same way as the
         * section numbers.
         */
        @Override
        public String[] getSections() {
        	String[] res = new String[all.size()];
            for (int i=0;i<all.size();i++) {
                    res[i] = all.get(i).first;
            }
            return res;   
        }
	}
	
	/**
	 * A long press offers View and Delete, and View does the same as a normal tap. Returning true
	 * consumes the long press, so no click follows it.
	 */
	private AdapterView.OnItemLongClickListener savedItemsLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent,
				View view, int position, long id) {
			final CFAListItem thisItem = savedItemsAdapter.getItem(position);	
			CharSequence[] items = { "View", "Delete" };
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch(item) {
					case 0:
						// View
						application.setCurrentItem(thisItem);
						application.setCurrentItems(joinedSavedItems);
						Intent articleIntent = new Intent(MyLibraryActivity.this , ArticleActivity.class);
						startActivity(articleIntent);
						break;
					// Deletion is handed to CFAApplication.deleteListItem, with this activity as
					// the context.
					case 1:
						// Delete
						application.deleteListItem(thisItem, mContext);
						break;
					}
					dialog.dismiss();
				}
		    });
		    builder.setCancelable(true);
		    AlertDialog alert = builder.create();
		    alert.show();
		    return true;
		}
	};
	
	private AdapterView.OnItemClickListener savedItemsListener = new AdapterView.OnItemClickListener() {
    	public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			final CFAListItem thisItem = savedItemsAdapter.getItem(position);
			application.setCurrentItem(thisItem);
			application.setCurrentItems(joinedSavedItems);
			Intent articleIntent = new Intent(MyLibraryActivity.this , ArticleActivity.class);
			startActivity(articleIntent);
		}
	};
	
	/**
	 * Started from onResume and from MyListener. It shows the progress view while it runs, and in
	 * onPostExecute shows either the list or the empty message.
	 */
	private class FetchSavedFeedsTask extends AsyncTask<Void, Void, Void> {
		// Each run fills its own lists, so a run started while another is still working cannot
		// add to the other's sections. onPostExecute hands the items to the click listeners.
		private List<CFAListItem> joinedSavedItems;
		private ArrayList<Pair<String, List<CFAListItem>>> sortedSavedItems;

        @Override
        protected void onPreExecute() {
        	savedItemsALV.setVisibility(View.GONE);
    		progressContainerRL.setVisibility(RelativeLayout.VISIBLE);
        	joinedSavedItems = new ArrayList<CFAListItem>();
        	sortedSavedItems = new ArrayList<Pair<String, List<CFAListItem>>>();
        }
    	
    	/**
    	 * Runs off the main thread. sortedSavedItems stays empty when hasData is false or the
    	 * database returns null, and onPostExecute then shows the empty message.
    	 */
    	@Override
        protected Void doInBackground(Void... params) {
        	if ( application.hasData(mContext) ) {
        		joinedSavedItems = application.getSavedItemsFromDb(mContext);
        		if ( joinedSavedItems != null ) {
        			// Grouping only merges neighbouring items, so the items are ordered by date,
        			// newest first, before it (db4o's result set is copied to take the sort).
        			joinedSavedItems = new ArrayList<CFAListItem>(joinedSavedItems);
        			Collections.sort(joinedSavedItems);
        			application.setCurrentItems(joinedSavedItems);
        			// The first item's date seeds the running header, so in the loop the first
        			// item joins that section.
        			String currentHeader = joinedSavedItems.get(0).getFormattedDate();
        			List<CFAListItem> temp = new ArrayList<CFAListItem>();
        			// Starts a new section each time the formatted date changes. With headers A,
        			// A, B, items 1 and 2 join temp. At B the (A, [1, 2]) section is stored and
        			// temp restarts with item 3, which the add after the loop stores as (B, [3]).
        			for( int i = 0; i < joinedSavedItems.size(); i++ ) {
        				CFAListItem thisItem = joinedSavedItems.get(i);
        				String thisHeader = thisItem.getFormattedDate();
        				if( !thisHeader.equals(currentHeader) ) {
        					sortedSavedItems.add( new Pair<String, List<CFAListItem>>(currentHeader, temp) );
        					currentHeader = thisHeader;
        					temp = new ArrayList<CFAListItem>();
        					temp.add(thisItem);
        				}
        				else {
        					temp.add(thisItem);
        				}
        			}
        			// Add the last section
        			sortedSavedItems.add( new Pair<String, List<CFAListItem>>(currentHeader, temp) );
        		}
        	}
        	return null;
    	}
    	
        /**
         * Back on the main thread. Publishes the task's list to the activity for the click
         * listeners, then swaps in a new adapter built on the task's sections.
         */
        @Override
        protected void onPostExecute(Void result) {
        	MyLibraryActivity.this.joinedSavedItems = joinedSavedItems;
        	// With no sections, the list stays hidden from onPreExecute and only the empty message
        	// shows.
        	if( sortedSavedItems.isEmpty() ) {
        		noMediaTV.setVisibility(TextView.VISIBLE);
        	}
        	else {
	            savedItemsALV.setVisibility(View.VISIBLE);
	    		savedItemsAdapter = new SavedAdapter(sortedSavedItems);
	            // The pinned header is inflated against the list without being attached to it, and
	            // the adapter fills it through configurePinnedHeader.
	            savedItemsALV.setPinnedHeaderView(LayoutInflater.from(mContext).inflate(R.layout.listviewheader, savedItemsALV, false));
	            savedItemsALV.setAdapter(savedItemsAdapter);
	            savedItemsALV.setOnItemClickListener(savedItemsListener);
	            savedItemsALV.setOnItemLongClickListener(savedItemsLongClickListener);
	            noMediaTV.setVisibility(TextView.GONE);
        	}
        	progressContainerRL.setVisibility(RelativeLayout.GONE);
    	}
    }
	
	/**
	 * Only finds views and builds helpers. The receiver is registered and the data loaded in
	 * onResume, so nothing loads until the activity resumes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylibrary);
		
		application = (CFAApplication)getApplication();
		mContext = this;
		mDrawableManager = new DrawableManager(mContext);
		
		refreshListener = new MyListener();
		
		savedItemsALV = (AmazingListView) findViewById(R.id.ALVMyLibrary);
		cfaTakeBGThumbDrawable = getResources().getDrawable(R.drawable.list_item_thumb_overlay);
		progressContainerRL = (RelativeLayout) findViewById(R.id.RLProgressContainer);
		savedProgressPB = (ProgressBar) findViewById(R.id.PBMyLibraryProgress);
		noMediaTV = (TextView) findViewById(R.id.TVNoMedia);
		noMediaTV.setVisibility(TextView.GONE);
	}
	
	/**
	 * Lowercases the text, removes spaces, then keeps only ASCII letters and digits, one character
	 * at a time; for example, 'Hello, World 2' becomes helloworld2. The result names the saved
	 * thumbnail file.
	 */
	private String stripSpacesCapsAndChars(String s) {
		String retVal = s.toLowerCase().replaceAll(" ", "");
		String st = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String result = "";
        for(int i = 0; i < retVal.length(); i++) {
            if(st.indexOf(retVal.charAt(i)) >= 0) {
                result = result + retVal.charAt(i);
            }
        }
        return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers the receiver only while it is unregistered, then reloads on every resume so
		// that changes made elsewhere appear.
		if( !refreshListenerIsRegistered ) {
			registerReceiver(refreshListener, new IntentFilter("com.welsavel.CFA.REFRESH_MY_LIBRARY"));
			refreshListenerIsRegistered = true;
		}
		new FetchSavedFeedsTask().execute();
	}
	
	/**
	 * Pairs with the registration in onResume, so no refresh broadcasts are received while the
	 * activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if( refreshListenerIsRegistered ) {
			unregisterReceiver(refreshListener);
			refreshListenerIsRegistered = false;
		}
	}
	
	/**
	 * Asks for a 32-bit RGBA window surface once the window is attached.
	 */
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    window.setFormat(PixelFormat.RGBA_8888);
	}
	
	
}
