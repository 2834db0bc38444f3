package com.ralmedex.java.lib.connection;

/**
 * Callback that receives a RalmedexRequest after it has changed.
 */
abstract class UpdateRalmedexRequestHandler {

    public abstract void requestUpdated(RalmedexRequest ralmedexRequest);
}
