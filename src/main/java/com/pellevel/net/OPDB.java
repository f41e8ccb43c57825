/*
 * Holds the id, name and description of one database of a server.
 */
package com.pellevel.net;

/**
 * A database of a server.
 */
public class OPDB {

	private int id;

	private String name;

	private String description;

	/**
	 * Stays 0 until setServerID is called, since the constructor does not take it.
	 */
	private int serverID;

	/**
	 * Package-private, so only code of com.pellevel.net creates a database.
	 */
	OPDB(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the description (ED) of the database
	 */
	public String getDescription() {
		return description;
	}

	public int getServerID() {
		return serverID;
	}

	void setServerID(int serverID) {
		this.serverID = serverID;
	}

	@Override
	public String toString() {
		return "OPDB: id:" + id + ",name:" + name + ",ED:" + description + ",serverID:" + serverID;
	}
}
