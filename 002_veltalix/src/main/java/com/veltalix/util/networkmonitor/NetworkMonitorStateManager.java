/*
 * Computes the next lifecycle state of a service monitor from its current state and a requested
 * action, and performs nothing itself. getNextState holds one table per state; each of the 35
 * state/action pairs either returns a state, throws NetworkMonitorStateException for a forbidden
 * move, or throws NetworkMonitorStateWarning for a redundant one. createException and
 * createWarning build those throwables with messages naming the action and the state. main and its
 * three test helpers pass every pair through getNextState and print one OK or mismatch line for
 * each.
 */
package com.veltalix.util.networkmonitor;

import com.veltalix.util.networkmonitor.exception.NetworkMonitorStateException;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorStateWarning;

/**
 * This class takes an action and current state of a network monitor
 * to return the next state of the monitor. It should not actually
 * perform any actions; rather its purpose is to ensure that actions
 * are applied to the monitor in predicable ways.
 */
public class NetworkMonitorStateManager {

    // Not constructible.
    private NetworkMonitorStateManager() { }

    /**
     * The result comes from a return or a throw inside the table matching currentState. A null
     * currentState or action makes the enum switch throw a NullPointerException before any table
     * is consulted.
     */
    public static NetworkMonitorState getNextState(
            NetworkMonitorState currentState,
            NetworkMonitorAction action)
            throws
            NetworkMonitorStateException,
            NetworkMonitorStateWarning
    {
        // Each inner table must keep a case for every NetworkMonitorAction. If an action were left
        // out, a Ready monitor would get its answer from Running's table instead of an error.
        switch (currentState) {
            case Ready:
                switch (action) {
                    // From Ready, only Start moves the monitor into Running; Pause, Resume and
                    // Enable are rejected as illegal.
                    case Start:
                        return NetworkMonitorState.Running;
                    case Pause:
                        throw createException(currentState, action);
                    case Resume:
                        throw createException(currentState, action);
                    case Disable:
                        return NetworkMonitorState.Disabled;
                    case Enable:
                        throw createException(currentState, action);
                    case Terminate:
                        // Terminate is accepted from Ready, Running, Disabled and Paused, so a
                        // monitor can be stopped from any state that is not already Terminated.
                        return NetworkMonitorState.Terminated;
                    case Reset:
                        // Reset leaves the state unchanged in Ready, Running, Disabled and Paused;
                        // only Terminated is moved by it, back to Ready.
                        return NetworkMonitorState.Ready;
                }
            // An action not handled by a state falls through to the next state's table.
            case Running:
                switch (action) {
                    // Repeating Start or Resume on a Running monitor is only a warning, since it
                    // is already running. Disable and Enable are exceptions here, so a running
                    // monitor must be paused before it can be disabled.
                    case Start:
                        throw createWarning(currentState, action);
                    case Pause:
                        return NetworkMonitorState.Paused;
                    case Resume:
                        throw createWarning(currentState, action);
                    case Disable:
                        throw createException(currentState, action);
                    case Enable:
                        throw createException(currentState, action);
                    case Terminate:
                        return NetworkMonitorState.Terminated;
                    case Reset:
                        return NetworkMonitorState.Running;
                }
            case Disabled:
                switch (action) {
                    case Start:
                        throw createException(currentState, action);
                    case Pause:
                        throw createException(currentState, action);
                    case Resume:
                        throw createException(currentState, action);
                    case Disable:
                        // Disable on a Disabled monitor is a warning, not an error. The only way
                        // forward is Enable, which lands in Ready rather than Running, so a Start
                        // is still needed afterwards.
                        throw createWarning(currentState, action);
                    case Enable:
                        return NetworkMonitorState.Ready;
                    case Terminate:
                        return NetworkMonitorState.Terminated;
                    case Reset:
                        return NetworkMonitorState.Disabled;
                }
            case Paused:
                switch (action) {
                    case Start:
                        throw createException(currentState, action);
                    case Pause:
                        throw createWarning(currentState, action);
                    case Resume:
                        return NetworkMonitorState.Running;
                    case Disable:
                        // Paused is the one state besides Ready from which Disable is allowed;
                        // Resume returns to Running, and Start is illegal because the monitor
                        // already started.
                        return NetworkMonitorState.Disabled;
                    case Enable:
                        throw createException(currentState, action);
                    case Terminate:
                        return NetworkMonitorState.Terminated;
                    case Reset:
                        return NetworkMonitorState.Paused;
                }
            // Terminated rejects every action except Reset, which returns to Ready, and a repeated
            // Terminate, which is only a warning.
            case Terminated:
                switch (action) {
                    case Start:
                        throw createException(currentState, action);
                    case Pause:
                        throw createException(currentState, action);
                    case Resume:
                        throw createException(currentState, action);
                    case Disable:
                        throw createException(currentState, action);
                    case Enable:
                        throw createException(currentState, action);
                    case Terminate:
                        throw createWarning(currentState, action);
                    case Reset:
                        return NetworkMonitorState.Ready;
                }
        }
        // Reached only when currentState matches none of the cases, for example a constant added
        // to NetworkMonitorState without its own table; the statement is also required because
        // Java cannot see the switch as exhaustive.
        throw new NetworkMonitorStateException("Unknown NetworkMonitor state: " + currentState.toString());
    }

