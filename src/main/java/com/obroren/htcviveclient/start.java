/*
 * Drives one streaming session against a remote server through a static state machine held in
 * State: set_configuration, then connectToSource (TCP connect plus AUTH), then startStreaming,
 * displayVideo, and optionally suspandStreaming, resumeStreaming and stopStreaming. Each command
 * is serialized with Gson, sent on its own CmdRespThread, and answered through a Callback whose
 * reply parseValue reduces to accepted, rejected or unknown. The handlers check State again when
 * the reply arrives, because another call may have moved it in the meantime. After displayVideo, a
 * background loop reports throughput every cycle and sends keep-alives, and it closes the session
 * when they go unanswered. initialize must create the StreamWrapper before any display, suspend or
 * resume call uses it.
 */
package com.obroren.htcviveclient;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import com.obroren.htcviveclient.Model.AdaptiveBitrateModel;
import com.obroren.htcviveclient.Model.AuthModel;
import com.obroren.htcviveclient.Model.KeepAliveModel;
import com.obroren.htcviveclient.Model.StartModel;
import com.obroren.htcviveclient.Model.StopModel;
import com.obroren.htcviveclient.Model.SuspandModel;
import com.obroren.htcviveclient.connection.Callback;
import com.obroren.htcviveclient.connection.Client;
import com.obroren.htcviveclient.connection.ClientStates;
import com.obroren.htcviveclient.connection.ClientStatesCallback;
import com.obroren.htcviveclient.connection.MessageReceiver;
import com.obroren.htcviveclient.connection.SendMessage;
import com.google.gson.Gson;

import org.json.JSONObject;

public abstract class start implements SocketEvents {
	private static final int selfPort = 4444;
	private static String SERVER_IP;
	private static int SERVER_PORT;
	private static int Bitrate;
	/**
	 * Stays at 2 until set_configuration overwrites it with the caller's media type.
	 */
	private static int Media_type = 2;
	private static String Frame;
	private static Client client;
	private static int ScreenHeight;
	private static int ScreenWidth;
	/**
	 * Falls back to 30 whenever set_configuration receives a value outside its accepted range.
	 */
	private static int FPS = 30;
	private static int goodSpeedThrshld;
	private static int avrageSpeedThrshld;
	private static int poorSpeedThrshld;
	private static boolean EnableAutoMode;
	private static boolean status;
	private static MessageReceiver messageReceiveServer;
	private static SendMessage sendMessage;
	private static Context recvdContext;
	private static ClientStatesCallback clientStatesCallback;
	private static StreamWrapper obj_streamWrapper;
	/**
	 * Every transition goes through setClientStates, so a registered listener sees each change in
	 * order.
	 */
	private static ClientStates State = ClientStates.STATE_IDLE;
	/**
	 * Records which kind of command was sent last; each send method sets it just before the
	 * message goes out.
	 */
	private static CommandTypes commandType = CommandTypes.auth;
	private static String TAG = "HVD_START";
	/**
	 * Keeps the adaptiveResolution loop running: displayVideo sets it and each stop path clears
	 * it, so the loop exits after its current pass.
	 */
	private static boolean alreadyConnected = false;
	/**
	 * Cleared by startStreaming and set by stopStreaming, so a second stop with no start in
	 * between skips the server round trip.
	 */
	private static boolean stopApiCalled;
	/**
	 * True from the moment a keep-alive is sent until an accepted reply clears it; a failed send
	 * also leaves it true.
	 */
	private static boolean keepAliveSent = false;
	/**
	 * Send time of the latest keep-alive, used by checkServerConnection to measure the 10 second
	 * reply window.
	 */
	private static long kpAlvRespTimeastamp = 0;
	private static String flopMode = "Not-Flop";

	private enum CommandTypes {
		auth, start, stop, suspand, resume
	}

	public static void setClientStatesCallback(ClientStatesCallback csc) {
		clientStatesCallback = csc;
	}

	public static ClientStates getClientStates() {
		return State;
	}

	/**
	 * Writes the field before notifying, so a listener that calls getClientStates sees the new
	 * value.
	 */
	private static void setClientStates(ClientStates cstate) {
		State = cstate;
		if (clientStatesCallback != null) {
			clientStatesCallback.onStatesChanged(cstate);
		}
	}

