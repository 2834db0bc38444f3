/*
 * Wraps an original ResponseHandler with a RalmedexHandler that runs after the base class handles
 * each response and decides whether to forward it by calling sendDataToOriginalHandler. The
 * single-argument and type-taking constructors supply a custom handler that forwards at once.
 */
package com.ralmedex.java.lib.connection;

public class RalmedexResponseHandler<T extends BaseResponse> extends ResponseHandler {
    private ResponseHandler<T> originalHandler;
    private RalmedexHandler customHandler;

    public RalmedexResponseHandler (ResponseHandler<T> originalHandler, RalmedexHandler customHandler, Class<T> preferedType){
        // When no preferred type is given, the original handler's preferred type is used; if both
        // are null, null is passed on.
        super(preferedType == null && originalHandler != null ? originalHandler.getPrefferedType() : preferedType);
        this.originalHandler = originalHandler;
        this.customHandler = customHandler;
    }

    public ResponseHandler<T> getOriginalHandler() {
        return originalHandler;
    }

    public RalmedexResponseHandler (ResponseHandler<T> originalHandler, RalmedexHandler customHandler){
        this(originalHandler, customHandler, null);
    }

    public RalmedexResponseHandler (ResponseHandler<T> originalHandler){
        this(originalHandler, new RalmedexHandler() {
            @Override
            public void handle(BaseResponse baseResponse, RalmedexResponseHandler responseHandler) {
                responseHandler.sendDataToOriginalHandler();
            }
        });
    }

    public RalmedexResponseHandler (ResponseHandler originalHandler, Class<T> preferedType){
        this(originalHandler, new RalmedexHandler() {
            @Override
            public void handle(BaseResponse baseResponse, RalmedexResponseHandler responseHandler) {
                responseHandler.sendDataToOriginalHandler();
            }
        }, preferedType);
    }

    @Override
    protected void handleResponse(BaseResponse baseResponse, BaseRequest baseRequest) {
        // The base class handles the response first, so the custom handler and any forward read it
        // through getBaseResponse and getBaseRequest.
        super.handleResponse(baseResponse, baseRequest);
        if( customHandler != null )
            customHandler.handle(baseResponse, this);
    }

    public void sendDataToOriginalHandler(){
        // Forwarding does nothing when there is no original handler.
        if( originalHandler != null )
            originalHandler.handleResponse(getBaseResponse(), getBaseRequest());
    }
}
