package com.lanbelor.susi.core;

import java.io.Serializable;

/**
 * Base of the configuration of a SUSI service; a service's configuration (such as STSCfgImpl)
 * extends it and registers its classes in the COBClassModel when it is loaded.
 */
public class SusiCfgImpl implements Serializable
{
	private static final long serialVersionUID = 1L;
}
