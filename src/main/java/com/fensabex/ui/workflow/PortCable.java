/*
 * Draws a link between a source and a target pin as a cable, colours it from the two pin colours
 * and carries a value label on the curve. The constructor registers "fbnd" listeners on both pins,
 * so moving either pin recomputes the path, paint, highlight points and label position. It also
 * observes the source port. A value change, other than a false trigger, starts a
 * FlowVisualizerTask on the event thread. That task fades a white clone of the cable from
 * transparency 0.8 to 0. removeFromParent and dispose undo the observers and listeners, and
 * dispose also clears the references.
 */
package com.fensabex.ui.workflow;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.tasks.GxInterpolatorTask;
import com.fensabex.core.lib.Observable;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.PortConnection;
import com.fensabex.core.workflow.model.Unit;
import com.fensabex.core.workflow.model.VariableObserver;
import com.fensabex.core.workflow.model.VariableType;
import com.fensabex.ui.util.Cable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

public class PortCable extends Cable implements VariableObserver {

    private final PortConnection portConnection;

    Pin sourcePin;
    Pin targetPin;
    private PinLabel valueLabel;
    private VisualWorkflow visualWorkflow;
    private PropertyChangeListener sourcePinListener;
    private PropertyChangeListener targetPinListener;
    private FlowVisualizerTask flowVisTask = null;
    private Cable flowVisPrim;


    public PortCable(VisualWorkflow _visualWorkflow, Pin _sourcePin, Pin _targetPin, PortConnection _pc) {
        // The type colour is only the initial stroke; calculatePaint replaces it further down.
        super(ColorCoding.PortColors.typeColor(_sourcePin.getPort()));
        setPickable(true);
        this.visualWorkflow = _visualWorkflow;
        this.sourcePin = _sourcePin;
        this.targetPin = _targetPin;
        this.portConnection = _pc;

        // The cable itself is the align node, so the label centres on the curve's global bounds
        // and has no glue container.
        valueLabel = new PinLabel(sourcePin.getPort(), this, PinLabel.Alignment.ALIGN_ON_CURVE, null);

        // The label subscribes to the source port only when the workflow currently shows cable
        // labels.
        showValueLabel(visualWorkflow.portCableLabelsShown());
        addChild(valueLabel);

        recalculatePath();

        // The listener lambdas are kept in fields so dispose can remove exactly these instances.
        sourcePin.addUnitPrimListener("fbnd", sourcePinListener = evt -> recalculatePath());
        targetPin.addUnitPrimListener("fbnd", targetPinListener = evt -> recalculatePath());

        setStrokePaint(calculatePaint());

        // The white highlight shares the cable's points but is not made a child until the first
        // flash in update.
        flowVisPrim = Cable.cloneCable(this);
        flowVisPrim.setStroke(new BasicStroke(7));
        flowVisPrim.setStrokePaint(Color.white);
        flowVisPrim.setVisible(_visualWorkflow.dataflowVisualizationShown());

        Port<?> sp = getSourcePinPort();
        if (sp != null) {
            sp.addObserver(this);
        }
    }

    /**
     * Observation and visibility change together, so a hidden label receives no updates and a
     * shown one starts from the current value.
     */
    void showValueLabel(boolean _show) {
        // Make sure we don't allow the valuelabels to observe removed ports
        if (sourcePin != null && sourcePin.getPort() != null) {
            if (_show) {
                sourcePin.getPort().addObserver(valueLabel);
            } else {
                sourcePin.getPort().removeObserver(valueLabel);
            }
        }
        valueLabel.show(_show);
    }

    void recalculatePath() {
        Point2D srcPoint = sourcePin.getCablePosition();
        Point2D dstPoint = targetPin.getCablePosition();

        setPoints(srcPoint, dstPoint);
        setStrokePaint(calculatePaint());
        if (flowVisPrim != null) {
            flowVisPrim.setPoints(srcPoint, dstPoint);
        }
        try {
            valueLabel.positionLabel();
        } catch (Exception e) {
            // the curve sometimes has no valid points yet
        }
    }

    /**
     * Equal pin colours give a solid colour; otherwise the gradient runs from the target's centre
     * in its colour to the source's centre in its colour, blending along the cable.
     */
    private Paint calculatePaint() {
        if (sourcePin == null || targetPin == null) {
            return Color.BLACK;
        }

        Point2D p1 = targetPin.getGlobalCenter();
        Point2D p2 = sourcePin.getGlobalCenter();

        Color colorA = targetPin.getPinColor(targetPin.getPort());
        Color colorB = sourcePin.getPinColor(sourcePin.getPort());

        if (colorA.equals(colorB)) {
            return colorA;
        }

        return new GradientPaint(p1, colorA, p2, colorB);
    }

    public Port<?> getSourcePinPort() {
        return sourcePin.getPort();
    }

    @Override
    public void dispose() {
        if (targetPin != null) {
            targetPin.remUnitPrimListener("fbnd", targetPinListener);
        }
        targetPinListener = null;
        if (sourcePin != null) {
            sourcePin.remUnitPrimListener("fbnd", sourcePinListener);
        }
        sourcePinListener = null;
        if (sourcePin != null && sourcePin.getPort() != null) {
            sourcePin.getPort().removeObserver(valueLabel);
            sourcePin.getPort().removeObserver(this);
        }
        if (flowVisTask != null) {
            flowVisTask.terminate();
            flowVisTask = null;
        }
        // flowVisPrim is dereferenced without a null check, so dispose expects the constructor to
        // have completed.
        flowVisPrim.dispose();
        flowVisPrim = null;
        removeAllChildren();
        valueLabel = null;
        sourcePin = null;
        targetPin = null;
        visualWorkflow = null;
        super.dispose();
    }

