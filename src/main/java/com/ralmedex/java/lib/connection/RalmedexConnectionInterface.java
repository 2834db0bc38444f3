/*
 * Declares the send and lifecycle contract that RalmedexConnection implements. Its defaults send
 * wallet requests with ANY and POS requests with ONLY_HTTP.
 */
package com.ralmedex.java.lib.connection;

interface RalmedexConnectionInterface {
    <T extends ResponseHandler, S extends BaseRequest> RalmedexRequest sendRequest(S request, T handler, RalmedexRequestSendType sendType);

    default <T extends ResponseHandler, S extends RequestWallet> RalmedexRequest sendRequest(S request, T handler) {
        return sendRequest(request, handler, RalmedexRequestSendType.ANY);
    }

    default <S extends RequestWallet> RalmedexRequest sendRequest(S request) {
        return sendRequest(request, null, RalmedexRequestSendType.ANY);
    }

    /**
     * This overload and the wallet one above differ only in their bounds, so the argument's static
     * type picks between them.
     */
    default <S extends RequestPos> RalmedexRequest sendRequest(S request) {
        return sendRequest(request, null, RalmedexRequestSendType.ONLY_HTTP);
    }

    default <T extends ResponseHandler, S extends RequestPos> RalmedexRequest sendRequest(S request, T handler) {
        return sendRequest(request, handler, RalmedexRequestSendType.ONLY_HTTP);
    }

    void destroy();

    void pauseConnections();

    void openConnections();
}