    /**
     * Returned rather than thrown, so the caller writes throw createException(...). The message
     * reads, for Ready and Pause, "It is illegal to apply the Pause action when the network
     * monitor is in state Ready".
     */
    public static NetworkMonitorStateException createException(NetworkMonitorState currentState, NetworkMonitorAction action) {
        return new NetworkMonitorStateException("It is illegal to apply the "
                + action.toString()
                + " action when the network monitor is in state "
                + currentState.toString());
    }

    /**
     * Used for actions that repeat the current condition, such as Pause on Paused; the message
     * states that the action is not harmful, so callers can tell it apart from the exception case.
     */
    public static NetworkMonitorStateWarning createWarning(NetworkMonitorState currentState, NetworkMonitorAction action) {
        return new NetworkMonitorStateWarning("WARNING: You should not apply the "
                + action.toString()
                + " action when the network monitor is in state "
                + currentState.toString()
                + " but it is not harmful to do so.");
    }


    /**
     * Self-check that prints results to standard output and does not throw or exit with an error
     * code on mismatch. The 15 legal, 15 exception and 5 warning checks together cover all 5
     * states times 7 actions.
     */
    public static void main(String[] args) {
        // Testing legal transitions
        testLegal(   NetworkMonitorState.Ready, NetworkMonitorAction.Start,     NetworkMonitorState.Running);
        testLegal(   NetworkMonitorState.Ready, NetworkMonitorAction.Disable,   NetworkMonitorState.Disabled);
        testLegal(   NetworkMonitorState.Ready, NetworkMonitorAction.Terminate, NetworkMonitorState.Terminated);
        testLegal(   NetworkMonitorState.Ready, NetworkMonitorAction.Reset,     NetworkMonitorState.Ready);
        testLegal(NetworkMonitorState.Running,  NetworkMonitorAction.Pause,     NetworkMonitorState.Paused);
        testLegal(NetworkMonitorState.Running,  NetworkMonitorAction.Terminate, NetworkMonitorState.Terminated);
        testLegal(NetworkMonitorState.Running,  NetworkMonitorAction.Reset,     NetworkMonitorState.Running);
        testLegal( NetworkMonitorState.Disabled,NetworkMonitorAction.Enable,    NetworkMonitorState.Ready);
        testLegal( NetworkMonitorState.Disabled,NetworkMonitorAction.Reset,     NetworkMonitorState.Disabled);
        testLegal( NetworkMonitorState.Disabled,NetworkMonitorAction.Terminate, NetworkMonitorState.Terminated);
        testLegal(  NetworkMonitorState.Paused, NetworkMonitorAction.Resume,    NetworkMonitorState.Running);
        testLegal(  NetworkMonitorState.Paused, NetworkMonitorAction.Disable,   NetworkMonitorState.Disabled);
        testLegal(  NetworkMonitorState.Paused, NetworkMonitorAction.Terminate, NetworkMonitorState.Terminated);
        testLegal(  NetworkMonitorState.Paused, NetworkMonitorAction.Reset,     NetworkMonitorState.Paused);
        testLegal(   NetworkMonitorState.Terminated,NetworkMonitorAction.Reset,     NetworkMonitorState.Ready);

        // Testing exceptions
        testException(NetworkMonitorState.Ready, NetworkMonitorAction.Pause);
        testException(NetworkMonitorState.Ready, NetworkMonitorAction.Resume);
        testException(NetworkMonitorState.Ready, NetworkMonitorAction.Enable);
        testException(NetworkMonitorState.Running, NetworkMonitorAction.Disable);
        testException(NetworkMonitorState.Running, NetworkMonitorAction.Enable);
        testException(NetworkMonitorState.Disabled, NetworkMonitorAction.Start);
        testException(NetworkMonitorState.Disabled, NetworkMonitorAction.Pause);
        testException(NetworkMonitorState.Disabled, NetworkMonitorAction.Resume);
        testException(NetworkMonitorState.Paused, NetworkMonitorAction.Start);
        testException(NetworkMonitorState.Paused, NetworkMonitorAction.Enable);
        testException(NetworkMonitorState.Terminated, NetworkMonitorAction.Start);
        testException(NetworkMonitorState.Terminated, NetworkMonitorAction.Pause);
        testException(NetworkMonitorState.Terminated, NetworkMonitorAction.Resume);
        testException(NetworkMonitorState.Terminated, NetworkMonitorAction.Disable);
        testException(NetworkMonitorState.Terminated, NetworkMonitorAction.Enable);

        // Testing warnings
        testWarning(NetworkMonitorState.Running, NetworkMonitorAction.Start);
        testWarning(NetworkMonitorState.Running, NetworkMonitorAction.Resume);
        testWarning(NetworkMonitorState.Disabled, NetworkMonitorAction.Disable);
        testWarning(NetworkMonitorState.Paused, NetworkMonitorAction.Pause);
        testWarning(NetworkMonitorState.Terminated, NetworkMonitorAction.Terminate);

    }

