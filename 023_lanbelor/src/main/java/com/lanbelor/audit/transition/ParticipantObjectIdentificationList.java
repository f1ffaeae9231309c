package com.lanbelor.audit.transition;

import java.util.LinkedList;

/**
 * The participant objects of one audit message, in the order they are written.
 */
public class ParticipantObjectIdentificationList extends LinkedList<ParticipantObjectIdentificationType> {

	private static final long serialVersionUID = 1L;
}
