/*
 * Paper bootstrap hook whose bootstrap step is empty, so nothing runs before the plugin loads.
 */
package org.Welsalio.webchat;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

@SuppressWarnings("UnstableApiUsage")
class WebchatBootstrap implements PluginBootstrap {
    @Override
    public void bootstrap(BootstrapContext context) {
    }
}
