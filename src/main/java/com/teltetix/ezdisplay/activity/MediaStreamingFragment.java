/*
 * Streams a chosen file or http media URL to a remote server through a Pigeon client and shows
 * local playback controls for it. onCreate builds the client from the server version, address and
 * port arguments, registers this fragment for notifications and exceptions, and keeps the client
 * as MediaStreaming when it implements that interface. setMedia stores a URL and arms autoplay,
 * which onStart uses to call playMedia; playMedia builds a data source and starts streaming.
 * Streaming callbacks are posted to the main thread to update the seek bar, time labels,
 * play/pause icon and buffering indicator. onStop stops streaming, and onDestroy also unregisters
 * and releases the client.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.Client.OnExceptionListener;
import com.teltetix.pigeon.Client.OnNotificationListener;
import com.teltetix.pigeon.MediaStreaming;
import com.teltetix.pigeon.MediaStreaming.DataSource;
import com.teltetix.pigeon.MediaStreaming.PlayerState;
import com.teltetix.pigeon.MediaStreamingFileDataSource;
import com.teltetix.pigeon.MediaStreamingHttpDataSource;
import com.teltetix.pigeon.MediaStreamingStateListener;
import com.teltetix.pigeon.Pigeon;
import com.teltetix.utils.Log;
import com.teltetix.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Fragment supports streaming of file and http url resources through the Pigeon library.
 * It just creates the Pigeon client to perform the streaming task.
 *
 */
public class MediaStreamingFragment extends Fragment implements OnNotificationListener, MediaStreamingStateListener, OnExceptionListener {

	/**
	 * The required bundle data item for {@link Pigeon#createPigeonClient(String, String, int)}.
	 * @see #SERVER_VERSION_BUNDLE_KEY
	 * @see #SERVER_ADDRESS_BUNDLE_KEY
	 * @see #SERVER_PORT_NUMBER_BUNDLE_KEY
	 */
	public static final String SERVER_VERSION_BUNDLE_KEY = "com.teltetix.remote.MediaStreamingFragment.server_version";
	
	/**
	 * The required bundle data item for {@link Pigeon#createPigeonClient(String, String, int)}.
	 * @see #SERVER_VERSION_BUNDLE_KEY
	 * @see #SERVER_ADDRESS_BUNDLE_KEY
	 * @see #SERVER_PORT_NUMBER_BUNDLE_KEY
	 */
	public static final String SERVER_ADDRESS_BUNDLE_KEY = "com.teltetix.remote.MediaStreamingFragment.server_address";
	
	/**
	 * The required bundle data item for {@link Pigeon#createPigeonClient(String, String, int)}.
	 * @see #SERVER_VERSION_BUNDLE_KEY
	 * @see #SERVER_ADDRESS_BUNDLE_KEY
	 * @see #SERVER_PORT_NUMBER_BUNDLE_KEY
	 */
	public static final String SERVER_PORT_NUMBER_BUNDLE_KEY = "com.teltetix.remote.MediaStreamingFragment.server_port_number";
	
	/**
	 * The optional boolean data item that enable the option menu to choose file to play if bundle data item with this key is true. 
	 * By default, it's enabled. 
	 */
	public static final String SHOW_OPEN_FILE_MENU_ITEM_BUNDLE_KEY = "show_open_file_menu_item";
	
	/**
	 * The optional data item that can specify the image displayed before the streaming starts.
	 * By default, the raw resource start_streaming_media is sent before the streaming starts.
	 */
	public static final String STARTING_IMAGE_RES_ID_BUNDLE_KEY = "starting_image_res_id";
	
	/**
	 * Passed to startActivityForResult by the choose_file menu item and matched in
	 * onActivityResult.
	 */
	protected static final int PICKFILE_REQUEST_CODE = 430;
	
	/**
	 * Playback position in seconds, shown as seek bar progress and elapsed time; reset to 0 for
	 * new media and restored from saved state in onCreate.
	 */
	protected int currentTime;
	/**
	 * -1 means no duration reported yet; while it is 0 or less, updateTimeInfo disables the seek
	 * bar and hides the remaining-time label.
	 */
	protected int totalDuration;
	/**
	 * True while the user's finger is on the seek bar, so incoming time updates don't move the
	 * thumb away from the finger.
	 */
	protected boolean userIsTrackingSeekBar;

