package tv.calmetec.lame;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

public class GissMp3 extends Activity implements Observer {

	/**
	 * Created anew each time streaming starts. It stays null until a successful connect first
	 * creates one.
	 */
	private AudioRecord recorder;
	private int bufferSize;
	private short[] audioBuffer;
	private int samplesRead;
	Vibrator vibrator;
	Context appContext;

	private boolean ready=false;
	
	// These parameters will be configured from the client UI

	// server ip address, port and mount point
	private String serverHost = "192.168.1.36";
	private int serverPort = 8000;
	private String mountPoint = "android.mp3";
	private String streamPassword = "your_password";
	
	// audio parameters
	private int bitRate = 128;
	private int channelCount = 2;
	private int sampleRate = 44100;
	
	// mp3 quality
	private int mp3Quality = 5;
	
	// stream parameters  
	private String streamName = "Android modelo unico";
	private String streamDescription = "Something happening";
	private String streamGenre = "Free media";
	private String streamUrl = "http://stream.example";
	
	private SharedPreferences preferences;

	// status of the streaming connection
	// 0=not connected / 1=connected
	private int streamingState = 0;

	// recording length
	private long startTime = 0;
	private long currentTime = 0;

	int errorState;

	static {
		// Each library is loaded in its own try block, so a failure in one does not prevent
		// loading the other. Native methods from a library that failed to load throw
		// UnsatisfiedLinkError when called.
		try {
			Log.v("GISS Mp3", "loading liblamenative.so");
			System.loadLibrary("lamenative");
		} catch (UnsatisfiedLinkError e) {
			Log.e("GISS Mp3", "Error: Could not load liblamenative.so : " + e.getMessage());
		}
		try {
			Log.v("GISS Mp3", "loading liblameclientnative.so");
			System.loadLibrary("lameclientnative");
		} catch (UnsatisfiedLinkError e) {
			Log.e("GISS Mp3", "Error: Could not load liblameclientnative.so : " + e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		appContext = getApplicationContext();
		// Restore preferences
		preferences = appContext.getSharedPreferences("gissmp3", Context.MODE_PRIVATE);
		// The keys must match those written in savePreferences. The field initialisers are the
		// defaults on first run.
		serverHost = preferences.getString("giss_server", serverHost);
		serverPort = preferences.getInt("giss_port", serverPort);
		mountPoint = preferences.getString("giss_mountpoint", mountPoint);
		streamPassword = preferences.getString("giss_password",
				streamPassword);
		bitRate = preferences.getInt("giss_abitrate", bitRate);
		channelCount = preferences.getInt("giss_achannels",
				channelCount);
		sampleRate = preferences.getInt("giss_arate", sampleRate);
		mp3Quality = preferences.getInt("giss_mp3quality",
				mp3Quality);
		streamName = preferences.getString("giss_name", streamName);
		streamDescription = preferences.getString(
				"giss_description", streamDescription);
		streamGenre = preferences.getString("giss_genre", streamGenre);
		streamUrl = preferences.getString("giss_url", streamUrl);

		// set top priority for the UI thread
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		// set up the fullscreen window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// get the setup layout
		setContentView(R.layout.setup);

		// fill in values for setup layout
		((EditText) findViewById(R.id.server_name)).setText(serverHost);
		((EditText) findViewById(R.id.server_port)).setText(Integer
				.toString(serverPort));
		((EditText) findViewById(R.id.mount_point)).setText(mountPoint);
		((EditText) findViewById(R.id.stream_password))
				.setText(streamPassword);
		bindSettingWatchers();
		bindButtons();
		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
		vibrator.vibrate(1000);
		
		
		bindSettingWatchers();
		bindButtons();
		
		// warn the initialization is complete
		ready=true;

		// ask for the permissions that have not been granted yet
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {

			// Asks for all three permissions again if any one of them is missing. The reply
			// arrives in onRequestPermissionsResult with code 126.
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO,
					Manifest.permission.VIBRATE,Manifest.permission.INTERNET },
					126);

		}

	}
	
	
	@Override
	public void onDestroy() {

		// The recorder is released, and the native stream and encoder are disconnected and shut
		// down, whatever their state.
		if (recorder != null) {
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

				recorder.stop();

			}
			recorder.release();
		}
		disconnectStream();
		shutdownEncoder();
		releaseStreaming();
		
