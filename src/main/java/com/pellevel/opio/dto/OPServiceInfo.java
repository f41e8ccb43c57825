package com.pellevel.opio.dto;

/**
 * Information on a connection, as OPService.get_service_info returns it.
 */
public class OPServiceInfo {
}
