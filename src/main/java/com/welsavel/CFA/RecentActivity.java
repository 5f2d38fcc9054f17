/*
 * Downloads two RSS feeds, merges their items by date and shows them in a sectioned list whose
 * pinned header tracks the date group at the top. Each run of DownloadFeedsTask does the work:
 * onPreExecute hides the list and starts a 30-second timer, doInBackground caches each feed to a
 * private file, parses, sorts and groups the items, and onPostExecute builds a RecentAdapter over
 * the groups. If the run has not finished when the timer fires, refreshTimeoutHandler offers a
 * retry. A run also starts on creation and whenever the refresh broadcast arrives while the
 * activity is resumed. Tapping an item stores it and the merged list in CFAApplication and opens
 * ArticleActivity.
 */
package com.welsavel.CFA;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.quasara.android.shared.ImageTransformation;
import com.quasara.android.shared.OAKImageLoader;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Screen that lists the merged recent items; all view fields are looked up in onCreate before the
 * first download task starts, and the task's callbacks depend on them.
 */
public class RecentActivity extends Activity {
	/**
	 * Both feed addresses are fetched on every run and written to take15.xml and digest.xml before
	 * parsing.
	 */
	private static final String TAKE_15_STRING = "http://feeds.example/webcasts?xml";
	private static final String DIGEST_STRING = "http://www.mobile.example/Mobile/Digest_RSS.xml";
	
	protected static final int REFRESH_TIMEOUT_ID = 12345;
	
	/**
	 * Merged, sorted list from the last finished run, copied here in onPostExecute so the click
	 * listener can hand the full list to the article screen.
	 */
	private ArrayList<CFAListItem> joinedRecentItems;
	private ArrayList<Pair<String, List<CFAListItem>>> sortedRecentItems;
	
	private AmazingListView recentItemsALV;
	private RecentAdapter recentItemsAdapter;
	
	private RelativeLayout progressContainerRL;
	private DownloadFeedsTask mDownloadTask;
	
	private Drawable cfaTakeBGThumbDrawable;
	private Drawable cfaTakeBGThumbDrawable2;
	
	private Context mContext;
	
	private DrawableManager mDrawableManager;
	
	private ProgressBar recentProgressPB;
	
	private CFAApplication application;
	