    /**
     * Passes only when getNextState returns exactly nextState. A wrong state, an exception or a
     * warning each prints a line starting with ERROR, EXCEPTION or WARNING.
     */
    public static void testLegal(NetworkMonitorState currentState, NetworkMonitorAction action, NetworkMonitorState nextState) {
        try {
            NetworkMonitorState next = getNextState(currentState, action);
            // The enum constants are singletons, so equals here compares identity; for example
            // Paused:Resume must give Running or the ERROR line prints both states.
            if (!next.equals(nextState)) {
                System.out.println("ERROR in transition ("
                        + currentState.toString() + ":"
                        + action.toString()
                        + " -> " + nextState.toString()
                        + ".  Got " + next.toString());
            } else {
                System.out.println("OK: " + currentState.toString()
                        + ":" + action.toString()
                        + " -> " + nextState.toString());
            }
        } catch (NetworkMonitorStateException ex) {
            System.out.println("EXCEPTION in transition ("
                    + currentState.toString() + ":"
                    + action.toString()
                    + " -> " + nextState.toString()
                    + ".  " + ex.getMessage());
        } catch (NetworkMonitorStateWarning warn) {
            System.out.println("WARNING in transition ("
                    + currentState.toString() + ":"
                    + action.toString()
                    + " -> " + nextState.toString()
                    + ".  " + warn.getMessage());
        }
    }

    /**
     * Passes only when getNextState throws NetworkMonitorStateException; a returned state or a
     * warning is reported as a failure.
     */
    public static void testException(NetworkMonitorState currentState, NetworkMonitorAction action) {
        try {
            NetworkMonitorState next = getNextState(currentState, action);
            System.out.println("ERROR in transition ("
                    + currentState.toString() + ":"
                    + action.toString()
                    + " -> ?.  Expected error, got "
                    + next.toString());
        } catch (NetworkMonitorStateException ex) {
            System.out.println("OK: " + currentState.toString()
                    + ":" + action.toString()
                    + " -> " + ex.getMessage());
        } catch (NetworkMonitorStateWarning warn) {
            // A warning means the pair was classed as harmless when an illegal-transition error
            // was expected.
            System.out.println("WARNING in transition ("
                    + currentState.toString() + ":"
                    + action.toString()
                    + " -> ?.  Got warning: "
                    + warn.getMessage());
        }
    }

    /**
     * Mirror of testException: passes only when NetworkMonitorStateWarning is thrown, so
     * Running:Start must warn rather than return Running or raise an exception.
     */
    public static void testWarning(NetworkMonitorState currentState, NetworkMonitorAction action) {
        try {
            NetworkMonitorState next = getNextState(currentState, action);
            System.out.println("ERROR in transition ("
                    + currentState.toString() + ":"
                    + action.toString()
                    + " -> ?.  Expected warning, got "
                    + next.toString());
        } catch (NetworkMonitorStateWarning warn) {
            System.out.println("OK: " + currentState.toString()
                    + ":" + action.toString()
                    + " -> " + warn.getMessage());
        } catch (NetworkMonitorStateException ex) {
            // Catch order matters only for readability here, since the two throwables are distinct
            // types; an exception at this point means the pair is treated as forbidden rather than
            // redundant.
            System.out.println("EXCEPTION in transition ("
                    + currentState.toString() + ":"
                    + action.toString()
                    + " -> warning.  Got exception: "
                    + ex.getMessage());
        }
    }
}
