// Stand-in for comScore's Configuration: records the publisher configurations added.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public final class Configuration {

	private final List<PublisherConfiguration> clients = new ArrayList<PublisherConfiguration>();

	Configuration() {
	}

	public synchronized void addClient(PublisherConfiguration client) {
		clients.add(client);
	}
}
