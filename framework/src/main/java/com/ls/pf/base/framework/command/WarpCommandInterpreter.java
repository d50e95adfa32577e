/*
 * Wraps an Equinox CommandInterpreter to capture a command's console output as text. The
 * constructor uses reflection to read the interpreter's console and command providers, then swaps
 * the console's out writer for one backed by a StringWriter. execute runs a command through a new
 * FrameworkCommandInterpreter and always restores the old writer, so only the first execute is
 * captured. toString returns the captured text, and the wrapper's own print methods discard their
 * arguments.
 */
package com.ls.pf.base.framework.command;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Dictionary;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.internal.core.FrameworkCommandInterpreter;
import org.eclipse.osgi.framework.internal.core.FrameworkConsole;
import org.osgi.framework.Bundle;

public class WarpCommandInterpreter implements CommandInterpreter {
    private CommandInterpreter proxy;
    /**
     * Kept with oldOutputWriter so execute can put the console's original writer back.
     */
    private Field outField;
    private PrintWriter oldOutputWriter;
    private StringWriter stringWriter = new StringWriter();
    private PrintWriter writer = new PrintWriter(stringWriter);
    private Object[] commandProviders;
    private FrameworkConsole con;

    public WarpCommandInterpreter(CommandInterpreter proxy) {
        this.proxy = proxy;

        try {
            // Depends on the private field names "con", "commandProviders" and "out"; if any
            // lookup fails, the exception is printed and the remaining fields stay unset.
            Field f = proxy.getClass().getDeclaredField("con");
            f.setAccessible(true);
            con = (FrameworkConsole) f.get(this.proxy);

            f = proxy.getClass().getDeclaredField("commandProviders");
            f.setAccessible(true);
            commandProviders = (Object[]) f.get(this.proxy);


            f = con.getClass().getDeclaredField("out");
            f.setAccessible(true);
            oldOutputWriter = (PrintWriter) f.get(con);

            // Redirect the console output into the internal buffer
            f.set(con, writer);
            outField = f;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Output printed through this wrapper is dropped; captured text reaches the buffer only
     * through the console's redirected writer.
     */
    @Override
    public void print(Object o) {

    }

    @Override
    public void println() {

    }

    @Override
    public void println(Object o) {

    }

    @Override
    public void printStackTrace(Throwable t) {

    }

    @Override
    public void printDictionary(Dictionary dic, String title) {

    }

    @Override
    public void printBundleResource(Bundle bundle, String resource) {

    }

    @Override
    public String nextArgument() {
        // Arguments are still consumed from the wrapped interpreter.
        return proxy.nextArgument();
    }

    @Override
    public Object execute(String cmd) {

        try {
            if (cmd == null || cmd.length() <= 0)
                return null;
            // The new interpreter tokenises cmd, and its first token is taken as the command name,
            // e.g. "ss -v" runs "ss".
            CommandInterpreter intcp = new FrameworkCommandInterpreter(cmd, commandProviders, con);
            String command = intcp.nextArgument();
            if (command == null)
                return null;
            return intcp.execute(command);
        } finally {
            try {
                // Runs even for an empty or null command, so redirection always ends after one
                // call.
                outField.set(con, oldOutputWriter);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }


    }

    @Override
    public String toString() {
        return this.stringWriter.toString();
    }


}
