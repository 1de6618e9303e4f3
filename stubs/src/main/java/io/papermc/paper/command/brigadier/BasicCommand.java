// Stand-in for Paper's BasicCommand.
package io.papermc.paper.command.brigadier;

import java.util.Collection;

/**
 * In Paper, suggest and permission have defaults (no suggestions, null); here both are abstract.
 */
public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);

    Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args);

    String permission();
}
