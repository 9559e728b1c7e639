/*
 * Runs a single device link that turns bytes arriving over Bluetooth (or an FTDI serial link) into
 * checked frames and hands them to request modules. The link thread fills pendingBytes through
 * btListener. rxThread wakes about every 10 ms, moves those bytes into frameBuffer and lets each
 * module send or time out its request. It then resynchronises on the frame start byte, checks
 * length and CRC, and routes each good frame through dispatchFrame. Modules send by building
 * frames with buildFrame or buildFrameWithLength and queueing them with sendRaw, while init
 * creates the one instance and stop sets stopRequested and waits for the threads.
 */
package com.pritavel.mpt5lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.ArrayList;

public class MPT5 {
	/**
	 * Request sequence counter advanced by nextSeq and kept in 0..255.
	 */
	int seq;
	/**
	 * Cleared at the top of each btThread pass and set only when that thread exits on stop;
	 * shutdown waits for it to be true.
	 */
	private static volatile boolean btThreadIdle=true;
	private static volatile boolean ftdiThreadIdle=true;
	static MPT5 instance;
	/**
	 * Raw bytes from the link listener, guarded by its own monitor; rxThread drains it into
	 * frameBuffer each cycle, so the listener never touches the parse buffer.
	 */
	static ArrayList<Byte> pendingBytes=new ArrayList<>();
	/**
	 * Parse buffer whose head is expected to be frameStart; in the shown code only rxThread and
	 * the methods it calls read or change it.
	 */
	static ArrayList<Byte> frameBuffer=new ArrayList<>();
	/**
	 * Time of the last connect or accepted frame, guarded by activityLock together with
	 * idleTimeout; rxThread sets idleTimeout once 5000 ms pass without an update.
	 */
	static long lastActivityTime=SystemClock.elapsedRealtime();
	static Object activityLock=new Object();
	static boolean idleTimeout=false; 
	/**
	 * Start byte chosen by syncByte from deviceModel in initModules; with the default CZ model it
	 * is 0xA6.
	 */
	byte frameStart;
	Handler handler;
	DataListener btListener;
	DataListener ftdiListener;
	BluetoothConnection btLink=null;
	FtdiConnection ftdiLink=null;
	Context context;
	private ConnectionType connectionType;
	Drivers drivers;
	StatusReader statusReader;
	ParameterOfDrive parameterOfDrive;
	GPS gps;
	
	String pendingLabel="";
	volatile boolean stopRequested = false;
	
	/**
	 * initModules runs first because the handler and the modules polled by rxThread must exist
	 * before the threads start at the end; the label is stored before btThread starts because that
	 * thread passes it to BluetoothConnection.
	 */
	private MPT5(String aBtLabel, Context c){
		seq=0;
		initModules(c);

		connectionType=ConnectionType.BT;
		printSets = new PrintSets(this);
		memories = new UtAndBmpMemories(this);
		printUserTask = new PrintUserTask(this);
		printModule2 =new StatusReader(this);
		rideLocationSender=new RideLocationSender(c,this);
		identification = new Identification(this);
		fixedPriceJourney = new FixedPriceJourney(this);
		
		taxiIdRequest = new TaxiIdRequest(this);
		decimalParameter = new DecimalParameter(this);
		balanceInfoModule = new BalanceInfoModule(this);
		integerParameter = new IntegerParameter(this);
		receiptListModule = new ReceiptListModule(this);
		driveStatisticsRequest = new DriveStatisticsRequest(this);
		driverInfoRequest = new DriverInfoRequest(this);
		textParameter = new TextParameter(this);
		smartTariffModule = new SmartTariffModule(this);
		parameterRequester = new ParameterRequester(this);
		// Copies only the first len bytes into pendingBytes under its lock.
		btListener = new DataListener() {
			@Override
			public void onData(byte[] data, int len){
				synchronized (pendingBytes) {
					for (int i=0; i<len; i++) {
						pendingBytes.add(data[i]);
					}
				}
			}
		};
		pendingLabel = aBtLabel;
		btThread.start();
		rxThread.start();
	}

