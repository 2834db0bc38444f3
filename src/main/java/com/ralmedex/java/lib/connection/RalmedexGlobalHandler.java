/*
 * Handler that RalmedexConnection feeds independently of any request. It receives responses whose
 * exact class equals its preferred type, plus sent and cancelled events for requests that are
 * instances of requestClass. Final empty overrides shut off the per-request callbacks, null
 * response, syntax and internet errors, and argument-less cancellation. Subclasses therefore work
 * through handleResponseSuccess, handleResponseError and the two protected request-taking methods.
 */
package com.ralmedex.java.lib.connection;

import com.ralmedex.java.lib.connection.response.ResponseError;
import com.ralmedex.java.lib.connection.response.ResponseInternetError;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;
import com.ralmedex.java.lib.connection.response.ResponseSyntaxError;

public abstract class RalmedexGlobalHandler<T extends BaseResponse> extends ResponseHandler<T> {

    /**
     * When null, the connection delivers no sent or cancelled events to this handler; the no-arg
     * constructor leaves it null.
     */
    private Class requestClass = null;

    public RalmedexGlobalHandler() {
        super();
    }

    public RalmedexGlobalHandler(Class requestClass) {
        this.requestClass = requestClass;
    }

    /**
     * Request class whose sent and cancelled events this handler receives, or null
     *
     * @return
     */
    public Class getRequestClass() {
        return requestClass;
    }

    @Override
    public final Class<T> getPrefferedType() {
        return super.getPrefferedType();
    }

    /**
     * destroy calls handleNullResponse on pending request handlers, so a global handler used as a
     * request's handler ignores that.
     */
    @Override
    public final void handleNullResponse() {

    }

    @Override
    public void handleResponseSuccess(T response) {
        //nothing
    }

    @Override
    public final void handleResponseSyntaxError(ResponseSyntaxError responseSyntaxError) {
        //nothing
    }

    @Override
    public final void handleResponseInternetError(ResponseInternetError responseInternetError) {
        //nothing
    }

    @Override
    public void handleResponseError(ResponseError responseError) {
        //nothing
    }

    @Override
    public final void handleRalmedexResponse(ResponseSuccess responseSuccess) {
        //nothing
    }

    /**
     * Cancellation reaches global handlers only through requestCancelledByUser(BaseRequest),
     * called by the connection.
     */
    @Override
    public final void requestCancelledByUser() {
        //nothing
    }

    /**
     * Request was cancelled by user
     */
    protected void requestCancelledByUser(BaseRequest originalRequest) {

    }

    /**
     * Request was sended to server
     */
    protected void requestSendedToServer(BaseRequest originalRequest) {

    }
}
