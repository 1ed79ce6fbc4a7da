/*
 * Maps the first word of a command to a CommandCallback method and returns its reply text, or
 * null.
 */
package com.rallano.octopus.sdk.daemon;

import com.rallano.octopus.sdk.engine.api.CommandCallback;

/**
 * Runs one engine command, already split on single spaces:
 * <ul>
 * <li>{@code disp} - display info, "result &lt;w&gt; &lt;h&gt; 32 1"</li>
 * <li>{@code cap <id> <file> <func> <params> <color>} - capture, "result 0"</li>
 * <li>{@code close <file>} - closes the script's mapping, null</li>
 * </ul>
 * Any other command, or any command without a callback, returns null.
 */
public class CommandHandler {

    private final CommandCallback callback;

    public CommandHandler(CommandCallback callback) {
        this.callback = callback;
    }

    /**
     * args must hold as many items as the command uses. A short array throws
     * ArrayIndexOutOfBoundsException, and a non-numeric id or color throws NumberFormatException,
     * e.g. {"cap","3","s","main","x","1"} calls capture(3,"s","main","x",1).
     */
    public String execute(String[] args) {
        if (callback == null) {
            return null;
        }
        String cmd = args[0];
        if ("disp".equals(cmd)) {
            return callback.getDisplayInfo();
        } else if ("cap".equals(cmd)) {
            return callback.capture(Integer.parseInt(args[1]), args[2], args[3], args[4],
                    Integer.parseInt(args[5]));
        } else if ("close".equals(cmd)) {
            // close falls through to the same null return as an unknown command.
            callback.closeScript(args[1]);
        }
        return null;
    }
}