    /**
     * Compares unit prims by identity against both ends.
     */
    boolean connectsUnitNode(UnitNode _node) {
        GxPrim prim = _node.getPrim();
        return (sourcePin.getUnitPrim() == prim) || (targetPin.getUnitPrim() == prim);
    }

    boolean connectsPin(Pin _pin) {
        return (sourcePin == _pin) || (targetPin == _pin);
    }

    /**
     * Unselected enabled cables get their pin-colour paint back, while disabled ones use
     * PATH_DISABLED_COLOR.
     */
    void doSelect(boolean _select) {
        if (isEnabled) {
            setStrokePaint(_select ? Skin.SELECTED_COLOR : calculatePaint());
        } else {
            setStrokePaint(_select ? Skin.SELECTED_COLOR : Skin.PATH_DISABLED_COLOR);
        }
    }

    @Override
    public void removeFromParent() {
        // After dispose sourcePin is null, so only the parent detach runs; otherwise observers are
        // dropped and the workflow is told to remove this connection first.
        if (sourcePin != null) {
            if (sourcePin.getPort() != null) {
                sourcePin.getPort().removeObserver(valueLabel);
                sourcePin.getPort().removeObserver(this);
            }
            if (valueLabel != null) {
                removeChild(valueLabel);
            }
            visualWorkflow.removePortConnection(this);
        }
        super.removeFromParent();
    }

    public Pin getSourcePin() {
        return sourcePin;
    }

    public Pin getTargetPin() {
        return targetPin;
    }

    public PortConnection getPortConnection() {
        return portConnection;
    }

    /**
     * All four ends are compared by reference, not by equals.
     */
    boolean matchesPortConnection(PortConnection _portConnection) {
        return getSourcePinUnit() == _portConnection.getSourceUnit() &&
                getSourcePinPort() == _portConnection.getSourcePort() &&
                getTargetPinUnit() == _portConnection.getTargetUnit() &&
                getTargetPinPort() == _portConnection.getTargetPort();
    }

    public Unit getSourcePinUnit() {
        return getSourcePinPort().getUnitReference();
    }

    public Unit getTargetPinUnit() {
        return getTargetPinPort().getUnitReference();
    }

    private Port<?> getTargetPinPort() {
        return targetPin.getPort();
    }

    @Override
    public void update(Observable o, Object arg) {
        VariableObserver.ChangeData data = (VariableObserver.ChangeData) arg;
        switch (data.getType()) {
        case VALUE_CHANGED:
            break;
        default:
            return;
        }
        // A trigger that falls back to false does not flash the cable; only true trigger values
        // and other value changes do.
        if (data.getVariable().isOfType(VariableType.TRIGGER)
                && (data.getVariable().getBooleanValue() == false)) {
            return;
        }
        // Any running fade is terminated first, so rapid changes restart it; a new fade starts
        // only if the highlight is visible and the cable is in a scene.
        SwingUtilities.invokeLater(() -> {
            if (flowVisTask != null) {
                flowVisTask.terminate();
            }
            if (flowVisPrim != null && flowVisPrim.getVisible() && getScene() != null) {
                flowVisTask = new FlowVisualizerTask(0f);
                addTask(flowVisTask);
                if (!getChildrenReference().contains(flowVisPrim)) {
                    addChild(flowVisPrim);
                }
                // Keeps the white highlight drawn behind the coloured cable.
                flowVisPrim.moveInBackOf(this);
            }
        });
    }

    void showDataflowVisualization(boolean _show) {
        flowVisPrim.setVisible(_show);
    }

    /**
     * Interpolates the highlight's transparency in accelerate mode: taskStarted sets 0.8, each
     * step mixes linearly toward target, and taskFinished sets 0.
     */
    class FlowVisualizerTask extends GxInterpolatorTask {

        private static final long FLOW_VIS_DURATION = 500l;
        private static final long FLOW_VIS_STEP = 15l;

        private float source;
        private final float target;

        FlowVisualizerTask(float _targetValue) {
            // Duration 500 and step 15 go to the interpolator.
            super(FLOW_VIS_DURATION, FLOW_VIS_STEP, MODE_ACCELERATE);
            this.target = _targetValue;
        }

        @Override
        protected void taskStarted() {
            source = 0.8f;
            flowVisPrim.setTransparency(source);
            super.taskStarted();
        }

        @Override
        protected void taskFinished() {
            flowVisPrim.setTransparency(0f);
            super.taskFinished();
        }

        /**
         * @param _zeroToOne progress between 0 and 1; moves the transparency from source to target.
         */
        public void setRelativeTargetValue(float _zeroToOne) {
            // With source 0.8 and target 0, progress 0.5 gives 0.8 + 0.5 * (0 - 0.8) = 0.4.
            flowVisPrim.setTransparency(source + _zeroToOne * (target - source));
        }
    }

}
