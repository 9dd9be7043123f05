/*
 * Shows a port's current value as text, either centred on a cable curve or glued to a container's
 * edge. As a VariableObserver it reacts only to VALUE_CHANGED, and only while visible.
 * onValueChanged formats the value: line breaks become a marker, password ports are masked and
 * long text is cut to 64 characters. It then sets the text and repositions the label on the Swing
 * event thread. Glued labels also reposition when their container's "bnds" property changes.
 * Painting is skipped for empty text or a scale of 0.5 or less.
 */
package com.fensabex.ui.workflow;

import com.bbg.jgx.core.GxBounds2d;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxRenderContext;
import com.bbg.jgx.core.GxText;
import com.fensabex.core.lib.Observable;
import com.fensabex.core.workflow.model.Port;
import com.fensabex.core.workflow.model.Variable;
import com.fensabex.core.workflow.model.VariableObserver;
import com.fensabex.core.workflow.model.port.StringPort;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

public class PinLabel extends GxPrim implements VariableObserver {

    /**
     * Fixed vertical nudge added to the y of both glued alignments.
     */
    private static final double MAGIC_OFFSET = -1.0d;
    private static final int maxTextLength = 64;
    private static final Paint backgroundColor = new Color(63, 63, 63, 128);
    private static final Paint textColor = new Color(250, 216, 75);
    /**
     * Labels paint only when the scale is strictly greater than this value.
     */
    private static final double hideBelowScale = 0.5d;
    /**
     * Shared measuring context with no transform and with antialiasing and fractional metrics on,
     * used only for getStringBounds.
     */
    private static final FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

    /**
     * Replaces line breaks in the string with a visible marker and shortens
     * it for display.
     */
    private static String trimLabelStringForDisplay(String _str) {

        if (_str == null) {
            return "";
        }

        // Each \r and \n is replaced on its own, so a CRLF pair becomes two markers.
        _str = _str.replaceAll("\\r|\\n", "\u00AC");
        return trimStringForDisplay(_str);
    }

    /**
     * A 100-character string becomes substring(0,32), an ellipsis and substring(67), the last 33
     * characters, for 66 characters in all; strings up to 64 characters pass unchanged.
     */
    public static String trimStringForDisplay(String _str) {
        if (_str == null) {
            return "";
        }
        if (_str.length() <= maxTextLength) {
            return _str;
        }

        return _str.substring(0, maxTextLength / 2) + "\u2026" +
                _str.substring(_str.length() - 1 - maxTextLength / 2);
    }

    enum Alignment {
        ALIGN_ON_CURVE,
        ALIGN_TO_LEFT,
        ALIGN_TO_RIGHT
    }

    private GxText text;
    private GxPrim alignNode;
    private final Alignment alignment;

    private Port<?> port;

    private GxPrim glueContainer;
    private final PropertyChangeListener glueListener = evt -> glueBoundsChanged();

    /**
     * Glued alignments need a non-null _glueContainer, which gets the listener and becomes the
     * parent; ALIGN_ON_CURVE leaves glueContainer null, so the caller must add the label itself.
     * The text starts empty, so nothing paints before the first value.
     */
    public PinLabel(Port<?> _port, GxPrim _aligNode, Alignment _alignment, GxPrim _glueContainer) {
        if (_alignment != Alignment.ALIGN_ON_CURVE) {
            this.glueContainer = _glueContainer;
            glueContainer.addPropertyChangeListener("bnds", glueListener);
            glueContainer.addChild(this);
        }

        port = _port;
        alignNode = _aligNode;
        alignment = _alignment;

        setPickable(false);
        text = new GxText("");
        text.setPaint(backgroundColor);
        text.setTextPaint(textColor);

        addChild(text);
    }

    private void glueBoundsChanged() {
        positionLabel();
    }

    /**
     * Measures the current text with the shared context, then places it according to the
     * alignment.
     */
    void positionLabel() {
        Font curFont = text.getFont();
        Rectangle2D sb = curFont.getStringBounds(text.getText(), fontRenderContext);

        if (alignment == Alignment.ALIGN_ON_CURVE) {
            float y;

            GxBounds2d bounds = alignNode.getGlobalBounds();
            double centerX = bounds.getCenterX();
            double centerY = bounds.getCenterY();

            float lry = (float) (centerY - sb.getHeight() * 0.5) - 2;
            float lrh = (float) sb.getHeight() + 4;

            // align to the bottom of a rectangle centered on the align node
            y = (float) (lry + lrh - 5 + sb.getY());
            // The y works out to centerY + height/2 - 3 + sb.getY(), and the x centres the text
            // width on the align node.
            text.setOffset(centerX - sb.getWidth() * 0.5, y);
        }

        if (alignment == Alignment.ALIGN_TO_LEFT) {
            // The text's right edge meets the container's right edge: with a container 80 wide and
            // text 50 wide, x is 30.
            text.setOffset(-sb.getWidth() + glueContainer.getWidth(),
                      glueContainer.getHeight() * 0.5 - sb.getHeight() * 0.5 + MAGIC_OFFSET);
        }
        if (alignment == Alignment.ALIGN_TO_RIGHT) {
            // Keeps the current x and only recentres vertically.
            text.setOffset(text.getXOffset(),
                      glueContainer.getHeight() * 0.5 - sb.getHeight() * 0.5 + MAGIC_OFFSET);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Curve labels never had a glue container, hence the null check.
        if (glueContainer != null) {
            glueContainer.removePropertyChangeListener("bnds", glueListener);
        }
        glueContainer = null;
        text = null;
        port = null;
        alignNode = null;
    }

    @Override
    public void fullPaint(GxRenderContext paintContext) {
        // Empty text draws nothing, not even the background.
        if (text.getText().isEmpty()) {
            return;
        }
        if (paintContext.getScale() > hideBelowScale) {
            super.fullPaint(paintContext);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        VariableObserver.ChangeData data = (VariableObserver.ChangeData) arg;
        switch (data.getType()) {
        case VALUE_CHANGED:
            // Hidden labels ignore changes; show(true) pulls the current value when the label
            // becomes visible again.
            if (getVisible()) {
                onValueChanged(data.getVariable());
            }
            break;
        }
    }

    public void onValueChanged(Variable<?> _var) {
        // The cast to Port assumes the observed variable is a port; password ports yield their
        // value masked with bullets.
        final String new_value = trimLabelStringForDisplay(((Port) _var).isPasswordStringPort() ? ((StringPort) _var).getPasswordString('\u2022') :
                _var.getStringValue());
        // The text change is deferred to the event thread, and the parent check skips labels
        // already detached when the runnable runs.
        SwingUtilities.invokeLater(() -> {
            if (getParent() != null) {
                text.setText(new_value);
                positionLabel();
                text.repaint();
            }
        });
    }

    public boolean isListening() {
        return getVisible();
    }

    /**
     * Refreshes the value before becoming visible, so the label does not show stale text.
     */
    public void show(boolean _show) {
        if (_show) {
            onValueChanged(port);
        }
        setVisible(_show);
    }
}
