/*
 * An empty public class with no fields or methods.
 */
package com.pellevel.jdbc;

public class DBConfig {
}
