// Stand-in for the Mule 3 runtime API: a deployment listener that overrides only what it needs.
package org.mule.module.launcher;

public abstract class AbstractDeploymentListener implements DeploymentListener {
}
