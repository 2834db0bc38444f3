/*
 * Makes one request over TCP. run connects to ipNumber and port, turns the hex text in command
 * into bytes and sends them, then reads framed replies until it hands a non-empty payload to the
 * listener or stopClient is called. It reports progress to the Handler as empty messages with the
 * codes 1 (connecting), 2 (command sent) and 4 (error), each posted 5 ms later. run does blocking
 * socket I/O, which Android does not allow on the main thread.
 */
package ru.quametix.armcassa.util;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class TcpClient
{

	// marker
	private static String infoMarkerText = "Info";
	private static String noteMarkerText = "NOTE!";
	private static Marker infoMarker = MarkerFactory.getMarker(infoMarkerText);
	private static Marker noteMarker = MarkerFactory.getMarker(noteMarkerText);

	private static String currDir = FileHelper.getDirSdPath(FileHelper.DirLog).getAbsolutePath();
	private static String logDir = FileHelper.checkForLastDelimiterPath(currDir);
	private static String fileName = "armCassa";
	private static String prefixClassName = "r.m.a.TcpClient";
	private static Logger LOG = LogbackConfig.configure(logDir, fileName, "1MB", prefixClassName);

	private MessageCallback listener = null;
	/**
	 * These flags are volatile because stopClient and isRunning may be called from a different
	 * thread than the one running run.
	 */
	private volatile boolean mRun = false;
	private volatile boolean needToBreak = false;
	private boolean impulsFound = false;
	private String ipNumber;
	private int port;
	private String command;

	private OutputStream out;
	private InputStream in;
	private String incomingMessage;

	private final Handler mHandler;

	public TcpClient(Handler handlerParent, String commandName, String ipNumberCurr, int portCurr, MessageCallback listener)
	{
		this.listener = listener;
		ipNumber = ipNumberCurr;
		command = commandName;
		mHandler = handlerParent;
		port = portCurr;
	}

	public void sendMessage(String message)
	{

	}

	/**
	 * Does nothing while out is not open. A failed write is rethrown as a RuntimeException, which
	 * the inner catch in run turns into Handler code 4. The 5 ms pause and the flush still run
	 * after a failed write.
	 */
	private void sendMessageBytes(byte[] messageBytes)
	{
		if (out != null)
		{
			try
			{
				LOG.debug(infoMarker, "Message for sending len = " + messageBytes.length);
				out.write(messageBytes);
				LOG.debug(infoMarker, "Sent Message: " + UtilHelper.bytesToHex(messageBytes));
			}
			catch (Exception e)
			{
				LOG.debug(infoMarker, "sendMessageBytes write exception msg");
				throw new RuntimeException(e);
			}
			finally
			{
				UtilHelper.makeSleepMillis(5);
				try
				{
					out.flush();
					LOG.debug(infoMarker, "Message flush good");
				}
				catch (Exception e)
				{
					LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
					LOG.debug(infoMarker, "sendMessage out flush exception");
				}
			}
		}
	}

	/**
	 * Only sets the flags: a run blocked in read sees them only after the read returns or the
	 * socket timeout fires.
	 */
	public void stopClient()
	{
		LOG.debug(infoMarker, "Client stopped!");
		mRun = false;
		needToBreak = true;
	}

	public void run()
	{
		mRun = true;

		try
		{
			InetAddress serverAdress = InetAddress.getByName(ipNumber);
			LOG.debug(infoMarker, "Connecting...");
			mHandler.sendEmptyMessageDelayed(1, 5);

			LOG.debug(infoMarker, "serverAdress = " + serverAdress);

			Socket socket = new Socket(serverAdress, port);
			// With 180000 ms, a read waits at most three minutes; the timeout exception then ends
			// run through the error path with code 4.
			socket.setSoTimeout(180000);
			if (socket.isConnected()){
				try
				{
					in = socket.getInputStream();
					out = socket.getOutputStream();
					LOG.debug(infoMarker, "In/Out created");
					//sends the message to the server
					LOG.debug(infoMarker, "command = " + command);
					sendMessageBytes(UtilHelper.getHexStringToByteArray(command));
					mHandler.sendEmptyMessageDelayed(2, 5);

					while (mRun)
					{
						if(needToBreak) {
							LOG.debug(infoMarker, "needToBreak = true");
							mRun = false;
						}
						else {

							int nLen = 0;

							// 10-byte header; bytes 6..9 hold the payload length
							byte[] bData = new byte[10];
							// The header loop keeps reading because one read may return fewer than
							// ten bytes; if the stream ends before all ten arrive, that is an
							// error.
							int nHdr = 0;
							while (nHdr < bData.length)
							{
								int nGot = in.read(bData, nHdr, bData.length - nHdr);
								if (nGot < 0)
									throw new IOException("run stream closed before header");
								nHdr += nGot;
							}
							incomingMessage = new String(bData);
							// The header is accepted when "JSON" appears anywhere in its ten
							// bytes; any other header is logged, and the loop reads the next ten
							// bytes.
							if(incomingMessage.contains("JSON")){

								byte[] bytLen = {bData[6], bData[7], bData[8], bData[9]};
								String sLenBuf = new String(bytLen);
								LOG.debug(infoMarker, "run lenBuf=" + sLenBuf);

								// The four length bytes are turned into hex text and parsed in
								// base 16: 00 00 01 2C becomes "0000012C", which is 300. Values
								// from 80000000 up turn negative in the int cast, so FFFFFFFF
								// gives -1, and the check below ends run with an error. If parsing
								// throws, nLen stays 0 and the payload is empty.
								String sHexLenStr = UtilHelper.bytesToHex(bytLen);
								LOG.debug(infoMarker, "run intBuf=" + sHexLenStr);
								try {
									long nVal = Long.parseLong(sHexLenStr, 16);
									nLen = (int)nVal;
								}
								catch (Exception e)
								{
									LOG.debug(infoMarker, "run get len buf exception");
									LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString(e));
								}

								if (nLen < 0)
									throw new IOException("run len buf out of range: " + sHexLenStr);

								// the buffer grows only with the bytes actually received
								ByteArrayOutputStream bufData2 = new ByteArrayOutputStream();
								byte[] bChunk = new byte[Math.min(nLen, 8192)];
								LOG.debug(infoMarker, "run starting to read bytes");
								int nTotal = 0;
								while (nTotal < nLen)
								{
									// If the stream ends early, the loop stops, so a payload
									// shorter than the header announced is still passed on.
									int nRead = in.read(bChunk, 0, Math.min(bChunk.length, nLen - nTotal));
									if (nRead < 0)
										break;
									bufData2.write(bChunk, 0, nRead);
									nTotal += nRead;
								}
								incomingMessage = new String(bufData2.toByteArray());

								// An empty payload or a missing listener leaves the client
								// running, and the loop waits for the next header.
								if (!(incomingMessage.isEmpty()))
								{
									if (listener != null)
									{
										LOG.debug(infoMarker, "incomingMessage = " + incomingMessage);
										listener.callbackMessageReceiver(incomingMessage);
										LOG.debug(infoMarker, "stopping client");
										stopClient();
									}
								}
							}
							else
								LOG.debug(infoMarker, "run not contains JSON!");
						}
					}
					LOG.debug(infoMarker, "mRun false");
				}
				catch (Exception e)
				{
					LOG.debug(infoMarker, "Error (1)", e);
					mHandler.sendEmptyMessageDelayed(4, 5);
					stopClient();
				}
				finally
				{
					out.flush();
					out.close();
					in.close();
					socket.close();
					LOG.debug(infoMarker, "Socket Closed");
				}
			}
			else
				LOG.debug(infoMarker, "Socket is not connected");
		}
		catch (Exception e1)
		{
			LOG.debug(infoMarker, "Error (2)", e1);
			mHandler.sendEmptyMessageDelayed(4, 5);
		}
	}

	/**
	 * Reports mRun, which run sets at its start and which stopClient or the end of the read loop
	 * clears.
	 */
	public boolean isRunning()
	{
		return (mRun) ? true : false;
	}

	/**
	 * callback interface for passing received messages back to the caller
	 */
	public interface MessageCallback
	{
		/**
		 * @param message new message received
		 */
		public void callbackMessageReceiver(String message);
	}

}
