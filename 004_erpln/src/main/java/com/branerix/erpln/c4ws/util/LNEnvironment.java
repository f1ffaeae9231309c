/*
 * Holds the settings of one backend environment and turns them into a ConnectionSpecImpl through
 * createConnectionSpec, which copies each connection field into the spec. The password is kept
 * only in encrypted form: setCleartextPassword encrypts it through PasswordEncryption, and
 * getCleartextPassword decrypts it again each time a spec is built. Setters store values as given,
 * without checks.
 */
package com.branerix.erpln.c4ws.util;

import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.util.encryption.PasswordEncryption;

public class LNEnvironment {

	/**
	 * String fields start as this empty string rather than null, so callers can compare them with
	 * equals without null checks unless a setter stores null.
	 */
	private static final String EMPTY = "";
	private static final String DEFAULT_ACTIVATION = "baanlogin_ssl";
	private static final String DAEMON_OPTION_TRACE = "-trace";

	private String name;
	private String host = EMPTY;
	private String activation = DEFAULT_ACTIVATION;
	private String bse = EMPTY;
	private String bshell = EMPTY;
	private String command = EMPTY;
	/**
	 * A company of -1 is passed to the spec unchanged when no company has been set.
	 */
	private int company = -1;
	private int maxConnections = 0;
	private int maxReferences = 1;
	private int maxThreads = 0;
	private int port = 0;
	private int keepAlive = 0;
	private String user = EMPTY;
	private String encryptedPassword = EMPTY;
	/**
	 * The anonymousAllowed and useUpn flags are stored here but are not copied into the spec by
	 * createConnectionSpec.
	 */
	private boolean anonymousAllowed = false;
	private boolean traceBackend = false;
	private boolean useUpn = false;

	public LNEnvironment(String name) {
		this.name = name;
	}

	public ConnectionSpecImpl createConnectionSpec() {
		return createConnectionSpec(null);
	}

	/**
	 * The connection point, which is null when the no-argument overload is used, is exposed by
	 * overriding getConnectionPoint in an anonymous subclass rather than through a setter.
	 */
	public ConnectionSpecImpl createConnectionSpec(final String connectionpoint) {
		ConnectionSpecImpl result = new ConnectionSpecImpl() {
			@Override
			public String getConnectionPoint() {
				return connectionpoint;
			}
		};
		result.setBackend(host);
		result.setActivationType(activation);
		result.setBSE(bse);
		result.setBshellName(bshell);
		result.setCommand(command);
		result.setCompany(company);
		result.setMaxConnections(maxConnections);
		result.setMaxReferences(maxReferences);
		result.setMaxThreads(maxThreads);
		result.setPort(port);
		// The keepAlive value becomes the spec's timer delay.
		result.setTimerDelay(keepAlive);
		result.setUser(user);
		result.setPassword(getCleartextPassword());
		// A trace flag of true yields the daemon option "-trace"; false leaves the daemon options
		// null.
		result.setDaemonOptions(traceBackend ? DAEMON_OPTION_TRACE : null);
		return result;
	}

	// ################### //
	// ### Simple PoJo ### //
	// ################### //
	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getActivation() {
		return activation;
	}

	public void setActivation(String activation) {
		this.activation = activation;
	}

	public String getBSE() {
		return bse;
	}

	public void setBSE(String bse) {
		this.bse = bse;
	}

	public String getBshell() {
		return bshell;
	}

	public void setBshell(String bshell) {
		this.bshell = bshell;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public int getCompany() {
		return company;
	}

	public void setCompany(int company) {
		this.company = company;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public int getMaxReferences() {
		return maxReferences;
	}

	public void setMaxReferences(int maxReferences) {
		this.maxReferences = maxReferences;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	/**
	 * The value is stored as given and is not encrypted here, so the caller must pass text that is
	 * already encrypted.
	 */
	public void setEncryptedPassword(String password) {
		this.encryptedPassword = password;
	}

	/**
	 * A null or empty stored value returns the empty string without calling the decryption
	 * routine.
	 */
	public String getCleartextPassword() {
		if (encryptedPassword == null || encryptedPassword.isEmpty()) {
			return EMPTY;
		}
		return PasswordEncryption.getDecryptedPasswords(encryptedPassword);
	}

	/**
	 * A null or empty password clears the stored value to the empty string; any other password is
	 * kept only as its encrypted form.
	 */
	public void setCleartextPassword(String password) {
		if (password == null || password.isEmpty()) {
			this.encryptedPassword = EMPTY;
		} else {
			this.encryptedPassword = PasswordEncryption
					.getEncryptionPassword(password);
		}
	}

	public boolean isAnonymousAllowed() {
		return anonymousAllowed;
	}

	public void setAnonymousAllowed(boolean anonymousAllowed) {
		this.anonymousAllowed = anonymousAllowed;
	}

	public boolean isTraceBackend() {
		return traceBackend;
	}

	public void setTraceBackend(boolean traceBackend) {
		this.traceBackend = traceBackend;
	}

	public boolean isUseUpn() {
		return useUpn;
	}

	public void setUseUpn(boolean useUpn) {
		this.useUpn = useUpn;
	}
}
