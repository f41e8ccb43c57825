package com.pellevel.jdbc.security;

/**
 * One licence found by AuthorityProxy.loadLicense.
 */
public class OPLicense {
}
