/*
 * Callback for asynchronous request results: onSuccess receives the raw reply body and onFailure
 * receives an error text.
 */
package com.jalrodex.business.service.io.network;

public interface LogicCallback {

    void onSuccess(String data);

    void onFailure(String data);
}
