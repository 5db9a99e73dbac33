/*
 * Runs an Android bound service that gives clients SIP control through the ISipServiceInterface
 * binder: registering an account, placing and ending calls, fetching settings and balance, and
 * audio controls. init, register, makeCall, hangUp, fetchOpcode and fetchBalance queue their work
 * on one shared HandlerThread through SipServiceExecutor. As a result, the static SipInvite,
 * SipRegister, SipFetch and SipBalance objects are created and used one task at a time, in queue
 * order. Those objects report back through the shared SipCallBack, which turns each result into a
 * broadcast Intent on one of three actions and, for call status, raises or clears an ongoing
 * foreground notification. Account values are also copied into the DataObject singleton, so
 * reloadConfig can restore them.
 */
package com.obviza.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;

import com.app.cellbry.ISipServiceInterface;
import com.obviza.app.R;
import com.obviza.app.logger.Logger;
import com.obviza.app.logger.LoggerFactory;
import com.obviza.app.media.udp.UdpAudio;
import com.obviza.app.sip.SipBalance;
import com.obviza.app.sip.SipCallBack;
import com.obviza.app.sip.SipFetch;
import com.obviza.app.sip.SipInvite;
import com.obviza.app.sip.SipRegister;
import com.obviza.app.ui.CallLandingActivity;
import com.obviza.app.ui.NotificationReceiverActivity;
import com.obviza.app.utils.ZeoAppContext;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SipService extends Service{

	/**
	 * executorThread is static, so every SipServiceExecutor shares the one thread started here.
	 * getLooper waits until that thread's looper exists before returning it.
	 */
	private static Looper createLooper() {
		if(executorThread == null) {
            logger.d("Creating new handler thread");
			executorThread = new HandlerThread("SipService.Executor");
			executorThread.start();
		} 

		return executorThread.getLooper();
	}

	public class SameThreadException extends Exception {
		private static final long serialVersionUID = -905639124232613768L;

		public SameThreadException() {
			super("Should be launched from a single worker thread");
		}
	}
	/**
	 * Posts Runnables to the single executor thread, so tasks run one at a time in the order they
	 * were queued.
	 */
	public static class SipServiceExecutor extends Handler {
		/**
		 * Binds this handler to the shared executor looper, so handleMessage runs there rather
		 * than on the thread that called execute.
		 */
		SipServiceExecutor() {
			super(createLooper());
		}

		/**
		 * Catches every Throwable, so a failing task is only logged and the executor thread stays
		 * alive to run the tasks queued after it.
		 */
		private void executeInternal (Runnable r) {
			try {
				r.run();
			} catch (Throwable t) {
				logger.e("run task: " + r, t);
			}
		}

		/**
		 * Puts the Runnable in msg.obj with what 0 and enqueues it. The method returns at once,
		 * and the task runs later on the executor thread.
		 */
		public void execute(Runnable r) {
			Message.obtain(this, 0, r).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			// Only Runnables posted through execute are run; any other message is logged and
			// dropped.
			if (!(msg.obj instanceof Runnable)) {
                logger.w("SipServiceExecutor can't handle msg: " + msg);
			} else {
				executeInternal((Runnable) msg.obj);
			}
		}
	}

	/**
	 * Static, so these objects are shared by every binder call and can outlive a single service
	 * instance. Each stays null until its creation task has run on the executor.
	 */
	static SipInvite sipInvite;
	static SipRegister sipRegister;
	static SipFetch sipFetch;
	static SipBalance sipBalance;
	private static HandlerThread executorThread;
    static Logger logger = LoggerFactory.getLogger(SipService.class);
	/**
	 * These account values are used to build SipInvite and SipRegister. transportMode starts as
	 * "udp" and is passed unchanged to each balance request.
	 */
	String userName, password, opcode,fetchTarget,outbound,sipHost,transportMode = "udp",registerParam;
	/**
	 * Created on the first getExecutor call.
	 */
	private SipServiceExecutor mExecutor;
	/**
	 * Set in onCreate, and set again by the notify methods if it is still null.
	 */
	NotificationManager notificationManager = null;

	public SipService() {
		logger.d("Sip Service instance created....");
	}

	private static class ServiceHandler extends Handler {
		WeakReference<SipService> serviceRef;
		public ServiceHandler(SipService s) {
			serviceRef = new WeakReference<SipService>(s);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final SipService s = serviceRef.get();
			if (s == null) {
				return;
			}

		}
	}



    /**
     * SipInvite, SipRegister, SipFetch and SipBalance are each built with this callback. Every
     * handler forwards its result to a broadcast helper, so listeners see only the Intent extras.
     */
    SipCallBack callBack = new SipCallBack() {

        @Override
        public void callStatusCallback(int callStatus, int sigStatus,
                String reason) {

            // Call events go to the in-call receiver tagged SIG_TYPE_INVITE. sendMessageToHInCall
            // also updates the notification.
            sendMessageToHInCall(callStatus, sigStatus, reason ,ZeoAppContext.SIG_TYPE_INVITE);
        }


        @Override
        public void registrationCallback(int status, String reason,String sipBal) {

            // The registration result, together with the balance text, goes to the home receiver.
            sendMessageToHome(status, reason , ZeoAppContext.SIG_TYPE_REGISTER,sipBal);
        }

        @Override
        public void connectedTime(long time) {

        }

        @Override
        public void udpBalanceCallback(int status, String sipBalance) {
            // Uses the same home receiver action as registration, but the reason is fixed to
            // "sipbalance" and Signal_type is SIG_TYPE_BALANCE.
            sendMessageToMainActivity(status, "sipbalance" , ZeoAppContext.SIG_TYPE_BALANCE,sipBalance);
        }



        @Override
        public void udpFethCallback(int respCode, String outbound,String balanceUrl, String sipHost,
                                    String header, String footer,String distributionPercentage,
                                    String omsSetup,String outdu,String balanceSetup) {

            // For any code other than SIG_FETCH_SUCCESS, receivers get the literal "emptyRes"
            // instead of JSON.
            String udpresponse = "emptyRes";
            if (respCode == ZeoAppContext.SIG_FETCH_SUCCESS) {


                // Each value is trimmed before it is stored. A null argument throws
                // NullPointerException from trim, which the JSONException handler does not catch.
                JSONObject udpresponseObject = new JSONObject();

                try {


                    logger.e("Fetch :"+outdu.trim());
                    udpresponseObject.put("status", respCode);
                    udpresponseObject.put("sip", sipHost.trim());
                    udpresponseObject.put("outBound",outbound.trim());
                    udpresponseObject.put("balance", balanceUrl.trim());
                    udpresponseObject.put("footer", footer.trim());
                    udpresponseObject.put("header", header.trim());
                    udpresponseObject.put("dp", distributionPercentage.trim());
                    udpresponseObject.put("outdu", outdu.trim());
                    // replace also removes inner spaces, so " a b " becomes "ab".
                    udpresponseObject.put("balSetup", balanceSetup.trim().trim().replace(" ", ""));

                    udpresponseObject.put("omsSettings", omsSetup.trim());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Also reached after a JSONException, in which case the payload holds only the
                // keys put before the failure.
                udpresponse = udpresponseObject.toString();


            }



            // The same payload and code go to two receivers: the start receiver and the in-call
            // receiver.
            sendMessageToStart(respCode, "", ZeoAppContext.SIG_TYPE_FTECH,udpresponse);
            sendMessageToMainudp(respCode, "", ZeoAppContext.SIG_TYPE_FTECH,udpresponse);


        }


    };


    /**
     * The notification is chosen by status. "Connected" or SIG_INV_SUCCESS shows one with a
     * running chronometer, and "Session in progress" or ringing shows one without. On Android O
     * and later the channel-based builder is used. A close status or a bye, terminated or closed
     * reason then clears the notification. The raw values are broadcast in every case.
     */
    private void sendMessageToHInCall(int callStatus, int sigStatus,
                                      String reason, int signalType) {
        logger.e("incall status "," ---- "+reason);
        // A null reason makes equals throw here; inside this try it is only logged, but the close
        // check below would then throw outside the try.
        try {
            if(reason.equals("Connected")|| callStatus == ZeoAppContext.SIG_INV_SUCCESS){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appnotifyorio(reason, true);
                } else {
                    appNotify(reason, true);
                }
            }
            if(reason.equals("Session in progress") || callStatus == ZeoAppContext.SIG_INV_RINGING || callStatus == ZeoAppContext.SIG_INV_RINGING){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appnotifyorio(reason, false);
                } else {
                    appNotify(reason, false);
                }
            }


        } catch (Exception e) {
            logger.e("Exception",e.getMessage());

        }
        // Clearing also drops the foreground state and cancels notification id 12345.
        if(callStatus == ZeoAppContext.SIG_CALL_CLOSED || reason.equals("bye")|| reason.equals("Request Terminated")|| reason.equals("Call Closed")){
            clearNotify();
        }
        // Sent for every status, after any notification change.
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.obviza.dialer.incallreceiver");
        broadIntent.putExtra("SIG_CALL_STATUS", callStatus);
        broadIntent.putExtra("sig_status", sigStatus);
        broadIntent.putExtra("Signal_type", signalType);
        broadIntent.putExtra("sig_reason", reason);


        sendBroadcast(broadIntent);

    }


    /**
     * Registration results go out on the homereceiver action, carrying status, type, reason and
     * the balance text.
     */
    private void sendMessageToHome(int status, String reason, int signalType,String sipBalance) {

        Intent broadIntent = new Intent();
        broadIntent.setAction("com.obviza.dialer.homereceiver");

        broadIntent.putExtra("sig_status", status);
        broadIntent.putExtra("Signal_type", signalType);
        broadIntent.putExtra("sig_reason", reason);
        broadIntent.putExtra("Signal_sip_bal", sipBalance);
        sendBroadcast(broadIntent);

    }

    /**
     * Same action and extra keys as sendMessageToHome; only the argument order differs.
     */
    private void sendMessageToMainActivity(int status, String reason,int signalType,String sipBalance) {

        Intent broadIntent = new Intent();
        broadIntent.setAction("com.obviza.dialer.homereceiver");

        broadIntent.putExtra("sig_status", status);
        broadIntent.putExtra("Signal_type", signalType);

        broadIntent.putExtra("Signal_sip_bal", sipBalance);
        broadIntent.putExtra("sig_reason", reason);
        sendBroadcast(broadIntent);
    }


    /**
     * Delivers the fetch result as the "udpresponse" extra on the in-call receiver action.
     */
    private void sendMessageToMainudp(int status, String reason, int signalType,String response) {

        Intent broadIntent = new Intent();
        broadIntent.setAction("com.obviza.dialer.incallreceiver");
        broadIntent.putExtra("sig_status", status);
        broadIntent.putExtra("Signal_type", signalType);
        broadIntent.putExtra("udpresponse", response.toString());
        broadIntent.putExtra("sig_reason", reason);
        sendBroadcast(broadIntent);

    }


    /**
     * Same extras as sendMessageToMainudp, but sent on the startreceiver action.
     */
    private void sendMessageToStart(int status, String reason, int signalType,String response) {

        Intent broadIntent = new Intent();
        broadIntent.setAction("com.obviza.dialer.startreceiver");
        broadIntent.putExtra("sig_status", status);
        broadIntent.putExtra("Signal_type", signalType);
        broadIntent.putExtra("udpresponse", response.toString());
        broadIntent.putExtra("sig_reason", reason);
        sendBroadcast(broadIntent);

    }




    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent is not
     * read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * When the app's task is removed, the call notification and foreground state are dropped. Any
     * exception is swallowed so that super.onTaskRemoved still runs.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            clearNotify();

        } catch (Exception e) {

        }
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Binder handed to every client by onBind. onCreate also calls it directly.
     */
    private final ISipServiceInterface.Stub mBinder = new ISipServiceInterface.Stub() {

        @Override
        public void mute(final boolean on) throws RemoteException {

            // isMute takes the opposite of the argument: mute(true) stores false, and mute(false)
            // stores true.
            UdpAudio.isMute = !on;

        }

        @Override
        public boolean isActiveCall() throws RemoteException {

            // If no call object exists yet, there is no active call.
            if (sipInvite != null) {
                return sipInvite.isActiveCall();
            }
            return false;
        }

        @Override
        public void toggleBluetooth() throws RemoteException {

            if (sipInvite != null) {
                sipInvite.toggleBluetooth();
            }

        }

        @Override
        public void sendDTMF(String digit) throws RemoteException {

            // The digit is sent only while a call is active; otherwise it is dropped.
            if (sipInvite != null && sipInvite.isActiveCall()) {
                sipInvite.sendDTMF(digit);
            }

        }

        // Toggles the current speaker mode; on is not read, so the caller must track the state.
        @Override
        public void speakerPhone(final boolean on) throws RemoteException {

            if (sipInvite != null) {
                sipInvite.toggleSpeakerMode();
            }

        }

        // Stops each SIP object directly on the binder thread rather than through the executor,
        // then stops the service. The static references are left set.
        @Override
        public void shutdown() throws RemoteException {

            if (sipInvite != null) {
                sipInvite.shutdown();
            }
            if (sipRegister != null) {
                sipRegister.unregister();
                sipRegister.shutdown();
            }
            if (sipFetch != null) {
                sipFetch.shutdown();
                stopSelf();
            }
            stopSelf();

        }

        @Override
        public void makeCall(final String calledNumber) throws RemoteException {

            // The mute flag is set and any earlier call notification is cleared before the call is
            // queued.
            UdpAudio.isMute = true;
            clearNotify();

            getExecutor().execute(new Runnable() {

                @Override
                public void run() {

                    // The previous call object is shut down first, so only the newest SipInvite is
                    // kept. The new one is built from the current account fields, so register or
                    // reloadConfig must have filled them beforehand.
                    if(sipInvite!=null){
                        sipInvite.shutdown();
                    }

                    sipInvite = new SipInvite(userName, password, sipHost, outbound, opcode,
                            callBack, getApplicationContext());
                    sipInvite.makeCall(calledNumber);

                }
            });

        }

        // sipFetch and sipBalance are built on the executor, so fetchOpcode and fetchBalance tasks
        // queued later find them assigned.
        @Override
        public void init() throws RemoteException {


            // Each object is created only when it is null, so a working instance is never replaced
            // by a repeated init.
            if (sipFetch == null) {

                getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {

                        sipFetch = new SipFetch(callBack);
                        logger.v("Fetch service created");
                    }
                });
            }


            if (sipBalance == null) {

                getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {


                        sipBalance = new SipBalance(callBack);
                    }
                });



            }

        }

        @Override
        public void register(String username, String password, String opcode,
                             String outbound, String sipHost, String param) throws RemoteException {

            reloadConfig();

            clearNotify();

            // The arguments go both to the DataObject singleton, for reloadConfig, and to the
            // fields that the queued task reads when it runs.
            DataObject.getDataObjectInstance().setUserName(username);
            DataObject.getDataObjectInstance().setPassword(password);
            DataObject.getDataObjectInstance().setOpcode(opcode);
            DataObject.getDataObjectInstance().setOutbound(outbound);
            DataObject.getDataObjectInstance().setSipHost(sipHost);

            userName= username;
            SipService.this.password =password;
            SipService.this.opcode =  opcode;
            SipService.this.outbound =   outbound;
            SipService.this.sipHost  =   sipHost;
            SipService.this.opcode =  opcode;
            registerParam = param;



            getExecutor().execute(new Runnable() {

                @Override
                public void run() {

                    // The previous registration is unregistered and shut down before its
                    // replacement starts. A repeated register therefore replaces the registration
                    // rather than adding another.
                    if (sipRegister != null) {
                        sipRegister.unregister();
                        sipRegister.shutdown();
                    }

                    sipRegister = new SipRegister(userName, SipService.this.password, SipService.this.sipHost,
                            SipService.this.outbound, SipService.this.opcode, callBack, registerParam);
                    sipRegister.start();
                }
            });



        }

        // Only stores the values in DataObject; nothing here applies them to a running call or
        // registration.
        @Override
        public void loadSettings(String mparam, String ptime, int tcpPtime,
                                 int omsSockIncremrnt, int omsTcpCount, boolean splitAudio,
                                 boolean stun,boolean vad, int omsUdpPortount, int omsSpUdpPortount) throws RemoteException {

            DataObject obj= DataObject.getDataObjectInstance();
            obj.setMparam( mparam);
            obj.setPtime( ptime);
            obj.setTcpPtime(tcpPtime);
            obj.setOmsTcpCount(omsTcpCount);
            obj.setOmsSockIncremrnt(omsSockIncremrnt);
            obj.setSplitAudio(splitAudio);
            obj.setStun(stun);
            obj.setVad(vad);
            obj.setOmsUdpPortount(omsUdpPortount);
            obj.setOmsSpUdpPortount(omsSpUdpPortount);
        }

        @Override
        public void hangUp() throws RemoteException {

            // Runs on the executor after any makeCall task already queued, so a hang-up sent right
            // after dialing reaches the new SipInvite.
            getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    clearNotify();

                    if (sipInvite != null) {
                        sipInvite.hangup();

                    }
                }
            });

        }

        // Runs on the binder thread. The registration is shut down and its reference dropped, so a
        // later register does not unregister it again.
        @Override
        public void unRegister() throws RemoteException {

            if (sipRegister != null) {
                sipRegister.unregister();
                sipRegister.shutdown();
                sipRegister = null;
            }

        }

        @Override
        public void clearnotify() throws RemoteException {
            clearNotify();
        }


        @Override
        public void fetchOpcode(String target, String opcode)
                throws RemoteException {
            // Target and opcode are kept in fields that are read when the task runs. If
            // fetchOpcode is called twice before then, both tasks send the later values.
            DataObject.getDataObjectInstance().setOpcode(opcode);
            SipService.this.opcode = opcode;
            fetchTarget = target;

            getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    // Relies on the creation task that init queued earlier; the executor runs
                    // tasks in order, so that task has already assigned sipFetch.
                    sipFetch.send(fetchTarget, SipService.this.opcode);
                }
            });

        }

        @Override
        public void fetchBalance(final String param) throws RemoteException {


            getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    // opcode, outbound and transportMode are read when the task runs, not when
                    // fetchBalance was called.
                    DataObject.getDataObjectInstance().setTransportMode(transportMode);
                    sipBalance.send(opcode, outbound, param, transportMode);

                }
            });


        }

        @Override
        public void checkActiveCall() throws RemoteException {

            logger.v("Checking active call status "+sipInvite);

            // Opens the in-call screen only when a call object exists and reports an active call.
            if (sipInvite!= null && sipInvite.isActiveCall()) {
                startInCallActivity();
            }

        }

        @Override
        public int getActiveTime() throws RemoteException {

            return 0;
        }
    };

    private void startInCallActivity() {

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context rather than from an activity.
        Intent i = new Intent(SipService.this, CallLandingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(i);
    }




    // The notification's hang-up action opens NotificationReceiverActivity, which ends the call.
    private PendingIntent hangUpIntent() {
        return PendingIntent.getActivity(this, 1, new Intent(this, NotificationReceiverActivity.class), 0);
    }

    /**
     * Builds an ongoing notification for devices below O. Tapping it opens CallLandingActivity,
     * and it carries a Hang up action. It is shown in the foreground with id 12345, the same id
     * that clearNotify cancels.
     */
    public void appNotify(String data,Boolean isUseChronometer) {
        String ns = Context.NOTIFICATION_SERVICE;

        Intent notificationIntent = new Intent(this.getApplicationContext(),
                CallLandingActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(ns);

        }

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setOngoing(true);
        // setUsesChronometer exists only from Jelly Bean onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (isUseChronometer) {
                builder.setUsesChronometer(true);
            }else{
                builder.setUsesChronometer(false);
            }

        }

        builder.setContentIntent(contentIntent);
        builder.addAction(R.drawable.ic_launcher, "Hang up", hangUpIntent());
        builder.setTicker(getResources().getText(R.string.app_name));
        builder.setContentText(data);
        builder.setContentTitle(getResources().getText(R.string.app_name));


        // startForeground already shows the notification; notify then posts the same id a second
        // time.
        startForeground(12345, builder.getNotification());
        notificationManager.notify(12345, builder.getNotification());
    }





    /**
     * Notification path for Android O and later. Each call rebuilds the channel named after
     * app_name, and creating a channel with an id that already exists does not add a second
     * channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void appnotifyorio(String data,boolean isUseChronometer) {
        Notification notification = null;
        Intent notificationIntent = new Intent(this.getApplicationContext(), CallLandingActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);
        NotificationChannel mChannel = null;
        // mChannel could be null only below O, which the annotation and the caller's version check
        // rule out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
        }

        mChannel.setDescription(NOTIFICATION_CHANNEL_ID);

        // Silent channel: no sound for call status updates
        mChannel.setSound(null,null);
        notificationManager.createNotificationChannel(mChannel);


        Notification.Builder mBuilder =
                new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);


        mBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(data).setTicker(getResources().getText(R.string.app_name))
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher).setPriority(Notification.PRIORITY_DEFAULT)
                .addAction(R.drawable.ic_launcher, "Hang up", hangUpIntent());

        if (isUseChronometer) {
            mBuilder.setUsesChronometer(true);
        } else {
            mBuilder.setUsesChronometer(false);
        }


        notification = mBuilder.build();

        // Unlike appNotify, only startForeground posts this one, still under id 12345.
        startForeground(12345, notification);

    }






	@Override
    public void onCreate() {

		logger.d("Sip Service onCreate....");
		// init is called directly, so the creation of sipFetch and sipBalance is queued as soon as
		// the service is created.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            mBinder.init();
        } catch (RemoteException e) {
            logger.e(e);
        }

        super.onCreate();

    }


    @Override
    public void onDestroy() {


        // Same teardown as shutdown, followed by clearing the notification. Killing the process
        // then discards the static SIP objects and the executor thread.
        if (sipInvite != null) {
            sipInvite.shutdown();
        }
        if (sipRegister != null) {
            sipRegister.unregister();
            sipRegister.shutdown();
        }
        if (sipFetch != null) {
            sipFetch.shutdown();
            stopSelf();
        }

        clearNotify();
        stopSelf();

        android.os.Process.killProcess(android.os.Process.myPid());
        stopForeground(false);
        super.onDestroy();
    }

    /**
     * Drops the foreground state, then cancels id 12345. stopSelf(12345) stops the service only if
     * 12345 is the id of its most recent start request. Exceptions are swallowed, so callers need
     * no handling.
     */
    public void clearNotify(){
        try {
            stopForeground(false);
            stopSelf(12345);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(12345);
        }catch (Exception e){

        }


    }

    /**
     * Copies the account values from DataObject back into the service fields; any value never set
     * there becomes null.
     */
    public void reloadConfig(){
        userName = DataObject.getDataObjectInstance().getUserName();
        password = DataObject.getDataObjectInstance().getPassword();
        opcode = DataObject.getDataObjectInstance().getOpcode();
        outbound = DataObject.getDataObjectInstance().getOutbound();
        sipHost = DataObject.getDataObjectInstance().getSipHost();

    }

    /**
     * Created lazily on first use, and it runs on the shared thread from createLooper.
     */
    public SipServiceExecutor getExecutor() {
        if(mExecutor == null) {
            mExecutor =   new SipServiceExecutor();
        }
        return mExecutor;
    }
    public static abstract class SipRunnable implements Runnable {
        @Override
        public void run() {
        }
	};
	/**
	 * Every bind returns the same mBinder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
