/*
 * Names the settings passed to the code generator, each mapped to the property key that carries
 * its value, such as module.version for MODULE_VERSION.
 */
package io.macaw.eclipse.plugin.utils;

public enum GeneratorOptions {
	SOURCE_MODEL("source.model.type"),
	PLATFORM_VERSION("macaw.platform.version"),
	INPUT_FILE("service.api.descriptor.file"),
	OUTPUT_DIR("artifacts.output.dir"),
	MODULE_VERSION("module.version"),
	GENERATE_IMPL("service.gen.option.generate.impl.artifacts"),
	PROJECT_IMPL_LANGUAGE("project.impl.language"),
	PROJECT_BUILD_TOOL("project.build.tool"),
	PROJECT_ORG("project.dist.organization.name");
	
	private final String key;
	
	GeneratorOptions(String key) {
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}
	
}
