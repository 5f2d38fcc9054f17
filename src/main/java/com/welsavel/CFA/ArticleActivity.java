package com.welsavel.CFA;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/*
 * This is the Activity used to show items that are viewed when selected
 * from any list.  This Activity typically inflates a layout.
 */

public class ArticleActivity extends Activity implements View.OnClickListener {

	// References to the top and bottom container buttons.
	// These buttons are used to get at any overlaying text fields
	// on the top and bottom buttons so that appropriate text can
	// be set or hidden.
	private RelativeLayout topLeftButtonRL;
	private TextView topLeftButtonTV;
	private RelativeLayout topRightButtonRL;
	private RelativeLayout topContainerRL;

	// This layout contains the button that is displayed when a Digest
	// article is selected.
	private RelativeLayout bottomOneButtonBarRL;

	// This layout contains the two buttons used when a Take 15
	// article is selected.
	private RelativeLayout bottomLeftButtonRL;
	private RelativeLayout bottomRightButtonRL;
	private LinearLayout bottomTwoButtonBarLL;

	// The linear layouts that will hold the contents of the bottom buttons.
	private LinearLayout bottomLeftButtonContentLL;
	private LinearLayout bottomRightButtonContentLL;

	// The image view that is used to display the photo of the speaker (TAKE 15)
	// or the digest picture (DIGEST).
	private ImageView descriptionImageIV;
	private ImageView descriptionImageBGIV;
	private ImageView descriptionImageBGTopIV;

	// The linear layouts that contain the description / (overall) content of an article.
	// The description linear layout contains all Digest and Take 15 specific content
	// that is given at the top of the article view right under the header view.
	// (Article title, author, dates, duration, source, summary contributor information, etc.)
	// The (overall) content linear layout contains all of the remaining text contained
	// in the article.  (i.e. Bio and Digest and Take 15 content)
	private LinearLayout descriptionContentLL;
	private LinearLayout contentLL;

	private FrameLayout contentFL;

	// The content text view used for Digest larger font option.
	private TextView digestFullArticleTV;

	// The button used to switch between the abstract and the full article.
	private Button readFullArticleBTN;

	// The scroll view used to display the content of either Take 15 or Digest
	// articles.
	private ScrollView contentSV;

	// The buttons used to display the next and previous items from the current
	// list being shown
	private ImageButton upBTN;
	private ImageButton downBTN;

	// The Sliding Drawer component used to play and manage the playback of an
	// audio file.
	private SlidingDrawer mediaSD;
	private Button streamButton;
	private TextView streamTV;
	private TextView handleTitleTV;
	private SeekBar progressSB;
	private ImageButton startBegIB;
	private ImageButton playIB;
	private ImageButton stopIB;
	private TextView bufferingTV;
	private TextView leftTimeTV;
	private TextView rightTimeTV;

	// The item being shown and its neighbours in the current list
	private CFAListItem mItem;
	private CFAListItem mUpItem;
	private CFAListItem mDownItem;
	private Context mContext;

	private DrawableManager mDrawableManager;

	// For font size alert
	private AlertDialog.Builder fontSizeBuilder;
	final CharSequence[] fontSizeItems = {"Smallest", "Small", "Medium", "Large", "Largest"};

	// Used to maintain a reference to the custom Application class
	private CFAApplication application;

	// Items of the list currently being shown
	private ArrayList<CFAListItem> mCurrentItems;

	// To show whether or not the full digest article is being shown
	// or the abstract
	private boolean mIsFullArticleShowing = false;

	// To show whether or not the buttons are being shown
	private boolean mAreButtonsHidden = false;

	// The default content text size
	private int mContentTextSize = 12;

	// Mechanism to allow the article opened to be different than the one in list
	private boolean mSpecificArticle = false;
	private String specificArticleTitle;

	// Whether the item is a DIGEST item or TAKE 15
	private boolean mTypeIsDigest;

	// For saving text on the dialog for taking 15
	private String saveFirstItem;
	private String saveSecondItem;

	// Gesture detection
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;

	// Services for playing and downloading Take 15 audio
	private AudioService mBoundService;
	private StreamingMediaPlayer audioStreamer;
	private boolean isServiceBound;
	private boolean isSlidingDrawerInstantiated;
	private DownloadService mBoundDownloadService;
	private boolean isDownloadServiceBound;
	private boolean isPlaying;

	// Intent action listeners
	private MyListener stopListener = null;
	private Boolean stopListenerIsRegistered = false;
	private MyListener savedListener = null;
	private Boolean savedListenerIsRegistered = false;
	private MyListener deleteListener = null;
	private Boolean deleteListenerIsRegistered = false;
	private MyListener downloadedListener = null;
	private Boolean downloadedListenerIsRegistered = false;

	// Animations used for showing the buttons of the article
	private Animation topContainerMoveUp;
	private Animation topContainerMoveDown;
	private Animation bottomContainerMoveUp;
	private Animation bottomContainerMoveDown;
	private Animation contentMoveUp;

	private AnimationMoveDown tempMoveDown;

	// Service connection used to bind to the AudioService
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mBoundService = ((AudioService.LocalBinder)service).getService();
			audioStreamer = mBoundService.getmStreamingMediaPlayer();
			isServiceBound = true;

