// Stand-in for comScore's Configuration: the publisher configurations added are dropped.
package com.comscore;

public final class Configuration {

	Configuration() {
	}

	/**
	 * Drops the client.
	 */
	public void addClient(PublisherConfiguration client) {
	}
}
