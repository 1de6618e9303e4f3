/*
 * Handles /webchat password set|reset for players. It checks the arguments and the password
 * length, saves the hash through PasswordStore, and offers tab completion for the fixed words.
 */
package org.Welsalio.webchat;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class WebchatCommand implements BasicCommand {
    private final PasswordStore passwordStore;
    private final int minPasswordLength;

    WebchatCommand(PasswordStore passwordStore, int minPasswordLength) {
        this.passwordStore = passwordStore;
        this.minPasswordLength = minPasswordLength;
    }

    @Override
    public void execute(CommandSourceStack commandSourceStack, String[] args) {
        CommandSender sender = commandSourceStack.getSender();
        // Only players pass, because the password row is keyed by the sender's UUID and name.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can set Webchat passwords.", NamedTextColor.RED));
            return;
        }

        // Needs exactly three arguments, for example password, set and the new password, with the
        // words matched ignoring case. set and reset both end in the same call below.
        if (args.length != 3 || !args[0].equalsIgnoreCase("password") || (!args[1].equalsIgnoreCase("set") && !args[1].equalsIgnoreCase("reset"))) {
            sender.sendMessage(Component.text("Usage: /webchat password <set|reset> <password>", NamedTextColor.YELLOW));
            return;
        }

        String password = args[2];
        // Length counts Java chars; the minimum comes from settings, which keep it at 1 or more.
        if (password.length() < minPasswordLength) {
            sender.sendMessage(Component.text("Use a password with at least " + minPasswordLength + " characters.", NamedTextColor.RED));
            return;
        }

        try {
            passwordStore.setPassword(player.getUniqueId(), player.getName(), password);
            // The confirmation echoes the typed verb lowercased, so RESET reports reset. A
            // database error only sends a failure message to the player.
            sender.sendMessage(Component.text("Your Webchat password has been " + args[1].toLowerCase() + ".", NamedTextColor.GREEN));
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Could not save your Webchat password.", NamedTextColor.RED));
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        // One argument means the first word is being typed; the verbs are suggested only after
        // password.
        if (args.length == 1) {
            return List.of("password");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("password")) {
            return List.of("set", "reset");
        }
        return List.of();
    }

    @Override
    public String permission() {
        return "webchat.password";
    }
}
