// Stand-in for the Bukkit API (org.bukkit.command.Command), not the real thing.
package org.bukkit.command;

/** A command by its name, with the permission it needs and its usage text. */
public abstract class Command {
    private final String name;
    private String permission;
    private String usageMessage;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    /** Runs the command; true when it was used correctly. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }
}
