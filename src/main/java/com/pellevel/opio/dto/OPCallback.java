package com.pellevel.opio.dto;

/**
 * Receives the responses of an asynchronous request opened with OPService.open_async. The
 * response handle is released by the receiver with free_response.
 */
public interface OPCallback {

	void onEvent(long response);
}
