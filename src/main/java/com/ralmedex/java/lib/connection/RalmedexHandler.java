package com.ralmedex.java.lib.connection;

/**
 * Callback receiving a parsed response together with its RalmedexResponseHandler.
 */
public abstract class RalmedexHandler {
    public abstract void handle(BaseResponse baseResponse , RalmedexResponseHandler ralmedexResponseHandler);
}
