package com.lanbelor.audit;

/**
 * A user or process taking part in an audited event. The network access point type follows
 * RFC 3881: "1" for a machine name, "2" for an IP address.
 */
public class ActiveParticipant {

	private final String id;
	private final String alternativeId;
	private final String name;
	private final String networkAccessPointId;
	private final String networkAccessPointType;

	public ActiveParticipant(String id, String alternativeId, String name, String networkAccessPointId,
			String networkAccessPointType) {
		this.id = id;
		this.alternativeId = alternativeId;
		this.name = name;
		this.networkAccessPointId = networkAccessPointId;
		this.networkAccessPointType = networkAccessPointType;
	}

	public String getId() {
		return id;
	}

	public String getAlternativeId() {
		return alternativeId;
	}

	public String getName() {
		return name;
	}

	public String getNetworkAccessPointId() {
		return networkAccessPointId;
	}

	public String getNetworkAccessPointType() {
		return networkAccessPointType;
	}
}
