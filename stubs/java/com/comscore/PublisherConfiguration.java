// Stand-in for comScore's PublisherConfiguration: the publisher's id and secret.
package com.comscore;

public final class PublisherConfiguration {

	private final String publisherId;
	private final String publisherSecret;

	private PublisherConfiguration(String publisherId, String publisherSecret) {
		this.publisherId = publisherId;
		this.publisherSecret = publisherSecret;
	}

	public static final class Builder {

		private String publisherId;
		private String publisherSecret;

		public Builder publisherId(String publisherId) {
			this.publisherId = publisherId;
			return this;
		}

		public Builder publisherSecret(String publisherSecret) {
			this.publisherSecret = publisherSecret;
			return this;
		}

		public PublisherConfiguration build() {
			return new PublisherConfiguration(publisherId, publisherSecret);
		}
	}
}
