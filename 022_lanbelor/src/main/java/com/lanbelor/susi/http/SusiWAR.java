package com.lanbelor.susi.http;

/**
 * The main (APP) service of a SUSI web application, the class a configuration registers under
 * its service name (STSCfgImpl: "SpiritSTS").
 */
public class SusiWAR
{
}
