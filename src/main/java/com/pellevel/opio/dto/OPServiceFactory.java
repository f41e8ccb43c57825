/*
 * Lazily creates one shared OPServiceJNI under the class lock and returns it on every call.
 */
package com.pellevel.opio.dto;

public class OPServiceFactory {


	private static OPService service;


	public synchronized static OPService getService(){
		if (service==null) {
			service=new OPServiceJNI();
		}
		return service;
	}
}