	/**
	 * Each pass: with no link, wait 2000 ms (ending early on stopRequested), then try to connect;
	 * success resets the activity timer, failure drops the link so the next pass waits and
	 * retries. Until init assigns instance, which happens after the constructor returns, a pass
	 * does nothing but check stopRequested.
	 */
	Thread btThread = new Thread(){
		@Override
		public void run() {
			while (true) {
				btThreadIdle=false;
				{
					MPT5 mpt5=instance;
					if (mpt5!=null && mpt5.btLink==null) {
						long btReconnectTime = SystemClock.elapsedRealtime()+2000L;
						while (btReconnectTime > SystemClock.elapsedRealtime()) {
							try {
								Thread.sleep(10L);
							} catch (InterruptedException ex) {
							}
							if (stopRequested) break;
						}
					}
					if (mpt5!=null && mpt5.btLink==null) {
						try {
							mpt5.btLink=new BluetoothConnection(pendingLabel,btListener);
							synchronized (activityLock) {
								lastActivityTime = SystemClock.elapsedRealtime();
								idleTimeout=false;
							}
						} catch (Exception ex) {
							if (mpt5.btLink != null) mpt5.btLink.close();
							mpt5.btLink=null;
						}
					}
					// Checked after the connect attempt, so a link made during the wait is closed
					// before the thread reports idle.
					if (stopRequested) {
						if (mpt5!=null && mpt5.btLink!=null) mpt5.btLink.close();
						btThreadIdle=true;
						return;
					}
					// Queued writes go out before the read on every pass.
					if (mpt5!=null && mpt5.btLink!=null) {
						mpt5.btLink.flushWrites();
						try {
							InputStream is=mpt5.btLink.openStream();
							mpt5.btLink.readInto(is);
						} catch (Exception ex) {
						}
					}
					// An idle timeout set by rxThread, or a reconnect requested elsewhere, closes
					// and nulls the link; the next pass then waits 2000 ms and reconnects.
					if (mpt5!=null) {
						boolean bluetoothOutOfTime = false;
						synchronized (activityLock) {
							bluetoothOutOfTime=idleTimeout;
						}
						if (bluetoothOutOfTime && (mpt5.btLink!=null)) BluetoothConnection.requestReconnect();
						if (BluetoothConnection.isReconnectRequested()) {
							if (mpt5!=null) { // defensive null-check of main instance before modifying btLink
								if (mpt5.btLink != null) mpt5.btLink.close();
								mpt5.btLink = null;
							}
							BluetoothConnection.clearReconnectRequest();
						}
					}
				}
			}
		}
	};
	/**
	 * Same wait, connect, read and recovery cycle as btThread, over FtdiConnection.
	 */
	Thread ftdiThread = new Thread() {
		@Override
		public void run() {
			while (true) {
				ftdiThreadIdle = false;
				{
					MPT5 mpt5 = instance;
					if (mpt5 != null && mpt5.ftdiLink == null) {
						long btReconnectTime = SystemClock.elapsedRealtime() + 2000L;
						while (btReconnectTime > SystemClock.elapsedRealtime()) {
							try {
								Thread.sleep(10L);
							} catch (InterruptedException ex) {
							}
							if (stopRequested) break;
						}
					}
					if (mpt5 != null && mpt5.ftdiLink == null) {
						try {
							mpt5.ftdiLink = new FtdiConnection(context, ftdiListener);
							synchronized (activityLock) {
								lastActivityTime = SystemClock.elapsedRealtime();
								idleTimeout = false;
							}
						} catch (Exception ex) {
							if (mpt5.ftdiLink != null) mpt5.ftdiLink.close();
							mpt5.ftdiLink = null;
						}
					}
					if (stopRequested) {
						if (mpt5 != null && mpt5.ftdiLink != null) mpt5.ftdiLink.close();
						ftdiThreadIdle = true;
						return;
					}
					if (mpt5 != null && mpt5.ftdiLink != null) {
						mpt5.ftdiLink.flushWrites();
						try {
							mpt5.ftdiLink.readAvailable();
						} catch (Exception ex) {
						}
					}
					if (mpt5 != null) {
						boolean ftdiOutOfTime = false;
						synchronized (activityLock) {
							ftdiOutOfTime=idleTimeout;
						}
						if (ftdiOutOfTime && (mpt5.ftdiLink != null)) FtdiConnection.markRecovering();
						if (FtdiConnection.isRecovering()) {
							if (mpt5 != null) { // defensive null-check of main instance before modifying ftdiLink
								if (mpt5.ftdiLink != null) mpt5.ftdiLink.close();
								mpt5.ftdiLink = null;
							}
						}
					}
				}
			}
		}
	};
	volatile boolean rxDone = false;
	/**
	 * Each cycle sleeps 10 ms, merges pending bytes, updates the idle flag and polls every module
	 * before parsing, so module sends and timeouts happen ahead of frame handling in the same
	 * cycle.
	 */
	Thread rxThread=new Thread(){
		@Override
		public void run() {
			do{
				rxDone =false;
				try {
					Thread.sleep(10L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				synchronized (pendingBytes) {
					if (pendingBytes.size()>0) {
						frameBuffer.addAll(pendingBytes);
						pendingBytes.clear();
					}
				}
				// While idle, a status command is sent on every cycle until a connect or an
				// accepted frame refreshes lastActivityTime.
				synchronized (activityLock) {
					if (lastActivityTime + 5000L < SystemClock.elapsedRealtime()) {
						idleTimeout = true;
					}
					if (idleTimeout) {
						statusReader.sendCommand(handler, 1);
					}
				}
				drivers.sendRequest();
				gps.sendPosition();

				parameterOfDrive.startRequest();

				printSets.poll();
				printUserTask.onReset();
				rideLocationSender.step();
				identification.poll();

				// Drops bytes before the first start byte, then jumps to the first position that
				// holds a valid frame.
				discardUntilSync();
				findFrame();
				// Up to 250 tries: with a start byte at the head and no more than 450 bytes
				// buffered, the loop stops. Above 450, a valid frame is processed; otherwise the
				// head is overwritten with 0xFF and the buffer skips to the next start byte, so a
				// bad frame cannot hold the buffer.
				for (int i = 0; i < 250; i++)
				{
					if ( (frameBuffer.size() > 0) && (frameBuffer.get(0) == frameStart)) {
						if (frameBuffer.size() <= 450)
							break;
						if (checkFrame(frameBuffer)) {
							processFrame();
							break;
						} else {
							frameBuffer.set(0, (byte) 0xFF);
							discardUntilSync();
						}
					}
				}
				// Only a frame accepted here refreshes lastActivityTime and so holds off the idle
				// timeout.
				if (checkFrame(frameBuffer)) {
					synchronized (activityLock) {
						lastActivityTime = SystemClock.elapsedRealtime();
					}
					processFrame();
				}
				// dispatchFrame may leave a 0xFF head byte; this removes it together with any
				// bytes before the next start byte.
				discardUntilSync();

			} while(!stopRequested);
			rxDone =true;
		}
	};
	StatusReader printModule2;
	
	/**
	 * Gives every frame to MessageDispatcher, then to drivers for any id other than 8; frames with
	 * id 8 go to statusReader and, if it does not take them as an acknowledgement, to
	 * parameterOfDrive.
	 */
	private void dispatchFrame(int frameId, byte frameHead, int frameLength, int payloadStart) {
		MessageDispatcher.dispatch(frameBuffer, frameId, frameLength, frameHead, payloadStart, handler, instance);
		if (frameId!=8) {
			drivers.handleResponse(frameBuffer,frameId,frameLength,frameHead,payloadStart,handler);
		} else {
			if (!statusReader.checkAck(frameBuffer,frameId,frameLength,frameHead,payloadStart,handler))
			{	
				parameterOfDrive.handleReply(frameBuffer,frameId,frameLength,frameHead,payloadStart,handler);
			}
		}
		// Consumes exactly frameLength bytes; if fewer remain, the head becomes 0xFF, which
		// differs from both sync bytes, so the next discardUntilSync drops it.
		if (frameBuffer.size() >= frameLength) frameBuffer.subList(0, frameLength).clear();
		else frameBuffer.set(0,(byte) 0xFF);
	}

	/**
	 * Creates the instance on the first call only, and later calls keep the existing one and its
	 * threads. The Handler built in initModules binds to the calling thread's Looper, so this must
	 * run on a thread that has one.
	 */
	public static void init(Context context) {
		if (instance==null) {
			instance = new MPT5("BT-MPT5",context);
		}
	}

	ParameterRequester parameterRequester;
	UtAndBmpMemories memories;
	PrintSets printSets;
	PrintUserTask printUserTask;
	RideLocationSender rideLocationSender;
	Identification identification;
	FixedPriceJourney fixedPriceJourney;
	
	
	TaxiIdRequest taxiIdRequest;
	DecimalParameter decimalParameter;
	BalanceInfoModule balanceInfoModule;
	IntegerParameter integerParameter;
	ReceiptListModule receiptListModule;
	DriveStatisticsRequest driveStatisticsRequest;
	DriverInfoRequest driverInfoRequest;
	TextParameter textParameter;
	SmartTariffModule smartTariffModule;
	/**
	 * Accepts only if at least 7 bytes are held, the head is frameStart, and the length byte at
	 * index 1 lies between 5 and frameMaxLength and is no more than the bytes held. The big-endian
	 * CRC in the frame's last two bytes must also equal crc16 over the bytes before it. Example: a
	 * 9-byte frame has byte 1 equal to 9, and its CRC over bytes 0 to 6 is compared with bytes 7
	 * and 8.
	 */
	private boolean validateFrame(ArrayList<Byte> data) {
		if (data.size() < 7) return false;
		if (data.get(0) != frameStart) return false;
		int len = data.get(1) & 0xFF;
		if (len < 5) return false;
		if (len > 5000) {
			data.remove(0);
			return false;
		}
		if (!(data.size() >= len)) return false;
		if (!(len <= frameMaxLength)) return false;
		int computedCrc = crc16(data, len - 2);
		int receivedCrc = (((data.get(len-2)) & 0xFF& 0xFFFF)<<8)&0xFFFF;
		receivedCrc|=((data.get(len-1)) & 0xFF& 0xFFFF);
		int receivedCrc16=receivedCrc&0xFFFF;
		return computedCrc == receivedCrc16;
	}
	private byte syncByte() {
		switch (deviceModel) {
			case SE: return (byte)0xA7;
			default: return (byte)0xA6;
		}
	}
	/**
	 * Frame layout: index 1 total length, index 3 frame id, index 4 sub byte, payload from index
	 * 5; both defined models take this path.
	 */
	private void processFrame() {
		switch (deviceModel) {
			case CZ:
			case SE:
				int fid = frameBuffer.get(3) & 0xFF;
				byte sub = (byte)(frameBuffer.get(4) & 0xFF);
				int frameLength = frameBuffer.get(1) & 0xFF;
				dispatchFrame(fid, sub, frameLength, 5);
				break;
		}
	}
	private boolean checkFrame(ArrayList<Byte> data) {
		switch (deviceModel) {
			case CZ:
			case SE:
				return validateFrame(data);
			default:
				return false;
		}
	}
	// odstraneneneporadane data na zaciatku
	private void discardUntilSync() {
		// Bounded by the starting size, so the loop ends once the buffer is empty even if no start
		// byte appears.
		int l = frameBuffer.size();
		for (int i=0; i<l; i++)
			if (frameBuffer.get(0) != frameStart) {
				frameBuffer.remove(0);
			}
			else break;
	}
	// find the first valid frame within the buffer and drop the bytes before it
	private void findFrame() {
		int start = 0;
		for (int s=0; s<10; s++) {
			// hladaj najblisie sync byte, ak sa nenajde vracia -1
			int found = -1;
			for (int i=start; i < frameBuffer.size(); i++) {
				byte value = frameBuffer.get(i);
				if (value == frameStart) {
					found = i;
					break;
				}
			}
			start = found;
			if (start < 0) break;
			ArrayList<Byte> candidateFrame = new ArrayList<>();
			candidateFrame.addAll(frameBuffer.subList(start, frameBuffer.size()));
			if (checkFrame(candidateFrame)) {
				frameBuffer.clear();
				frameBuffer.addAll(candidateFrame);
				break;
			}
			start++;
		}
	}
	private void initModules(Context context) {
		frameStart = syncByte();
		drivers = new Drivers(this);
		statusReader =new StatusReader(this);
		gps=new GPS(context,this);
		parameterOfDrive=new ParameterOfDrive(this);
		// A message with what 1 carries a status response byte array, parsed on the handler's
		// thread.
		handler=new Handler() {
			@Override 
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					byte[] resp = (byte[])msg.obj;
					statusReader.parseStatusFrame(resp);
					break;
				}
			}
		};
	}
	
