/*
 * Checks Workflow's rules for port connections, the wired flags those connections keep, how
 * doExecute walks triggers and copies values, and how pending connections resolve once both ports
 * exist. Each test builds units and ports through the helpers below on the one workflow field,
 * then reads the connection list and port states.
 */
package com.fensabex.core.workflow.model;

import static org.junit.jupiter.api.Assertions.*;

import com.fensabex.core.workflow.model.VariableObserver.ChangeData;
import com.fensabex.core.workflow.model.VariableObserver.ChangeType;
import com.fensabex.core.workflow.model.builtin.OnSignalUnit;
import com.fensabex.core.workflow.model.port.BooleanPort;
import com.fensabex.core.workflow.model.port.StringPort;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class WorkflowRulesTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts from its own empty
     * workflow named W.
     */
    private final Workflow wf = new Workflow(null, "W");

    private Unit unit(String _name) {
        return wf.addUnit(new Unit(null, _name));
    }

    private static Port<?> in(Unit _unit, String _name, long _type) {
        return _unit.addInputPort(Port.ofType(_name, _type));
    }

    private static Port<?> out(Unit _unit, String _name, long _type) {
        return _unit.addOutputPort(Port.ofType(_name, _type));
    }

    /** Counts the times the trigger port was fired. */
    private static AtomicInteger fires(Port<?> _trigger) {
        final AtomicInteger count = new AtomicInteger();
        _trigger.addObserver((VariableObserver) (o, arg) -> {
            // Counts a notification only when it reports a value change and the port then reads
            // true, so resetting the trigger to false after a run is not counted.
            if (((ChangeData) arg).getType() == ChangeType.VALUE_CHANGED && _trigger.getBooleanValue()) {
                count.incrementAndGet();
            }
        });
        return count;
    }

    @Test
    void refusesConnectionsThatBreakTheRules() {
        final Unit a = unit("A");
        final Unit b = unit("B");
        final Port<?> aInt = out(a, "i", VariableType.INTEGER);
        final Port<?> aTrig = out(a, "t", VariableType.TRIGGER);
        final Port<?> aIn = in(a, "x", VariableType.INTEGER);
        final Port<?> bInt = in(b, "i", VariableType.INTEGER);
        final Port<?> bBool = in(b, "b", VariableType.BOOLEAN);
        final Port<?> bText = in(b, "s", VariableType.STRING);
        final Port<?> bOut = out(b, "o", VariableType.INTEGER);
        final Port<?> stray = out(new Unit(null, "Stray"), "o", VariableType.INTEGER);

        // Each refused request returns null: a missing source, a port joined to itself, two
        // outputs, two ports of one unit, a unit never added, incompatible types, and a trigger
        // into a non-trigger.
        assertNull(wf.createPortConnection(null, bInt, false));
        assertNull(wf.createPortConnection(aInt, aInt, false));
        assertNull(wf.createPortConnection(aInt, bOut, false), "two outputs");
        assertNull(wf.createPortConnection(aInt, aIn, false), "same unit");
        assertNull(wf.createPortConnection(stray, bInt, false), "unit outside the workflow");
        assertNull(wf.createPortConnection(aInt, bBool, false), "incompatible");
        assertNull(wf.createPortConnection(aTrig, bText, false), "a trigger only to a trigger");
        assertFalse(aInt.isWired() || bBool.isWired() || aTrig.isWired());

        // The input comes first here and the last argument is true; the workflow is expected to
        // put the output back as source, and any data type may feed a string input.
        final PortConnection pc = wf.createPortConnection(bText, aInt, true);
        assertNotNull(pc, "any data into a string, given in either order");
        assertSame(aInt, pc.getSourcePort());
        assertSame(bText, pc.getTargetPort());
        assertNull(wf.createPortConnection(aInt, bText, false), "no duplicate");
        assertEquals(1, wf.getPortConnections().size());
    }

    @Test
    void wiredFlagsFollowTheRemainingConnections() {
        final Unit a = unit("A");
        final Unit b = unit("B");
        final Unit c = unit("C");
        final Port<?> src = out(a, "o", VariableType.INTEGER);
        final Port<?> b1 = in(b, "i", VariableType.INTEGER);
        final Port<?> c1 = in(c, "i", VariableType.INTEGER);
        wf.createPortConnection(src, b1, false);
        wf.createPortConnection(src, c1, false);

        // Removing by the target drops only the connection into B, so the shared source stays
        // wired through C.
        wf.removePortConnections(b1);
        assertFalse(b1.isWired());
        assertTrue(src.isWired(), "still feeds C");
        assertTrue(c1.isWired());
        wf.createPortConnection(src, b1, false);
        wf.removeUnit(c);
        assertTrue(src.isWired());
        wf.removePortConnections(src);
        assertFalse(src.isWired() || b1.isWired());
        assertTrue(wf.getPortConnections().isEmpty());

        // removing with the port: only published ports, never the published unit's default trigger
        final Port<?> published = wf.addPublishedInput(b1);
        // addPublishedInput returns an output port of the published-inputs unit; wiring it to b1
        // means removing it must also clear b1's flag.
        wf.createPortConnection(published, b1, false);
        wf.removePortConnections(published, true);
        assertFalse(wf.getPublishedInputs().getOutputPorts().contains(published));
        assertFalse(b1.isWired());
        final Port<?> trigger = wf.getPublishedInputs().getOutputPorts().get(0);
        // With the flag true, neither the default trigger at index 0 nor an ordinary unit port may
        // be removed.
        wf.removePortConnections(trigger, true);
        wf.removePortConnections(b1, true);
        assertTrue(wf.getPublishedInputs().getOutputPorts().contains(trigger));
        assertTrue(b.getInputPorts().contains(b1));
    }

    @Test
    void doExecuteRunsEachReachedUnitOnceAndCopiesValues() {
        // The graph: Start fires A, A's out fires B, A's fail port feeds D, A's integer feeds an
        // integer and a string input of B, and B's out loops back to A.
        final OnSignalUnit start = wf.addUnit(new OnSignalUnit(null, "Start"));
        final Unit a = unit("A");
        final Unit b = unit("B");
        final Unit d = unit("D");
        final Port<?> aIn = in(a, "in", VariableType.TRIGGER);
        final Port<?> aOut = out(a, "out", VariableType.TRIGGER);
        final Port<?> aFail = out(a, "fail", VariableType.TRIGGER);
        // Marked as the default fail trigger, which a successful run is expected not to fire, so D
        // must stay at zero runs.
        aFail.setDefaultFailTrigger(true);
        final Port<Integer> aN = a.addOutputPort(new Port<>("n", VariableType.INTEGER, 5));
        final StringPort aText = a.addOutputPort(new StringPort("s", "hi"));
        final Port<?> bIn = in(b, "in", VariableType.TRIGGER);
        final Port<?> bOut = out(b, "out", VariableType.TRIGGER);
        final Port<?> bN = in(b, "n", VariableType.INTEGER);
        final Port<?> bText = in(b, "text", VariableType.STRING);
        final Port<?> dIn = in(d, "in", VariableType.TRIGGER);
        wf.createPortConnection(start.getOutputPorts().get(0), aIn, false);
        wf.createPortConnection(aOut, bIn, false);
        wf.createPortConnection(aFail, dIn, false);
        wf.createPortConnection(aN, bN, false);
        wf.createPortConnection(aN, bText, false);
        wf.createPortConnection(bOut, aIn, false);
        // The counters are attached after wiring, so they see only what doExecute does.
        final AtomicInteger aRuns = fires(aIn);
        final AtomicInteger bRuns = fires(bIn);
        final AtomicInteger dRuns = fires(dIn);

        wf.doExecute(start);
        assertEquals(5, bN.get());
        assertEquals("5", bText.get(), "converted for a string input");
        assertEquals(1, bRuns.get());
        // The loop back from B fires A's input a second time; B's single run shows the walk stops
        // rather than circling.
        assertEquals(2, aRuns.get(), "fired by Start and by B, run once");
        assertEquals(0, dRuns.get(), "fail triggers stay quiet");
        // B's trigger input reads false after the run, which is why each firing shows up as a
        // fresh rise to true.
        assertEquals(false, bIn.get());
        assertEquals("hi", aText.get());
    }

    @Test
    void pendingConnectionsAreMadeOnceBothPortsExist() {
        final Unit a = unit("A");
        final Port<?> src = out(a, "o", VariableType.BOOLEAN);
        final Unit b = new Unit("b-id", "B");
        final BooleanPort late = new BooleanPort("late", false);
        // Target ports are named by uid alone; the asserts below expect late, B's second input, to
        // have uid 2 and the string port, its third, uid 3.
        wf.addPendingConnection(PendingConnection.create(wf, a.getUuid(), src.getUID(), "b-id", 2));
        wf.addPendingConnection(PendingConnection.create(wf, a.getUuid(), src.getUID(), "b-id", 3));
        assertTrue(wf.getPortConnections().isEmpty());

        in(b, "first", VariableType.BOOLEAN);
        wf.addUnit(b);
        assertTrue(wf.getPortConnections().isEmpty(), "port 2 is not there yet");
        // Adding a port to a unit already in the workflow is expected to resolve a waiting
        // connection at once.
        b.addInputPort(late);
        assertEquals(1, wf.getPortConnections().size());
        assertSame(late, wf.getPortConnections().get(0).getTargetPort());
        assertTrue(late.isWired());
        in(b, "text", VariableType.STRING);
        assertEquals(2, wf.getPortConnections().size(), "uid 3 resolves when added");

        // an incompatible pair is not connected; another workflow's pending connection is ignored
        final Port<?> trig = in(b, "t", VariableType.TRIGGER);
        // A boolean source and a trigger target are incompatible, so this pending pair stays
        // unconnected even though both ports exist.
        wf.addPendingConnection(PendingConnection.create(wf, a.getUuid(), src.getUID(), "b-id", trig.getUID()));
        // Made for another workflow, so this one ignores it although the ports match.
        wf.addPendingConnection(PendingConnection.create(new Workflow(null, "X"), a.getUuid(), src.getUID(), "b-id",
                b.getInputPorts().get(0).getUID()));
        assertEquals(2, wf.getPortConnections().size());
        assertFalse(trig.isWired() || b.getInputPorts().get(0).isWired());
    }
}
