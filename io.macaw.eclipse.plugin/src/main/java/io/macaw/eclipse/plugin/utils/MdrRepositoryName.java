/*
 * Enumerates the repository environments, from development through QA, demo and staging to
 * production.
 */
package io.macaw.eclipse.plugin.utils;

public enum MdrRepositoryName {
    DEV,
    QA,
    DEMO,
    STAGING,
    PRODUCTION;
}