	/**
	 * Disables GPS and waits for the threads, then clears instance so a later init builds a new
	 * instance with fresh threads.
	 */
	public static void stop() {
		MPT5 mpt5=instance;
		if (mpt5==null) return;
		mpt5.gps.setEnabled(false);
		mpt5.shutdown();
		instance = null;
	}
	/**
	 * Polls every 20 ms until rxDone, btThreadIdle and ftdiThreadIdle are all true, giving up once
	 * CodecUtils.isExpired reports 5000 ms since the start.
	 */
	private void shutdown() {
		long tsMs=SystemClock.elapsedRealtime();
		stopRequested=true;
		while (!rxDone || !btThreadIdle || !ftdiThreadIdle) {
			try {
				Thread.sleep(20L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			if (CodecUtils.isExpired(tsMs, 5000)) break;
		}
	}

	/**
	 * Returns 1..255 and then 0 in turn, skipping 0xA6 so an id never equals the CZ start byte;
	 * e.g. after 0xA5 the next value is 0xA7.
	 */
	byte nextSeq() {
		seq++;
		if (seq==256) seq=0;
		if ((byte)(seq&0xFF)==(byte)0xA6) seq++;
		return (byte)(seq&0xFF);		
	}
	
	enum DeviceModel {
	    CZ,
	    SE;


		public static DeviceModel[] copyValues()
		{
			return values().clone();
		}
	}

	DeviceModel deviceModel=DeviceModel.CZ;
	private enum ConnectionType {
		BT,
		FTDI;


		public static ConnectionType[] copyValues()
		{
			return values().clone();
		}
	}
	
	interface DataListener {
		void onData(byte[] data,int len);
	}
	/**
	 * Largest length byte that validateFrame accepts.
	 */
	final int frameMaxLength=250;
	final byte btSyncByte=(byte)0xA6;
	final byte ftdiSyncByte=(byte)0xA7;
	final byte cmdSet=0x02;
	final byte cmdGet=0x03;
	final byte cmdStatus=0x04;
	final byte cmdData=0x05;
	final byte cmdPing=0x01;
	final byte cmdAck=0x06;
	final int addrMain=1;
	final int addrExt=2;
	/**
	 * Bitwise MSB-first CRC-16 with polynomial 0x1021, initial value 0xFFFF and no final XOR over
	 * the first len entries, kept to 16 bits.
	 */
	int crc16(ArrayList<Byte> data,int len) {
		int crc=0xFFFF;
		for (int i=0;i<len;i++) {
			int t=((data.get(i)&0xFF&0xFFFF)<<8)&0xFFFF;
			for (int j=0; j<8; j++) {
				int shifted=crc<<1;
				if (((crc^t)&0x8000) > 0) shifted^=0x1021;
				crc=shifted&0xFFFF;
				t=(t<<1)&0xFFFF;
			}
		}
		return crc;
	}	
	/**
	 * Copies the first len bytes into a list and uses the list version, so both forms give the
	 * same CRC.
	 */
	int crc16(byte[] data,int len) {
		ArrayList<Byte> bAList=new ArrayList<>();
		for (int i=0;i<len;i++) bAList.add(data[i]);
		return crc16(bAList,len);
	}	
	/**
	 * Queues on the instance's current link type; with BT the result is true even when no link
	 * exists and nothing is queued, while FTDI returns false without a link.
	 */
	boolean sendRaw(byte[] data) {
		if (MPT5.instance==null) return false;
		switch (MPT5.instance.connectionType) {
			case BT:
				BluetoothConnection bc=MPT5.instance.btLink;
				if (bc!=null) bc.enqueueWrite(data);
				return true;
			case FTDI:
				FtdiConnection oc=MPT5.instance.ftdiLink;
				if (oc==null) return false;
				else oc.enqueueWrite(data);
				return true;
		}
		return false;
	}
	/**
	 * Payload is command, the low byte of reqId, then the first len bytes of data, framed with
	 * command 0x07. On receipt processFrame therefore sees the command at index 4 and reqId at
	 * index 5.
	 */
	byte[] buildFrameWithLength(byte command, byte subcommand, int reqId, byte[] data, int len) {
		byte[] payload=new byte[len+2];
		payload[0]=command;
		payload[1]=(byte)(reqId&0xFF);
		for (int i=0, j=2; i<len; i++, j++) {
			payload[j]=data[i];
		}
		return buildFrame((byte) 0x07, payload);
	}
	/**
	 * Layout: start byte, total length (payload + 6, one byte), 6, cmd, payload, then the CRC of
	 * everything before it, high byte first. Example: a 3-byte payload gives 9 bytes, with the CRC
	 * over bytes 0 to 6 stored in bytes 7 and 8, as validateFrame expects.
	 */
	byte[] buildFrame(byte cmd, byte[] data) {
		int len=data==null ? 0 : data.length;
		byte[] frame=new byte[len+6];
		frame[0] = frameStart;
		frame[1] = (byte)((len + 6)&0xFF);
		frame[2] = 6;
		frame[3] = cmd;

		for (int i=0; i<len; i++) frame[4+i]=data[i];

		int computedCrc = crc16(frame, len + 4);
		frame[len+4] = (byte)((computedCrc >> 8) & 0xFF);
		frame[len+5] = (byte)(computedCrc & 0xFF);
		return frame;
	}
}
