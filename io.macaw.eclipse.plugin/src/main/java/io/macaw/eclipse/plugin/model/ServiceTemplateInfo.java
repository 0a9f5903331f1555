package io.macaw.eclipse.plugin.model;

/**
 * A service descriptor template shipped in the bundle's templates folder.
 */
public class ServiceTemplateInfo {

	private final String filePath;
	private String name;
	private String description;
	private String fileContents;
	private String detailedDescription;

	public ServiceTemplateInfo(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFileContents() {
		return fileContents;
	}

	public void setFileContents(String fileContents) {
		this.fileContents = fileContents;
	}

	public String getDetailedDescription() {
		return detailedDescription;
	}

	public void setDetailedDescription(String detailedDescription) {
		this.detailedDescription = detailedDescription;
	}

	/**
	 * The text the template table shows: the service name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
