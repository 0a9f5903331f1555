/*
 * Mutable holder for what a service publish needs: the SDK, the publish file path, the target
 * repository, named options and a verified flag. None of these values is checked.
 */
package io.macaw.eclipse.plugin.model;

import java.util.HashMap;
import java.util.Map;

public class ServicePublishInfo {
	
	private SdkInfo sdkInfo;
	private String macawPublishFilePath;
	private RepositoryInfo repositoryInfo;
	private final Map<String, Object> publishOptions = new HashMap<>();
	private boolean verified;
	
	public boolean isVerified() {
		return verified;
	}
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	public SdkInfo getSdkInfo() {
		return sdkInfo;
	}
	public void setSdkInfo(SdkInfo sdkInfo) {
		this.sdkInfo = sdkInfo;
	}
	public String getMacawPublishFilePath() {
		return macawPublishFilePath;
	}
	public void setMacawPublishFilePath(String macawPublishFilePath) {
		this.macawPublishFilePath = macawPublishFilePath;
	}
	public RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}
	public void setRepositoryInfo(RepositoryInfo repoInfo) {
		this.repositoryInfo = repoInfo;
	}
	public Map<String, Object> getPublishOptions() {
		return publishOptions;
	}
	/**
	 * Options live in one map created with the object; a repeated name replaces the earlier value,
	 * and getPublishOptions hands out this same map.
	 */
	public void addPublishOption(String argumentName, Object argumentValue) {
		publishOptions.put(argumentName, argumentValue);
	}
	
	
}