	/**
	 * Receiver is created once in onCreate and registered only between onResume and onPause.
	 */
	private MyListener refreshListener = null;
	/**
	 * Tracks registration so onResume never registers the receiver twice and onPause never
	 * unregisters it when it is not registered, which would make unregisterReceiver throw.
	 */
	private Boolean refreshListenerIsRegistered = false;
	/**
	 * Cleared when a run starts and set when it finishes; the timeout handler reads it to decide
	 * whether the dialog is needed.
	 */
	private boolean mHasRefreshedFeeds = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent);
        
        application = (CFAApplication) getApplication();
        
        mContext = this;
        
        mDrawableManager = new DrawableManager(mContext);
        
        refreshListener = new MyListener();
        
        recentItemsALV = (AmazingListView) findViewById(R.id.ALVRecent);
        
        cfaTakeBGThumbDrawable = getResources().getDrawable(R.drawable.list_item_thumb_overlay);
        cfaTakeBGThumbDrawable2 = getResources().getDrawable(R.drawable.list_item_take_15_thumb);
        
        progressContainerRL = (RelativeLayout) findViewById(R.id.RLProgressContainer);
        recentProgressPB = (ProgressBar) findViewById(R.id.PBRecentProgress);
        
        // Runs on the main thread, so onPreExecute can touch the views that were just found.
        mDownloadTask = (DownloadFeedsTask) new DownloadFeedsTask().execute();

    }
    
    /**
     * Reads the whole response into memory, then overwrites the private file with it; on an
     * IOException nothing more is written, so the parser later reads whatever copy the file
     * already holds.
     */
    private void download(URL url, String filename){
		try {
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			// Starts at 50 bytes and grows as each byte read from the stream is appended.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			try {
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}
			
			// MODE_PRIVATE replaces any earlier contents of the file in the app's own storage.
			FileOutputStream fos = openFileOutput(filename, MODE_PRIVATE);
			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}
			
		} catch (IOException e) {
		}
    }
    
    private String stripSpacesCapsAndChars(String s) {
    	String retVal = s.toLowerCase().replaceAll(" ", "");
    	String st = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    	String result = "";
    	for(int i = 0; i < retVal.length(); i++) {
    		if (st.indexOf(retVal.charAt(i)) >= 0) {
    			result += retVal.charAt(i);
    		}
    	}
    	return result;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (refreshListenerIsRegistered == false) {
    		registerReceiver(refreshListener, new IntentFilter("com.welsavel.CFA.REFRESH_RECENT"));
    		refreshListenerIsRegistered = true;
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Unregistering here means refresh broadcasts sent while the screen is paused are not
    	// received and start no run.
    	if (refreshListenerIsRegistered == true) {
    		unregisterReceiver(refreshListener);
    		refreshListenerIsRegistered = false;
    	}
    }
    
    private class DownloadFeedsTask extends AsyncTask<Void, Void, Void> {
    	// Each run fills its own lists, so a run started while another is still working cannot
    	// add to the other's sections. onPostExecute hands the items to the click listener.
    	private ArrayList<CFAListItem> joinedRecentItems;
    	private ArrayList<Pair<String, List<CFAListItem>>> sortedRecentItems;
    	
    	@Override
    	protected void onPreExecute() {
    		recentItemsALV.setVisibility(View.GONE);
    		progressContainerRL.setVisibility(View.VISIBLE);
    		
    		// A new section list per run, so the adapter built in onPostExecute only sees this
    		// run's groups.
    		mHasRefreshedFeeds = false;
    		sortedRecentItems = new ArrayList<Pair<String, List<CFAListItem>>>();
    		
    		// The timer thread is never stopped; after 30 seconds it always posts a message, and
    		// the handler ignores it if this run's results have already been shown.
    		Thread timeoutThread = new Thread(new Runnable() {
    			 
                public void run() {
                    try {
                        Thread.sleep(30000);  // Thread will sleep for 30 seconds
                        refreshTimeoutHandler.sendMessage(new Message());
 
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            timeoutThread.start();

        }

         @Override
         protected Void doInBackground(Void... params) {
        	 
        	 List<CFAListItem> take15Items = new ArrayList<CFAListItem>();
        	 List<CFAListItem> digestItems = new ArrayList<CFAListItem>();
        	 // Created before any network work so onPostExecute always gets a non-null list, even
        	 // when every step below fails.
        	 joinedRecentItems = new ArrayList<CFAListItem>();
        	 
        	 try {
					URL take15Url = new URL(TAKE_15_STRING);
					URL digestUrl = new URL(DIGEST_STRING);
					
					download(take15Url,"take15.xml");
					download(digestUrl,"digest.xml");
					
					InputStream take15Data;
					InputStream digestData;
					
					
					// If either cached file is missing, the FileNotFoundException skips parsing of
					// both feeds, leaving the merged list empty.
					try {
						take15Data = openFileInput("take15.xml");
						digestData = openFileInput("digest.xml");
						take15Items = RSSReader.getRssFeedFromFile(take15Data);
						digestItems = RSSReader.getRssFeedFromFile(digestData);
						
						joinedRecentItems.addAll(take15Items);
						joinedRecentItems.addAll(digestItems);
						
						// Ordering comes from CFAListItem's compareTo; the grouping below relies
						// on items with the same formatted date being next to each other,
						// otherwise one date would appear as several sections.
						Collections.sort(joinedRecentItems);
						
						// Published to the application before grouping, so it is set even if
						// grouping later throws.
						application.setCurrentItems(joinedRecentItems);
						
					} catch (FileNotFoundException e) {
					}
					
					
					// With an empty merged list this throws, the outer catch swallows it, and no
					// sections are added, so the list is shown empty.
					String currentHeader = joinedRecentItems.get(0).getFormattedDate();
					
					List<CFAListItem> temp = new ArrayList<CFAListItem>();
					
					// Group the sorted items into sections keyed by their formatted date
					for (int i = 0; i < joinedRecentItems.size(); i++) {
						CFAListItem thisItem = joinedRecentItems.get(i);
						String thisHeader = thisItem.getFormattedDate();
						// Example: dates A, A, B give sections (A, [item0, item1]) and, after the
						// loop, (B, [item2]).
						if (thisHeader.equals(currentHeader) == false) {
							sortedRecentItems.add(new Pair<String, List<CFAListItem>>(currentHeader, temp));
							currentHeader = thisHeader;
							temp = new ArrayList<CFAListItem>();
							temp.add(thisItem);
						} else {
							temp.add(thisItem);
						}
					}
					// The last group is never closed inside the loop, so it is added here.
					sortedRecentItems.add(new Pair<String, List<CFAListItem>>(currentHeader, temp));
					
				} catch (Exception e) {
				}  

             return null;
         }

         @Override
         protected void onPostExecute(Void v) {


        	 recentItemsALV.setVisibility(View.VISIBLE);
        	 // Copied to the activity field only on the main thread, after the background work is
        	 // done.
        	 RecentActivity.this.joinedRecentItems = joinedRecentItems;
        	 
             recentItemsAdapter = new RecentAdapter(sortedRecentItems);
 			 recentItemsALV.setPinnedHeaderView(LayoutInflater.from(mContext).inflate(R.layout.listviewheader, recentItemsALV, false));
 			 recentItemsALV.setAdapter(recentItemsAdapter);
             // Listener is set on every run; it reads the adapter and list fields at click time,
             // so it always uses the latest run's data.
             recentItemsALV.setOnItemClickListener(recentItemsListener);
 			 progressContainerRL.setVisibility(View.GONE);
 			 // Set after the adapter is installed, so a timeout arriving later shows no dialog.
 			 mHasRefreshedFeeds = true;

         }
    }
    
    /**
     * Created while the activity is constructed on the main thread, so messages sent from the
     * timeout thread are handled there, where the dialog can be shown. A timer that fires after
     * the activity has finished shows nothing.
     */
    Handler refreshTimeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// Shows the dialog only if the current run has not finished and the activity is still
        	// alive.
        	if (mHasRefreshedFeeds == false && !isFinishing()) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        		builder.setTitle("Error fetching articles")
        			   .setMessage("There was a problem fetching the articles.  Would you like to try again?")
        			   .setCancelable(true)
        			   .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        				   	public void onClick(DialogInterface dialog, int id) {
        				   		dialog.cancel();
        				   		// Starts a fresh run, which resets the timer and the finished flag
        				   		// in its onPreExecute.
        				   		mDownloadTask = (DownloadFeedsTask) new DownloadFeedsTask().execute();
        				   		}
        			   })
        			   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        				   	public void onClick(DialogInterface dialog, int id) {
        				   		dialog.cancel();
        				   		progressContainerRL.setVisibility(View.GONE);
        				   		// Cancels the current run; the list stays hidden, since only
        				   		// onPostExecute makes it visible.
        				   		mDownloadTask.cancel(true);
        				   		}
        			   });
        		
        		AlertDialog alert = builder.create();
        		alert.show();
        	}
        	
        	super.handleMessage(msg);
        }
    };
    
    private AdapterView.OnItemClickListener recentItemsListener = new AdapterView.OnItemClickListener() {
    	
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {
			
			// The flat position is mapped through the adapter's sections to the item.
			CFAListItem thisItem = recentItemsAdapter.getItem(position);
			
			application.setCurrentItem(thisItem);
			// Stores the merged list from the last finished run alongside the tapped item.
			application.setCurrentItems(joinedRecentItems);
			
			Intent articleIntent = new Intent(RecentActivity.this, ArticleActivity.class);
			startActivity(articleIntent);
		}
    };
    
    class RecentAdapter extends AmazingAdapter {
    	List<Pair<String, List<CFAListItem>>> all;

        public RecentAdapter(List<Pair<String, List<CFAListItem>>> myItems) {
              all = myItems;

        }
        @Override
        public int getCount() {
        	// Total rows is the sum of all section sizes; headers are not counted as rows.
        	int res = 0;
        	for (int i = 0; i < all.size(); i++) {
        		res += all.get(i).second.size();
        	}
        	return res;
        }

        @Override
        public CFAListItem getItem(int position) {
        	// c holds the flat index of the current section's first item. Example: section sizes 3
        	// and 2, position 4: section 0 covers 0 to 2, c becomes 3, section 1 covers 3 to 4, so
        	// the item at index 1 of section 1 is returned.
        	int c = 0;
        	for (int i = 0; i < all.size(); i++) {
        		if (position >= c && position < c + all.get(i).second.size()) {
        			return all.get(i).second.get(position - c);
        		}
        		c += all.get(i).second.size();
        	}
        	// Positions at or past the total count give null.
        	return null;
        }

        @Override
        public long getItemId(int position) {
              return position;
        }

        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        	// The section header is shown inside a row only when the adapter asks for it, with the
        	// title of the section that contains the position.
        	if (displaySectionHeader) {
        		view.findViewById(R.id.header).setVisibility(View.VISIBLE);
              TextView lSectionTitle = (TextView)view.findViewById(R.id.TVListViewHeaderText);
              lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
        	} else {
        		view.findViewById(R.id.header).setVisibility(View.GONE);
        	}
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
              // Each call inflates a new row; convertView is not reused.
              View res = getLayoutInflater().inflate(R.layout.listviewitemwithheader, null);

              TextView title = (TextView)res.findViewById(R.id.TVItemTitle);
              TextView author = (TextView)res.findViewById(R.id.TVItemAuthor);
              TextView italic = (TextView)res.findViewById(R.id.TVItemItalic);
              TextView date = (TextView)res.findViewById(R.id.TVItemDate);
              ImageView thumb = (ImageView)res.findViewById(R.id.IVThumbnail);
              
              LinearLayout type1 = (LinearLayout)res.findViewById(R.id.LLItemType);
              LinearLayout type2 = (LinearLayout)res.findViewById(R.id.LLItemType2);

              CFAListItem item = getItem(position);

              title.setText(item.getTitle());
              
              author.setText(item.getAuthor());
              
              // Items with a type get the type label and either their speaker picture or the
              // DEFAULTTAKE15 drawable; items without one get the digest label string and the
              // DEFAULTDIGEST drawable. The two type layouts swap visibility to match.
              if (item.getMyType() != null) {
            	  italic.setText(item.getMyType() + " ");
            	  
            	  if (item.getSpeakerPic() != null) {
            		  // The overlay drawable is set as background before the picture loads, so it
            		  // shows behind the image while loading.
            		  thumb.setBackgroundDrawable(cfaTakeBGThumbDrawable);

            		  OAKImageLoader.start(item.getSpeakerPic(), thumb, new ImageTransformation() {
               		   @Override 
        				public Bitmap transform(Bitmap image) {
                   		   
               			   // Scales so the longer side becomes 150 pixels and keeps the aspect
               			   // ratio.
               			   int destSize = 150;
               			   
               			   Bitmap bitmap;
               			   if (image.getWidth() == image.getHeight()) {
               				   bitmap= Bitmap.createScaledBitmap(image, destSize, destSize, true);
               			   } else if (image.getWidth() > image.getHeight()) {
               				   // Landscape example: 300 by 200 gives ratio 2.0 and a 150 by 100
               				   // bitmap; portrait 200 by 400 gives ratio about 2.67 and a 75 by
               				   // 150 bitmap.
               				   float ratio = image.getWidth()/((float) destSize);
               				   bitmap= Bitmap.createScaledBitmap(image, destSize, (int) (image.getHeight()/ratio), true);
               			   } else {
               				   float ratio = image.getHeight()/((float) destSize);
               				   bitmap= Bitmap.createScaledBitmap(image, (int) (image.getWidth()/ratio), destSize, true);
               			   }
               			   
                   		   return bitmap;
                   	   }
                   	   
        				public String fingerprint() {
                   		   return "scale250";
                   	   }
                   });
            	  } else {
            		  mDrawableManager.fetchDrawableOnThread("DEFAULTTAKE15", thumb);
            	  }

            	  type1.setVisibility(View.VISIBLE);
            	  type2.setVisibility(View.INVISIBLE);
              } else {
            	  italic.setText(mContext.getResources().getString(R.string.listviewitaliccfadigest) + " ");
            	  mDrawableManager.fetchDrawableOnThread("DEFAULTDIGEST", thumb);
            	  
            	  type1.setVisibility(View.INVISIBLE);
            	  type2.setVisibility(View.VISIBLE);
              }
              
              date.setText(item.getListItemDate());

              return res;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
              LinearLayout lSectionHeader = (LinearLayout)header;
              TextView lSectionTextView = (TextView)lSectionHeader.findViewById(R.id.TVListViewHeaderText);
              lSectionTextView.setText(getSections()[getSectionForPosition(position)]);
              // The alpha from the list is shifted into the top byte and ORed with the resource
              // color; alpha 255 sets that byte to 0xFF.
              lSectionHeader.setBackgroundColor(alpha << 24 | (mContext.getResources().getColor(R.color.listviewheaderbg)));
              lSectionTextView.setTextColor(alpha << 24 | (mContext.getResources().getColor(R.color.listviewheadertext)));
        }

        @Override
        public int getPositionForSection(int section) {
              // Out-of-range sections are clamped; with two sections, section 5 becomes 1 and
              // returns that section's first flat index.
              if (section < 0) section = 0;
              if (section >= all.size()) section = all.size()-1;
              int c = 0;
              for (int i = 0; i < all.size(); i++) {
                    if (section == i) {
                          return c;
                    }
                    c += all.get(i).second.size();
              }
              // Reached only when there are no sections, since the clamp then leaves section at
              // -1.
              return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
              int c = 0;
              for (int i = 0; i < all.size(); i++) {
                    if (position >= c && position < c + all.get(i).second.size()) {
                          return i;
                    }
                    c += all.get(i).second.size();
              }
              // -1 means the position is past every section.
              return -1;
        }

        @Override
        public String[] getSections() {
              String[] res = new String[all.size()];
              for (int i = 0; i < all.size(); i++) {
                    res[i] = all.get(i).first;
              }
              return res;
        }
  }
    
    
    
    protected class MyListener extends BroadcastReceiver {
	    public void onReceive(Context context, Intent intent) {
	    	// Matches the same action used in the filter registered in onResume; each matching
	    	// broadcast starts a new run.
	    	if (intent.getAction().equals("com.welsavel.CFA.REFRESH_RECENT")) {
	    		mDownloadTask = (DownloadFeedsTask) new DownloadFeedsTask().execute();
	    	}
	    }
	}
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for the window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    } 
}
