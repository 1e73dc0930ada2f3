// Stand-in for comScore's PublisherConfiguration: the publisher's id and secret are accepted and
// dropped, since nothing is sent.
package com.comscore;

public final class PublisherConfiguration {

	private PublisherConfiguration() {
	}

	public static final class Builder {

		/**
		 * These setters ignore their values, unlike comScore's builder.
		 */
		public Builder publisherId(String publisherId) {
			return this;
		}

		public Builder publisherSecret(String publisherSecret) {
			return this;
		}

		public PublisherConfiguration build() {
			return new PublisherConfiguration();
		}
	}
}
