package com.vallenix.insight.data.repository.credential;

/**
 * The credential types that we manage.
 *
 */
public enum CredentialType {
	ACCOUNT("ACCOUNT"),
	CLASS("CLASS"),
	GROUP("GROUP"),
	USER("USER"),
	QOS("QOS");

	private final String type;

	private CredentialType(final String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	/**
	 * @param text The (case-insensitive) value to parse.
	 * @return The credential type, or null if none was found.
	 */
	public static CredentialType parse(final String text) {
		// Matching is case-insensitive, so "qos" gives QOS. Null or unknown text returns null.
		for (CredentialType credType : CredentialType.values()) {
			if (credType.getType().equalsIgnoreCase(text)) {
				return credType;
			}
		}
		return null;
	}
}
