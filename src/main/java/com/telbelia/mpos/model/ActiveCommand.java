package com.telbelia.mpos.model;

/**
 * A command-line cheat that is switched on: its code (the name typed on the command line) and its
 * title.
 */
public class ActiveCommand {

    private final String name;
    private final String description;

    public ActiveCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The code that switches the cheat, which is its name.
     */
    public String getCommand() {
        return name;
    }
}
