package com.lanbelor.audit.transition;

import java.util.LinkedList;

/**
 * The active participants of one audit message, in the order they are written.
 */
public class ActiveParticipantList extends LinkedList<ActiveParticipantType> {

	private static final long serialVersionUID = 1L;
}
