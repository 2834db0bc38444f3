/*
 * Sends one command to a TCP device from a background thread and stores the reply in shared
 * preferences. The constructor keeps the caller's handler, command, address and preferences;
 * doInBackground builds a TcpClient whose callback publishes every received message,
 * onProgressUpdate on the UI thread saves it under "azur_json_str" and stops the client, and
 * onPostExecute stops a still-running client and posts message 3 to the handler after 5 ms.
 */
package ru.quametix.armcassa;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.SharedPrefsHelper;
import ru.quametix.armcassa.util.TcpClient;
import ru.quametix.armcassa.util.UtilHelper;

public class ConnectTask extends AsyncTask<String, String, TcpClient>
{

  private static String infoMarkerText = "Info";
  private static String noteMarkerText = "NOTE!";
  private static Marker infoMarker     = MarkerFactory.getMarker( infoMarkerText );
  private static Marker noteMarker     = MarkerFactory.getMarker( noteMarkerText );
///////////////////////////////////////////////
  private static Logger LOG            = LogbackConfig.configure( ru.quametix.armcassa.util.FileHelper.checkForLastDelimiterPath( ru.quametix.armcassa.util.FileHelper.getDirSdPath(ru.quametix.armcassa.util.FileHelper.DirLog).getAbsolutePath() ), "armCassa", "1MB", "r.m.a.ConnectTask" );

    /**
     * Created in doInBackground and read again in onProgressUpdate, which runs on the UI thread.
     */
    private TcpClient tcpClient;

    private String           command;
    private String           device_ip;
    private int              device_port;
    private Handler          mHandler;
    private TimerTask        taskWait         = null;
    private long             time_Wait_after_begin = 0L;
    private long             time_Wait_add    = 500L;
    private long             max_time_Wait    = 15000L;
    SharedPreferences        mSetAzurInfo     = null;     //настройки azur
////////////////////////////////////////////////////////////////////////////////

    @Override
    protected TcpClient doInBackground( String... params )
    {
        LOG.debug(infoMarker, "In do in background");
        LOG.debug(infoMarker, "command = " + command);
        // params must hold at least one element, since params[0] is read here, though only for
        // logging.
        LOG.debug(infoMarker, "params[0] = " + params[0]);

        // A NullPointerException while building the client is logged, and the run below is skipped
        // when tcpClient is still null.
        try
        { tcpClient = new TcpClient( mHandler, this.command, device_ip, device_port,
                new TcpClient.MessageCallback()
                {
                    @Override
                    public void callbackMessageReceiver(String message )
                    {       LOG.debug(infoMarker, "callback message: "+message);
                            // publishProgress hands the message over to onProgressUpdate on the UI
                            // thread.
                            publishProgress( message );
                    }
                });
        } catch( NullPointerException e )
        { LOG.debug(infoMarker, "Caught null pointer exception" );
            LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString( e ) );
        }
        if( tcpClient != null )
        { //sending message from command
          // run() is called directly, so the client's work happens on this background thread.
          // Returning null means onPostExecute receives null.
          tcpClient.run();
        }
        return null;
    }

    /*
     * constructor of connect task
     * @param handler - handler of the caller
     * @param command message, that should be send to server
     * @param device_ip
     * @param device_port
     * @param mSetAzurInfo - preferences, where the received answer is saved
     */
    public ConnectTask( Handler handler, String command, String device_ip,
                        int device_port, SharedPreferences mSetAzurInfo )
    {   this.mHandler        = handler;
        this.command         = command;
        this.device_ip       = device_ip;
        this.device_port     = device_port;
        this.mSetAzurInfo    = mSetAzurInfo;
        LOG.debug(infoMarker, "this.command = "+this.command );
    }

    @Override
    protected void onProgressUpdate( String... values )
    { super.onProgressUpdate( values );
        LOG.debug(infoMarker, "In progress update, values: " + values[0] );
      // Each reply overwrites the same preference key, and stopping the client right after lets
      // the first reply end the exchange.
      SharedPrefsHelper.saveStrValToPrefs( mSetAzurInfo, "azur_json_str", values[0], "", 0 );
      if( tcpClient.isRunning() )
          tcpClient.stopClient();
    }

    @Override
    protected void onPostExecute(TcpClient unused)
    { super.onPostExecute(unused);
      LOG.debug(infoMarker, "In on post execute" );
      if ( unused != null && unused.isRunning() )
         unused.stopClient();
        // Signals the caller's handler with message code 3 after 5 ms; mHandler must not be null
        // here.
        mHandler.sendEmptyMessageDelayed( 3, 5 );
    }

    @Override
    protected void onCancelled() { super.onCancelled();  LOG.debug(infoMarker, "AsyncTask Canceled" ); }

}
