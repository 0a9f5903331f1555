/*
 * Bundles a named repository with its MDR, Docker server and optional build server. Their JSON is
 * nested under the keys mdr, docker and build-server, and each part reads and writes its own
 * object.
 */
package io.macaw.eclipse.plugin.model;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class RepositoryInfo extends AbstractDefaultSelectionModel implements Cloneable {
	
	private MdrInfo mdr = new MdrInfo(); // obligatory
	private DockerServerInfo dockerServer = new DockerServerInfo(); // obligatory
	private BuildServerInfo buildServer; // non-obligatory
	
	public BuildServerInfo initializeBuildServerInfo() {
		this.buildServer = new BuildServerInfo();
		return buildServer;
	}

	public MdrInfo getMdr() {
		return this.mdr;
	}

	public BuildServerInfo getBuildServer() {
		return this.buildServer;
	}
	
	public void resetBuildServerInfo() {
		this.buildServer = null;
	}

	public DockerServerInfo getDocker() {
		return this.dockerServer;
	}

	@Override
	public void fromJson(JsonObject jsonObject) {
		super.fromJson(jsonObject);
		this.mdr.fromJson(jsonObject.getJsonObject("mdr"));
		this.dockerServer.fromJson(jsonObject.getJsonObject("docker"));
		// A missing build-server key leaves any build server already set untouched rather than
		// clearing it.
		if (jsonObject.containsKey("build-server")) {
			if (buildServer == null) {
				initializeBuildServerInfo();
			}
			this.buildServer.fromJson(jsonObject.getJsonObject("build-server"));
		}		
	}

	@Override
	public JsonObjectBuilder toJson() {
		JsonObjectBuilder repoObjectBuilder = super.toJson();	
		repoObjectBuilder.add("mdr", mdr.toJson());
		repoObjectBuilder.add("docker", dockerServer.toJson());
		if (buildServer != null) {
			repoObjectBuilder.add("build-server", buildServer.toJson());
		}
		return repoObjectBuilder;
	}

	@Override
	public RepositoryInfo clone() throws CloneNotSupportedException {
		// Built from scratch instead of with super.clone, so the copy gets its own cloned MDR,
		// Docker and build server rather than sharing this instance's; a null build server stays
		// null.
		RepositoryInfo repoInfo = new RepositoryInfo();
		repoInfo.setName(this.name);
		repoInfo.setDefaultSelection(this.defaultSelection);
		repoInfo.mdr = this.mdr.clone();
		repoInfo.dockerServer = this.dockerServer.clone();
		if (this.buildServer != null) {
			repoInfo.buildServer = this.buildServer.clone();
		}
		return repoInfo;
	}

}
