/*
 * Carries the BDE name and method of an interaction as two plain strings; nothing here checks
 * them, and both stay null until set.
 */
package com.branerix.erpln.jca;

import javax.resource.cci.InteractionSpec;

/**
 * Names the BDE and the method a BDE interaction calls.
 */
public class InteractionSpecBde implements InteractionSpec {

	private static final long serialVersionUID = 1L;

	private String mBdeName;
	private String mBdeMethod;

	public String getBdeName() {
		return mBdeName;
	}

	public void setBdeName(String pBdeName) {
		mBdeName = pBdeName;
	}

	public String getBdeMethod() {
		return mBdeMethod;
	}

	public void setBdeMethod(String pBdeMethod) {
		mBdeMethod = pBdeMethod;
	}
}
