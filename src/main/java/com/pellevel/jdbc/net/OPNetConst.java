/*
 * Integer codes for filter comparison operators (1 to 11) and for joining conditions, used when
 * building queries against the service.
 */
package com.pellevel.jdbc.net;

public class OPNetConst {
	
	public static int   OperIn        =	0x01;
	public static int   OperNotIn     =	0x02;
	public static int   OperLike      =	0x03;
	public static int   OperNotLike   =	0x04;
	public static int   OperRegexp    =	0x05;
	public static int   OperGT        = 	0x06;
	public static int   OperLT        = 	0x07;
	public static int   OperEQ        = 	0x08;
	public static int   OperGE        = 	0x09;
	public static int   OperLE        = 	0x0A;
	public static int   OperNE        = 	0x0B;
	/**
	 * Relation codes reuse the values 1 and 2 from the operator codes, so a code has meaning only
	 * where the caller expects a relation.
	 */
	public static int   RelationAnd   = 	0x01;
	public static int   RelationOr    = 	0x02;

	
}