	private static final String TAG = "MediaStreamingFragment";
	private static final String BUNDLE_KEY_MEDIA_URL = "media_url";
	private static final String BUNDLE_KEY_CURRENT_TIME = "current_time";
	private static final String BUNDLE_KEY_TOTAL_DURATION = "total_duration";
	private static final String DEFAULT_USER_AGENT_STRING = "Mozilla/5.0 (Linux; U; Android 4.1.1; zh-tw; A210 Build/JRO03H) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
	
	private SeekBar seekBar;
	private TextView elapseTextView;
	private TextView remainingTextView;
	private TextView mediaNameTextView;
	private ImageButton playPauseButton;
	private View playerControls;
	private View bufferingIndicator;
	
	/**
	 * -1 when unknown; only the http data source receives it.
	 */
	private long mediaContentLength = -1;
	
	private String mediaUrl;
	private DataSource dataSource;
	private Client pigeonClient;
	private MediaStreaming mediaStreaming;
	
	/**
	 * Set by setMedia and cleared by onStart on first use, so a stored URL auto-plays only once.
	 */
	private boolean autoplay = false;
	
	private String userAgentString;
	
	/**
	 * Streaming callbacks may arrive on other threads, so every view update from them is posted
	 * through this main-looper handler.
	 */
	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Loaded in onAttach; the short format is used below 3600 seconds and the long one from 3600
	 * on.
	 */
	private String durationFormatShort;
	private String durationFormatLong;
	