		super.onDestroy();

		Log.v("GISS Mp3", "Giss Mp3 destroyed");

	}

	
	@Override
	public void onPause() {

		super.onPause();
		// Settings are written on every pause, so edits survive the activity being killed.
		savePreferences();

	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Log.e("GISS Mp3", "Permission result for : " + requestCode + " : "
				+ grantResults.length + " result(s)");
		// Results with fewer than three entries are ignored. 126 is the request code used in
		// onCreate.
		if (grantResults.length < 3)
			return;
		if (requestCode == 126 && grantResults.length > 0) {
			for (int i = 0; i < grantResults.length; i++) {
				Log.d("GISS Mp3", "Permission : " + permissions[i] + " got : "
						+ grantResults[i]);

			}
		}
	}
	
	
	@Override
	public void onResume() {

		super.onResume();
		Log.v("GISS Mp3", "Giss Mp3 resumed");

	}

	
	// Define the interface to the native JNI functions
	//
	// Native lib to encode audio in mp3 format and stream it to a server
	//
	// initstreaming : initialize client streaming
	// initencoder : initialize encoder
	// writeheaders : send client header to the server
	// connectstreaming : connect to the server
	// isstreaming : return the state of streaming (connected or not)
	// writeaudioblock : write one audio block to the stream
	// disconnectstreaming : disconnect from the server
	// releasestreaming : release the streaming client
	
	private synchronized native int initEncoder();

	private synchronized native void writeHeaders();

	private synchronized native int isStreaming();

	private synchronized native int writeAudioBlock(short[] audiodata,
			int length);

	private synchronized native void disconnectStreaming();

	private synchronized native void releaseStreaming();

	/**
	 * Being static synchronized, this locks the class rather than the instance, unlike the other
	 * native methods.
	 */
	public static native synchronized void initStreaming(String server,
			int port, String mountpoint, String password, int br, int nc,
			int sr, int quality, String sn, String sd, String sg, String su);

	private synchronized native int connectStreaming();

	private synchronized native void shutdownEncoder();
	
	
	public synchronized int prepareEncoder() {
		
		// pass the stream settings to the native client
		initStreaming(serverHost, // server
				serverPort, // port
				mountPoint, // mount point
				streamPassword, // stream password
				bitRate, // bitrate
				channelCount, // channel count
				sampleRate, // sample rate
				mp3Quality, // mp3 quality
				streamName, // stream name
				streamDescription, // stream description
				streamGenre, // stream genre
				streamUrl // stream url
				);
		
		// initialize mp3 encoder
		int errCode = initEncoder();
		// A negative code from initEncoder shows a dialog that cannot be cancelled and leads back
		// to setup. The caller only starts streaming when the code is exactly 0.
		if (errCode < 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.encoder_error))
					.setMessage(getString(R.string.encoder_init_failed))
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									returnToSetup();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return errCode;
		
	}
	
	
	/**
	 * Writes every setting synchronously with commit. This is called on each keystroke in any
	 * setting field.
	 */
	public void savePreferences() {
		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = preferences.edit();
		Log.v("GISS Mp3", "saving server name : " + serverHost);
		editor.putString("giss_server", serverHost);
		editor.putInt("giss_port", serverPort);
		editor.putString("giss_mountpoint", mountPoint);
		editor.putString("giss_password", streamPassword);
		editor.putInt("giss_abitrate", bitRate);
		editor.putInt("giss_achannels", channelCount);
		editor.putInt("giss_arate", sampleRate);
		editor.putInt("giss_mp3quality", mp3Quality);
		editor.putString("giss_name", streamName);
		editor.putString("giss_description", streamDescription);
		editor.putString("giss_genre", streamGenre);
		editor.putString("giss_url", streamUrl);
		// Commit the edits!
		editor.commit();
	}

	
	/**
	 * Holds no members.
	 */
	public class printHandler {
	}

	// define the UI handler displaying error and status messages
	private final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive before onCreate has finished are ignored. An errorState of 0
			// shows the texts in red, and any other value shows them in black.
			if(ready) {
			TextView errorText = findViewById(R.id.title_text);
			TextView errorDetail = findViewById(R.id.detail_text);
			if (errorText != null) {
				errorText.setText(titleText);
				if (errorState == 0) {
					errorText.setTextColor(Color.RED);
				} else {
					errorText.setTextColor(Color.BLACK);
				}
			}
			if (errorDetail != null) {
				errorDetail.setText(detailText);
				if (errorState == 0) {
					errorDetail.setTextColor(Color.RED);
				} else {
					errorDetail.setTextColor(Color.BLACK);
				}
			}
			}
		}
	};
	
	private String titleText;
	private String detailText;

	// UI observer for the stream recorder
	@Override
	public synchronized void update(Observable arg0, Object arg1) {
	  // Observer updates can come from any thread. Posting a message moves the view changes to the
	  // handler's thread.
	  Message msg = uiHandler.obtainMessage();
	  uiHandler.sendMessage(msg);
	}

	// define the progress handler
	private printHandler printer = new printHandler();

	// ------- Audio recording and streaming functions --------------

	// start recording and set callback functions for progress display and
	// streaming
	public synchronized void startStreaming() {

		// connect to the streaming server
		int errCode = connectStreaming();
		// Headers are sent only after a successful connect, because the server expects them first
		// on the connection.
		if (errCode == 0) {
			writeHeaders();
		}

		LinearLayout mainLayout = findViewById(R.id.mainlayout);
		TextView errorText = findViewById(R.id.error_text);
		TextView errorDetail = findViewById(R.id.error_detail);
		TextView url_detail = findViewById(R.id.url_detail);
		Button backButton = findViewById(R.id.back_button);

		// On failure this returns before any AudioRecord is created, so recorder keeps its
		// previous value.
		if (errCode != 0) {
			Log.e("GISS Mp3", "Connect streaming returned : " + errCode);
			errorText.setText("Connection error");
			errorDetail.setText("00:00:00");
			url_detail.setText("");
			backButton.setText("Back");
			mainLayout.setBackgroundColor(Color.RED);
			return;
		} else {
			errorText.setText("Streaming");
			errorDetail.setText("00:00:00");
			startTime = System.currentTimeMillis();
			url_detail.setText("http://" + serverHost + ":" + serverPort + "/"
					+ mountPoint);
			mainLayout.setBackgroundColor(Color.GREEN);

		}

		// create the audio buffer
		audioBuffer = new short[sampleRate * 2];

		// minimum buffer size for mono 16-bit recording
		bufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.v("GISS Mp3", "audio buffer size  : " + bufferSize);

		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize * 10);
		} catch (IllegalArgumentException e) {
			// A sample rate the device refuses leaves no recorder, so the stream is closed at
			// once and the screen turns red.
			Log.e("GISS Mp3", "audio recorder refused : " + e.getMessage());
			disconnectStream();
			errorText.setText("Recorder error");
			backButton.setText("Back");
			mainLayout.setBackgroundColor(Color.RED);
			return;
		}

		// Overwrites sampleRate with the rate the recorder actually accepted. Later reads use this
		// value, and savePreferences stores it.
		sampleRate = recorder.getSampleRate();
		Log.v("GISS Mp3", "sample rate : " + sampleRate);

		int testRet = recorder.getState();

		if (testRet != AudioRecord.STATE_INITIALIZED) {
			Log.v("GISS Mp3", "problem initializing audio recorder : "
					+ testRet);
			// An uninitialized recorder cannot be started: the screen turns red, and Back
			// disconnects and releases it.
			errorText.setText("Recorder error");
			backButton.setText("Back");
			mainLayout.setBackgroundColor(Color.RED);
			return;
		} else {
			Log.v("GISS Mp3", "audio recorder initialized : " + testRet);
		}

		recorder.setRecordPositionUpdateListener(new OnRecordPositionUpdateListener() {

			public void onPeriodicNotification(AudioRecord audioRecord) {

				// A negative samplesRead is an error code from read. In that case no further read
				// is issued, so the callback chain stops here.
				if (samplesRead >= 0) {

					streamingState = isStreaming();

					// 1 means the native client is connected. While it is not, the block is
					// dropped, but reading continues.
					if (streamingState == 1) {
						writeAudioBlock(audioBuffer, samplesRead);
					}
					// get the next audio block
					if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
						// Returns once recording has stopped, so read is never called on a stopped
						// recorder.
						return;
					}
					audioRecord.setPositionNotificationPeriod(bufferSize);
					// Takes what has been recorded, up to sampleRate samples, without waiting, so
					// the thread of the callback is never held. With mono input that is at most one
					// second of audio per block, e.g. 44100 samples at 44100 Hz. The count
					// returned becomes the length for the next writeAudioBlock.
					samplesRead = audioRecord.read(audioBuffer, 0, sampleRate,
							AudioRecord.READ_NON_BLOCKING);
					Log.v("GISS Mp3", "periodic " + samplesRead + " samples");
				} else {
					Log.v("GISS Mp3", "error recording sound : " + samplesRead);
				}
			}

			public void onMarkerReached(AudioRecord audioRecord) {
				// Raises the priority of the callback thread to the highest level before it
				// encodes and sends audio.
				Process.setThreadPriority(-20);

				if (samplesRead >= 0) {

					streamingState = isStreaming();
					if (streamingState == 1) {
						currentTime = System.currentTimeMillis();
						// The cast applies to the millisecond difference before dividing, so the
						// timer stays correct only while that difference fits in an int.
						int timeDiff = (int) (currentTime - startTime) / 1000;

						int sec = timeDiff % 60;
						int min = timeDiff / 60 % 60;
						// Hours are not wrapped. For example, 3725 s gives 01:02:05, and 100 hours
						// or more shows three digits.
						int hour = (timeDiff / 3600);

						String timecode = hour < 10 ? "0" + hour + ":"
								: hour + ":";
						timecode += min < 10 ? "0" + min + ":" : min + ":";
						timecode += sec < 10 ? "0" + sec : sec + "";

						// show the elapsed streaming time
						TextView errorDetail = findViewById(R.id.error_detail);
						errorDetail.setText(timecode);

						// send the audio buffer to the mp3 encoder
						int streamRet = writeAudioBlock(audioBuffer,
								samplesRead);
						// A negative return from the encoder write shows a blocking dialog.
						// Dismissing it goes back to setup, which disconnects and stops recording.
						if (streamRet < 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									GissMp3.this);
							builder.setTitle(getString(R.string.encoder_error))
									.setMessage(getString(R.string.stream_write_failed))
									.setCancelable(false)
									.setPositiveButton(
											"Ok",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													returnToSetup();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}

					// get the next audio block
					if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						// The marker is a frame position that fires once, so it is moved one block
						// further before every read to keep onMarkerReached coming. The read takes
						// what has been recorded without waiting, so the UI thread is never held.
						audioRecord.setNotificationMarkerPosition(audioRecord
								.getNotificationMarkerPosition() + bufferSize);
						samplesRead = audioRecord.read(audioBuffer, 0, sampleRate,
								AudioRecord.READ_NON_BLOCKING);
					}
				} else {
					Log.v("GISS Mp3", "error recording sound : " + samplesRead);
				}
			}
		});

		// set the notification limit for the audio buffers
		recorder.setNotificationMarkerPosition(bufferSize);
		// start recording
		recorder.startRecording();

		testRet = recorder.getRecordingState();
		if (testRet != AudioRecord.RECORDSTATE_RECORDING) {
			Log.v("GISS Mp3", "problem starting audio recorder : " + testRet);
		} else {
			Log.v("GISS Mp3", "audio recorder started : " + testRet);
		}

		// launch streaming callback by loading the audio buffer
		samplesRead = recorder
				.read(audioBuffer, 0, recorder.getNotificationMarkerPosition());

	}

	// stop recording
	public synchronized void stopRecording() {
		// Stop happens only while recording. The recorder is released, and the native encoder and
		// client are shut down, in every case, in that order.
		if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			recorder.stop();
		}
		recorder.release();
		shutdownEncoder();
		releaseStreaming();
	}

	// stop recording and return to the setup screen so the stream can be
	// reconfigured
	public void returnToSetup() {

		// Disconnect and stop happen only when the native side reports an active connection.
		streamingState = isStreaming();
		if (streamingState == 1) {
			disconnectStream();
			stopRecording();
		}

		// Resetting to 0 lets the start button begin a new stream.
		streamingState = 0;

		// get the setup layout
		setContentView(R.layout.setup);

		// fill in values for setup layout
		((EditText) findViewById(R.id.server_name)).setText(serverHost);
		((EditText) findViewById(R.id.server_port)).setText(Integer
				.toString(serverPort));
		((EditText) findViewById(R.id.mount_point)).setText(mountPoint);
		((EditText) findViewById(R.id.stream_password))
				.setText(streamPassword);

		bindSettingWatchers();
		bindButtons();

	}

	// disconnect from the streaming server
	public synchronized void disconnectStream() {
		disconnectStreaming();
	}

	
	// -------- User interface setup code handling setup and buttons onclick events ---
	
	// set the event handlers in the various layouts
	public synchronized void bindSettingWatchers() {

		// #################### init server tab
		TextView serverNameTextEdit = findViewById(R.id.server_name);
		if (serverNameTextEdit != null) {
			// The watcher runs on every edit, including the setText calls that fill the field in,
			// so filling a field saves the preferences once more.
			serverNameTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// The field holds whatever text is present, including an empty string.
					serverHost = s.toString();
					Log.v("GISS Mp3", "server set to : " + serverHost);
					savePreferences();

				}

			});
		}

		// #################### init port tab
		TextView serverPortTextEdit = findViewById(R.id.server_port);
		if (serverPortTextEdit != null) {
			serverPortTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String portData = s.toString();

					try {
						// Text that is not a number, including an empty field, leaves the previous
						// port in place.
						serverPort = Integer.parseInt(portData);
						Log.v("GISS Mp3", "port set to : " + serverPort);
						savePreferences();
					} catch (Exception e) {
						Log.v("GISS Mp3", "wong port format : " + portData);
					}

				}

			});
		}

		// #################### init mountpoint tab
		TextView mountPointTextEdit = findViewById(R.id.mount_point);
		if (mountPointTextEdit != null) {
			mountPointTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					mountPoint = s.toString();
					Log.v("GISS Mp3", "mountpoint set to : " + mountPoint);
					savePreferences();

				}

			});
		}

		// #################### init password tab
		TextView streamPasswordTextEdit = findViewById(R.id.stream_password);
		if (streamPasswordTextEdit != null) {
			streamPasswordTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					streamPassword = s.toString();
					savePreferences();

				}

			});
		}

		// #################### init abitrate tab
		TextView bitRateTextEdit = findViewById(R.id.abitrate_value);
		if (bitRateTextEdit != null) {
			bitRateTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String bitRateStr = s.toString();
					try {
						// As with the port, input that cannot be parsed keeps the last valid
						// bitrate.
						bitRate = Integer.parseInt(bitRateStr);
						Log.v("GISS Mp3", "abitrate set to : " + bitRate);
						savePreferences();
					} catch (Exception e) {
						Log.v("GISS Mp3", "wong abitrate format : "
								+ bitRateStr);
					}

				}

			});
		}

		// #################### init achannels tab
		TextView channelCountTextEdit = findViewById(R.id.achannels_value);
		if (channelCountTextEdit != null) {
			channelCountTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String channelCountStr = s.toString();
					try {
						// No range is checked here, so any integer is stored and later passed to
						// the native client.
						channelCount = Integer.parseInt(channelCountStr);
						Log.v("GISS Mp3", "achannels set to : " + channelCount);
						savePreferences();
					} catch (Exception e) {
						Log.v("GISS Mp3", "wong achannels format : "
								+ channelCountStr);
					}

				}

			});
		}

		// #################### init mp3quality tab
		TextView mp3QualityTextEdit = findViewById(R.id.mp3quality_value);
		if (mp3QualityTextEdit != null) {
			mp3QualityTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String mp3QualityStr = s.toString();
					try {
						mp3Quality = Integer.parseInt(mp3QualityStr);
						Log.v("GISS Mp3", "mp3 quality set to : " + mp3Quality);
						savePreferences();
					} catch (Exception e) {
						Log.v("GISS Mp3", "wong mp3 quality format : "
								+ mp3QualityStr);
					}

				}

			});
		}

		// #################### init arate tab
		TextView sampleRateTextEdit = findViewById(R.id.arate_value);
		if (sampleRateTextEdit != null) {
			sampleRateTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String sampleRateStr = s.toString();
					try {
						// This value is used to size the audio buffer and the reads, so zero or
						// negative input reaches that code unchanged.
						sampleRate = Integer.parseInt(sampleRateStr);
						Log.v("GISS Mp3", "arate set to : " + sampleRate);
						savePreferences();
					} catch (Exception e) {
						Log.v("GISS Mp3", "wong arate format : "
								+ sampleRateStr);
					}

				}

			});
		}

		// #################### init streamname tab
		TextView streamNameTextEdit = findViewById(R.id.stream_name);
		if (streamNameTextEdit != null) {
			streamNameTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					streamName = s.toString();
					Log.v("GISS Mp3", "name set to : " + streamName);
					savePreferences();

				}

			});
		}

		// #################### init streamdescription tab
		TextView streamDescriptionTextEdit = findViewById(R.id.stream_description);
		if (streamDescriptionTextEdit != null) {
			streamDescriptionTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					streamDescription = s.toString();
					Log.v("GISS Mp3", "description set to : " + streamDescription);
					savePreferences();

				}

			});
		}

		// #################### init streamgenre tab
		TextView streamGenreTextEdit = findViewById(R.id.stream_genre);
		if (streamGenreTextEdit != null) {
			streamGenreTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					streamGenre = s.toString();
					Log.v("GISS Mp3", "genre set to : " + streamGenre);
					savePreferences();

				}

			});
		}

		// #################### init streamurl tab
		TextView streamUrlTextEdit = findViewById(R.id.stream_url);
		if (streamUrlTextEdit != null) {
			streamUrlTextEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					streamUrl = s.toString();
					Log.v("GISS Mp3", "url set to : " + streamUrl);
					savePreferences();

				}

			});
		}

	}

	/**
	 * Every setContentView replaces the views, which drops their listeners. Each layout change is
	 * therefore followed by binding the watchers and buttons again.
	 */
	public synchronized void bindButtons() {

		// -------------- setup screen
		Button audioButton = findViewById(R.id.audio_button);
		// Only the buttons present in the current layout are found. The others come back null and
		// are skipped.
		if (audioButton != null) {
			audioButton.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					// get the audio values layout
					setContentView(R.layout.audio_values);

					// set default values
					((EditText) findViewById(R.id.abitrate_value)).setText(
							Integer.toString(bitRate));
					((EditText) findViewById(R.id.achannels_value))
							.setText(Integer.toString(channelCount));
					((EditText) findViewById(R.id.mp3quality_value))
							.setText(Integer.toString(mp3Quality));
					((EditText) findViewById(R.id.arate_value)).setText(Integer
							.toString(sampleRate));
					// The fields are filled in before the watchers are attached, so this initial
					// fill does not trigger a save.
					bindSettingWatchers();
					bindButtons();

				}

			});
		}
		Button serverButton = findViewById(R.id.server_button);
		if (serverButton != null) {
			serverButton.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					// get the setup layout
					setContentView(R.layout.setup);

					// fill in values for setup layout
					((EditText) findViewById(R.id.server_name))
							.setText(serverHost);
					((EditText) findViewById(R.id.server_port)).setText(Integer
							.toString(serverPort));
					((EditText) findViewById(R.id.mount_point))
							.setText(mountPoint);
					((EditText) findViewById(R.id.stream_password))
							.setText(streamPassword);

					bindSettingWatchers();
					bindButtons();

				}

			});
		}

		Button descButton = findViewById(R.id.desc_button);
		if (descButton != null) {
			descButton.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					// get the desc layout
					setContentView(R.layout.desc_values);

					// fill default values
					((EditText) findViewById(R.id.stream_name))
							.setText(streamName);
					((EditText) findViewById(R.id.stream_description))
							.setText(streamDescription);
					((EditText) findViewById(R.id.stream_genre))
							.setText(streamGenre);
					((EditText) findViewById(R.id.stream_url))
							.setText(streamUrl);
					bindSettingWatchers();
					bindButtons();

				}

			});
		}

		Button startButton = findViewById(R.id.start_button);
		if (startButton != null) {
			startButton.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					// get the streaming screen
					setContentView(R.layout.streaming);
					bindButtons();
					// Streaming is only started when nothing is streaming yet. Pressing start
					// again while live only reloads the streaming layout.
					if(streamingState==0)
					if (prepareEncoder() == 0) {

						// Runs only after prepareEncoder has passed the current settings to the
						// native client and the encoder reported 0.
						startStreaming();

					}

				}

			});
		}

		Button backButton = findViewById(R.id.back_button);
		if (backButton != null) {

			backButton.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					// Disconnects if needed and returns to the setup layout with the saved values.
					returnToSetup();

				}

			});

		}
	}

}