			if(audioStreamer != null) {
				if(audioStreamer.isPlaying()) {
					mediaSD.setVisibility(View.VISIBLE);
					// The connection can arrive at any time, so the streamer is only given UI
					// controls once onPreExecute has looked up the drawer views.
					if(isSlidingDrawerInstantiated) {
						// Pass in the appropriate references to the UI controls
						audioStreamer.registerUI(playIB, startBegIB, stopIB, progressSB, 
								bufferingTV, leftTimeTV, rightTimeTV);
						// Move the bottom button bars above the sliding drawer
						RelativeLayout.LayoutParams newLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						newLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						// The 65 bottom margin lifts the button bars above the open sliding
						// drawer. The same value is used in hideButtons and bottomLeftListener.
						// The STOP broadcast removes it again.
						newLL.setMargins(0, 0, 0, 65);
						bottomOneButtonBarRL.setLayoutParams(newLL);
						bottomTwoButtonBarLL.setLayoutParams(newLL);
						// Change the handle title to the title of the item being played
						handleTitleTV.setText(mBoundService.getAudioName() + " - Take 15");
					}
				}
			} else {
				mediaSD.setVisibility(View.GONE);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
			isServiceBound = false;
		}
	};

	// Service connection used to bind to the DownloadService
	private ServiceConnection mDownloadConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mBoundDownloadService = ((DownloadService.LocalBinder)service).getService();
			isDownloadServiceBound = true;

			// The buttons are first built while the download service is unbound, so download state
			// shows as plain buttons. They are rebuilt here once the download state can be
			// queried.
			if(!mTypeIsDigest) {
				generateTake15Buttons();
			}
			
			Log.d("CFA", "Bound to download service!");
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundDownloadService = null;
			isDownloadServiceBound = false;
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);

		// Grab extras bundle
		Bundle bundle = getIntent().getExtras();
		// The "specific_title" extra opens the article of that title, from My Library or else the
		// current list, instead of the application's current list item.
		if((bundle != null) && (bundle.containsKey("specific_title"))) {
			mSpecificArticle = true;
			specificArticleTitle = bundle.getString("specific_title");
		}

		application = (CFAApplication)getApplication();

		// Create the intent action listeners
		stopListener = new MyListener();
		savedListener = new MyListener();
		deleteListener = new MyListener();
		downloadedListener = new MyListener();

		mContext = this;
		mDrawableManager = new DrawableManager(mContext);

		// Initialize the boolean showing that the playback slideout drawer isn't active
		isSlidingDrawerInstantiated = false;

		// Initialize service bound booleans
		isServiceBound = false;
		isDownloadServiceBound = false;

		// Gesture listening
		gestureDetector = new GestureDetector(new MyGestureDetector());
		// The GestureDetector sees every touch on the content scroll view through this listener.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		// Populate the layout
		new PopulateLayoutTask().execute();
	}

	/*
	 * This method handles the rearranging and population of
	 * a Digest (written) article layout
	 */
	private void generateDigestLayout() {
		// Set the title of the top left button
		if(application.isListItemSaved(mItem, mContext)) {
			topLeftButtonTV.setText("REMOVE");
		} else {
			topLeftButtonTV.setText("SAVE");
		}
		// Set the digest picture
		descriptionImageIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.article_digest_pic_large));
		// If this is DIGEST, show the one button bar and hide the two button bar
		bottomOneButtonBarRL.setVisibility(RelativeLayout.VISIBLE);
		bottomTwoButtonBarLL.setVisibility(RelativeLayout.INVISIBLE);
		// Fill the description linear layout content
		generateDigestDescriptionLayout();
		// Set the content text
		generateDigestContent();
	}

	// Set save button text to "SAVE", "SAVE/CANCEL", or "SAVE/REMOVE" depending on the download state
	// of the article
	private void generateTake15SaveButtonText() {
		String urlToCheck = mItem.getGuid();
		// The mp3 url is the guid with a trailing '4' replaced by a '3'
		String mp3UrlToCheck = urlToCheck;
		if(mp3UrlToCheck.charAt(mp3UrlToCheck.length()-1) == '4') {
			mp3UrlToCheck = mp3UrlToCheck.substring(0,(mp3UrlToCheck.length()-1)) + '3';
		}
		int savedItems = 0;
		if(isDownloadServiceBound) {
			// Check whether audio or video is downloading
			if(mBoundDownloadService.isDownloading(mp3UrlToCheck, (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3"), mItem.getTitle()) ||
					mBoundDownloadService.isDownloading(urlToCheck, (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4"), mItem.getTitle())) {
				topLeftButtonTV.setText("SAVE/CANCEL");
			} else {
				// If not currently downloading, check whether one or more of the audio or video items is already saved
				if(application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3")) {
					savedItems++;
				}
				if(application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4")) {
					savedItems++;
				}
				// savedItems ends at 0, 1 or 2, one for each of the mp3 and mp4 files found. Any
				// non-zero value shows SAVE/REMOVE.
				if(savedItems == 0) {
					topLeftButtonTV.setText("SAVE");
				} else {
					topLeftButtonTV.setText("SAVE/REMOVE");
				}
			}
		} else {
			// Check whether one or more of the audio or video items is already saved
			if(application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3")) {
				savedItems++;
			}
			if(application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4")) {
				savedItems++;
			}
			if(savedItems == 0) {
				topLeftButtonTV.setText("SAVE");
			} else {
				topLeftButtonTV.setText("SAVE/REMOVE");
			}
		}
	}

	/*
	 * This method handles the rearranging and population of
	 * a TAKE 15 (audio) article layout
	 */
	private void generateTake15Layout() {
		// Set the speaker picture
		if(application.isImageSaved(stripSpacesCapsAndChars(mItem.getTitle()) + ".png")) {
			descriptionImageIV.setImageDrawable(application.getSavedImage((stripSpacesCapsAndChars(mItem.getTitle()) + ".png")));
		} else {
			if(mItem.getSpeakerPic() != null) {
				mDrawableManager.fetchDrawableOnThread(mItem.getSpeakerPic(), descriptionImageIV);
				descriptionImageBGTopIV.bringToFront();
			} else {
				descriptionImageIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.article_take15_pic_large));
			}
		}
		// If this is TAKE 15, hide the one button bar and show the two button bar
		bottomOneButtonBarRL.setVisibility(RelativeLayout.INVISIBLE);
		bottomTwoButtonBarLL.setVisibility(RelativeLayout.VISIBLE);
		// Set the button icons / text
		generateTake15Buttons();
		// Fill the description linear layout content
		generateTake15DescriptionLayout();
		// Set the content text
		generateTake15Content();
	}

	/*
	 * This method handles the setting of the appropriate text and
	 * icons on the TAKE 15 bottom content buttons.
	 */
	private void generateTake15Buttons() {
		// Set the button text
		generateTake15SaveButtonText();
		LayoutInflater li = (LayoutInflater)mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll;
		// Generate the urls for comparison on whether these files are in progress of
		// being downloaded yet.
		String mp3UrlToCheck = mItem.getGuid();
		// The mp3 url is the guid with a trailing '4' replaced by a '3'
		if(mp3UrlToCheck.charAt(mp3UrlToCheck.length()-1) == '4') {
			mp3UrlToCheck = mp3UrlToCheck.substring(0,(mp3UrlToCheck.length()-1));
			mp3UrlToCheck += '3';
		}
		// For the left button
		if(isDownloadServiceBound && mBoundDownloadService.isDownloading(mp3UrlToCheck, (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3"), mItem.getTitle())) {
			ll = (LinearLayout)li.inflate(R.layout.article_take15_left_button, null);
			bottomLeftButtonContentLL.removeAllViews();
			bottomLeftButtonContentLL.addView(ll);
		} else if(isDownloadServiceBound && application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3")) {
			ll = (LinearLayout)li.inflate(R.layout.article_take15_left_button_saved, null);
			bottomLeftButtonContentLL.removeAllViews();
			bottomLeftButtonContentLL.addView(ll);
		} else {
			ll = (LinearLayout)li.inflate(R.layout.article_take15_left_button, null);
			bottomLeftButtonContentLL.removeAllViews();
			bottomLeftButtonContentLL.addView(ll);
		}
		// For the right button
		if(isDownloadServiceBound && mBoundDownloadService.isDownloading(mItem.getGuid(), (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4"), mItem.getTitle())) {
			ll = (LinearLayout)li.inflate(R.layout.article_take15_right_button, null);
			bottomRightButtonContentLL.removeAllViews();
			bottomRightButtonContentLL.addView(ll);
		} else if(isDownloadServiceBound && application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4")) {
			ll = (LinearLayout)li.inflate(R.layout.article_take15_right_button_saved, null);
			bottomRightButtonContentLL.removeAllViews();
			bottomRightButtonContentLL.addView(ll);
		} else {
			ll = (LinearLayout)li.inflate(R.layout.article_take15_right_button, null);
			bottomRightButtonContentLL.removeAllViews();
			bottomRightButtonContentLL.addView(ll);
		}

	}

	/*
	 * This method handles the setting of the content that is contained in the
	 * description linear layout for a TAKE 15 article.
	 */
	private void generateTake15DescriptionLayout() {
		LinearLayout ll = (LinearLayout)((LayoutInflater)mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.article_take15_description, null);

		// References to the TextViews in the description layout
		TextView title = (TextView)ll.findViewById(R.id.TVDescriptionTitle);
		TextView author = (TextView)ll.findViewById(R.id.TVDescriptionAuthor);
		TextView duration = (TextView)ll.findViewById(R.id.TVDescriptionLength);
		TextView posted = (TextView)ll.findViewById(R.id.TVDescriptionPosted);
		TextView recorded = (TextView)ll.findViewById(R.id.TVDescriptionRecorded);

		// Fill the TAKE 15 article description data with information associated with this item
		if(mItem.getTitle() != null) {
			title.setText(mItem.getTitle());
		}

		if(mItem.getAuthor() != null ) {
			author.setText(mItem.getAuthor());
		}

		if(mItem.getDuration() != null ) {
			duration.setText(mItem.getFormattedDuration());
		}

		if(mItem.getPubDate() != null ) {
			posted.setText(mItem.getListItemDate());
		}

		if(mItem.getRecDate() != null ) {
			recorded.setText(mItem.getItemRecDate());
		}

		// Now i set the content layout after populating all of the TextViews
		descriptionContentLL.removeAllViews();
		descriptionContentLL.addView(ll);
	}

	/*
	 * This method handles the setting of the content in the article_take15_content
	 * linear layout.
	 */
	private void generateTake15Content() {
		LinearLayout ll = (LinearLayout)((LayoutInflater)mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.article_take15_content, null);

		// References to the TextViews in the content layout
		TextView header = (TextView)ll.findViewById(R.id.TVContentHeader);
		TextView content = (TextView)ll.findViewById(R.id.TVContent);
		TextView bioHeader = (TextView)ll.findViewById(R.id.TVBioHeader);
		TextView bio = (TextView)ll.findViewById(R.id.TVBio);

		// Headers are only filled when both the description and the bio exist. Otherwise the
		// layout defaults stay.
		if(mItem.getDescription() != null && mItem.getBio() != null) {
			header.setText("Summary");
			content.setText(mItem.getDescription());
			bioHeader.setText("Speaker Bio");
			bio.setText(mItem.getBio());
		}

		// Now i set the content layout after populating all of the TextViews
		contentLL.removeAllViews();
		contentLL.addView(ll);
	}

	/*
	 * This method handles the setting of the content that is contained in the
	 * description linear layout for a DIGEST article.
	 */
	private void generateDigestDescriptionLayout() {
		LinearLayout ll = (LinearLayout)((LayoutInflater)mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.article_digest_description, null);

		// References to the TextViews in the description layout
		TextView title = (TextView)ll.findViewById(R.id.TVDescriptionTitle);
		TextView author = (TextView)ll.findViewById(R.id.TVDescriptionAuthor);
		TextView source = (TextView)ll.findViewById(R.id.TVDescriptionSource);
		TextView summarized = (TextView)ll.findViewById(R.id.TVDescriptionSummarized);
		TextView pubDate = (TextView)ll.findViewById(R.id.TVDescriptionPubDate);

		// Fill the DIGEST article description data with information associated with this item
		if(mItem.getTitle() != null) {
			title.setText(mItem.getTitle());
		}

		if(mItem.getAuthor() != null ) {
			author.setText(mItem.getAuthor());
		}

		if(mItem.getOriginalArticle() != null ) {
			source.setText(mItem.getOriginalArticle());
		}

		if(mItem.getContributor() != null ) {
			String summarizedBy = mItem.getContributor();
			if(summarizedBy.contains("The summary was prepared by ")) {
				// 28 is the length of "The summary was prepared by ", so only the name after the
				// phrase is kept. For example, "Notes. The summary was prepared by X" becomes
				// "Summarized by X".
				summarizedBy = "Summarized by " + summarizedBy.substring((summarizedBy.indexOf("The summary was prepared by ") + 28));
			}
			summarized.setText(summarizedBy);
		}

		if(mItem.getPubDate() != null ) {
			pubDate.setText(mItem.getListItemDate());
		}

		// Now i set the content layout after populating all of the TextViews
		descriptionContentLL.removeAllViews();
		descriptionContentLL.addView(ll);
	}

	private void generateDigestContent() {
		LinearLayout ll = (LinearLayout)((LayoutInflater)mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.article_digest_content, null);

		// References to the TextViews in the content layout
		TextView header = (TextView)ll.findViewById(R.id.TVContentHeader);
		digestFullArticleTV = (TextView)ll.findViewById(R.id.TVContent);

		// Descriptions are HTML, so they are rendered through Html.fromHtml, not shown as markup.
		if(mItem.getDescription() != null) {
			header.setText("Summary");
			digestFullArticleTV.setText(Html.fromHtml(mItem.getDescription()));
		}

		// Now i set the content layout after populating all of the TextViews
		readFullArticleBTN.setText("READ FULL ARTICLE SUMMARY");
		contentLL.removeAllViews();
		contentLL.addView(ll);
	}

	private void generateDigestFullArticleContent() {
		LinearLayout ll = (LinearLayout)((LayoutInflater)mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.article_digest_content, null);

		// References to the TextViews in the content layout
		TextView header = (TextView)ll.findViewById(R.id.TVContentHeader);
		digestFullArticleTV = (TextView)ll.findViewById(R.id.TVContent);

		if(mItem.getEncodedContent() != null) {
			header.setText("Full Article");
			digestFullArticleTV.setText(Html.fromHtml(mItem.getEncodedContent()));
		}

		// Now i set the content layout after populating all of the TextViews
		readFullArticleBTN.setText("BACK TO ABSTRACT");
		contentLL.removeAllViews();
		contentLL.addView(ll);
	}

	/*
	 * This method generates the string to be sent out
	 * when the user selects share
	 */
	private String createShareText() {
		String retVal = "";
		if(mTypeIsDigest) {
			retVal += "CFA Digest: ";
			retVal += mItem.getTitle();
			retVal += " ";
			retVal += mItem.getGuid();
		} else {
			retVal += "CFA Take 15: ";
			retVal += mItem.getTitle();
			retVal += " ";
			// Share the mp3 link
			String audioLink = mItem.getGuid();
			if(audioLink.charAt(audioLink.length()-1) == '4') {
				audioLink = audioLink.substring(0,(audioLink.length()-1));
				audioLink += '3';
			}
			retVal += audioLink;
		}
		return retVal;
	}

	private String createShareEmail() {
		String retVal = "";
		if(mTypeIsDigest) {
			retVal += "CFA Digest: ";
			retVal += mItem.getTitle();
			retVal += " ";
			retVal += mItem.getGuid();
		} else {
			retVal += "CFA Take 15: ";
			retVal += mItem.getTitle();
			retVal += " ";
			// Share the mp3 link
			String audioLink = mItem.getGuid();
			if(audioLink.charAt(audioLink.length()-1) == '4') {
				audioLink = audioLink.substring(0,(audioLink.length()-1));
				audioLink += '3';
			}
			retVal += audioLink;
		}
		return retVal;
	}

	private void hideButtons() {
		// Hide the top container
		topContainerRL.setVisibility(RelativeLayout.GONE);

		// Hide the bottom one button bar
		bottomOneButtonBarRL.setVisibility(RelativeLayout.GONE);

		// Set the content scroll view to fill the rest of the activity space
		if((audioStreamer != null) && (audioStreamer.isPlaying())) {
			RelativeLayout.LayoutParams newLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
					RelativeLayout.LayoutParams.FILL_PARENT);
			newLL.setMargins(0, 0, 0, 65);
			contentSV.setLayoutParams(newLL);
		}

		mAreButtonsHidden = true;
	}

	private void showButtons() {
		// Show the top container
		topContainerRL.setVisibility(RelativeLayout.VISIBLE);

		// Show the bottom one button bar of a Digest article; a Take 15 article keeps its two
		// button bar
		if(mTypeIsDigest) {
			bottomOneButtonBarRL.setVisibility(RelativeLayout.VISIBLE);
		}

		// Place the content scroll view between the top container and the bottom bar
		if((audioStreamer != null) && (audioStreamer.isPlaying())) {
			RelativeLayout.LayoutParams newLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
					RelativeLayout.LayoutParams.FILL_PARENT);
			newLL.addRule(RelativeLayout.ABOVE, bottomOneButtonBarRL.getId());
			newLL.addRule(RelativeLayout.BELOW, topContainerRL.getId());
			newLL.setMargins(0, 0, 0, 0);
			contentSV.setLayoutParams(newLL);
		}

		mAreButtonsHidden = false;
	}

	/**
	 * Builds the base file name from a title. The title is lowercased, spaces are dropped, and
	 * every character outside a-z and 0-9 is removed. For example, "Risk & Return: Part 2" becomes
	 * "riskreturnpart2". The .mp3, .mp4 and .png files of an article all share this name. Two
	 * titles that differ only in punctuation, case or spacing map to the same files.
	 */
	private String stripSpacesCapsAndChars(String input) {
		// Remove spaces and make the characters all lowercase
		String retVal = input.toLowerCase().replaceAll(" ", "");

		// Remove illegal filename characters
		String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		String result = "";

		for(int i = 0; i < retVal.length(); i++) {
			if(allowedChars.indexOf(retVal.charAt(i)) >= 0) {
				result += retVal.charAt(i);
			}
		}

		return result;
	}

	private class PopulateLayoutTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// The dialog is configured but show() is never called in this task.
			progress = new ProgressDialog(mContext);
			progress.setMessage("Fetching content...");
			progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
			progress.setIndeterminate(false);

			// Find the top container buttons
			topLeftButtonRL = (RelativeLayout)findViewById(R.id.RLTopLeftButton);
			topRightButtonRL = (RelativeLayout)findViewById(R.id.RLTopRightButton);
			topContainerRL = (RelativeLayout)findViewById(R.id.RLTopContainer);

			// Find the bottom container buttons
			bottomLeftButtonRL = (RelativeLayout)findViewById(R.id.RLBottomLeftButton);
			bottomRightButtonRL = (RelativeLayout)findViewById(R.id.RLBottomRightButton);
			bottomOneButtonBarRL = (RelativeLayout)findViewById(R.id.RLBottomOneButtonBar);

			// Set the listeners for the top left and top right buttons
			topLeftButtonRL.setOnClickListener(topLeftListener);
			topRightButtonRL.setOnClickListener(topRightListener);

			// Set the listeners for the bottom left and bottom right buttons
			bottomLeftButtonRL.setOnClickListener(bottomLeftListener);
			bottomRightButtonRL.setOnClickListener(bottomRightListener);

			// Find the linear layouts of the description and content (beyond the description)
			descriptionContentLL = (LinearLayout)findViewById(R.id.LLDescriptionContent);
			contentLL = (LinearLayout)findViewById(R.id.LLContent);

			// Get a reference to the linear layouts of the bottom buttons
			bottomLeftButtonContentLL = (LinearLayout)findViewById(R.id.LLBottomLeftButtonContent);
			bottomRightButtonContentLL = (LinearLayout)findViewById(R.id.LLBottomRightButtonContent);
			bottomTwoButtonBarLL = (LinearLayout)findViewById(R.id.LLBottomTwoButtonBar);

			// Set the read full article button and it's associated listener
			readFullArticleBTN = (Button)findViewById(R.id.BTNReadFullArticle);
			readFullArticleBTN.setOnClickListener(readFullArticleListener);

			// Set the up and down buttons in the bottom right corner of the content window
			upBTN = (ImageButton)findViewById(R.id.IBUp);
			downBTN = (ImageButton)findViewById(R.id.IBDown);

			// Set listeners to the buttons
			upBTN.setOnClickListener(upListener);
			downBTN.setOnClickListener(downListener);

			// Get a reference to the text of the top left button (for setting text as "SAVE" or "REMOVE")
			topLeftButtonTV = (TextView)findViewById(R.id.TVTopLeftButton);

			// Get a reference to the description image
			descriptionImageIV = (ImageView)findViewById(R.id.IVDescriptionImage);
			descriptionImageBGIV = (ImageView)findViewById(R.id.IVDescriptionImageBG);
			descriptionImageBGTopIV = (ImageView)findViewById(R.id.IVDescriptionImageBGOnTop);

			// Get whether or not we should deactivate up and down buttons
			mCurrentItems = (ArrayList<CFAListItem>)application.getCurrentItems();
			if(mSpecificArticle) {
				// Check to see if the item is saved in My Library
				// If it is, then use the item that is saved
				List<CFAListItem> savedItem = application.getSavedListItem(specificArticleTitle, mContext);
				// An article opened by its title is not navigated within the current list. Up and
				// down are hidden, and mUpItem and mDownItem stay null.
				if(!savedItem.isEmpty()) {
					mItem = savedItem.get(0);
				} else {
					// Else the item of that title in the current list, else the last one opened
					mItem = application.getCurrentItem();
					for(CFAListItem listItem : mCurrentItems) {
						if(specificArticleTitle.equals(listItem.getTitle())) {
							mItem = listItem;
							break;
						}
					}
				}
				upBTN.setVisibility(View.GONE);
				downBTN.setVisibility(View.GONE);
			} else {
				// Check to see if the item is saved in My Library
				// If it is, then use the item that is saved
				mItem = application.getCurrentItem();
				List<CFAListItem> savedItem = application.getSavedListItem(specificArticleTitle, mContext);
				if(!savedItem.isEmpty()) {
					mItem = savedItem.get(0);
				}
				// The neighbour logic requires mItem to be in mCurrentItems. At index 0, "up"
				// points to the item itself. A one-item list also disables "down". At the last
				// index, "down" points to the item itself. For a list of three with mItem at index
				// 2, up is index 1 and down is index 2.
				if(mCurrentItems.indexOf(mItem) == 0) {
					upBTN.setImageDrawable(mContext.getResources().getDrawable(R.drawable.article_up_button_focused));
					upBTN.setClickable(false);
					mUpItem = mItem;
					if(mCurrentItems.size() == 1) {
						mDownItem = mItem;
						downBTN.setImageDrawable(mContext.getResources().getDrawable(R.drawable.article_down_button_focused));
						downBTN.setClickable(false);
					} else {
						mDownItem = mCurrentItems.get(1);
					}
				} else if(mCurrentItems.indexOf(mItem) == (mCurrentItems.size() - 1)) {
					downBTN.setImageDrawable(mContext.getResources().getDrawable(R.drawable.article_down_button_focused));
					downBTN.setClickable(false);
					mUpItem = mCurrentItems.get(mCurrentItems.size() - 2);
					mDownItem = mCurrentItems.get(mCurrentItems.size() - 1);
				} else {
					mUpItem = mCurrentItems.get(mCurrentItems.indexOf(mItem) - 1);
					mDownItem = mCurrentItems.get(mCurrentItems.indexOf(mItem) + 1);
				}
			}

			// Content scroll view
			contentSV = (ScrollView)findViewById(R.id.SVContent);
			// For hiding on touch
			contentSV.setOnClickListener(ArticleActivity.this);
			// For detecting flings
			contentSV.setOnTouchListener(gestureListener);

			// Instantiation of the sliding drawer components
			mediaSD = (SlidingDrawer)findViewById(R.id.SDarticle);
			streamButton = (Button)findViewById(R.id.BTNStreamButton);
			streamTV = (TextView)findViewById(R.id.TVStreamingText);
			handleTitleTV = (TextView)findViewById(R.id.TVHandleTitle);
			startBegIB = (ImageButton)findViewById(R.id.IBStartBeg);
			playIB = (ImageButton)findViewById(R.id.IBPlayPause);
			stopIB = (ImageButton)findViewById(R.id.IBStop);
			bufferingTV = (TextView)findViewById(R.id.TVBuffering);
			leftTimeTV = (TextView)findViewById(R.id.TVLeftTime);
			rightTimeTV = (TextView)findViewById(R.id.TVRightTime);
			progressSB = (SeekBar)findViewById(R.id.SBPlaySeek);

			isSlidingDrawerInstantiated = true;

			// This is the second path for attaching the UI, used when the service is already bound
			// by the time the views exist.
			if(isServiceBound) {
				// Pass in the appropriate references to the UI controls
				audioStreamer.registerUI(playIB, startBegIB, stopIB, progressSB, 
						bufferingTV, leftTimeTV, rightTimeTV);
				// Change the handle title to the title of the item being played
				handleTitleTV.setText(mBoundService.getAudioName() + " - Take 15");
			}

			// Animations used for showing and hiding the buttons of the article
			topContainerMoveUp = AnimationUtils.loadAnimation(ArticleActivity.this, R.anim.articletopcontainermoveup);
			topContainerMoveDown = AnimationUtils.loadAnimation(ArticleActivity.this, R.anim.articletopcontainermovedown);
			bottomContainerMoveUp = AnimationUtils.loadAnimation(ArticleActivity.this, R.anim.articlebottomcontainermoveup);
			bottomContainerMoveDown = AnimationUtils.loadAnimation(ArticleActivity.this, R.anim.articlebottomcontainermovedown);
			contentMoveUp = AnimationUtils.loadAnimation(ArticleActivity.this, R.anim.articlecontentmoveup);

			topContainerMoveUp.reset();
			topContainerMoveDown.reset();
			bottomContainerMoveUp.reset();
			bottomContainerMoveDown.reset();
			contentMoveUp.reset();

			// Listeners for animation to set the container visibility at the start or end of the animation
			topContainerMoveUp.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation){
				}

				public void onAnimationEnd(Animation animation){
					topContainerRL.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation){
				}
			});

			topContainerMoveDown.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation){
					topContainerRL.setVisibility(View.VISIBLE);
				}

				public void onAnimationEnd(Animation animation){
				}

				public void onAnimationRepeat(Animation animation){
				}
			});

			bottomContainerMoveUp.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation){
					bottomOneButtonBarRL.setVisibility(View.VISIBLE);
				}

				public void onAnimationEnd(Animation animation){
				}

				public void onAnimationRepeat(Animation animation){
				}
			});

			bottomContainerMoveDown.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation){
				}

				public void onAnimationEnd(Animation animation){
					bottomOneButtonBarRL.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation){
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		/**
		 * mItem must be set by onPreExecute. A null type means Digest, and anything else is Take
		 * 15.
		 */
		@Override
		protected void onPostExecute(Void v) {
			// Generate the appropriate layout for the type of article being shown
			if(mItem.getMyType() == null) {
				mTypeIsDigest = true;
				generateDigestLayout();
			} else {
				mTypeIsDigest = false;
				generateTake15Layout();
			}
		}
	}

	public void onClick(View v) {
	}

	/*
	 * When the back button is pressed, close the media drawer if it is open,
	 * then show the buttons if they are hidden.
	 */
	@Override
	public void onBackPressed() {
		// Back is handled in this order: close the drawer, then show hidden buttons, then leave.
		if(mediaSD.isOpened()) {
			mediaSD.animateClose();
		} else if(mAreButtonsHidden) {
			showButtons();
		} else if(mSpecificArticle) {
			// If one came from My Library and backs out, the app needs to return
			// to My Library since its being launched directly, so we'll launch the CFA
			// activity
			Intent mainTabsActivity = new Intent(this, CFAActivity.class);
			// CLEAR_TOP returns to an existing CFAActivity instead of stacking a new one above
			// this screen.
			mainTabsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainTabsActivity);
		} else {
			super.onBackPressed();
		}
	}

	/*
	 * Listener for the read full article button within the content
	 */
	private View.OnClickListener readFullArticleListener = new View.OnClickListener() {
		public void onClick(View viewParam) {
			// Flurry
			TreeMap<String, String> flurryMap = new TreeMap<String, String>();
			flurryMap.put("title", mItem.getTitle());
			FlurryAgent.onEvent("readfull", flurryMap);

			Log.d("CFA", "Read full clicked!");
			// Switch between the abstract and the full article
			new FetchFullArticleTask().execute();
		}
	};

	/*
	 * Listener for the save/remove button.
	 */
	private View.OnClickListener topLeftListener = new View.OnClickListener() {
		public void onClick(View viewParam) {
			// Flurry
			TreeMap<String, String> flurryMap = new TreeMap<String, String>();
			if(mTypeIsDigest) {
				flurryMap.put("type", "Digest");
			} else {
				flurryMap.put("type", "Tvideo");
			}
			flurryMap.put("title", mItem.getTitle());
			FlurryAgent.onEvent("share", flurryMap);

			if(mTypeIsDigest){
				Log.d("CFA", "Top left clicked!");
				if(!application.isListItemSaved(mItem, mContext)) {
					application.saveListItem(mItem, mContext);
				} else {
					application.deleteListItem(mItem, mContext);
				}
				// The receiver should receive the intent and display an alert
			} else {
				// Take 15 saving writes to external storage, so the dialog is only offered while
				// it is mounted. Digest saving does not check.
				if(Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					saveFirstItem = "";
					saveSecondItem = "";
					// Check if item is saved first
					String urlToCheck = mItem.getGuid();
					// The mp3 url is the guid with a trailing '4' replaced by a '3'
					String mp3UrlToCheck = mItem.getGuid();
					if(mp3UrlToCheck.charAt(mp3UrlToCheck.length()-1) == '4') {
						mp3UrlToCheck = mp3UrlToCheck.substring(0,(mp3UrlToCheck.length()-1));
						mp3UrlToCheck += '3';
					}
					if(isDownloadServiceBound && mBoundDownloadService.isDownloading(mp3UrlToCheck, (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3"), mItem.getTitle())) {
						saveFirstItem = "Cancel Audio Download";
					} else if(application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3")) {
						saveFirstItem = "Delete Audio";
					} else {
						saveFirstItem = "Save Audio";
					}

					if(isDownloadServiceBound && mBoundDownloadService.isDownloading(urlToCheck, (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4"), mItem.getTitle())) {
						saveSecondItem = "Cancel Video Download";
					} else if(application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4")) {
						saveSecondItem = "Delete Video";
					} else {
						saveSecondItem = "Save Video";
					}

					// Then display the dialog and handle appropriately
					final CharSequence[] items = {saveFirstItem, saveSecondItem};
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("Please select an action");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							final Intent downloadIntent = new Intent(ArticleActivity.this, DownloadService.class);
							Bundle downloadBundle = new Bundle();
							downloadBundle.putInt("articleindex", mCurrentItems.indexOf(mItem));
							String urlToSave = mItem.getGuid();
							String mp3UrlToCheck = mItem.getGuid();
							if(mp3UrlToCheck.charAt(mp3UrlToCheck.length()-1) == '4') {
								mp3UrlToCheck = mp3UrlToCheck.substring(0,(mp3UrlToCheck.length()-1));
								mp3UrlToCheck += '3';
							}
							// Index 0 is the audio entry and index 1 is the video entry, matching
							// the order of items above.
							switch (item) {
							case 0:
								// The labels were fixed when the dialog opened. Download state is
								// checked again here, because the download may have finished while
								// the dialog was showing.
								if(saveFirstItem.equals("Cancel Audio Download")) {
									// If Audio is currently downloading
									if(isDownloadServiceBound && mBoundDownloadService.isDownloading(mp3UrlToCheck, (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3"), mItem.getTitle())) {
										mBoundDownloadService.removeDownload(mp3UrlToCheck, (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3"), mItem.getTitle());
										// If the video isn't saved either, remove the cfa list item
										if(!application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4")) {
											application.deleteListItem(mItem, mContext);
										}
									}
								} else if(saveFirstItem.equals("Delete Audio")) {
									application.deleteFileFromExternalStorage(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3");
									// If the video isn't saved
									if(!application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4")) {
										application.deleteListItem(mItem, mContext);
									}
								} else {
									// Flurry
									TreeMap<String, String> flurryMap = new TreeMap<String, String>();
									flurryMap.put("type", "Taudio");
									flurryMap.put("title", mItem.getTitle());
									FlurryAgent.onEvent("save", flurryMap);
									// Save to My Library if it doesn't already exist
									if(!application.isListItemSaved(mItem, mContext)) {
										// The image is saved under the stripped title plus ".png",
										// which is the name generateTake15Layout looks for first
										// when showing the speaker picture.
										application.saveImageBitmap(stripSpacesCapsAndChars(mItem.getTitle()) + ".png", descriptionImageIV.getDrawable());
										application.saveListItem(mItem, mContext);
									}
									// Add the mp3 to the download queue
									if(urlToSave.charAt(urlToSave.length()-1) == '4') {
										urlToSave = urlToSave.substring(0,(urlToSave.length()-1));
										urlToSave += '3';
									}
									mBoundDownloadService.addDownload(urlToSave, (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3"), mItem.getTitle());
									startService(downloadIntent);
								}
								break;
							case 1:
								if(saveSecondItem.equals("Cancel Video Download")) {
									// If video is currently downloading
									if(isDownloadServiceBound && mBoundDownloadService.isDownloading(urlToSave, (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4"), mItem.getTitle())) {
										mBoundDownloadService.removeDownload(urlToSave, (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4"), mItem.getTitle());
										// If the audio isn't saved either, remove the cfa list item
										if(!application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3")) {
											application.deleteListItem(mItem, mContext);
										}
									}
								} else if(saveSecondItem.equals("Delete Video")) {
									application.deleteFileFromExternalStorage(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4");
									// If the audio isn't saved
									if(!application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3")) {
										application.deleteListItem(mItem, mContext);
									}
								} else {
									// Flurry
									TreeMap<String, String> flurryMap = new TreeMap<String, String>();
									flurryMap.put("type", "Tvideo");
									flurryMap.put("title", mItem.getTitle());
									FlurryAgent.onEvent("save", flurryMap);
									// Save to My Library if it doesn't already exist
									if(!application.isListItemSaved(mItem, mContext)) {
										application.saveImageBitmap(stripSpacesCapsAndChars(mItem.getTitle()) + ".png", descriptionImageIV.getDrawable());
										application.saveListItem(mItem, mContext);
									}
									// Add the mp4 to the download queue
									mBoundDownloadService.addDownload(mItem.getGuid(), (stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4"), mItem.getTitle());
									startService(downloadIntent);
								}
								break;
							default:
								break;

							}

							// Text and icons are refreshed after any choice, so the buttons
							// reflect the new download state.
							generateTake15SaveButtonText();
							generateTake15Buttons();
						}
					});
					builder.setCancelable(true);
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("No external storage!")
					.setMessage("Your external storage (SD card) is not mounted!  Please make sure that it is available and try again.")
					.setCancelable(true)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	};

	/*
	 * Listener for the share button.
	 */
	private View.OnClickListener topRightListener = new View.OnClickListener() {
		public void onClick(View viewParam) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, mItem.getTitle());
			shareIntent.putExtra(Intent.EXTRA_TEXT, createShareText());
			shareIntent.putExtra(Intent.EXTRA_EMAIL, Html.fromHtml(createShareEmail()));
			startActivity(Intent.createChooser(shareIntent, "Share using"));
		}
	};

	/*
	 * Listener for the audio play button for TAKE 15 articles.
	 */
	private View.OnClickListener bottomLeftListener = new View.OnClickListener() {
		public void onClick(View viewParam) {
			// Flurry
			TreeMap<String, String> flurryMap = new TreeMap<String, String>();
			flurryMap.put("title", mItem.getTitle());
			FlurryAgent.onEvent("playaudio", flurryMap);

			progressSB = (SeekBar)findViewById(R.id.SBPlaySeek);
			streamButton = (Button)findViewById(R.id.BTNStreamButton);
			streamTV = (TextView)findViewById(R.id.TVStreamingText);
			handleTitleTV = (TextView)findViewById(R.id.TVHandleTitle);
			startBegIB = (ImageButton)findViewById(R.id.IBStartBeg);
			playIB = (ImageButton)findViewById(R.id.IBPlayPause);
			stopIB = (ImageButton)findViewById(R.id.IBStop);
			bufferingTV = (TextView)findViewById(R.id.TVBuffering);
			leftTimeTV = (TextView)findViewById(R.id.TVLeftTime);
			rightTimeTV = (TextView)findViewById(R.id.TVRightTime);
			// The previous streamer is interrupted before it is replaced, so two players never run
			// at once from this screen.
			if(audioStreamer != null) {
				audioStreamer.interrupt();
			}
			audioStreamer = new StreamingMediaPlayer(mContext,streamTV,playIB,streamButton,progressSB);
			// A downloaded mp3 is played from the file. Otherwise the guid is streamed.
			if(application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3")) {
				try {
					// Pass in the appropriate references to the UI controls
					audioStreamer.registerUI(playIB, startBegIB, stopIB, progressSB, 
							bufferingTV, leftTimeTV, rightTimeTV);
					audioStreamer.playFromFile("/cfa/" + stripSpacesCapsAndChars(mItem.getTitle()) + ".mp3", mItem.getFormattedDurationInSeconds());
					// Add item to notification area, etc...
					Intent serviceIntent = new Intent(ArticleActivity.this, AudioService.class);
					Bundle serviceBundle = new Bundle();
					serviceBundle.putCharSequence("audioname", mItem.getTitle());
					serviceIntent.putExtras(serviceBundle);
					startService(serviceIntent);
					// Set the slide out drawer's text
					handleTitleTV.setText(mItem.getTitle() + " - Take 15");
					// Show the sliding drawer
					mediaSD.setVisibility(View.VISIBLE);
					mediaSD.animateOpen();
					// Set margins
					RelativeLayout.LayoutParams newLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					newLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					newLL.setMargins(0, 0, 0, 65);
					bottomOneButtonBarRL.setLayoutParams(newLL);
					bottomTwoButtonBarLL.setLayoutParams(newLL);
					// Set the stream media player for the Audio Service
					mBoundService.setmStreamingMediaPlayer(audioStreamer);
					mBoundService.setArticleTitle(mItem.getTitle());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Stream the mp3 version of the guid
				String urlToStream;
				urlToStream = mItem.getGuid();
				try {
					// Streaming only happens when the guid ends in '4'. For any other guid nothing
					// plays and the drawer stays hidden.
					if(urlToStream.charAt(urlToStream.length()-1) == '4') {
						urlToStream = urlToStream.substring(0,(urlToStream.length()-1));
						urlToStream += '3';
						// Pass in the appropriate references to the UI controls
						audioStreamer.registerUI(playIB, startBegIB, stopIB, progressSB, 
								bufferingTV, leftTimeTV, rightTimeTV);
						audioStreamer.startStreaming(urlToStream, 5208, mItem.getFormattedDurationInSeconds());
						// Add item to notification area, etc...
						Intent serviceIntent = new Intent(ArticleActivity.this, AudioService.class);
						Bundle serviceBundle = new Bundle();
						serviceBundle.putCharSequence("audioname", mItem.getTitle());
						serviceIntent.putExtras(serviceBundle);
						startService(serviceIntent);
						// Set the slide out drawer's text
						handleTitleTV.setText(mItem.getTitle() + " - Take 15");
						mediaSD.setVisibility(View.VISIBLE);
						mediaSD.animateOpen();
						// Set margins
						RelativeLayout.LayoutParams newLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						newLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						newLL.setMargins(0, 0, 0, 65);
						bottomOneButtonBarRL.setLayoutParams(newLL);
						bottomTwoButtonBarLL.setLayoutParams(newLL);
						// Set the stream media player for the Audio Service
						mBoundService.setmStreamingMediaPlayer(audioStreamer);
						mBoundService.setArticleTitle(mItem.getTitle());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/*
	 * Listener for the video play button for TAKE 15 articles.
	 */
	private View.OnClickListener bottomRightListener = new View.OnClickListener() {
		public void onClick(View viewParam) {
			// Flurry
			TreeMap<String, String> flurryMap = new TreeMap<String, String>();
			flurryMap.put("title", mItem.getTitle());
			FlurryAgent.onEvent("playvideo", flurryMap);

			if(audioStreamer != null) {
				// Audio is stopped before the video starts, so the two never play together.
				audioStreamer.stopAll();
			}

			// Go to the VideoActivity and send the appropriate data
			Intent articleIntent = new Intent(ArticleActivity.this, VideoActivity.class);
			// A local file is passed as an absolute external storage path with media 6. A remote
			// guid is passed with media 5.
			if(application.getFileAsDownloaded(stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4")) {
				articleIntent.putExtra("videourl", (Environment.getExternalStorageDirectory() + "/cfa/" + stripSpacesCapsAndChars(mItem.getTitle()) + ".mp4"));
				articleIntent.putExtra("media", 6);
			} else {
				articleIntent.putExtra("videourl", mItem.getGuid());
				articleIntent.putExtra("media", 5);
			}
			startActivity(articleIntent);	
		}
	};

	/*
	 * Listener for the 'up' button displayed in the bottom right corner.  This
	 * listener opens the previous item of the list and finishes this activity.
	 */
	private View.OnClickListener upListener = new View.OnClickListener() {
		public void onClick(View viewParam) {
			// The current item is set before the new instance starts, because its onPreExecute
			// reads application.getCurrentItem().
			application.setCurrentItem(mUpItem);
			Intent articleIntent = new Intent(ArticleActivity.this, ArticleActivity.class);
			// The system animation is suppressed so that overridePendingTransition supplies the
			// slide.
			articleIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(articleIntent);
			finish();
			overridePendingTransition(R.anim.itemmovedown, R.anim.itemmovedown2);
		}
	};

	/*
	 * Listener for the 'down' button displayed in the bottom right corner.  This
	 * listener opens the next item of the list and finishes this activity.
	 */
	private View.OnClickListener downListener = new View.OnClickListener() {
		public void onClick(View viewParam) {
			// The current item is set before the new instance starts, because its onPreExecute
			// reads application.getCurrentItem().
			application.setCurrentItem(mDownItem);
			Intent articleIntent = new Intent(ArticleActivity.this, ArticleActivity.class);
			articleIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(articleIntent);
			overridePendingTransition(R.anim.itemmoveup, R.anim.itemmoveup2);
			finish();
		}
	};

	// Task that switches between the abstract and the full digest article
	private class FetchFullArticleTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(mContext);
			progress.setMessage("Fetching content...");
			progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
			progress.setIndeterminate(false);
			progress.show();

			// Change the boolean
			if(mIsFullArticleShowing) {
				mIsFullArticleShowing = false;
			} else {
				mIsFullArticleShowing = true;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Generate the appropriate content for the state being shown
			if(mIsFullArticleShowing) {
				// Both generators inflate a new TextView into digestFullArticleTV, so a font size
				// picked from the menu returns to the layout default on every toggle.
				generateDigestFullArticleContent();
			} else {
				generateDigestContent();
			}

			progress.dismiss();
		}
	}

	// Intent broadcast receiver for stop listening for intent actions
	protected class MyListener extends BroadcastReceiver {

		// Action to perform when intent broadcasted
		public void onReceive(Context context, Intent intent) {
			// Check if stop listener is being notified
			if(intent.getAction().equals("com.welsavel.CFA.STOP")) {
				mediaSD.animateClose();
				mediaSD.setVisibility(View.GONE);
				// Set margins
				RelativeLayout.LayoutParams newLL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The button bars are reset to the bottom without the 65 margin, because the
				// drawer is now gone.
				newLL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottomOneButtonBarRL.setLayoutParams(newLL);
				bottomTwoButtonBarLL.setLayoutParams(newLL);
			}
			// Check if saved listener is being notified
			else if(intent.getAction().equals("com.welsavel.CFA.ITEM_SAVED")) {
				// Save and delete broadcasts only update the Digest button. Take 15 relabels
				// through generateTake15Buttons.
				if(mTypeIsDigest) {
					Toast.makeText(mContext, "This item has been saved!", Toast.LENGTH_SHORT).show();
					topLeftButtonTV.setText("REMOVE");
				}
			}
			// Check if deleted listener is being notified
			else if(intent.getAction().equals("com.welsavel.CFA.REFRESH_MY_LIBRARY")) {
				if(mTypeIsDigest) {
					Toast.makeText(mContext, "This item has been deleted!", Toast.LENGTH_SHORT).show();
					topLeftButtonTV.setText("SAVE");
				}
			}
			// Check if item downloaded listener is being notified
			else if(intent.getAction().equals("com.welsavel.CFA.ITEM_DOWNLOADED")) {
				if(!mTypeIsDigest) {
					Log.d("CFA", "ArticleActivity received ITEM_DOWNLOADED broadcast!");
					generateTake15Buttons();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Trigger the creation of the menu
		if(mTypeIsDigest) {
			// The font size menu only exists for Digest articles, because it resizes
			// digestFullArticleTV.
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.fontsizemenu, menu);
		}
		return true;
	}

	// When a menu item is selected...
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		switch(item.getItemId()) {
		case R.id.fontsize:
			// First check the font size that is currently selected
			int myDialogChoice;
			// getTextSize() returns pixels: in sp they match the sizes that the dialog below sets.
			switch(Math.round(digestFullArticleTV.getTextSize() / getResources().getDisplayMetrics().scaledDensity)) {
			case 8: myDialogChoice = 0;
			break;
			case 10: myDialogChoice = 1;
			break;
			case 12: myDialogChoice = 2;
			break;
			case 16: myDialogChoice = 3;
			break;
			case 20: myDialogChoice = 4;
			break;
			default: myDialogChoice = 2;
			}
			// Then display the dialog and handle appropriately
			fontSizeBuilder = new AlertDialog.Builder(mContext);
			fontSizeBuilder.setTitle("Font Size");
			fontSizeBuilder.setSingleChoiceItems(fontSizeItems, myDialogChoice, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch(item) {
					case 0: digestFullArticleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
					break;
					case 1: digestFullArticleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
					break;
					case 2: digestFullArticleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					break;
					case 3: digestFullArticleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					break;
					case 4: digestFullArticleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					break;
					default: digestFullArticleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					}
					// The dialog closes as soon as a size is picked, so no confirm step is needed.
					dialog.cancel();
				}
			});
			fontSizeBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog fontSizeAlert = fontSizeBuilder.create();
			fontSizeAlert.show();
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Stop listener
		if(!stopListenerIsRegistered) {
			registerReceiver(stopListener, new IntentFilter("com.welsavel.CFA.STOP"));
			stopListenerIsRegistered = true;
		}

		// Saved listener
		if(!savedListenerIsRegistered) {
			registerReceiver(savedListener, new IntentFilter("com.welsavel.CFA.ITEM_SAVED"));
			savedListenerIsRegistered = true;
		}

		// Deleted listener
		if(!deleteListenerIsRegistered) {
			registerReceiver(deleteListener, new IntentFilter("com.welsavel.CFA.REFRESH_MY_LIBRARY"));
			deleteListenerIsRegistered = true;
		}

		// Downloaded listener
		if(!downloadedListenerIsRegistered) {
			registerReceiver(downloadedListener, new IntentFilter("com.welsavel.CFA.ITEM_DOWNLOADED"));
			downloadedListenerIsRegistered = true;
		}

		// Close the sliding drawer on initial resume
		if(mediaSD.isOpened()) {
			mediaSD.close();
		}
		// Then set to invisible so it doesn't show up
		mediaSD.setVisibility(View.GONE);
		// Bind to the audio service and download service
		Intent mServiceIntent = new Intent(this, AudioService.class);
		// Both services are bound here and unbound in onPause, so binds and unbinds stay paired.
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		// Download Service
		Intent mDownloadServiceIntent = new Intent(this, DownloadService.class);
		bindService(mDownloadServiceIntent, mDownloadConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop listener
		if(stopListenerIsRegistered) {
			unregisterReceiver(stopListener);
			stopListenerIsRegistered = false;
		}

		// Saved listener
		if(savedListenerIsRegistered) {
			unregisterReceiver(savedListener);
			savedListenerIsRegistered = false;
		}

		// Deleted listener
		if(deleteListenerIsRegistered) {
			unregisterReceiver(deleteListener);
			deleteListenerIsRegistered = false;
		}

		// Downloaded listener
		if(downloadedListenerIsRegistered) {
			unregisterReceiver(downloadedListener);
			downloadedListenerIsRegistered = false;
		}

		// Unbind from the sevices
		unbindService(mConnection);
		unbindService(mDownloadConnection);
	}

	/*
	 * Called when activity starts from previous application state
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Begin a Flurry session
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}	

	/*
	 * Called when activity is stopped
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// End a Flurry session
		FlurryAgent.onEndSession(this);
	}

	// Use a 32-bit window format
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The window is switched to 32-bit RGBA_8888.
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	// Gestures used for showing and hiding the buttons
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling hides the buttons, but only in the full article view, and never shows them.
			if(!mAreButtonsHidden) {
				if(mIsFullArticleShowing) {
					hideButtons();
				}
			}
			// Returning false leaves the touch unconsumed, so the ScrollView still scrolls.
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// In the full article a tap toggles the buttons. In the abstract a tap always shows
			// them.
			if(mIsFullArticleShowing) {
				if(!mAreButtonsHidden) {
					hideButtons();
				} else {
					showButtons();
				}
			} else {
				showButtons();
			}
			return false;
		}
	}	
}