	/**
	 * With supportAudioFile false, an audio extension is rejected even when the file data source
	 * supports it.
	 */
	public static boolean supportsFileExt(String fileExt, boolean supportAudioFile) {
		if (supportAudioFile) {
			return MediaStreamingFileDataSource.supportsFileExt(fileExt);
		}else {
			return MediaStreamingFileDataSource.supportsFileExt(fileExt) && !MediaStreamingFileDataSource.isAudioFileExt(fileExt);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container.
		final View v = inflater.inflate(R.layout.media_streaming, container, false);
		
		playerControls = v.findViewById(R.id.player_controls);
		
		bufferingIndicator = v.findViewById(R.id.buffering_indicator);
		
		mediaNameTextView = (TextView)v.findViewById(R.id.textView_media_name);
		
		elapseTextView = (TextView)v.findViewById(R.id.textView_elapse);
		remainingTextView = (TextView)v.findViewById(R.id.textView_remaining);
		
		playPauseButton = (ImageButton)v.findViewById(R.id.button_play_pause);
		playPauseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Does nothing until a MediaStreaming client exists. Pause and resume change the
				// icon only when the call returns 0; from STOPPED, the last media URL is replayed.
				if (mediaStreaming != null) {
					if (mediaStreaming.getPlayerState() == PlayerState.PLAYING) {
						if (mediaStreaming.pauseMediaStreaming() == 0) {
							playPauseButton.setImageResource(R.drawable.ic_video_play);
						}
					}else if (mediaStreaming.getPlayerState() == PlayerState.PAUSED) {
						if (mediaStreaming.resumeMediaStreaming() == 0) {
							playPauseButton.setImageResource(R.drawable.ic_video_pause);
						}
					}else if (mediaStreaming.getPlayerState() == PlayerState.STOPPED) {
						startStreamingIfMediaExists();
					}
				}
			}
		});
		
		v.findViewById(R.id.button_volume_down).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mediaStreaming != null) {
					mediaStreaming.decreaseVolume();
				}
			}
		});
		
		v.findViewById(R.id.button_volume_up).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mediaStreaming != null) {
					mediaStreaming.increaseVolume();
				}
			}
		});
		
		
		seekBar = (SeekBar)v.findViewById(R.id.seekBar);
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			// The last position the user dragged to; it is sent as a single seek on release
			// instead of one seek per drag step.
			private int latestProgress;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress set by updateTimeInfo arrives with fromUser false and is ignored, so it
				// never overwrites the user's target.
				if (fromUser) {
					latestProgress = progress;
					// Refreshes the time labels during a drag to preview the target position.
					updateTimeInfo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				userIsTrackingSeekBar = true;
				// A touch without a drag seeks to where the thumb already is.
				latestProgress = seekBar.getProgress();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				userIsTrackingSeekBar = false;
				if (mediaStreaming != null) {
					mediaStreaming.seekTo(latestProgress);
				}
			}
		});
		
		// Restores the controls when the view is rebuilt while a data source is still kept;
		// dataSource is only assigned in playMedia when mediaStreaming is non-null.
		if (dataSource != null) {
			playPauseButton.setEnabled(true);
			seekBar.setEnabled(true);
			if (mediaStreaming.getPlayerState() == PlayerState.PLAYING) {
				showBufferingIndicator();
				playPauseButton.setImageResource(R.drawable.ic_video_pause);
			}else {
				playPauseButton.setImageResource(R.drawable.ic_video_play);
			}
		}else {
			playPauseButton.setEnabled(false);
			seekBar.setEnabled(false);
		}
		
		// Shows the kept or restored position right away instead of waiting for the next time
		// callback.
		updateTimeInfo(currentTime);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG, "onViewCreated:"+savedInstanceState);
		super.onViewCreated(view, savedInstanceState);
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The fragment must be given arguments; the menu is shown unless that flag is set to
		// false.
		if (getArguments().getBoolean(SHOW_OPEN_FILE_MENU_ITEM_BUNDLE_KEY, true)) {
			inflater.inflate(R.menu.media_streaming, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.choose_file) {
			// The result comes back through onActivityResult with PICKFILE_REQUEST_CODE.
			Intent menuIntent = new Intent(Intent.ACTION_GET_CONTENT);
			menuIntent.setType("video/*");
			try {
				// try to start file browser
				startActivityForResult(menuIntent, PICKFILE_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				// no file browser available, show the error
				NonCancelableDialogFragment fragment = NonCancelableDialogFragment.newInstance(null, e.getLocalizedMessage(), android.R.drawable.ic_dialog_alert);
				// Shown when no activity can handle the intent, using the exception's message.
				fragment.show(getFragmentManager(), "NonCancelableDialogFragment");
			}
			// Only choose_file is consumed; any other item returns false.
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called at all.
		setHasOptionsMenu(true);
		// The client is created before state is restored so the seekTo below has a target.
		createPigeonClientIfNeeded();
		
		currentTime = 0;
		totalDuration = -1;
		
		// Restored values replace the defaults; a missing int key reads as 0.
		if (savedInstanceState != null) {
			totalDuration = savedInstanceState.getInt(BUNDLE_KEY_TOTAL_DURATION);
			currentTime = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_TIME);
			mediaUrl = savedInstanceState.getString(BUNDLE_KEY_MEDIA_URL);
			
			if (currentTime != 0 && mediaStreaming != null) {
				mediaStreaming.seekTo(currentTime);
			}
		}
	}

	/**
	 * Runs only when no client is held, so repeated calls from onCreate and playMedia reuse one
	 * client. If the client is not a MediaStreaming, mediaStreaming stays null and all playback
	 * controls do nothing.
	 */
	private void createPigeonClientIfNeeded() {
		if (pigeonClient == null) {
			Bundle arguments = getArguments();
			pigeonClient = Pigeon.createPigeonClient(arguments.getString(SERVER_VERSION_BUNDLE_KEY), arguments.getString(SERVER_ADDRESS_BUNDLE_KEY), arguments.getInt(SERVER_PORT_NUMBER_BUNDLE_KEY));
			pigeonClient.addOnNotificationListener(this);
			pigeonClient.addOnExceptionListener(this);
			if (pigeonClient instanceof MediaStreaming) {
				mediaStreaming = (MediaStreaming)pigeonClient;
			}
		}
	}
	
	private void sendStartingImage() {
		if (pigeonClient != null) {
			try {
				// Uses the image resource from arguments, defaulting to raw start_streaming_media;
				// failures are printed and swallowed so the lifecycle step continues.
				pigeonClient.sendJpegStreamToServer(getResources().openRawResource(getArguments().getInt(STARTING_IMAGE_RES_ID_BUNDLE_KEY, R.raw.start_streaming_media)));
			} catch (IllegalArgumentException e) {
				// OK
				e.printStackTrace();
			} catch (NotFoundException e) {
				// OK
				e.printStackTrace();
			} catch (IOException e) {
				// Unexpected
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		
		// Sent on every start, before any autoplay begins.
		sendStartingImage();
		
		if (mediaUrl != null && autoplay) {
			// Cleared before playing so a later onStart does not restart the same media.
			autoplay = false;
			playMedia(mediaUrl);
			if (currentTime != 0 && mediaStreaming != null) {
				mediaStreaming.seekTo(currentTime);
			}
		}
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		
		// Streaming stops first, then the starting image is sent again.
		stopStreaming();
		
		sendStartingImage();
	}
	
	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		
		// Streaming is stopped before the client is released; both listeners are removed so no
		// callback reaches the destroyed fragment.
		if (mediaStreaming != null) {
			mediaStreaming.stopMediaStreaming();
			mediaStreaming = null;
		}
		if (pigeonClient != null) {
			pigeonClient.removeOnExceptionListener(this);
			pigeonClient.removeOnNotificationListener(this);
			Pigeon.releasePigeonClient(pigeonClient);
			pigeonClient = null;
		}
		
		mediaUrl = null;
		dataSource = null;
	}

	@Override
	public void onRemoteRequestToStart(Client client, int numberOfWindows,
			int position) {
		// A remote start replays the last media URL; nothing happens if none has been set.
		startStreamingIfMediaExists();
	}

	private void startStreamingIfMediaExists() {
		// auto resume?
		if (mediaUrl != null) {
			playMedia(mediaUrl);
		}
	}

	@Override
	public void onRemoteRequestToStop(Client client) {
		stopStreaming();
	}

	/**
	 * mediaUrl and dataSource are kept, so a later remote start or play click can replay the same
	 * media.
	 */
	private void stopStreaming() {
		if (mediaStreaming != null) {
			mediaStreaming.stopMediaStreaming();
		}
	}

	@Override
	public void onRemoteRequestToChangePostion(Client client,
			int numberOfWindows, int position) {
		// XXX: shall we ignore this request and rely on local video progress?
	}
	
	@Override
	public void onRemoteRequestToDisconnect(Client client) {
		// Only the exception listener is removed here; the notification listener stays until
		// onDestroy.
		client.removeOnExceptionListener(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
            case PICKFILE_REQUEST_CODE:
            {
            	if (resultCode == Activity.RESULT_OK) {
            		// Converts the picked content Uri to a file path; this local variable shadows
            		// the field, which playMedia sets only if a data source is built.
            		String mediaUrl = Utils.getRealPathFromURI(getActivity(), data.getData());
            		playMedia(mediaUrl);
            	}
               break;
            }
        }
	}
	
	public void setMedia(String mediaUrl) {
		setMedia(mediaUrl, -1);
	}
	
	public void setMedia(String mediaUrl, long contentLength) {
		this.mediaUrl = mediaUrl;
		this.mediaContentLength = contentLength;
		currentTime = 0;
		totalDuration = -1;
		autoplay = true;
	}

	/**
	 * Stops any running stream, resets the time state, detaches the old data source, builds a new
	 * one from the URL and starts streaming with it. A null URL is ignored.
	 */
	private void playMedia(String mediaUrl) {
		if (mediaUrl == null) {
			return;
		}
		
		createPigeonClientIfNeeded();
		
		// Local copy used for the null check; the calls below go through the field, which holds
		// the same object here.
		MediaStreaming mediaStreaming = this.mediaStreaming;
		try{
			if (mediaStreaming != null) {
				// A running or paused stream is stopped before a new source is started.
				if (this.mediaStreaming.getPlayerState() != PlayerState.STOPPED) {
					this.mediaStreaming.stopMediaStreaming();
				}
				currentTime = 0;
				totalDuration = -1;
				updateTimeInfo(currentTime);
				// Detaching the listener keeps late callbacks from the old source from updating
				// the UI.
				if (dataSource != null) {
					dataSource.setMediaStreamingStateListener(null);
					dataSource = null;
				}
				// The prefix test also matches https URLs; the default user agent is used unless
				// setUserAgentString was called.
				if (mediaUrl.startsWith("http")) {
					dataSource = new MediaStreamingHttpDataSource(mediaUrl, userAgentString != null ? userAgentString : DEFAULT_USER_AGENT_STRING, mediaContentLength);
				}else {
					if (MediaStreamingFileDataSource.supportsFileExt(Utils.getFileExtension(mediaUrl))) {
						dataSource = new MediaStreamingFileDataSource(new File(mediaUrl));
					}else {
						// Code 1 has no case of its own in showMediaStreamingFailedDialog, so the
						// generic failure message is shown.
						showMediaStreamingFailedDialog(1);
					}
				}
				if (dataSource != null) {
					// The field is updated only when a data source was built, e.g. an unsupported
					// file extension leaves the previous URL in place.
					this.mediaUrl = mediaUrl;
					dataSource.setMediaStreamingStateListener(this);
					this.mediaStreaming.startMediaStreaming(dataSource);
					
					// in case user starts streaming before onViewCreated() is called, the UI components might not be ready yet.
					if (playPauseButton != null) {
						playPauseButton.setEnabled(true);
					}
					if (seekBar != null) {
						seekBar.setEnabled(true);
					}
				}
			}
		}catch (FileNotFoundException e) {
			// no streaming then, and the user is told as for a file that can't be streamed
			e.printStackTrace();
			showMediaStreamingFailedDialog(1);
		}
	}
	
	@Override
	public void mediaStreamingDidStart(DataSource dataSource) {
		// Posted to the main thread; mediaStreaming is read when the runnable runs, not when the
		// callback fires.
		mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Null until onCreateView has run.
				if (playPauseButton != null) {
					if (mediaStreaming.getPlayerState() == PlayerState.PLAYING) {
						playPauseButton.setImageResource(R.drawable.ic_video_pause);
					}else {
						playPauseButton.setImageResource(R.drawable.ic_video_play);
					}
				}
				// True while no duration has been reported, so the buffering indicator stays up
				// until a time or duration callback hides it.
				if (videoIsReady()) {
					showBufferingIndicator();
				}
			}

		});
	}

	/**
	 * The buffering indicator and player controls are kept mutually exclusive: one visible, the
	 * other invisible.
	 */
	private void showBufferingIndicator() {
		if (playerControls != null) {
			playerControls.setVisibility(View.INVISIBLE);
		}
		if (bufferingIndicator != null) {
			bufferingIndicator.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void mediaStreamingDidStop(DataSource dataSource) {
		mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (playPauseButton != null) {
					playPauseButton.setImageResource(R.drawable.ic_video_play);
				}
				// After a stop the controls come back and the starting image is sent again.
				hideBufferingIndicator();
				sendStartingImage();
			}
		});
	}
	
	private void hideBufferingIndicator() {
		if (playerControls != null) {
			playerControls.setVisibility(View.VISIBLE);
		}
		if (bufferingIndicator != null) {
			bufferingIndicator.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void medisStreamingFail(DataSource dataSource, final int resultCode) {
		Log.e(TAG, "medisStreamingFail:"+resultCode);
		mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
		stopStreaming();
		
		mediaUrl = null;
		currentTime = 0;
		totalDuration = -1;
		
		showMediaStreamingFailedDialog(resultCode);
			}
		});
	}
	
	/**
	 * Codes 2 to 7 each pick a specific message; any other code, such as the 1 used by playMedia,
	 * keeps the generic failure message. Confirming the dialog disables the play/pause button.
	 */
	private void showMediaStreamingFailedDialog(int resultCode) {
		int messageId = R.string.message_media_streaming_falied;
		switch(resultCode) {
		case 2:
			messageId = R.string.message_streaming_initialization_failed;
			break;
		case 7:
			messageId = R.string.message_streaming_invalid_url;
			break;
		case 3:
			messageId = R.string.message_streaming_occupied_by_other_user;
			break;
		case 4:
			messageId = R.string.message_streaming_occupied_by_other_streaming;
			break;
		case 5:
			messageId = R.string.message_unsupported_corrupted_file;
			break;
		case 6:
			messageId = R.string.message_streaming_aborted;
			break;
		}
		NonCancelableDialogFragment fragment = NonCancelableDialogFragment.newInstance(R.string.title_media_streaming, getString(messageId), android.R.drawable.ic_dialog_alert);
		fragment.show(getFragmentManager(), "NonCancelableDialogFragment");
		fragment.setPositiveButtonOnClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				playPauseButton.setEnabled(false);
			}
		});
	}

	@Override
	public void onException(Client c, final Exception e) {
		// The listener is removed on the calling thread at once, so further exceptions from the
		// same client don't queue more resets.
		c.removeOnExceptionListener(this);
		
		// XXX: wrap the exception handling in the main thread, (In case exception occurs while trying to send frame to server in the other thread)
		mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				e.printStackTrace();
				stopStreaming();
				
				mediaUrl = null;
				// Unlike the failure callback, dataSource is also cleared, so a rebuilt view
				// starts with the controls disabled.
				dataSource = null;
				
				currentTime = 0;
				totalDuration = -1;
				
				playPauseButton.setEnabled(false);
			}
		});
	}
	
	@Override
	public void medisStreamingTimeDidChange(DataSource dataSource, final int timeInSeconds) {
		mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// During a drag the reported time is dropped, so currentTime keeps its last value;
				// any time report hides the buffering indicator.
				if (!userIsTrackingSeekBar) {
					currentTime = timeInSeconds;
					updateTimeInfo(currentTime);
				}
				hideBufferingIndicator();
			}
		});
		
	}

	@Override
	public void medisStreamingDurationIsReady(DataSource dataSource, final int durationInSeconds) {
		mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// A positive duration enables the seek bar and remaining label through
				// updateTimeInfo.
				totalDuration = durationInSeconds;
				updateTimeInfo(currentTime);
				hideBufferingIndicator();
			}
		});
	}

	/**
	 * Remaining time is totalDuration minus currentTime. Example: duration 4000 and current 300
	 * give the short format for elapsed and the long one for the remaining 3700. While duration is
	 * -1 the seek bar max is -1 and the bar stays disabled.
	 */
	private void updateTimeInfo(int currentTime) {
		if (seekBar != null) {
			seekBar.setMax(totalDuration);
			seekBar.setProgress(currentTime);
			if (totalDuration > 0) {
				seekBar.setEnabled(true);
			}else {
				seekBar.setEnabled(false);
			}
		}
		if (elapseTextView != null) {
			String format = currentTime < 3600 ? durationFormatShort : durationFormatLong;
			elapseTextView.setText(Utils.makeTimeString(format, currentTime));
		}
		if (remainingTextView != null) {
			String format = (totalDuration - currentTime) < 3600 ? durationFormatShort : durationFormatLong;
			remainingTextView.setText("-"+Utils.makeTimeString(format, totalDuration - currentTime));
			if (totalDuration > 0) {
				remainingTextView.setVisibility(View.VISIBLE);
			}else {
				remainingTextView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState:"+outState);
		super.onSaveInstanceState(outState);
		// The three values saved here are read back in onCreate.
		if (outState != null) {
			outState.putInt(BUNDLE_KEY_TOTAL_DURATION, totalDuration);
			outState.putInt(BUNDLE_KEY_CURRENT_TIME, currentTime);
			outState.putString(BUNDLE_KEY_MEDIA_URL, mediaUrl);
		}
	}
	
	/**
	 * Applies only to http data sources built by later playMedia calls.
	 */
	public void setUserAgentString(String userAgentString) {
		this.userAgentString = userAgentString;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Loaded once and kept across reattachment; onCreateView's first updateTimeInfo call runs
		// after onAttach.
		if (durationFormatShort == null) {
			durationFormatShort = getString(R.string.durationformatshort);
		}
		
		if (durationFormatLong == null) {
			durationFormatLong = getString(R.string.durationformatlong);
		}
	}
	
	/**
	 * True only while totalDuration is -1, i.e. before any duration callback or after a reset.
	 */
	private final boolean videoIsReady() {
		return totalDuration == -1;
	}
}
