/*
 * Base for a call's audio stream. The constructor reads call settings from the DataObject
 * singleton, opens a native RtpPlayer session, and builds the recorder, the player and an
 * AudioControl for routing. Subclasses supply startStream and stopStream, and incoming packets go
 * through decodeMedia, which uses the handle from RtpPlayer.open and writes decoded PCM to
 * audioTrack.
 */
package com.obviza.app.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;

import com.obviza.app.logger.Logger;
import com.obviza.app.logger.LoggerFactory;
import com.obviza.app.media.codecs.Codec;
import com.obviza.app.media.codecs.Codecs;
import com.obviza.app.media.tcp.SSlAudio;
import com.obviza.app.service.DataObject;
import com.obviza.app.utils.ZeoAppContext;
import com.zayan.sip.media.RtpPlayer;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class GenericAudio {

	Logger logger = LoggerFactory.getLogger(SSlAudio.class);
	public static String callID = "call_id:123456789@123";
	public static Boolean ZooluLogEnable = false;
	public static Boolean sipMsgEnable = true;

	// placeholder: the real 48-value RTP key must be supplied here
	short[] rtpKey = new short[48];

	public InetAddress mediaInetAddress = null;

	public int mediaPort;

	public GenericAudio genericAudio = null;

	public AudioRecord audioRecord;

	public AudioTrack audioTrack;

	public boolean is200OK = false;

	public byte VAD_ENABLE;

	public String mparam;

	public int RTP_CIPHER_ENABLE = 3;

	final int audioFormat = 12;

	public Context context;

	final public int MAX_BUFFER_SIZE = 2048;

	public int handle = 0, ptimeTcp;

	int pendingCount = 0;

	public String ptimeUdp = "11";

	AudioManager audioManager = null;

	Codec codec = null;

	public String mediaIPStr = ""; // can also be IP address in string format

	boolean streaming = false, splitAudio;

	public boolean isStun;

	public AudioControl audioControl;

	public int omsTcpSockInc = 5, omstcpNewPortCount = 100, omsUdpNewPortCount = 60, omsUdpSPNewPortCount = 50;;

	public boolean vadEnableFromOms = false;

	public GenericAudio(Context context, String mediaIPStr, int mediaPort, int audioPort, Codecs.Map cm) {
		super();

		ptimeTcp = 10;
		omsTcpSockInc = 5;
		omstcpNewPortCount = 100;
		omsUdpNewPortCount = 60;
		omsUdpSPNewPortCount =50;
		vadEnableFromOms = false;
		VAD_ENABLE = 0;

		mparam = DataObject.getDataObjectInstance().getMparam();

		codec = cm.codec;
		// prepare must run before open, which returns the handle that every later decode call
		// passes back.
		RtpPlayer.prepare(context, rtpKey);
		// Cipher mode 3 is chosen when mparam contains "ccxx" or, with its last four characters
		// dropped, equals the Wi-Fi mparam constant. For example, a 12-character mparam is
		// compared by its first 8 characters.
		if (mparam.contains("ccxx") || mparam.substring(0, mparam.length() - 4).equals(ZeoAppContext.NETWORK_MODE_WIFI_STOJAN_MPARAM))
			RTP_CIPHER_ENABLE = 3;
		else
			RTP_CIPHER_ENABLE = 0;

		vadEnableFromOms = DataObject.getDataObjectInstance().isVad();
		if (vadEnableFromOms)
			VAD_ENABLE = 1;

		// open receives the unresolved mediaIPStr argument. The field of the same name is set
		// further down, and only after resolution succeeds.
		handle = RtpPlayer.open((short) cm.codec.number(), (short) audioFormat, (byte) RTP_CIPHER_ENABLE, VAD_ENABLE, audioPort, 0, mediaIPStr);

		// Buffer sizes are computed for 44100 Hz mono 16-bit and reused as they are for the
		// recorder and the player, which both run at the codec's sample rate.
		int minbuffsize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		audioRecord = new AudioRecord(AudioSource.VOICE_COMMUNICATION, cm.codec.samp_rate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minbuffsize);

		minbuffsize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, cm.codec.samp_rate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minbuffsize, AudioTrack.MODE_STREAM);

		try {
			// On an unknown host, mediaInetAddress stays null and the mediaIPStr field keeps its
			// empty default.
			mediaInetAddress = InetAddress.getByName(mediaIPStr);
			this.mediaIPStr = mediaIPStr;
		} catch (UnknownHostException e) {
			logger.e(e);
		}

		this.mediaPort = mediaPort;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		ptimeTcp = DataObject.getDataObjectInstance().getTcpPtime();
		omsTcpSockInc = DataObject.getDataObjectInstance().getOmsSockIncremrnt();
		omstcpNewPortCount = DataObject.getDataObjectInstance().getOmsTcpCount();
		splitAudio = DataObject.getDataObjectInstance().getSplitAudio();

		ptimeUdp = DataObject.getDataObjectInstance().getPtime();
		omsUdpNewPortCount = DataObject.getDataObjectInstance().getOmsUdpPortount();
		omsUdpSPNewPortCount = DataObject.getDataObjectInstance().getOmsSpUdpPortount();
		isStun = DataObject.getDataObjectInstance().isStun();

		this.context = context;
		genericAudio = this;
		audioControl = new AudioControl(audioManager);

	}

	public abstract void startStream();

	public abstract void stopStream();

	public synchronized void decodeMedia(byte[] bufferRecord, int length) {

		short[] from = new short[4048];
		// The last argument packs the codec number into the upper 16 bits and the packet length
		// into the lower 16. For example, codec 8 with a 160-byte packet gives 524288 + 160 =
		// 524448. A length above 65535 would spill into the codec bits.
		int bytesInDecoded = RtpPlayer.decode(handle, bufferRecord, from, codec.number() << 16 | length);

		// The result is used as a count of 16-bit samples. Zero or a negative value writes
		// nothing.
		if (bytesInDecoded > 0)
			audioTrack.write(from, 0, bytesInDecoded);

	}

	public void toggleSpeakerMode() {
		audioControl.toggleSpeakerMode();
	}

	public void toggleBluetooth() {

		audioControl.toggleBluetooth();
	}

}