	/**
	 * Returns false only when the state is not CONFIGURED. Otherwise it returns true at once, and
	 * the outcome arrives later through uCallback after the TCP connect and AUTH exchange finish.
	 */
	public static boolean connectToSource(final String SERVER_IP, final int SERVER_PORT, final Callback uCallback) {
		Log.d(TAG, "connectToSource called , state: " + State);
		if (State != ClientStates.STATE_CONFIGURED) {
			Log.e(TAG, "State machine not configured.");
			return false;
		}
		setClientStates(ClientStates.STATE_CONNECTING);
		client = new Client(SERVER_IP, SERVER_PORT, new Callback() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "TCP connect to server successfull.");
				// A stop or failure may have moved the state while the connect was pending; in
				// that case the auth step is not started.
				if (State != ClientStates.STATE_CONNECTING) {
					uCallback.onFail();
					return;
				}
				setClientStates(ClientStates.STATE_CONNECTED);
				sendAuthCommand(uCallback);
			}

			@Override
			public void onFail() {
				Log.e(TAG, "TCP connection to server failed.");
				setClientStates(ClientStates.STATE_IDLE);
				uCallback.onFail();
			}
		});
		return true;
	}

	/**
	 * Returns "accepted" only when msg_type is AUTH, CMD, ADBR or KPALIV and response equals
	 * "Accepted" ignoring case. Any other response text gives "rejected". A missing msg_type or
	 * response field, another type, or unparsable JSON gives "unknown". Example:
	 * {"msg_type":"cmd","response":"busy"} yields "rejected".
	 */
	private static String parseValue(String response) {
		Log.d(TAG, "parseValue called , state: " + State);
		try {
			JSONObject jsonObject_Recv = new JSONObject(response);
			if (jsonObject_Recv.has("msg_type")) {
				String msg_type = jsonObject_Recv.getString("msg_type");
				if (msg_type.equalsIgnoreCase("AUTH")) {
					if (jsonObject_Recv.has("response")) {
						Log.d(TAG, "auth response recieved");
						String auth_response = jsonObject_Recv.getString("response");
						if (auth_response.equalsIgnoreCase("Accepted")) {
							Log.d(TAG, "authourised.. ");
							return "accepted";
						} else {
							Log.e(TAG, "rejected...");
							return "rejected";

						}
					}
				} else if (msg_type.equalsIgnoreCase("CMD")) {
					Log.d(TAG, "received command response ");
					if (jsonObject_Recv.has("response")) {
						String cmd_response = jsonObject_Recv.getString("response");
						if (cmd_response.equalsIgnoreCase("Accepted")) {
							Log.d(TAG, "cmd response : accepted ");
							return "accepted";
						} else {
							Log.e(TAG, "cmd response : rejected ");
							return "rejected";
						}
					}
				} else if (msg_type.equalsIgnoreCase("ADBR")) {
					Log.d(TAG, "received ADBR response ");
					if (jsonObject_Recv.has("response")) {
						String cmd_response = jsonObject_Recv.getString("response");
						if (cmd_response.equalsIgnoreCase("Accepted")) {
							Log.d(TAG, "cmd response : accepted ");
							return "accepted";
						} else {
							Log.e(TAG, "cmd response : rejected ");
							return "rejected";
						}
					}
				} else if (msg_type.equalsIgnoreCase("KPALIV")) {
					Log.d(TAG, "keep alive response ");
					if (jsonObject_Recv.has("response")) {
						String cmd_response = jsonObject_Recv.getString("response");
						if (cmd_response.equalsIgnoreCase("Accepted")) {
							Log.d(TAG, "KPALIV response : accepted ");
							return "accepted";
						} else {
							Log.e(TAG, "KPALIV response : rejected ");
							return "rejected";
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "error Message : ");
			e.printStackTrace();
		}
		return "unknown";
	}

	/**
	 * Delegates with flop mode "Not-Flop", the same value the flopMode field starts with.
	 */
	public static boolean set_configuration(String ip, int port, int bitrate, String frame, int height, int width,
											int mideaType, int pSpeedThrshld, int avSpeedThrshld, int gSpeedThrshld, int fps,
											boolean autoMode) {
		return set_configuration(ip, port, bitrate, frame, height, width, mideaType, pSpeedThrshld, avSpeedThrshld,
				gSpeedThrshld, fps, autoMode, "Not-Flop");
	}

	/**
	 * Accepted only from IDLE, and it moves the state to CONFIGURED before storing values, so
	 * connectToSource is the only call that can follow. A second configure before a connect
	 * returns false.
	 */
	public static boolean set_configuration(String ip, int port, int bitrate, String frame, int height, int width,
											int mideaType, int pSpeedThrshld, int avSpeedThrshld, int gSpeedThrshld, int fps,
											boolean autoMode, String strflopmode) {
		if (State != ClientStates.STATE_IDLE) {
			Log.e(TAG, "State machine not idle. Suspected parallel connection attempts.");
			return false;
		}
		setClientStates(ClientStates.STATE_CONFIGURED);
		Log.d(TAG, "Setting configuration variables.");
		SERVER_IP = ip;
		SERVER_PORT = port;
		Bitrate = bitrate;
		Frame = frame;
		ScreenHeight = height;
		ScreenWidth = width;
		Media_type = mideaType;
		poorSpeedThrshld = pSpeedThrshld;
		avrageSpeedThrshld = avSpeedThrshld;
		goodSpeedThrshld = gSpeedThrshld;
		EnableAutoMode = autoMode;
		flopMode = strflopmode;
		// Accepts any positive multiple of 5 up to 60. For example 25 and 60 pass, while 0, 62 and
		// 33 all reset the rate to 30.
		if (fps % 5 == 0 && fps > 0 && fps < 61) {
			FPS = fps;
		} else
		{
			FPS = 30;
			Log.d(TAG, "invalid fps: options-15 / 30 / 45 / 60 found: " + fps);
			Log.d(TAG, "setting default fps to 30");
		}
		return true;
	}

	/**
	 * Only AUTHENTICATED proceeds. STOPPING or IDLE also triggers uCallback.onFail, and every
	 * other state just returns false without calling back.
	 */
	public static boolean startStreaming(final Callback uCallback) {
		Log.d(TAG, "startStreaming called , state: " + State);
		if (State == ClientStates.STATE_STOPPING || State == ClientStates.STATE_IDLE) {
			Log.d(TAG, "started before stop callback , state: " + State);
			uCallback.onFail();
			return false;
		}
		if (State != ClientStates.STATE_AUTHENTICATED) {
			return false;
		}
		if (State == ClientStates.STATE_STARTING || State == ClientStates.STATE_STREAMING || State == ClientStates.STATE_DISPLAYING) {
			return false;
		}
		setClientStates(ClientStates.STATE_STARTING);
		Log.d(TAG, "sending start command.");
		// Re-arms stopStreaming so the next stop sends a real stop command to the server.
		stopApiCalled = false;
		sendStartCommand(uCallback);
		return true;
	}


	/**
	 * Sets STOPPING at once, which makes pending start, suspend and resume replies fail their
	 * state checks. It also clears alreadyConnected so the adaptive loop ends.
	 */
	public static void stopStreaming(final Callback uCallback) {
		Log.d(TAG, "stopStreaming called , state: " + State);
		if (State == ClientStates.STATE_STOPPING || State == ClientStates.STATE_IDLE) {
			Log.d(TAG, "already in stopped , state: " + State);
			uCallback.onFail();
			return;
		}
		setClientStates(ClientStates.STATE_STOPPING);
		Log.d(TAG, "sending stop  message ");
		alreadyConnected = false;
		// On a repeated stop, the state returns to IDLE directly and uCallback is not called.
		if (stopApiCalled != true) {
			sendStopCommand(uCallback);
		} else {
			Log.d(TAG, "Consecutive stop called");
			setClientStates(ClientStates.STATE_IDLE);
		}
		stopApiCalled = true;
		return;
	}

	/**
	 * Refused from STOPPING or IDLE with a callback, and from SUSPANDING or SUSPANDED without one.
	 * Any other state, including one where nothing is displayed yet, moves to SUSPANDING.
	 */
	public static boolean suspandStreaming(final Callback uCallback) {
		Log.d(TAG, "suspandStreaming called , state: " + State);
		if (State == ClientStates.STATE_STOPPING || State == ClientStates.STATE_IDLE) {
			Log.d(TAG, "suspand before stop callback , state: " + State);
			uCallback.onFail();
			return false;
		}
		if (State == ClientStates.STATE_SUSPANDING || State == ClientStates.STATE_SUSPANDED) {
			return false;
		}
		setClientStates(ClientStates.STATE_SUSPANDING);
		Log.d(TAG, "sending suspand command.");
		sendSuspandCommand(uCallback);
		return true;
	}

	/**
	 * Refused from STOPPING or IDLE with a callback, and from RESUMING or DISPLAYING without one.
	 * An accepted reply lands in DISPLAYING.
	 */
	public static boolean resumeStreaming(final Callback uCallback) {
		Log.d(TAG, "resumeStreaming called , state: " + State);
		if (State == ClientStates.STATE_STOPPING || State == ClientStates.STATE_IDLE) {
			Log.d(TAG, "resume before stop callback , state: " + State);
			uCallback.onFail();
			return false;
		}
		if (State == ClientStates.STATE_RESUMING || State == ClientStates.STATE_DISPLAYING) {
			return false;
		}
		setClientStates(ClientStates.STATE_RESUMING);
		Log.d(TAG, "sending resume command.");
		sendResumeCommand(uCallback);
		return true;
	}

	/**
	 * Both display helpers dereference obj_streamWrapper, so initialize must have run and release
	 * must not have.
	 */
	private static void display_Pause() {
		Log.d(TAG, "display_Pause called");
		obj_streamWrapper.Pause();
	}

	private static void display_Resume() {
		Log.d(TAG, "display_Resume called");
		obj_streamWrapper.Resume();
	}

	/**
	 * Requires STREAMING, the state reached only through an accepted start command. keepAliveSent
	 * is reset even when the call is refused.
	 */
	public static boolean displayVideo(final SurfaceView surface, final Activity activity, final float resScaleFactor)
	{
		keepAliveSent = false;
		recvdContext = activity;
		Log.d(TAG, "displayVideo called , state: " + State);
		if (State != ClientStates.STATE_STREAMING) {
			return false;
		}
		setClientStates(ClientStates.STATE_DISPLAYING);
		// The wrapper receives the stored server address, height, width and bitrate along with the
		// caller's scale factor.
		obj_streamWrapper.setParams(SERVER_IP, ScreenHeight, ScreenWidth, Bitrate, resScaleFactor);
		obj_streamWrapper.startwithoutNav(surface, activity);//starts playing stream
		alreadyConnected = true;
		// The monitoring loop runs on its own thread because it sleeps and blocks on commands
		// until alreadyConnected turns false.
		new Thread(new Runnable() {
			@Override
			public void run() {
				adaptiveResolution();
			}
		}).start();
		return true;
	}

	/**
	 * Must run before displayVideo, suspend or resume, because those use obj_streamWrapper without
	 * creating it.
	 */
	public static boolean initialize(Activity activity) {
		Log.d(TAG, "initialize called");
		obj_streamWrapper = new StreamWrapper();
		obj_streamWrapper.startstreamservice(activity);
		return true;
	}

	/**
	 * Nulling the wrapper also ends the adaptiveResolution loop at its next check.
	 */
	public static boolean release() {
		Log.d(TAG, "release called");
		if (obj_streamWrapper != null) {
			obj_streamWrapper.stopStreamingService();
			obj_streamWrapper = null;

		}
		return true;
	}

	/*
	 * Thread to get Command response
	 *
	 */
	private static class CmdRespThread extends Thread {
		/**
		 * Fields carry one request and its reply. cstatus is the send result, where any nonzero
		 * value is passed to onFail(int).
		 */
		private String cmdMsg;
		private String cmdResp;
		int cstatus;
		Callback iCallback;
		public CmdRespThread(String cmd, Callback uCallback){
			cmdMsg = cmd;
			iCallback = uCallback;
		}
		@Override
		public void run(){
			// The class-wide lock keeps each send and its readResponse paired, so concurrent
			// commands such as throughput updates and keep-alives cannot read each other's
			// replies.
			synchronized (start.class) {
			String response = null;
			// A null message skips the send but still reads one response.
			if (client != null && cmdMsg != null ) {
				cstatus = client.sendCtrlMsg(cmdMsg);
				if(cstatus != 0) {
					iCallback.onFail(cstatus);
					return;
				}
			}
			// With no client, neither callback fires, so the caller's state stays where the
			// command left it.
			if(client != null) {
				response = client.readResponse();
				cmdResp = response;
				if (cmdResp == null){
					iCallback.onFail(-1);
				}else{
					iCallback.onSuccess(cmdResp);
				}
			}
			}
		}
	}

	/**
	 * Always returns 0 right away. The real result arrives on the callback from the worker thread.
	 */
	private static int sendCommandToServer(String cmdMsg, Callback userCallback){
		Log.d(TAG, "sendCommandToServer called , state: " + State);
		CmdRespThread cmdResp = new CmdRespThread(cmdMsg, userCallback);
		cmdResp.start();
		return 0;
	}

	/*
	 * Authentication to device
	 */

	private static void sendAuthCommand(final Callback uCallback) {
		// Sets AUTHENTICATING before sending, which lets the reply handler detect a state change
		// made by another call while the request was pending.
		setClientStates(ClientStates.STATE_AUTHENTICATING);
		Log.d(TAG, "sendAuthCommand called , state: " + State);
		AuthModel objauth = new AuthModel();
		objauth.setMsg_type("AUTH");
		objauth.setKey("YOUR_AUTH_KEY");
		String jsonString = new Gson().toJson(objauth);
		commandType = CommandTypes.auth;
		sendCommandToServer(jsonString, new Callback(){
			@Override
			public void onSuccess(String response) {
				Log.d(TAG, "Received auth response from server: " + response);
				if (State != ClientStates.STATE_AUTHENTICATING) {
					uCallback.onFail();
					return;
				}

				String auth_response = parseValue(response);
				if (auth_response != null) {
					if (auth_response.equalsIgnoreCase("accepted")) {
						setClientStates(ClientStates.STATE_AUTHENTICATED);
						uCallback.onSuccess();
					} else {
						// A rejected or unknown auth reply closes the socket and returns to IDLE,
						// so the caller must configure and connect again.
						if(client != null)
							client.closeClient();
						setClientStates(ClientStates.STATE_IDLE);
						uCallback.onFail();
					}
				} else {
					if(client != null)
						client.closeClient();
					setClientStates(ClientStates.STATE_IDLE);
					uCallback.onFail();
				}
			}
			@Override
			public void onFail(int status){
				if(client != null)
					client.closeClient();
				setClientStates(ClientStates.STATE_IDLE);
				uCallback.onFail();
			}
		});
		status = true;
	}

	/*
	 * Send Suspand command to device
	 */

	private static boolean sendSuspandCommand(final Callback uCallback) {
		// The returned status is always true. Success or failure is known only through uCallback.
		Log.d(TAG, "sendSuspandCommand called , state: " + State);
		status = true;
		SuspandModel objsuspand = new SuspandModel();
		objsuspand.setkey("YOUR_AUTH_KEY");
		objsuspand.setMsg_type("CMD");
		objsuspand.setCmd("suspand");
		String jsonString = new Gson().toJson(objsuspand);
		commandType = CommandTypes.suspand;
		sendCommandToServer(jsonString, new Callback(){
			@Override
			public void onSuccess(String response) {
				Log.d(TAG, "sendSuspandCommand onSuccess: " + response + ", state: " + State);
				// Only a reply that arrives while still SUSPANDING may advance the state. A stop
				// issued in between makes this reply a failure.
				if (State != ClientStates.STATE_SUSPANDING) {
					Log.d(TAG, "sendSuspandCommand onFail: state: " + State);
					uCallback.onFail();
					return;
				}

				String auth_response = parseValue(response);
				if (auth_response != null) {
					if (auth_response.equalsIgnoreCase("accepted")) {
						setClientStates(ClientStates.STATE_SUSPANDED);
						Log.d(TAG, "sendSuspandCommand onSuccess: state: " + State);
						uCallback.onSuccess();
						// The wrapper is paused only after the caller's onSuccess has returned.
						display_Pause();
					} else {
						Log.e(TAG, "sendSuspandCommand onFail: state: " + State);
						uCallback.onFail();
					}
				} else {
					Log.e(TAG, "sendSuspandCommand onFail: state: " + State);
					uCallback.onFail();
				}
			}
			@Override
			public void onFail(int status){
				Log.e(TAG, "sendSuspandCommand onFail: " + status + ", state: " + State);
				uCallback.onFail();
			}
		});
		return status;
	}

	/*
	 * Send Resume command to device
	 */
	private static boolean sendResumeCommand(final Callback uCallback) {
		// Reuses SuspandModel with the resume command, so both messages share one JSON shape.
		Log.d(TAG, "sendResumeCommand called , state: " + State);
		status = true;
		SuspandModel objsuspand = new SuspandModel();
		objsuspand.setkey("YOUR_AUTH_KEY");
		objsuspand.setMsg_type("CMD");
		objsuspand.setCmd("resume");
		String jsonString = new Gson().toJson(objsuspand);
		commandType = CommandTypes.resume;
		sendCommandToServer(jsonString, new Callback(){
			@Override
			public void onSuccess(String response) {
				Log.d(TAG, "sendResumeCommand onSuccess: " + response + ", state: " + State);
				String auth_response = parseValue(response);
				// The reply is parsed before the state check, but the parsed value is used only
				// while the state is still RESUMING.
				if (State != ClientStates.STATE_RESUMING) {
					Log.d(TAG, "sendResumeCommand onFail: state: " + State);
					uCallback.onFail();
					return;
				}
				if (auth_response != null) {
					if (auth_response.equalsIgnoreCase("accepted")) {
						setClientStates(ClientStates.STATE_DISPLAYING);
						Log.d(TAG, "sendResumeCommand onSuccess: state: " + State);
						uCallback.onSuccess();
						display_Resume();
					} else {
						Log.e(TAG, "sendResumeCommand onFail: state: " + State);
						uCallback.onFail();
					}
				} else {
					Log.e(TAG, "sendResumeCommand onFail: state: " + State);
					uCallback.onFail();
				}
			}
			@Override
			public void onFail(int status){
				Log.e(TAG, "sendSuspandCommand onFail: " + status + ", state: " + State);
				uCallback.onFail();
			}
		});
		return status;
	}

	/*
	 * Send start command to device
	 */

	private static boolean sendStartCommand(final Callback uCallback) {
		// Packs the stored configuration into the start message. Width is not sent here; it
		// reaches only the wrapper in displayVideo.
		Log.d(TAG, "sendAuthCommand called , state: " + State);
		status = true;
		StartModel objStart = new StartModel();
		objStart.setkey("YOUR_AUTH_KEY");
		objStart.setMsg_type("CMD");
		objStart.setCmd("start");
		objStart.setFrame(Frame);
		objStart.setBitrate(Bitrate);
		objStart.setMediatype(Media_type);
		objStart.setHeight(ScreenHeight);
		objStart.setFps(FPS);
		objStart.setPoorSpeedThrshld(poorSpeedThrshld);
		objStart.setAvrageSpeedThrshld(avrageSpeedThrshld);
		objStart.setGoodSpeedThrshld(goodSpeedThrshld);
		objStart.setEnableABR(EnableAutoMode);
		objStart.setFlopMode(flopMode);
		String jsonString = new Gson().toJson(objStart);
		commandType = CommandTypes.start;
		sendCommandToServer(jsonString, new Callback(){
			@Override
			public void onSuccess(String response) {
				// A stop that arrived while the start was pending makes this reply a failure
				// without changing the state.
				if (State == ClientStates.STATE_STOPPING || State == ClientStates.STATE_IDLE) {
					Log.d(TAG, "stopped before start callback");
					uCallback.onFail();
					return;
				}
				if (State != ClientStates.STATE_STARTING) {
					uCallback.onFail();
					return;
				}

				String auth_response = parseValue(response);
				// The check is repeated after parsing because another thread can call
				// stopStreaming between the two reads of State.
				if (State == ClientStates.STATE_STOPPING || State == ClientStates.STATE_IDLE) {
					Log.d(TAG, "stopped before start callback");
					uCallback.onFail();
					return;
				}
				if (auth_response != null) {
					if (auth_response.equalsIgnoreCase("accepted")) {
						setClientStates(ClientStates.STATE_STREAMING);
						uCallback.onSuccess();
					} else {
						uCallback.onFail();
					}
				} else {
					uCallback.onFail();
				}
			}

			@Override
			public void onFail(int status){
				// A send or read failure drops the session back to IDLE, unlike a rejected reply.
				setClientStates(ClientStates.STATE_IDLE);
				uCallback.onFail();
			}
		});

		return status;
	}

	/**
	 * Both outcomes close the receiver, the socket and the wrapper, then report success. A failed
	 * graceful stop therefore still ends in IDLE with onSuccess.
	 */
	public static boolean sendStopCommand(final Callback uCallback) {
		Log.d(TAG, "sendStopCommand called , state: " + State);

		StopModel objstop = new StopModel();
		objstop.setMsg_type("CMD");
		objstop.setKey("YOUR_AUTH_KEY");
		objstop.setCmd("stop");
		String jsonString = new Gson().toJson(objstop);
		alreadyConnected = false;
		commandType = CommandTypes.stop;
		sendCommandToServer(jsonString, new Callback(){
			@Override
			public void onSuccess(String response){
				Log.d(TAG, "Streaming stopped gracefully");
				if(messageReceiveServer != null)
					messageReceiveServer.closeReceiver();
				if(client != null)
					client.closeClient();
				if(obj_streamWrapper != null){
					obj_streamWrapper.stop();
				}
				setClientStates(ClientStates.STATE_IDLE);
				uCallback.onSuccess();
			}
			@Override
			public void onFail(int status){
				Log.e(TAG, "Graceful stop streaming failed. Force stopping.");
				if(messageReceiveServer != null)
					messageReceiveServer.closeReceiver();
				if(client != null)
					client.closeClient();
				if(obj_streamWrapper != null){
					obj_streamWrapper.stop();
				}
				setClientStates(ClientStates.STATE_IDLE);
				uCallback.onSuccess();
			}
		});
		return true;
	}

	/*
	 * Receive new message Interface
	 * 
	 */

	@Override
	public void receivedNewMessage(String msg) {
		// Only logs the message; nothing else in this class reacts to it.
		Log.d(TAG, "receivedNewMessage called");
	}

	/*
	 * Close listner function
	 */

	public static void display_close_listner() {
		// Used by the keep-alive watchdog to shut down the session through the normal stop path.
		Log.d(TAG, "display_close_listner called , state: " + State);
		stopStreaming(new Callback(){
			@Override
			public void onSuccess() {
				alreadyConnected = false;
				super.onSuccess();
				Log.d(TAG, "stopped streaming success ,in onsuccess callback: ");
			}
			@Override
			public void onFail() {
				alreadyConnected = false;
				super.onFail();
				Log.e(TAG, "stopped streaming fail ,in onfail callback: ");
			}
		});
	}

	/**
	 * get Streaming Status
	 */
	public static boolean getStreamingStatus() {
		// False when no wrapper exists; otherwise the wrapper's own answer is returned.
		boolean streamingStatus = false;
		if (obj_streamWrapper != null) {
			streamingStatus = obj_streamWrapper.getStreamingStatus();
		}
		return streamingStatus;
	}

	/**
	 * get resolution change status
	 */
	public static boolean getResolutionUpdateStatus() {
		boolean streamingStatus = false;
		if (obj_streamWrapper != null) {
			streamingStatus = obj_streamWrapper.getResolutionUpdateStatus();
		}
		return streamingStatus;
	}

	/**
	 * Each pass sleeps one second, sends nonzero throughput as an ADBR command, then calls
	 * checkServerConnection, which sleeps another second. A full cycle therefore takes about two
	 * seconds.
	 */
	private static void adaptiveResolution() {

		while (alreadyConnected == true)
		{
			try {
				Thread.sleep(1000);
				// release() clears the wrapper; the loop ends with it.
				StreamWrapper streamWrapper = obj_streamWrapper;
				if (streamWrapper == null)
					break;
				int avgThroughput = streamWrapper.getThroughput();
				if (avgThroughput != 0) {
					// The value is multiplied by 8 before sending, and updateThroughput logs it as
					// bps. A reading of 250000 is sent as 2000000.
					updateThroughput(EnableAutoMode, avgThroughput * 8, new Callback(){
						@Override
						public void onSuccess(){
							Log.d(TAG,"new Throughput sent to server");
						}
						@Override
						public void onFail(){
							Log.e(TAG,"Throughput update failed");
						}
					});
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			checkServerConnection();
		}
	}

	/**
	 * Sends at most one keep-alive at a time while the wrapper reports a dead connection. If
	 * keepAliveSent stays true for more than 10 seconds, the session is stopped. Any exception,
	 * including a missing wrapper, also stops it.
	 */
	private static void checkServerConnection() {
		try {
			Thread.sleep(1000);
			boolean connectionDead = obj_streamWrapper.isConnectionDead();
			Log.d(TAG, "server idle / disconnected :" + connectionDead);
			if(connectionDead == true) {
				// A keep-alive still awaiting its reply blocks a new send, which keeps
				// kpAlvRespTimeastamp at the first send time.
				if(keepAliveSent != true) {
					sendKeepAlive(new Callback(){
						@Override
						public void onSuccess(String response){
							Log.d(TAG, "Received keepalive response from server: " + response);
							String keepalive_response = parseValue(response);
							if (keepalive_response != null) {
								if (keepalive_response.equalsIgnoreCase("accepted")) {
									keepAliveSent = false;
								}
							}
						}

						@Override
						public void onFail(int status){
							Log.e(TAG, "sending keepalive failed disconnecting.... ");
							// After a failed send the flag stays true with no new timestamp, so
							// the 10 second check closes the session on a later pass.
							keepAliveSent = true;
						}
					});
				}
			}

			if(keepAliveSent  == true){
				long timenow = System.currentTimeMillis();
				long elapsed = timenow - kpAlvRespTimeastamp;
				// For example, a keep-alive sent at t=0 with no accepted reply triggers a stop on
				// the first check after t=10000 ms, which is roughly the fifth two-second cycle.
				if(elapsed > 10000 ){
					Log.d(TAG, "keepalive not ackledged for 10 seconds ");
					keepAliveSent = false;
					/* Close the streaming */
					display_close_listner();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			display_close_listner();
		}
	}

	/**
	 * Sent through the shared command path, so the update waits behind any command already holding
	 * the class lock.
	 */
	public static boolean updateThroughput(boolean autoMode, int avgThroughput, Callback uCallback) {
		Log.d(TAG,"avgThroughput: "+avgThroughput + " bps");
		AdaptiveBitrateModel objStart = new AdaptiveBitrateModel();
		objStart.setMsg_type("CMD");
		objStart.setKey("YOUR_AUTH_KEY");
		objStart.setCmd("ADBR");
		objStart.setEnableAutoMode(autoMode);
		objStart.setThroughput(avgThroughput);
		String jsonString = new Gson().toJson(objStart);
		sendCommandToServer(jsonString, uCallback);
		return true;
	}

	public static boolean sendKeepAlive(final Callback uCallback) {
		Log.d(TAG, "sendkeepalive called");
		KeepAliveModel objStart = new KeepAliveModel();
		objStart.setMsg_type("CMD");
		objStart.setCmd("keepAlive");
		String jsonString = new Gson().toJson(objStart);
		// The flag and timestamp are set before the send, so the watchdog's clock starts even if
		// the worker thread has not run yet.
		keepAliveSent = true;
		kpAlvRespTimeastamp = System.currentTimeMillis();
		sendCommandToServer(jsonString, uCallback);
		return true;
	}

}
